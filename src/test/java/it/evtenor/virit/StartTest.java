/*
 * Checks app start-up. The launcher intent resolves to the privacy screen, whose web view appears
 * only after a two-second idle. Accepting leads to home with its action bar and drawer, and a
 * second launch finishes at once and starts home. Also builds every manifest activity with the
 * extras some of them read, naming the activity when one fails.
 */
package it.evtenor.virit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.Threat;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.explorer.ScanReportActivity;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @Test
    public void launcherShowsWelcomeThenPrivacyThenHome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(driver.app.getPackageName());
        // An empty query result gives null, so the next assertion fails with its message instead
        // of an index error.
        Intent resolved = driver.app.getPackageManager().queryIntentActivities(launcher, 0).isEmpty() ? null
                : launcher.setClassName(driver.app, driver.app.getPackageManager()
                        .queryIntentActivities(launcher, 0).get(0).activityInfo.name);
        assertNotNull("no launcher activity", resolved);
        assertEquals(PrivacyActivity.class.getName(), resolved.getComponent().getClassName());

        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class, resolved).setup().get();
        // The web view is not there until the main looper has idled.
        assertEquals(null, privacy.findViewById(R.id.webPrivacyView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        WebView page = privacy.findViewById(R.id.webPrivacyView);
        assertNotNull(page);

        privacy.loadHomeActivity(null);
        HomeActivity home = driver.open(HomeActivity.class);
        assertNotNull(home.getActionBar());
        assertNotNull(home.findViewById(R.id.pageContentDrawerLayout));

        // Once privacy is accepted, launching again finishes this screen and starts home.
        PrivacyActivity again = Robolectric.buildActivity(PrivacyActivity.class, resolved).setup().get();
        assertTrue(again.isFinishing());
        assertTrue(driver.started(HomeActivity.class));
    }

    @Test
    public void everyManifestActivityCanBeCreated() throws Exception {
        ActivityInfo[] activities = driver.app.getPackageManager()
                .getPackageInfo(driver.app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // At least 25 activities, so an empty or truncated list cannot let the loop below pass
        // with nothing checked.
        assertTrue(activities.length >= 25);
        for (ActivityInfo info : activities) {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
            // Every activity gets the same intent: an empty threats list and an `App` for this
            // package, the extras the report and app-info screens read.
            Intent intent = new Intent(driver.app, cls).putParcelableArrayListExtra(
                    ScanReportActivity.EXTRA_THREATS_LIST, new ArrayList<Threat>())
                    .putExtra(AppInfoActivity.EXTRA_APP_PACKAGE,
                            new App(driver.app.getPackageManager(), driver.app.getPackageName()));
            try {
                assertNotNull(Robolectric.buildActivity(cls, intent).setup().get().getWindow());
            } catch (RuntimeException e) {
                // Wrapping the exception with the class name shows which activity failed to build.
                throw new AssertionError(info.name, e);
            }
        }
    }
}
