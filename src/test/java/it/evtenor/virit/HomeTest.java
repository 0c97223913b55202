/*
 * Drives the home screen through Robolectric as a user would, checking the header's status text
 * and solve button in each state, then the menu, cards and buttons. Each test reaches home through
 * `home`, which passes the launcher and privacy screens first. The `AppDriver` records started
 * activities and services, and the helpers read those lists; `assertScan` clears the service list
 * so a later check only sees newer scans. `store` pushes the last scan or update attempt into the
 * past in the preferences file, and `back` relaunches home so it shows the matching warning.
 */
package it.evtenor.virit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.explorer.ScanActivity;
import it.evtenor.virit.explorer.ScanReportActivity;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.liveupdate.UpdateActivity;
import it.evtenor.virit.liveupdate.UpdateService;
import it.evtenor.virit.monitor.AppMonitorActivity;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.monitor.WebFilterActivity;
import it.evtenor.virit.ui.AboutActivity;
import it.evtenor.virit.ui.DeepActivity;
import it.evtenor.virit.ui.LogActivity;
import it.evtenor.virit.ui.SettingsActivity;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000, computed as long; `8 * DAY` is
     * 691,200,000 ms.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private AppDriver driver;

    @Before
    public void setUp() {
        // Each test gets its own driver; the pending-threats test replaces it partway through to
        // act as a restart.
        driver = new AppDriver();
    }

    /** Home as a user first reaches it: launcher, welcome, privacy accepted. */
    public static HomeActivity home(AppDriver driver) {
        // The intent names `PrivacyActivity` directly instead of resolving the launcher activity;
        // `StartTest` checks that resolution separately.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(driver.app, PrivacyActivity.class.getName());
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, launcher).setup().get();
        // Idling the main looper for two seconds lets the privacy screen's delayed work run;
        // `StartTest` shows its web view exists only after this wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Calling the accept handler with a null view stands in for the user's click; the home
        // screen it leads to is then opened through the driver.
        privacy.loadHomeActivity(null);
        return driver.open(HomeActivity.class);
    }

    /**
     * Relaunching home makes it read the current preferences and monitor setting again, so each
     * step of a test calls this after changing state.
     */
    private HomeActivity back() {
        return driver.launch(HomeActivity.class);
    }

    private String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private String s(int id) {
        return driver.app.getString(id);
    }

    /** The header's status text, and the solve button's text when it shows (else null). */
    private String[] header(HomeActivity home) {
        Button solve = home.findViewById(R.id.homeHeaderSolveButton);
        boolean shown = home.findViewById(R.id.homeHeaderSolveLayout).getVisibility() == View.VISIBLE;
        return new String[] {text(home, R.id.homeHeaderStatusTextView), shown ? solve.getText().toString() : null};
    }

    private void solve(HomeActivity home) {
        home.findViewById(R.id.homeHeaderSolveButton).performClick();
    }

    /** The scan service intent started last, checked for its apps/storage/deep flags. */
    private void assertScan(boolean deep, boolean storage) {
        // The driver is settled before its recorded intents are read. The loop keeps overwriting
        // `scan`, so the last `ScanService` intent started is the one checked.
        driver.settle();
        Intent scan = null;
        for (Intent i : driver.startedServices) {
            if (i.getComponent().getClassName().equals(ScanService.class.getName())) scan = i;
        }
        assertTrue("no scan started", scan != null);
        // The default is `!deep`, so a missing extra always fails: with deep false, an absent
        // extra yields true, which does not equal false.
        assertEquals(deep, scan.getBooleanExtra(ScanService.EXTRA_DEEP_SCAN, !deep));
        assertTrue(scan.getBooleanExtra(ScanService.EXTRA_SCAN_APPS, false));
        // Same trick as for the deep flag: if the storage extra is absent, the default never
        // matches the expected value.
        assertEquals(storage, scan.getBooleanExtra(ScanService.EXTRA_SCAN_STORAGE, !storage));
        // Clearing the list means the next `assertScan`, or a later `get(0)`, only sees intents
        // started after this one.
        driver.startedServices.clear();
        assertTrue(driver.started(ScanActivity.class));
    }

    private void store(String key, long value) {
        // `commit` writes synchronously, so the value is stored before `back()` relaunches home
        // and reads it.
        driver.app.getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE).edit().putLong(key, value).commit();
    }

    @Test
    public void headerShowsEachStateAndItsSolveButtonFixesIt() throws Exception {
        // The steps depend on each other in order: each state builds on what the previous solve or
        // switch left behind.
        HomeActivity home = home(driver);
        // Before any scan, the last-scan date shows the default text.
        assertEquals(s(R.string.virit_home_info_defaultvalue), text(home, R.id.homeLastScanDateTextView));

        // never scanned: the solve button runs a fast scan of the apps
        assertEquals(s(R.string.viritexp_warning_message_neverscanned), header(home)[0]);
        assertEquals(s(R.string.virit_home_notscanned_resolvebutton), header(home)[1]);
        solve(home);
        assertScan(false, false);

        // scanned and monitored: protected, with the scan's date and count
        home = back();
        // The version line joins the engine version 1.0 and the signatures version 100, the same
        // values the About dialog shows in the menu test.
        assertEquals("V. 1.0.100", text(home, R.id.homeReleaseInfoVersionTextView));
        assertEquals(ReleaseInfo.getReadableReleasedDate(home), text(home, R.id.homeReleaseInfoLastUpdateTextView));
        assertEquals(s(R.string.virit_home_protected), header(home)[0]);
        // In the protected state the solve layout is hidden, so `header` returns null for the
        // button.
        assertEquals(null, header(home)[1]);
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeHeaderScanLayout).getVisibility());
        // The fast scan just run sets today's date, shown in `yyyy-MM-dd` form for the default
        // locale.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()),
                text(home, R.id.homeLastScanDateTextView));
        // The result line is the scanned-objects label, a space, and the counter `ScanService`
        // reports.
        assertEquals(s(R.string.viritexp_lastscan_scannedobjs) + " " + ScanService.getLastFullScanScannedObjectsCounter(home),
                text(home, R.id.homeLastScanResultTextView));

        // app monitor switched off: the solve button switches it back on
        AppMonitorActivity monitor = driver.launch(AppMonitorActivity.class);
        // The monitor is on at this point (home showed protected), so clicking the on-install
        // checkbox switches it off.
        monitor.findViewById(R.id.onInstallScannerCheckBox).performClick();
        home = back();
        assertEquals(s(R.string.appmon_warning_message_disabled), header(home)[0]);
        // After solving, the same home instance updates to protected without being relaunched.
        solve(home);
        driver.settle();
        assertTrue(AppMonitorService.isEnabled());
        assertEquals(s(R.string.virit_home_protected), header(home)[0]);

        // last scan over 7 days ago: fast scan again
        store("LastScanDate", System.currentTimeMillis() - 8 * DAY);
        home = back();
        assertEquals(s(R.string.viritexp_warning_message_notscanned), header(home)[0]);
        solve(home);
        assertScan(false, false);

        // last update attempt over 7 days ago: a manual update and its page
        store("LastUpdateAttemptDate", System.currentTimeMillis() - 8 * DAY);
        home = back();
        assertEquals(s(R.string.virit_liveupdate_warning_message_notupdated), header(home)[0]);
        assertEquals(s(R.string.virit_home_notupdated_resolvebutton), header(home)[1]);
        solve(home);
        assertTrue(driver.started(UpdateActivity.class));
        // Index 0 is the update service only because `assertScan` cleared the list after the
        // previous scan.
        assertEquals(UpdateService.class.getName(), driver.startedServices.get(0).getComponent().getClassName());
        // The default is true, so the assertion passes only when the extra is present and false,
        // meaning a manual update.
        assertFalse(driver.startedServices.get(0).getBooleanExtra("VIRIT_UPDATE_AUTO", true));
    }

    @Test
    public void pendingThreatsOpenTheReportOrAskForAScan() {
        // The package bytes carry the infected marker, so the fast scan finds one threat, as the
        // result line shows.
        driver.installApp("com.example.fake", "Fake", "EVTSTROJFAK1 payload".getBytes());
        HomeActivity home = home(driver);
        // The handler is called directly with a null view instead of clicking a view.
        home.fastScan(null);
        driver.settle();
        home = back();
        assertEquals(s(R.string.viritmon_warning_message_threatsfound), header(home)[0]);
        assertEquals(s(R.string.virit_home_pendingthreats_solvebutton), header(home)[1]);
        assertEquals(s(R.string.viritexp_lastscan_threatsfound) + " 1", text(home, R.id.homeLastScanResultTextView));
        solve(home);
        // While the found threats are still held in this process, solving opens the scan report.
        assertTrue(driver.started(ScanReportActivity.class));

        // after a restart the threats are still pending but not known: the button scans apps and storage
        driver = new AppDriver();
        home = back();
        assertEquals(s(R.string.virit_home_pendingthreats_scanbutton), header(home)[1]);
        solve(home);
        assertScan(false, true);
    }

    @Test
    public void menuCardsAndButtonsOpenTheirPages() {
        HomeActivity home = home(driver);
        // `clickMenuItem` on the activity's shadow runs the options-menu handling for that item
        // id.
        shadowOf(home).clickMenuItem(R.id.action_update);
        assertTrue(driver.started(UpdateActivity.class));
        shadowOf(home).clickMenuItem(R.id.action_settings);
        assertTrue(driver.started(SettingsActivity.class));
        shadowOf(home).clickMenuItem(R.id.action_log);
        assertTrue(driver.started(LogActivity.class));
        shadowOf(home).clickMenuItem(R.id.action_share);
        driver.settle();
        // The share entry starts a chooser wrapping an `ACTION_SEND` in `EXTRA_INTENT`; removing
        // it keeps it out of later `started` checks.
        Intent share = driver.startedActivities.remove(driver.startedActivities.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(s(R.string.share_message)));

        shadowOf(home).clickMenuItem(R.id.action_about);
        driver.settle();
        Intent about = driver.startedActivities.get(driver.startedActivities.size() - 1);
        // Exact equality: the about intent carries these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK, about.getFlags());
        // The dialog shows engine 1.0 and signatures 100, the parts of home's "V. 1.0.100" line.
        AboutActivity dialog = driver.open(AboutActivity.class);
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.aboutEngineVersionTextView)).getText().toString());
        assertEquals("100", ((TextView) dialog.findViewById(R.id.aboutSignaturesVersionTextView)).getText().toString());
        assertEquals(ReleaseInfo.getReadableReleasedDate(dialog),
                ((TextView) dialog.findViewById(R.id.aboutReleaseDateTextView)).getText().toString());
        // Closing the dialog with a null view finishes the activity.
        dialog.closeDialog(null);
        assertTrue(dialog.isFinishing());

        home.findViewById(R.id.update_home).performClick();
        assertTrue(driver.started(UpdateActivity.class));
        home.findViewById(R.id.scan_home).performClick();
        assertTrue(driver.started(ScanActivity.class));
        // The scan card's click handler and `launchScan` both lead to `ScanActivity`.
        home.launchScan(null);
        assertTrue(driver.started(ScanActivity.class));
        home.launchSecurityMonitor(null);
        assertTrue(driver.started(WebFilterActivity.class));

        // Fast scan is not deep and full scan is deep; both cover apps only, never storage.
        home.fastScan(null);
        assertScan(false, false);
        home.fullScan(null);
        assertScan(true, false);
        // The deep card opens `DeepActivity`, and its `deepScan` starts the same deep apps-only
        // scan as a full scan.
        home.findViewById(R.id.deep).performClick();
        driver.open(DeepActivity.class).deepScan(null);
        assertScan(true, false);

        // rate, news and social buttons open their sites
        driver.startedActivities.clear();
        home.rateApp(null);
        home.openRSSPage(null);
        home.openFacebookPage(null);
        home.openTwitterPage(null);
        home.openLinkedInPage(null);
        home.openYouTubePage(null);
        driver.settle();
        // Only scheme and host are collected, so paths are ignored and duplicates collapse. Six
        // handlers must give six distinct hosts; the news host comes from the string resource.
        Set<String> sites = new HashSet<>();
        for (Intent i : driver.startedActivities) {
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            sites.add(i.getData().getScheme() + "://" + i.getData().getHost());
        }
        Uri news = Uri.parse(s(R.string.virit_website_news));
        assertEquals(new HashSet<>(Arrays.asList("https://play.google.com", "https://" + news.getHost(),
                "https://www.facebook.com", "https://twitter.com", "https://www.linkedin.com",
                "https://www.youtube.com")), sites);
    }
}
