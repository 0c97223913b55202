/*
 * Tests the app manager's two tabs, its sort, send and row menus, and the app info screen, all
 * driven through AppDriver under Robolectric. setUp installs three packages with different labels,
 * install times, version names and permissions, and records usage events for two of them. Each
 * test opens the manager from the home screen, then acts through list rows, menu items or
 * lifecycle calls and checks what the app showed, which activities it started, or what
 * WebMailServer received. Between steps, AppDriver.settle runs the started services and loopers,
 * and driver.open launches the latest activity the app started for a class.
 */
package it.evtenor.virit;

import static it.evtenor.virit.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.ViritDB;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.manager.AppManagerActivity;
import it.evtenor.virit.monitor.MonitorAlertActivity;
import it.evtenor.virit.ui.WebMailActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.WebMailServer;

/** App manager (both tabs, sort and send menus, row context menu) and the app info screen. */
@RunWith(RobolectricTestRunner.class)
public class AppManagerTest {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000); the install times are one, two and three days
     * before now, so the date sort can tell the packages apart.
     */
    private static final long DAY = 86_400_000L;
    /**
     * Alphabetical package order (xray, yankee, zeta) is the reverse of label order (Alpha, beta,
     * Gamma), so each sort assertion shows which key was used.
     */
    private static final String ZETA = "com.zeta", YANKEE = "com.yankee", XRAY = "com.xray",
            SELF = "it.evtenor.virit";
    private AppDriver driver;
    private long now;

    @Before
    public void setUp() throws Exception {
        // AppDriver restores the app's static fields to their load-time values, so each test
        // starts with the app's state as a fresh process has it.
        driver = new AppDriver();
        WebMailServer.start();
        // reset must run before any test step, because the single-post assertion counts everything
        // the server holds.
        WebMailServer.reset();
        now = System.currentTimeMillis();
        // zeta: clean; yankee: no versionName, flagged by SmartAnalyser (READ_SMS); xray: infected
        TestApps.install(driver, ZETA, "Alpha", now - DAY, "1.0", "clean", "android.permission.INTERNET");
        TestApps.install(driver, YANKEE, "beta", now - 2 * DAY, null, "clean", "android.permission.READ_SMS");
        TestApps.install(driver, XRAY, "Gamma", now - 3 * DAY, "3.1", TestApps.INFECTED,
                "android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
        // Only zeta and xray get usage events, and only they appear in the running tab; yankee,
        // with no event, is missing from it.
        UsageStatsManager usage = driver.app.getSystemService(UsageStatsManager.class);
        shadowOf(usage).addEvent(ZETA, now - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(usage).addEvent(XRAY, now - 500, UsageEvents.Event.MOVE_TO_BACKGROUND);
    }

    /**
     * driver.open settles first and throws an AssertionError when the home screen did not start
     * the manager.
     */
    private AppManagerActivity openManager() {
        HomeTest.home(driver).openAppManager(null);
        return driver.open(AppManagerActivity.class);
    }

    @Test
    public void tabsListTheAppsSortMenuReordersThemAndSendMailsTheList() throws Exception {
        AppManagerActivity manager = openManager();
        ListView running = manager.findViewById(R.id.runningAppsListView);
        ListView installed = manager.findViewById(R.id.installedAppsListView);
        // The default order matches the later date sort, newest install first: zeta (one day ago)
        // before xray (three days ago).
        assertEquals(Arrays.asList(ZETA, XRAY), TestApps.packages(running));
        assertEquals(Arrays.asList(ZETA, YANKEE, XRAY, SELF), TestApps.packages(installed));
        View row = TestApps.row(installed, YANKEE);
        assertEquals("beta", ((TextView) row.findViewById(R.id.itemAppNameTextView)).getText().toString());
        assertEquals(YANKEE, ((TextView) row.findViewById(R.id.itemAppPackageTextView)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.itemAppIconImageView)).getDrawable());
        // The usage access settings stay closed here, unlike the test below that sets the usage
        // app op to MODE_DEFAULT.
        assertFalse(usageSettingsOpened());

        // "it.evtenor.virit" sorts after every "com." name, so the app itself stays last in
        // package order.
        shadowOf(manager).clickMenuItem(R.id.action_sort_package);
        assertEquals(Arrays.asList(XRAY, ZETA), TestApps.packages(running));
        assertEquals(Arrays.asList(XRAY, YANKEE, ZETA, SELF), TestApps.packages(installed));
        shadowOf(manager).clickMenuItem(R.id.action_sort_date_install);
        assertEquals(Arrays.asList(ZETA, XRAY), TestApps.packages(running));
        assertEquals(Arrays.asList(ZETA, YANKEE, XRAY, SELF), TestApps.packages(installed));
        // This order holds only under a case-insensitive comparison: compared with case, lowercase
        // "beta" would come after "Gamma".
        shadowOf(manager).clickMenuItem(R.id.action_sort_name);
        assertEquals(Arrays.asList(ZETA, YANKEE, XRAY, SELF), TestApps.packages(installed));

        shadowOf(manager).clickMenuItem(R.id.action_send);
        WebMailActivity mail = driver.open(WebMailActivity.class);
        ((TextView) mail.findViewById(R.id.senderEditText)).setText("user@mail.example");
        ((TextView) mail.findViewById(R.id.bodyEditText)).setText("my apps");
        mail.sendEmail(null);
        // settle runs the sending work, so the post is on the server before it is read.
        driver.settle();
        List<WebMailServer.Post> posts = WebMailServer.received();
        assertEquals(1, posts.size());
        assertEquals(WebMailActivity.WEBMAIL_SUBJECT_APPS_LIST, posts.get(0).field("oggetto"));
        // The list arrives as a zip attachment; unzip pulls out its text entry.
        String list = unzip(posts.get(0).files().get(0).data, "app_installate.txt");
        assertTrue(list, list.contains("] " + YANKEE + " (beta)"));
        assertTrue(list, list.contains("] " + XRAY + " (Gamma)\n\t          Autore: Test Author"));
        assertTrue(list, list.contains("Version: 3.1"));
    }

    @Test
    public void withoutUsageAccessTheUserIsSentToItsSettings() {
        // With usage stats access at MODE_DEFAULT for this uid and package, opening the manager
        // must start ACTION_USAGE_ACCESS_SETTINGS.
        shadowOf(driver.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), SELF, AppOpsManager.MODE_DEFAULT);
        openManager();
        assertTrue(usageSettingsOpened());
    }

    @Test
    public void rowMenuShowsInfoScansSendsRemovesAndWhitelists() throws Exception {
        AppManagerActivity manager = openManager();
        ListView running = manager.findViewById(R.id.runningAppsListView);
        ListView installed = manager.findViewById(R.id.installedAppsListView);

        // only the tab on screen acts: xray is row 1 of the running tab, yankee row 1 of the other
        TestApps.choose(TestApps.longPress(running, XRAY), string(R.string.appman_contextmenu_info_app));
        assertEquals(XRAY, ((TextView) driver.open(AppInfoActivity.class)
                .findViewById(R.id.appPackageTextView)).getText().toString());
        // driver.open already took the one info intent, so this shows that the long press started
        // no second info screen.
        assertFalse(driver.started(AppInfoActivity.class));

        // Navigation item 1 is the installed tab; from here the long presses act on the installed
        // list.
        manager.getActionBar().setSelectedNavigationItem(1);
        TestApps.choose(TestApps.longPress(installed, XRAY), string(R.string.appman_contextmenu_scan_app));
        // xray is installed as infected, so its scan opens the alert, whereas scanning the clean
        // zeta ends with the completed toast and no alert.
        assertTrue(driver.started(MonitorAlertActivity.class));
        TestApps.choose(TestApps.longPress(installed, ZETA), string(R.string.appman_contextmenu_scan_app));
        // The scan finishes only once settle runs it; the toast is read after that.
        driver.settle();
        assertEquals(string(R.string.viritexp_popup_scan_completed), ShadowToast.getTextOfLatestToast());
        assertFalse(driver.started(MonitorAlertActivity.class));

        TestApps.choose(TestApps.longPress(installed, ZETA), string(R.string.appman_contextmenu_send_app));
        App sent = driver.open(WebMailActivity.class).getIntent().getParcelableExtra(WebMailActivity.EXTRA_SUSPICIOUS_APP);
        assertEquals(ZETA, sent.getPackageName());

        TestApps.choose(TestApps.longPress(installed, XRAY), string(R.string.appman_contextmenu_remove_app));
        assertTrue(TestApps.started(driver, Intent.ACTION_DELETE, XRAY));

        TestApps.whitelist(manager, installed, YANKEE);
    }

    @Test
    public void appInfoShowsTheDetailsAndItsMenuAndButtonsAct() throws Exception {
        ViritDB db = new ViritDB(driver.app);
        // Storing xray with traffic figures 2.5 and 1.25 gives the "2.5 MB" daily download and
        // "1.25 MB" monthly upload checked below.
        db.add(new App(driver.app.getPackageManager(), XRAY, true));
        db.updateAppNetworkTraffic(XRAY, 0, new float[] {2.5f, 1.25f}, 0);
        AppManagerActivity manager = openManager();
        manager.getActionBar().setSelectedNavigationItem(1);
        ListView installed = manager.findViewById(R.id.installedAppsListView);
        // performItemClick needs the row's position, taken here from the list's package order.
        int at = TestApps.packages(installed).indexOf(XRAY);
        installed.performItemClick(TestApps.row(installed, XRAY), at, at);
        AppInfoActivity info = driver.open(AppInfoActivity.class);

        File apk = new File(driver.app.getPackageManager().getApplicationInfo(XRAY, 0).sourceDir);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals("Gamma", text(info, R.id.appNameTextView));
        assertEquals(XRAY, text(info, R.id.appPackageTextView));
        assertEquals("3.1", text(info, R.id.appVersionTextView));
        // Install time is three days back and update time two days back, both rendered with the
        // yyyy-MM-dd HH:mm:ss pattern.
        assertEquals(format.format(new Date(now - 3 * DAY)), text(info, R.id.appInstallTimeTextView));
        assertEquals(format.format(new Date(now - 2 * DAY)), text(info, R.id.appUpdateTimeTextView));
        // Size is the apk file's length in bytes, followed by the unit string.
        assertEquals(apk.length() + " " + string(R.string.appman_appinfo_size_unit), text(info, R.id.appSizeTextView));
        // INTERNET is shown as dangerous and ACCESS_NETWORK_STATE among the others, each line
        // starting with a bullet (U+2022).
        assertEquals("\u2022 " + string(R.string.perm_net_internet), text(info, R.id.appDangerousPermissionsTextView));
        assertEquals("\u2022 " + string(R.string.perm_net_network_access) + " " + string(R.string.perm_net_network),
                text(info, R.id.appPermissionsTextView));
        assertEquals("Test Author", text(info, R.id.appAuthorNameTextView));
        assertEquals("Test Co", text(info, R.id.appAuthorCompanyTextView));
        assertEquals("Padova (IT)", text(info, R.id.appAuthorAddressTextView));
        // %032x keeps the leading zeros that BigInteger drops, giving the 32 lowercase hex digits
        // of the apk's MD5.
        assertEquals(String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath())))), text(info, R.id.appMD5TextView));
        assertEquals("2.5 MB", text(info, R.id.appNetworkDailyDownloadTextView));
        assertEquals("1.25 MB", text(info, R.id.appNetworkMonthlyUploadTextView));

        shadowOf(info).clickMenuItem(R.id.action_scan);
        assertTrue(driver.started(MonitorAlertActivity.class));
        shadowOf(info).clickMenuItem(R.id.action_send);
        assertTrue(driver.started(WebMailActivity.class));
        info.launchAppInfo(null);
        assertTrue(TestApps.started(driver, Settings.ACTION_APPLICATION_DETAILS_SETTINGS, XRAY));

        // Once the package is deleted, a pause and resume of the info screen must make it finish.
        shadowOf(driver.app.getPackageManager()).deletePackage(XRAY);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(info);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
        assertTrue(info.isFinishing());
    }

    @Test
    public void anEarlierAppInfoScreenSendsItsOwnApp() {
        // Two info screens are opened, for xray and then zeta; the first must still send xray, not
        // the package chosen last.
        ListView running = openManager().findViewById(R.id.runningAppsListView);
        TestApps.choose(TestApps.longPress(running, XRAY), string(R.string.appman_contextmenu_info_app));
        AppInfoActivity first = driver.open(AppInfoActivity.class);
        TestApps.choose(TestApps.longPress(running, ZETA), string(R.string.appman_contextmenu_info_app));
        driver.open(AppInfoActivity.class);
        first.sendSuspiciousApp(null);
        App sent = driver.open(WebMailActivity.class).getIntent().getParcelableExtra(WebMailActivity.EXTRA_SUSPICIOUS_APP);
        assertEquals(XRAY, sent.getPackageName());
    }

    @Test
    public void loadersStillQueuedWhenTheManagerIsDestroyedRunWithoutIt() {
        AppManagerActivity manager = openManager();
        List<Runnable> loaders = new ArrayList<>();
        // From here AsyncTasks are queued in loaders instead of running at once, so the test
        // decides when they run.
        ShadowPausedAsyncTask.overrideExecutor(loaders::add);
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        for (int i = 0; i < 2; i++) { // a dialog over the manager: each resume starts the loaders again
            system.callActivityOnPause(manager);
            system.callActivityOnResume(manager);
            driver.settle();
        }
        system.callActivityOnPause(manager);
        system.callActivityOnStop(manager);
        system.callActivityOnDestroy(manager);
        // The queued loaders run after the manager is destroyed and must not fail; four means two
        // per resume over the two resumes.
        for (Runnable loader : loaders) loader.run();
        assertEquals(4, loaders.size());
    }

    private String string(int id) {
        return driver.app.getString(id);
    }

    private boolean usageSettingsOpened() {
        return TestApps.started(driver, Settings.ACTION_USAGE_ACCESS_SETTINGS, null);
    }

    /**
     * Entries are read in order; the first whose name matches is returned as UTF-8 text, and an
     * AssertionError is thrown when none does.
     */
    private static String unzip(byte[] zip, String entry) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals(entry)) return new String(in.readAllBytes(), "UTF-8");
            }
        }
        throw new AssertionError(entry + " not in the zip");
    }
}
