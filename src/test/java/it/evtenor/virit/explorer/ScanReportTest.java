/*
 * Tests the report screen that lists a scan's threats, built in setUp from two infected apps and
 * one infected storage file, and the actions on each row. act plays a tap on a row followed by a
 * choice in the dialog it opens, and uninstallAsked plays the system uninstall screen that
 * removing an app leads to; until that screen answers, the app's row stays in the list. Rows come
 * as Bad One, Bad Two, then the file, so positions shift as rows go.
 */
package it.evtenor.virit.explorer;

import static it.evtenor.virit.explorer.ScanTest.TROJAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GetInstallerPackageNameMode;
import org.robolectric.shadows.ShadowAlertDialog;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.R;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.ui.WebMailActivity;

/** Resolving the threats of a scan of apps and storage: two infected apps and an infected file. */
@RunWith(RobolectricTestRunner.class)
public class ScanReportTest {

    private AppDriver driver;
    private File file;
    private ScanReportActivity report;
    /**
     * Rows start as Bad One, Bad Two, the file; a resolved row drops out and the rows below it
     * move up one position.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        driver.installApp("com.example.bad1", "Bad One", TROJAN);
        driver.installApp("com.example.bad2", "Bad Two", TROJAN);
        file = ScanTest.storageFile(driver, "Download/bad.bin", TROJAN);
        ScanActivity scan = ScanTest.scanScreenWithStorage(driver, ScanTest.firstRun(driver));
        scan.findViewById(R.id.scanButton).performClick();
        // settle lets the background scan finish before the resolve button is used.
        driver.settle();
        scan.findViewById(R.id.resolveButton).performClick();
        report = driver.open(ScanReportActivity.class);
        list = report.findViewById(R.id.threatsListView);
    }

    /** Taps the list row and picks the action (0 remove, 1 report false positive, 2 info). */
    private void act(int row, int action) {
        // Position and id are both the row index.
        list.performItemClick(null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(action);
        driver.settle();
    }

    /** Plays the system's uninstall screen: removes the package the app asked to uninstall and answers it. */
    private void uninstallAsked() {
        Intent delete = null;
        // Keeps the last uninstall request found and takes it out of startedActivities, so a
        // second call handles the next app.
        for (Intent i : driver.startedActivities) {
            if (Intent.ACTION_DELETE.equals(i.getAction())) delete = i;
        }
        assertNotNull("no uninstall asked", delete);
        driver.startedActivities.remove(delete);
        // A delete intent carries a package: URI, so its scheme-specific part is the package name
        // to remove.
        shadowOf(driver.app.getPackageManager()).removePackage(delete.getData().getSchemeSpecificPart());
        // Answering RESULT_OK to the report lets it drop the uninstalled app's row.
        shadowOf(report).receiveResult(delete, Activity.RESULT_OK, null);
    }

    @Test
    public void eachActionResolvesItsThreat() {
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("3 " + report.getText(R.string.viritexp_log_threats),
                AppDriver.text(report, R.id.threatsFoundTextView));

        act(0, 2); // info on Bad One
        assertTrue(driver.started(AppInfoActivity.class));
        // Trace: 3 rows; the false positive removes Bad Two, leaving Bad One at 0 and the file at
        // 1, so act(1, 0) next deletes the file.
        act(1, 1); // Bad Two is a false positive
        assertTrue(driver.started(WebMailActivity.class));
        assertEquals(2, list.getAdapter().getCount());
        act(1, 0); // remove the file
        assertFalse(file.exists());
        assertEquals(1, list.getAdapter().getCount());
        act(0, 0); // remove Bad One
        // Removing an app only asks for its uninstall, so its row stays until uninstallAsked
        // answers.
        assertEquals(1, list.getAdapter().getCount());
        uninstallAsked();

        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, report.findViewById(R.id.allThreatsRemovedTextView).getVisibility());
        assertFalse(ScanService.getPendingThreatsPresence(driver.app));
    }

    @Test
    @GetInstallerPackageNameMode(GetInstallerPackageNameMode.Mode.REALISTIC) // throws for a missing package, as a device does
    public void anAppUninstalledSinceTheScanCanStillBeReportedAsAFalsePositive() {
        // The package is gone before the report action, so the false-positive path has to cope
        // with the installer lookup throwing.
        shadowOf(driver.app.getPackageManager()).removePackage("com.example.bad2");
        act(1, 1);
        assertTrue(driver.started(WebMailActivity.class));
    }

    @Test
    public void aFileThatCannotBeDeletedStaysInTheReport() throws Exception {
        // a folder with content now stands at the file's path, so deleting it fails
        assertTrue(file.delete() && file.mkdir() && new File(file, "kept").createNewFile());
        // Row 2 is the file; the failed delete leaves all three rows in place.
        act(2, 0);
        assertTrue(file.exists());
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void removeAllEmptiesTheListOnceBothAppsAreUninstalled() {
        report.findViewById(R.id.removeButton).performClick();
        driver.settle();
        assertFalse(file.exists());
        // Remove all deletes the file at once but only asks to uninstall the apps, so their two
        // rows wait for the two answers below.
        assertEquals(2, list.getAdapter().getCount());

        uninstallAsked();
        uninstallAsked();

        assertEquals(0, list.getAdapter().getCount());
        assertFalse(ScanService.getPendingThreatsPresence(driver.app));
        assertEquals(View.VISIBLE, report.findViewById(R.id.allThreatsRemovedTextView).getVisibility());
    }
}
