/*
 * Exercises the file monitor, web filter, network monitor and SMS monitor with a logged-in user.
 * setUp stores the login flag before it opens home. Each test switches a monitor from its screen
 * or from settings and then feeds it an event: a file appearing on external storage, a browser
 * history visit, traffic counters read at each alarm, or an SMS broadcast. It then checks alerts,
 * log events, counters and stored switches. The file observer reports on its own thread, so file
 * checks poll with waitFor, while the other paths finish within driver.settle. The traffic tests
 * shadow TrafficStats to set device and per-uid byte counts in whole megabytes.
 */
package it.evtenor.virit.monitor;

import static it.evtenor.virit.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.TrafficStats;
import android.provider.Telephony;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.ServicesManager;
import it.evtenor.virit.data.ViritPreferences;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.ViritDB;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.network.NetworkMonitorActivity;
import it.evtenor.virit.network.NetworkMonitorService;
import it.evtenor.virit.ui.SettingsActivity;
import it.evtenor.virit.utilities.LogUtility;
import standin.BrowserHistoryProvider;

/** The modules behind the licence: file monitor, web filter, network monitor and SMS monitor. */
@RunWith(RobolectricTestRunner.class)
public class LicensedMonitorsTest {

    /**
     * Both the web filter and the SMS monitor report this URL; its .invalid domain can never
     * resolve.
     */
    private static final String MALICIOUS_URL = "http://malware.test.invalid/evil";

    private AppDriver driver;
    private HomeActivity home;
    private SharedPreferences monitorPrefs;

    @Before
    public void setUp() {
        driver = new AppDriver();
        // stored as UserLicense.login stores it
        driver.app.getSharedPreferences(ViritPreferences.SHPREFS_USER, Context.MODE_PRIVATE).edit()
                .putBoolean(ViritPreferences.USER_LOGGED, true).commit();
        // All the monitor switches these tests read live in this one preferences file.
        monitorPrefs = driver.app.getSharedPreferences("monitorPrefsFile", 0);
        // Home is opened only after the login flag is stored, so it starts with the user logged
        // in.
        home = driver.launch(HomeActivity.class);
    }

    private String newestLogEvent() {
        // Index 0 is the newest event.
        return LogUtility.readLogEvents(driver.app)[0];
    }

    /** Settles the app until the condition holds (the file observer reports on its own thread). */
    private boolean waitFor(int tries, BooleanSupplier condition) throws InterruptedException {
        // Each try settles and then waits 50 ms, so 100 tries allow about 5 s, and a false result
        // always costs the full time.
        for (int i = 0; i < tries; i++) {
            driver.settle();
            if (condition.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    /** A file that appears complete on the external storage, as a finished download does. */
    private File drop(String name, String content) throws Exception {
        // The content is written under a temporary name first, so the watched directory only ever
        // holds the finished file.
        File part = File.createTempFile("download", ".part");
        Files.write(part.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        File file = driver.externalFile(name);
        // ATOMIC_MOVE makes the file appear whole in one step; if the temporary directory is on
        // another file store, the move throws instead of copying.
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
        return file;
    }

    private boolean logged(File file) {
        String[] events = LogUtility.readLogEvents(driver.app);
        // A null from readLogEvents means no event has been logged yet.
        if (events == null) return false;
        for (String e : events) if (e.contains(file.getAbsolutePath())) return true;
        return false;
    }

    @Test
    public void fileMonitorScansNewFilesOnExternalStorageWhileOn() throws Exception {
        home.openFileMonitor(null);
        FileMonitorActivity screen = driver.open(FileMonitorActivity.class);
        // The on-access scanner starts off, so this click turns it on.
        screen.findViewById(R.id.onAccessScannerCheckBox).performClick();
        driver.settle();
        assertTrue(monitorPrefs.getBoolean("FileMonitorEnabled", false));

        File clean = drop("notes.txt", "nothing to see here");
        // The clean file is scanned and logged, but it raises no alert.
        assertTrue(waitFor(100, () -> logged(clean)));
        assertFalse(driver.started(MonitorAlertActivity.class));

        File infected = drop("game.bin", AppMonitorTest.INFECTED_DEX);
        // Polls the started intents until one targets MonitorAlertActivity, which the observer's
        // thread starts some time after the file appears.
        assertTrue(waitFor(100, () -> driver.startedActivities.stream().anyMatch(
                i -> MonitorAlertActivity.class.getName().equals(i.getComponent().getClassName()))));
        MonitorAlertActivity alert = driver.open(MonitorAlertActivity.class);
        assertEquals("game.bin", text(alert, R.id.objectNameTextView));
        assertEquals(infected.getAbsolutePath(), text(alert, R.id.objectDirectoryTextView));
        assertEquals("Trojan.TestFake.A", text(alert, R.id.threatNameTextView));
        // For a file, the uninstall button deletes the file itself.
        alert.findViewById(R.id.uninstallButton).performClick();
        assertFalse(infected.exists());

        screen.findViewById(R.id.onAccessScannerCheckBox).performClick();
        assertFalse(monitorPrefs.getBoolean("FileMonitorEnabled", true));
        // Once the monitor is off, a new infected file must be neither logged nor alerted on
        // during about 1 s of polling.
        File unwatched = drop("other.bin", AppMonitorTest.INFECTED_DEX);
        assertFalse(waitFor(20, () -> logged(unwatched) || driver.started(MonitorAlertActivity.class)));
    }

    @Test
    public void webFilterChecksEachVisitInTheBrowserHistory() throws Exception {
        // Registers the browser history provider that the web filter reads visits from.
        Robolectric.setupContentProvider(BrowserHistoryProvider.class, BrowserHistoryProvider.AUTHORITY);
        home.openWebFilter(null);
        WebFilterActivity screen = driver.open(WebFilterActivity.class);
        // The web filter starts switched on.
        assertTrue(((CheckBox) screen.findViewById(R.id.webFilterCheckBox)).isChecked());

        // A harmless visit is counted and logged, but it is not marked as reported.
        BrowserHistoryProvider.visit(driver.app, "http://example.com/page");
        assertNull(driver.lastStarted());
        assertEquals(1, WebFilterService.getNumberOfScannedURLs(driver.app));
        assertTrue(newestLogEvent().contains("http://example.com/page"));
        assertFalse(newestLogEvent().contains(driver.app.getString(R.string.virit_log_reported_url)));

        BrowserHistoryProvider.visit(driver.app, MALICIOUS_URL);
        // The malicious visit opens the alert and adds a log event marked as reported.
        WebFilterAlert alert = driver.open(WebFilterAlert.class);
        assertEquals(MALICIOUS_URL, text(alert, R.id.maliciousWebsiteTextView));
        assertTrue(newestLogEvent().contains(driver.app.getString(R.string.virit_log_reported_url)));
        Intent alertIntent = alert.getIntent();
        // Closing the alert opens the wbfilter.asp?u= page in the browser package named in the
        // intent.
        alert.closeDialog(null);
        Intent safePage = driver.lastStarted();
        assertEquals(Intent.ACTION_VIEW, safePage.getAction());
        assertEquals("com.android.chrome", safePage.getPackage());
        assertTrue(safePage.getDataString().contains("wbfilter.asp?u="));
        assertTrue(alert.isFinishing());

        // A new instance from the saved intent, since the first one is finishing.
        alert = driver.launch(WebFilterAlert.class, alertIntent);
        // Ignoring the threat starts nothing.
        alert.ignoreThreat(null);
        assertNull(driver.lastStarted());
        assertTrue(alert.isFinishing());

        // Switched off, the filter lets even the malicious URL pass without an alert.
        screen.findViewById(R.id.webFilterCheckBox).performClick();
        assertFalse(monitorPrefs.getBoolean("WebFilterEnabled", true));
        BrowserHistoryProvider.visit(driver.app, MALICIOUS_URL + "/again");
        assertNull(driver.lastStarted());
    }

    /** Per-uid traffic counters, which Robolectric's TrafficStats does not keep. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTrafficStats extends ShadowTrafficStats {
        /**
         * Per-uid counters, with index 0 for received and index 1 for sent bytes. The map is
         * static and shared by every test that uses the shadow, so those tests clear it first.
         */
        static final Map<Integer, long[]> uids = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            // A uid never put into the map reports UNSUPPORTED, as the platform does for a counter
            // it cannot read.
            return uids.containsKey(uid) ? uids.get(uid)[0] : TrafficStats.UNSUPPORTED;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return uids.containsKey(uid) ? uids.get(uid)[1] : TrafficStats.UNSUPPORTED;
        }
    }

    private void installWithTraffic(String pkg, String label, int uid, int rxMB, int txMB) {
        // A minimal package for the package manager; its uid ties it to its entry in the traffic
        // map.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(driver.app.getPackageManager()).installPackage(info);
        // << 20 turns megabytes into bytes (3 → 3,145,728); the shift is done in int, so each
        // value must stay below 2048.
        ShadowUidTrafficStats.uids.put(uid, new long[] {rxMB << 20, txMB << 20});
    }

    /**
     * Only the mobile and total counters are set, and Wi-Fi exists only as their difference, so
     * each total is built as Wi-Fi plus mobile; every sum must stay below 2048 for the int shift.
     */
    private static void deviceTraffic(int wifiRxMB, int wifiTxMB, int mobileRxMB, int mobileTxMB) {
        ShadowTrafficStats.setMobileRxBytes(mobileRxMB << 20);
        ShadowTrafficStats.setMobileTxBytes(mobileTxMB << 20);
        ShadowTrafficStats.setTotalRxBytes((wifiRxMB + mobileRxMB) << 20);
        ShadowTrafficStats.setTotalTxBytes((wifiTxMB + mobileTxMB) << 20);
    }

    @Test
    @Config(shadows = ShadowUidTrafficStats.class)
    public void networkMonitorStoresTrafficAndShowsIt() throws Exception {
        // Clears any uids left by other tests that share the static map.
        ShadowUidTrafficStats.uids.clear();
        installWithTraffic("com.example.video", "Video", 10101, 3, 1);
        installWithTraffic("com.example.chat", "Chat", 10102, 1, 0);
        deviceTraffic(90, 15, 10, 5);
        // The first alarm only records the starting counters, and exactly one alarm was pending.
        assertEquals(1, driver.fireAlarms(NetworkMonitorService.class));
        // Total rx rises 104 − 100 = 4 and tx 22 − 20 = 2, while mobile rx rises 11 − 10 = 1 and
        // tx by 0. That leaves Wi-Fi at 3 + 2 = 5 MB and mobile at 1 MB, the day and month figures
        // asserted below.
        deviceTraffic(93, 17, 11, 5);
        // Video's counters grow to 4 MB received and 1 MB sent.
        ShadowUidTrafficStats.uids.put(10101, new long[] {4 << 20, 1 << 20});
        driver.fireAlarms(NetworkMonitorService.class);
        // Each scan runs on a thread named NetworkMonitorService; each such thread is joined for
        // up to 2 s and must have ended.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("NetworkMonitorService")) t.join(2000);
            assertFalse(t.getName().equals("NetworkMonitorService") && t.isAlive()); // each scan's thread ends
        }

        home.openNetworkMonitor(null);
        NetworkMonitorActivity screen = driver.open(NetworkMonitorActivity.class);
        assertEquals("5.0 MB", text(screen, R.id.networkMeterDailyWiFiTrafficTextView));
        assertEquals("1.0 MB", text(screen, R.id.networkMeterDailyMobileTrafficTextView));
        assertEquals("5.0 MB", text(screen, R.id.networkMeterMonthlyWiFiTrafficTextView));
        assertEquals("1.0 MB", text(screen, R.id.networkMeterMonthlyMobileTrafficTextView));
        ListView list = screen.findViewById(R.id.appNetworkListView);
        // Both installed apps are listed.
        assertEquals(2, list.getAdapter().getCount());
        // populateItems makes the ListView build its child rows, so they can be read.
        shadowOf(list).populateItems();
        assertEquals("Video", ((TextView) list.getChildAt(0).findViewById(R.id.itemAppNameTextView)).getText());
        // Video's row shows 5.0 MB: its 4 MB received plus 1 MB sent.
        assertEquals("5.0 MB", ((TextView) list.getChildAt(0).findViewById(R.id.itemAppNetworkTrafficTextView)).getText());
        assertEquals("Chat", ((TextView) list.getChildAt(1).findViewById(R.id.itemAppNameTextView)).getText());

        // Clicking the Chat row at position 1 opens AppInfoActivity for that package.
        shadowOf(list).performItemClick(1);
        Intent info = driver.lastStarted();
        assertEquals(AppInfoActivity.class.getName(), info.getComponent().getClassName());
        App app = info.getParcelableExtra(AppInfoActivity.EXTRA_APP_PACKAGE);
        assertEquals("com.example.chat", app.getPackageName());
    }

    @Test
    public void networkMonitorKeepsTheDaysTrafficOverARestartOfTheDevice() throws Exception {
        // The first reading is the baseline.
        deviceTraffic(90, 15, 10, 5);
        driver.fireAlarms(NetworkMonitorService.class);
        // Wi-Fi grows by 5 MB and mobile by 1 MB, as in the previous test.
        deviceTraffic(93, 17, 11, 5);
        driver.fireAlarms(NetworkMonitorService.class);
        deviceTraffic(1, 1, 1, 0); // the device restarted: its counters begin again from 0
        // The readings are lower than the stored ones, and the totals that follow show they count
        // in full: Wi-Fi 1 + 1 = 2 and mobile 1, making 7 and 2.
        driver.fireAlarms(NetworkMonitorService.class);
        deviceTraffic(2, 2, 2, 0);
        // Normal growth again: Wi-Fi rx +1 and tx +1, mobile +1, for 9 and 3 in all.
        driver.fireAlarms(NetworkMonitorService.class);

        home.openNetworkMonitor(null);
        NetworkMonitorActivity screen = driver.open(NetworkMonitorActivity.class);
        assertEquals("9.0 MB", text(screen, R.id.networkMeterDailyWiFiTrafficTextView));
        assertEquals("3.0 MB", text(screen, R.id.networkMeterDailyMobileTrafficTextView));
    }

    @Test
    @Config(shadows = ShadowUidTrafficStats.class)
    public void appMonthlyTrafficRestartsAfterABillingDayWithNoUpdate() throws Exception {
        ShadowUidTrafficStats.uids.clear();
        installWithTraffic("com.example.video", "Video", 10101, 3, 1);
        // The first alarm records Video's 3 + 1 = 4 MB.
        driver.fireAlarms(NetworkMonitorService.class);
        Calendar off = Calendar.getInstance(); // the device was then off for 40 days, over its billing day
        // today % 28 + 1 always lies in 1..28 and is never today: day 5 gives 6, day 28 gives 1,
        // day 31 gives 4.
        NetworkMonitorService.changeBillingDay(off.get(Calendar.DAY_OF_MONTH) % 28 + 1);
        // Forty days back always spans the chosen billing day, since no month is longer than 31
        // days.
        off.add(Calendar.DAY_OF_MONTH, -40);
        // Backdates every stored app row directly in the app's database, as if the last reading
        // came before the device went off.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(driver.app.getDatabasePath("VirIT").getPath(), null, 0);
        // Calendar.MONTH counts from 0, hence the + 1 for the stored month.
        db.execSQL("UPDATE Apps SET day=?, month=?, year=?",
                new Object[] {off.get(Calendar.DAY_OF_MONTH), off.get(Calendar.MONTH) + 1, off.get(Calendar.YEAR)});
        db.close();
        // Video now reads 5 + 1 = 6 MB.
        ShadowUidTrafficStats.uids.put(10101, new long[] {5 << 20, 1 << 20});
        driver.fireAlarms(NetworkMonitorService.class);

        // The value at index 2 must be 2 MB, the 6 − 4 growth since the last reading, with the 4
        // MB counted before the billing day left out.
        assertEquals(2f, new ViritDB(driver.app).getAppNetworkTraffic("com.example.video")[2], 0);
    }

    /** An SMS_RECEIVED broadcast as the radio delivers it: one 3GPP SMS-DELIVER pdu in UCS-2. */
    private void receiveSms(String sender, String body) throws Exception {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // Drops the leading +; the digits are written two per byte below.
        String digits = sender.substring(1);
        pdu.write(new byte[] {0x00, 0x04, (byte) digits.length(), (byte) 0x91});
        // Each pair of digits fills one byte with the first digit in the low nibble: "391234567"
        // gives 0x93, 0x21, 0x43, 0x65, and the odd last 7 is padded with 0xF to give 0xF7.
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (digits.charAt(i) - '0'));
        }
        pdu.write(new byte[] {0x00, 0x08, 0x42, 0x10, 0x10, 0x00, 0x00, 0x00, 0x00});
        // UTF-16BE takes two bytes per char, so "See you at eight" (16 chars) becomes 32 bytes.
        byte[] ud = body.getBytes(StandardCharsets.UTF_16BE);
        // write(int) keeps only the low 8 bits, so this length byte is right only for bodies of
        // fewer than 128 chars.
        pdu.write(ud.length);
        pdu.write(ud);
        // The pdus extra carries one byte[] per message part, and format tells the receiver how to
        // parse it.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] {pdu.toByteArray()}).putExtra("format", "3gpp");
        driver.app.sendBroadcast(sms);
        driver.settle();
    }

    @Test
    public void smsMonitorChecksIncomingMessagesWhileOn() throws Exception {
        home.openSMSMonitor(null);
        SMSMonitorActivity screen = driver.open(SMSMonitorActivity.class);

        // A message holding the malicious URL raises the SMS alert, whose title names the sender.
        receiveSms("+391234567", "Your parcel: " + MALICIOUS_URL);
        SMSMonitorAlert alert = driver.open(SMSMonitorAlert.class);
        assertEquals(driver.app.getString(R.string.smsmon_dialog_title) + " +391234567",
                text(alert, R.id.smsSenderTextView));
        alert.closeDialog(null);
        assertTrue(alert.isFinishing());

        // An ordinary message raises nothing, but it is logged with its sender.
        receiveSms("+397654321", "See you at eight");
        assertFalse(driver.started(SMSMonitorAlert.class));
        assertTrue(newestLogEvent().contains("+397654321"));

        // The SMS monitor starts on, so this click turns it off.
        screen.findViewById(R.id.smsMonitorCheckBox).performClick();
        assertFalse(monitorPrefs.getBoolean("SMSEnabled", true));
        receiveSms("+391234567", MALICIOUS_URL);
        assertFalse(driver.started(SMSMonitorAlert.class));
        // Only the two messages received while the monitor was on are counted.
        assertEquals(2, SMSMonitor.getNumberOfReportedSMS(driver.app));
    }

    @Test
    public void monitorScreensFollowTheLoginWhenResumed() throws Exception {
        home.openFileMonitor(null);
        // Both screens are built by hand so the test can pause and resume them.
        ActivityController<FileMonitorActivity> file =
                Robolectric.buildActivity(FileMonitorActivity.class, driver.lastStarted()).setup();
        // The file monitor starts off, so this click turns it on.
        file.get().findViewById(R.id.onAccessScannerCheckBox).performClick();
        home.openSMSMonitor(null);
        ActivityController<SMSMonitorActivity> sms =
                Robolectric.buildActivity(SMSMonitorActivity.class, driver.lastStarted()).setup();
        for (boolean logged : new boolean[] {false, true}) { // the user logs out, then in again
            driver.app.getSharedPreferences(ViritPreferences.SHPREFS_USER, Context.MODE_PRIVATE).edit()
                    .putBoolean(ViritPreferences.USER_LOGGED, logged).commit();
            // Each resume must read the login again; after the user logs back in, both switches
            // must again be checked and enabled.
            file.pause().resume();
            sms.pause().resume();
        }
        CheckBox fileBox = file.get().findViewById(R.id.onAccessScannerCheckBox);
        CheckBox smsBox = sms.get().findViewById(R.id.smsMonitorCheckBox);
        assertTrue(fileBox.isChecked() && fileBox.isEnabled() && smsBox.isChecked() && smsBox.isEnabled());
        fileBox.performClick(); // its observers would outlive the test
    }

    @Test
    public void storedSwitchesRuleAfterTheProcessRestarts() throws Exception {
        // The web filter service is already running in a fresh app.
        assertNotNull(driver.service(WebFilterService.class));
        SettingsActivity settings = driver.launch(SettingsActivity.class);
        // Turns the network monitor off in settings.
        settings.findViewById(R.id.networkMonitorCheckBox).performClick();

        driver = new AppDriver(); // a new process: the app's statics start afresh
        // The services manager's alarm restarts the monitors from the stored switches: the web
        // filter comes back, and the network monitor gets no alarm at all.
        driver.fireAlarms(ServicesManager.class);
        assertNotNull(driver.service(WebFilterService.class));
        assertEquals(0, driver.fireAlarms(NetworkMonitorService.class));
    }
}
