/*
 * Covers the privacy advisor. `setUp` installs three apps with chosen permissions and install
 * times, and the tests check the per-category counts and warning flags, and the category list
 * screen with its sort menu and row context menu. Further tests cover a list refreshed after an
 * uninstall, a scan cancelled by a rotation, and two apps-list mails reaching the local web mail
 * server. The counts also include the app under test, since it is installed and scanned too.
 */
package it.evtenor.virit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import it.evtenor.virit.advisor.AppsListActivity;
import it.evtenor.virit.advisor.PrivacyAdvisorActivity;
import it.evtenor.virit.advisor.PrivacyAdvisorItem;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.ui.WebMailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.WebMailServer;

/** Privacy advisor: category counts and warnings, the category lists with their menus, sending the list. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyAdvisorTest {

    /**
     * Install times are set one to three days back, so that sorting by date puts Beacon (1 day),
     * then Compass (2), then Atlas (3).
     */
    private static final long DAY = 86_400_000L;
    /**
     * Sorting by label gives Atlas, Beacon, Compass, while sorting by package reverses it (amap,
     * mmap, zmap), so the two sorts can be told apart.
     */
    private static final String ATLAS = "com.zmap", BEACON = "com.mmap", COMPASS = "com.amap";
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // The mail server runs for every test; the mail test resets it so only its own posts are
        // counted.
        WebMailServer.start();
        long now = System.currentTimeMillis();
        // Version "1" and content "clean", bytes without the infected marker, so none of the three
        // apps is a scan threat.
        TestApps.install(driver, ATLAS, "Atlas", now - 3 * DAY, "1", "clean", "android.permission.ACCESS_COARSE_LOCATION");
        TestApps.install(driver, BEACON, "Beacon", now - DAY, "1", "clean", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.CALL_PHONE", "android.permission.INTERNET");
        // flagged by SmartAnalyser (READ_SMS without GET_ACCOUNTS), as is the app itself by its own permissions
        TestApps.install(driver, COMPASS, "Compass", now - 2 * DAY, "1", "clean", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_SMS");
    }

    private PrivacyAdvisorActivity openAdvisor() {
        // The advisor is reached through home's handler, then the activity it started is opened.
        HomeTest.home(driver).openPrivacyAdvisor(null);
        return driver.open(PrivacyAdvisorActivity.class);
    }

    @Test
    public void scanCountsTheCategoriesAndACategoryListsItsAppsWithWorkingMenus() {
        // Location counts 3 (Atlas coarse, Beacon and Compass fine). Internet counts 2: Beacon and
        // the app itself. The warning flags do not simply follow nonzero counts: cost money counts
        // 1 without a warning.
        ListView result = openAdvisor().findViewById(R.id.resultListView);
        ListAdapter rows = result.getAdapter();
        int[] counts = new int[rows.getCount()];
        boolean[] warnings = new boolean[rows.getCount()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = ((PrivacyAdvisorItem) rows.getItem(i)).getCounter();
            warnings[i] = ((PrivacyAdvisorItem) rows.getItem(i)).isWarning();
        }
        // dangerous, cost money, messages, phone calls, location, identity, internet, startup
        assertEquals("[2, 1, 2, 0, 3, 2, 2, 1]", Arrays.toString(counts));
        assertEquals("[true, false, true, false, true, true, true, true]", Arrays.toString(warnings));

        // Row 3 (phone calls) counts 0 and opens nothing; row 4 (location) lists its three apps.
        result.performItemClick(null, 3, 3);
        assertFalse(driver.started(AppsListActivity.class));
        result.performItemClick(null, 4, 4);
        AppsListActivity list = driver.open(AppsListActivity.class);
        ListView apps = list.findViewById(R.id.appsListView);
        // The three sorts give three different orders, as set up by the names and install times.
        shadowOf(list).clickMenuItem(R.id.action_sort_name);
        assertEquals(Arrays.asList(ATLAS, BEACON, COMPASS), TestApps.packages(apps));
        shadowOf(list).clickMenuItem(R.id.action_sort_package);
        assertEquals(Arrays.asList(COMPASS, BEACON, ATLAS), TestApps.packages(apps));
        shadowOf(list).clickMenuItem(R.id.action_sort_date_install);
        assertEquals(Arrays.asList(BEACON, COMPASS, ATLAS), TestApps.packages(apps));

        // Entries are picked by title: info opens the app's details, and scan ends with the
        // completed toast.
        TestApps.choose(TestApps.longPress(apps, ATLAS), s(R.string.appman_contextmenu_info_app));
        assertEquals(ATLAS, ((TextView) driver.open(AppInfoActivity.class)
                .findViewById(R.id.appPackageTextView)).getText().toString());
        TestApps.choose(TestApps.longPress(apps, ATLAS), s(R.string.appman_contextmenu_scan_app));
        driver.settle();
        assertEquals(s(R.string.viritexp_popup_scan_completed), ShadowToast.getTextOfLatestToast());
        // Send opens the web mail screen; remove starts `ACTION_DELETE` with data "package:" plus
        // the name.
        TestApps.choose(TestApps.longPress(apps, BEACON), s(R.string.appman_contextmenu_send_app));
        assertTrue(driver.started(WebMailActivity.class));
        TestApps.choose(TestApps.longPress(apps, BEACON), s(R.string.appman_contextmenu_remove_app));
        assertTrue(TestApps.started(driver, Intent.ACTION_DELETE, BEACON));
        // Compass is flagged, so whitelisting it must turn its row colour back and cut its menu
        // from 5 entries to 4.
        TestApps.whitelist(list, apps, COMPASS);
    }

    @Test
    public void anOlderCategoryListDropsAnAppUninstalledMeanwhile() {
        // The location list is opened first and stays underneath the internet list opened next.
        ListView result = openAdvisor().findViewById(R.id.resultListView);
        result.performItemClick(null, 4, 4);
        AppsListActivity older = driver.open(AppsListActivity.class);
        result.performItemClick(null, 6, 6);
        driver.open(AppsListActivity.class);
        // Beacon is in the location list, so after the pause and resume the older list drops from
        // 3 rows to 2.
        shadowOf(driver.app.getPackageManager()).removePackage(BEACON);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(older);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(older);
        assertEquals(2, ((ListView) older.findViewById(R.id.appsListView)).getCount());
    }

    @Test
    public void aScanCancelledByARotationAddsNothingToTheNextScan() {
        HomeActivity home = HomeTest.home(driver);
        List<Runnable> tasks = new ArrayList<>();
        // `AsyncTask` work is queued in `tasks` instead of running, so the test chooses when each
        // scan runs.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        home.openPrivacyAdvisor(null);
        PrivacyAdvisorActivity[] advisor = {driver.open(PrivacyAdvisorActivity.class)};
        AppDriver.Label label = new AppDriver.Label();
        // The `Label` hook runs while the scan reads this app, letting the test rotate the screen
        // partway through a scan.
        driver.installApp("com.slow", label, new byte[0], "android.permission.INTERNET");
        label.onRead = () -> { // the screen rotates while the scan reads this app
            // The hook clears itself first, so the scan started by the new advisor is not
            // interrupted again.
            label.onRead = null;
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(advisor[0]);
            // The task runs on the test thread, so the cancel's interrupt flag is cleared here
            // before the test goes on.
            Thread.interrupted(); // the cancel interrupted the scan, run here on the test thread
            advisor[0] = driver.launch(PrivacyAdvisorActivity.class);
        };
        // The first task is the cancelled scan; the second is the scan of the advisor launched in
        // the hook.
        tasks.remove(0).run();
        tasks.remove(0).run();
        driver.settle();

        ListAdapter rows = ((ListView) advisor[0].findViewById(R.id.resultListView)).getAdapter();
        // 3, not more, shows the cancelled scan's partial counts were not carried into the new
        // one.
        assertEquals(3, ((PrivacyAdvisorItem) rows.getItem(6)).getCounter()); // internet: the app, Beacon, Slow
    }

    @Test
    public void sendMenuAndButtonOpenTheMailOfTheAppsListAndBothMailsGoOut() {
        PrivacyAdvisorActivity advisor = openAdvisor();
        // Clears the posts left from earlier, so only this test's two mails are in `received()`.
        WebMailServer.reset();
        shadowOf(advisor).clickMenuItem(R.id.action_send);
        mailTheAppsList(driver.open(WebMailActivity.class), "first@mail.example");
        // the second mail is sent before the service handles the first
        advisor.findViewById(R.id.sendAppsListButton).performClick();
        // The button's mail screen is built from the next started activity, taken from the
        // application shadow.
        mailTheAppsList(Robolectric.buildActivity(WebMailActivity.class,
                shadowOf(driver.app).getNextStartedActivity()).setup().get(), "second@mail.example");
        // Services start only here, after both mails were sent, so both sends are queued before
        // the service handles either.
        driver.startServices();
        driver.settle();
        List<String> senders = new ArrayList<>();
        for (WebMailServer.Post post : WebMailServer.received()) {
            // Each post's "descrizione" must begin with the body typed for the sender in its
            // "mittente", so each mail keeps its own fields.
            assertTrue(post.field("descrizione").startsWith("apps of " + post.field("mittente")));
            senders.add(post.field("mittente"));
        }
        // The posts arrive in sending order.
        assertEquals(Arrays.asList("first@mail.example", "second@mail.example"), senders);
    }

    private void mailTheAppsList(WebMailActivity mail, String sender) {
        // Both entry points must open the mail screen with the apps-list subject.
        assertEquals(WebMailActivity.WEBMAIL_SUBJECT_APPS_LIST, mail.getIntent()
                .getStringExtra(WebMailActivity.EXTRA_EMAIL_SUBJECT));
        ((EditText) mail.findViewById(R.id.senderEditText)).setText(sender);
        ((EditText) mail.findViewById(R.id.bodyEditText)).setText("apps of " + sender);
        // Sends with a null view, like a button click.
        mail.sendEmail(null);
    }

    private String s(int id) {
        return driver.app.getString(id);
    }
}
