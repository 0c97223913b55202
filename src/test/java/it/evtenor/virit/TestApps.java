package it.evtenor.virit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.engine.ViritDB;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/**
 * Test packages for the app manager and the privacy advisor: each is installed through the package
 * manager with an apk (a zip holding classes.dex) and a certificate, and the helpers press list rows
 * and context-menu entries as a user would.
 */
final class TestApps {

    /** Marker of the test signature Trojan.TestFake.A (see the signature files in res/raw). */
    static final String INFECTED = "EVTSTROJFAK1";

    /** Self-signed certificate of "CN=Test Author, O=Test Co, L=Padova, C=IT". */
    private static final String CERT = "MIIBpjCCAUygAwIBAgIJAMnrhg3En7/UMAoGCCqGSM49BAMCMEYxCzAJBgNVBAYTAklUMQ8wDQYDVQQHEwZQ"
            + "YWRvdmExEDAOBgNVBAoTB1Rlc3QgQ28xFDASBgNVBAMTC1Rlc3QgQXV0aG9yMCAXDTI2MTIxNjIzMzcxM1oYDzIxMjYxMTIy"
            + "MjMzNzEzWjBGMQswCQYDVQQGEwJJVDEPMA0GA1UEBxMGUGFkb3ZhMRAwDgYDVQQKEwdUZXN0IENvMRQwEgYDVQQDEwtUZXN0"
            + "IEF1dGhvcjBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABDggUhG4+jNJ3EV3ATbWMozBEKsbs/mcWGmQWtLBfSrHr9e5/5PO"
            + "8GPRpy2TGowhkvl0LCKpdO1ammL4hLr0MmWjITAfMB0GA1UdDgQWBBR1wgjiLzQpnKIrJtc17NsyCDGgrzAKBggqhkjOPQQD"
            + "AgNIADBFAiEAkvF5iXo2dAx470RxGH4Il3I5nSNv5qSnIPSYsV4Kxa8CIFLMcvgWjHG39Gwo1k7pgXVQaoHjvJ85Mwyy7Op5KnZi";

    private TestApps() {
    }

    /** Installs a package (AppDriver.installApp) with its times, certificate and icon; version may be null. */
    static void install(AppDriver driver, String pkg, String label, long installed, String version, String dex,
            String... permissions) {
        PackageInfo info = driver.installApp(pkg, label, dex.getBytes(StandardCharsets.US_ASCII), permissions);
        info.versionName = version;
        info.firstInstallTime = installed;
        info.lastUpdateTime = installed + 86_400_000L;
        info.signatures = new Signature[] {new Signature(Base64.decode(CERT, Base64.DEFAULT))};
        shadowOf(driver.app.getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.RED));
    }

    /** The package names an app list shows, in its order. */
    static List<String> packages(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            out.add(((App) adapter.getItem(i)).getPackageName());
        }
        return out;
    }

    /** The on-screen row of a package in an app list. */
    static View row(ListView list, String pkg) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        int position = packages(list).indexOf(pkg);
        assertTrue(pkg + " not listed", position >= 0);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull(row);
        return row;
    }

    /** Long-presses the package's row and returns the context menu it opens. */
    static AlertDialog longPress(ListView list, String pkg) {
        assertTrue(list.showContextMenuForChild(row(list, pkg)));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks the context-menu entry with the given title. */
    static void choose(AlertDialog menu, String title) {
        ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(((MenuItem) items.getItem(i)).getTitle()))) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    /** The number of entries a context menu offers. */
    static int count(AlertDialog menu) {
        return menu.getListView().getAdapter().getCount();
    }

    /** Whitelists a flagged app through its row menu and checks it is stored and no longer flagged. */
    static void whitelist(Activity screen, ListView list, String pkg) {
        TextView name = row(list, pkg).findViewById(R.id.itemAppNameTextView);
        assertEquals(screen.getColor(R.color.threats), name.getCurrentTextColor());
        AlertDialog menu = longPress(list, pkg);
        assertEquals(5, count(menu));
        choose(menu, screen.getString(R.string.appman_contextmenu_whitelist_app));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new ViritDB(screen).isWhitelisted(pkg));
        assertFalse(SmartAnalyser.analyse(screen, new App(screen.getPackageManager(), pkg, true)));
        name = row(list, pkg).findViewById(R.id.itemAppNameTextView);
        assertEquals(screen.getColor(R.color.titles), name.getCurrentTextColor());
        assertEquals(4, count(longPress(list, pkg)));
    }

    /** True when an intent with the action (and data package:pkg, when given) was started. */
    static boolean started(AppDriver driver, String action, String pkg) {
        driver.settle();
        for (Intent i : driver.startedActivities) {
            if (action.equals(i.getAction()) && (pkg == null || Uri.parse("package:" + pkg).equals(i.getData()))) {
                return true;
            }
        }
        return false;
    }
}
