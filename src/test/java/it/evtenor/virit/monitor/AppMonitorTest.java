/*
 * Checks what the app monitor does when a package arrives. The static install helper puts into the
 * package manager a package whose apk holds the given dex bytes and permissions, broadcasts
 * ACTION_PACKAGE_ADDED and settles the app. The tests then look at which alert screen was started,
 * its texts and buttons, the notification, the log and the counters. setUp opens the home screen
 * first, and the drawer and header checks use it. INFECTED_DEX is detected as a threat and
 * CLEAN_DEX is not, so any alert for a clean package comes from its permissions alone.
 */
package it.evtenor.virit.monitor;

import static it.evtenor.virit.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.CheckBox;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.ui.SettingsActivity;
import it.evtenor.virit.ui.WebMailActivity;
import it.evtenor.virit.utilities.LogUtility;

/** App monitor and Smart Analyser: what the running monitor does when a package is installed. */
@RunWith(RobolectricTestRunner.class)
public class AppMonitorTest {

    /**
     * Shared with LicensedMonitorsTest, whose file monitor must detect the same bytes.
     */
    static final String INFECTED_DEX = "EVTSTROJFAK1 and the rest of a dex";
    static final String CLEAN_DEX = "dex\n035\0 an ordinary dex";

    private AppDriver driver;
    private HomeActivity home;

    @Before
    public void setUp() {
        driver = new AppDriver();
        home = driver.launch(HomeActivity.class);
    }

    /** Installs a package whose apk holds a classes.dex with the given bytes, and announces it. */
    static void install(AppDriver driver, String pkg, String label, String dex, String... permissions)
            throws Exception {
        // ISO-8859-1 turns each char into exactly one byte, so the \0 in CLEAN_DEX stays a single
        // zero byte.
        driver.installApp(pkg, label, dex.getBytes("ISO-8859-1"), permissions);
        // Announces the package as the system does after an install; settle then lets the monitor
        // finish its scan.
        driver.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        driver.settle();
    }

    private void install(String pkg, String label, String dex, String... permissions) throws Exception {
        // Instance shortcut that passes this test's driver.
        install(driver, pkg, label, dex, permissions);
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the text the app last posted under this notification id; the tests read it after a
        // detection and after switching the monitor off.
        return shadowOf(nm).getNotification(80010101).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void infectedInstallRaisesMonitorAlertWhoseButtonsWork() throws Exception {
        install("com.example.infected", "Infected Sample", INFECTED_DEX);

        // The detection opened the alert, whose three texts name the package by label, by package
        // name and by threat.
        MonitorAlertActivity alert = driver.open(MonitorAlertActivity.class);
        assertEquals("Infected Sample", text(alert, R.id.objectNameTextView));
        assertEquals("com.example.infected", text(alert, R.id.objectDirectoryTextView));
        assertEquals("Trojan.TestFake.A", text(alert, R.id.threatNameTextView));
        assertEquals(driver.app.getString(R.string.viritmon_warning_message_threatsfound), notificationText());
        ((DrawerLayout) home.findViewById(R.id.pageContentDrawerLayout)).openDrawer(GravityCompat.START, false);
        // The drawer was opened without animation so its counter is showing; one package has been
        // scanned.
        assertEquals(driver.app.getString(R.string.appmon_counter_scannedapps) + " 1",
                text(home, R.id.navigationDrawerAppMonitorCounterTextView));

        // Saved so the alert can be launched again after each button finishes it.
        Intent alertIntent = alert.getIntent();
        alert.findViewById(R.id.uninstallButton).performClick();
        // Uninstall hands over to the system uninstaller for that package.
        Intent uninstall = driver.lastStarted();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.infected", uninstall.getDataString());
        assertTrue(alert.isFinishing());

        // A new instance from the same intent, since the previous one is finishing.
        alert = driver.launch(MonitorAlertActivity.class, alertIntent);
        alert.findViewById(R.id.appInfoButton).performClick();
        // The App parcelable passed to AppInfoActivity names the infected package.
        App shown = driver.lastStarted().getParcelableExtra(AppInfoActivity.EXTRA_APP_PACKAGE);
        assertEquals("com.example.infected", shown.getPackageName());
        assertTrue(alert.isFinishing());

        alert = driver.launch(MonitorAlertActivity.class, alertIntent);
        alert.findViewById(R.id.ignoreTextView).performClick();
        // Ignore starts nothing and only closes the alert.
        assertNull(driver.lastStarted());
        assertTrue(alert.isFinishing());
    }

    @Test
    public void suspiciousCleanAppRaisesSmartAnalyserAlert() throws Exception {
        // The dex is clean; READ_SMS alone makes the Smart Analyser flag the app.
        install("com.example.reader", "SMS Reader", CLEAN_DEX, android.Manifest.permission.READ_SMS);

        SmartAnalyserAlert alert = driver.open(SmartAnalyserAlert.class);
        assertEquals("SMS Reader", text(alert, R.id.appNameTextView));
        assertEquals("com.example.reader", text(alert, R.id.appPackageTextView));
        // With the Community Network on, the app was sent by itself: info is offered instead of send.
        assertEquals(View.GONE, alert.findViewById(R.id.sendButton).getVisibility());
        Intent alertIntent = alert.getIntent();
        alert.findViewById(R.id.appInfoButton).performClick();
        assertTrue(driver.started(AppInfoActivity.class));
        assertTrue(alert.isFinishing());

        alert = driver.launch(SmartAnalyserAlert.class, alertIntent);
        // Called directly with null as its View argument; it asks for confirmation before
        // whitelisting.
        alert.addToWhitelist(null);
        // Confirms the whitelist dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        driver.settle();
        assertTrue(alert.isFinishing());
        // Announcing the same package again starts no Smart Analyser alert now that it is
        // whitelisted.
        driver.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.reader")));
        assertFalse(driver.started(SmartAnalyserAlert.class));

        SettingsActivity settings = driver.launch(SettingsActivity.class);
        // The Community Network was on, so this click turns it off.
        settings.findViewById(R.id.communityNetworkCheckBox).performClick();
        install("com.example.sender", "SMS Sender", CLEAN_DEX, android.Manifest.permission.SEND_SMS);
        alert = driver.open(SmartAnalyserAlert.class);
        // With it off, the send button is offered and app info is hidden, the reverse of the first
        // alert.
        assertEquals(View.GONE, alert.findViewById(R.id.appInfoButton).getVisibility());
        alert.findViewById(R.id.sendButton).performClick();
        // Send hands the flagged App to WebMailActivity.
        App sent = driver.lastStarted().getParcelableExtra(WebMailActivity.EXTRA_SUSPICIOUS_APP);
        assertEquals("com.example.sender", sent.getPackageName());
        alert.findViewById(R.id.ignoreTextView).performClick();
        assertTrue(alert.isFinishing());
    }

    @Test
    public void cleanOrdinaryAppRaisesNothing() throws Exception {
        // INTERNET alone does not count as suspicious, so no screen starts.
        install("com.example.plain", "Plain App", CLEAN_DEX, android.Manifest.permission.INTERNET);

        assertNull(driver.lastStarted());
        // Index 0 is the newest log event, which records the scan by label and package.
        assertTrue(LogUtility.readLogEvents(driver.app)[0].contains("Plain App (com.example.plain)"));
        assertEquals(1, AppMonitorService.getNumberOfScannedApps(driver.app));
    }

    @Test
    public void installsArrivingWhileTheMonitorIsBusyAreAllScanned() throws Exception {
        // The monitor's worker looper is private, so it is read through reflection in order to
        // pause it.
        java.lang.reflect.Field looper = AppMonitorService.class.getDeclaredField("serviceLooper");
        looper.setAccessible(true);
        Looper worker = (Looper) looper.get(driver.service(AppMonitorService.class));
        shadowOf(worker).pause(); // the monitor's thread is busy while both installs arrive
        for (String pkg : new String[] {"com.example.one", "com.example.two"}) {
            driver.installApp(pkg, pkg, CLEAN_DEX.getBytes("ISO-8859-1"));
            driver.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        }
        // Delivers both broadcasts while the worker stays paused, so the work for both packages
        // queues up.
        shadowOf(Looper.getMainLooper()).idle();
        // Starts the services that the broadcasts asked for.
        driver.startServices();
        // The queued work now runs; the log must name both packages, not only the first or the
        // last.
        shadowOf(worker).unPause();
        driver.settle();
        String log = String.join("\n", LogUtility.readLogEvents(driver.app));
        assertTrue(log.contains("(com.example.one)") && log.contains("(com.example.two)"));
    }

    @Test
    public void screenShowsTheMonitorSwitchedOnFromHome() throws Exception {
        home.findViewById(R.id.homeHeaderSolveButton).performClick(); // the first scan
        driver.settle();
        // Opens the monitor screen from home, with null as the View argument.
        home.openAppMonitor(null);
        // Built by hand from the intent that home started, so the test can drive the screen's
        // lifecycle.
        ActivityController<AppMonitorActivity> screen =
                Robolectric.buildActivity(AppMonitorActivity.class, driver.lastStarted()).setup();
        // Switches the install scanner off from the monitor screen.
        screen.get().findViewById(R.id.onInstallScannerCheckBox).performClick();
        // The screen goes to the background while home changes the setting.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)); // home refreshes its header
        // Home's solve button, shown because the monitor is off, switches the monitor back on.
        home.findViewById(R.id.homeHeaderSolveButton).performClick();
        // On its return the screen must read the stored state again: the box checked and the Smart
        // Analyser box enabled.
        screen.restart().start().resume();
        assertTrue(((CheckBox) screen.get().findViewById(R.id.onInstallScannerCheckBox)).isChecked());
        assertTrue(screen.get().findViewById(R.id.smartAnalyserCheckBox).isEnabled());
    }

    @Test
    public void switchesAreStoredAndObeyed() throws Exception {
        home.openAppMonitor(null);
        AppMonitorActivity screen = driver.open(AppMonitorActivity.class);
        // The monitor's switches are stored in this preferences file; each default passed to
        // getBoolean below is the opposite of the expected value, so a missing key fails the
        // assert.
        SharedPreferences prefs = driver.app.getSharedPreferences("monitorPrefsFile", 0);

        // The first click turns the on-install scanner off.
        screen.findViewById(R.id.onInstallScannerCheckBox).performClick();
        assertFalse(prefs.getBoolean("AppMonitorEnabled", true));
        assertEquals(driver.app.getString(R.string.appmon_warning_message_disabled), notificationText());
        install("com.example.infected", "Infected Sample", INFECTED_DEX);
        // With the scanner off, even an infected package starts nothing.
        assertNull(driver.lastStarted());

        // The scanner is turned back on, and then the Smart Analyser is turned off.
        screen.findViewById(R.id.onInstallScannerCheckBox).performClick();
        screen.findViewById(R.id.smartAnalyserCheckBox).performClick();
        assertFalse(prefs.getBoolean("SmartAnalyserEnabled", true));
        install("com.example.reader", "SMS Reader", CLEAN_DEX, android.Manifest.permission.READ_SMS);
        assertNull(driver.lastStarted());
        // Only the reader was scanned; the infected package arrived while the monitor was off and
        // is not counted.
        assertEquals(1, AppMonitorService.getNumberOfScannedApps(driver.app));

        // The on-update scanner starts off, so one click turns it on.
        screen.findViewById(R.id.onUpdateScannerCheckBox).performClick();
        assertTrue(prefs.getBoolean("OnUpdateScannerEnabled", false));
    }
}
