/*
 * Drives the signature update end to end under Robolectric. Each test starts the app as a first
 * run does, which installs set 100, and then updates from a local UpdateServer that serves the
 * files in SERVED, whose set is 101. setUp points both update URLs of UpdateService at that server
 * before any test runs, and tearDown stops it. The tests cover the button path, the up-to-date and
 * failure paths, the hourly alarm, the home warning and the licence check for a logged-in user.
 * They compare installed dat bytes, the signature version, toasts and screen texts.
 */
package it.evtenor.virit.liveupdate;

import static it.evtenor.virit.AppDriver.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.PrivacyActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.UpdateReceiver;
import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.data.ViritPreferences;
import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.monitor.AppMonitorActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.LicenceServer;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LiveUpdateTest {

    /**
     * Directory the server publishes; the tests also read its files to compare them byte for byte
     * with what the app installed.
     */
    private static final File SERVED = new File("stubs/update-files");
    /**
     * The files compared between SERVED and the app's private files; installed() reads them in
     * this order, so two of its results compare file by file.
     */
    private static final String[] DAT_FILES = {"andrname.dat", "andvirit.dat", "av000001.dat", "clean.dat"};

    private AppDriver driver;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
        // Free internal storage, which UpdateService checks before installing a file.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
        // Both update URLs point at this one server, so whichever of the two an update uses, it
        // reaches the files in SERVED.
        server = new UpdateServer(SERVED);
        // UPDATE_URL_LITE is private, so it is set through reflection; the null target in set
        // works because the field is static.
        Field lite = UpdateService.class.getDeclaredField("UPDATE_URL_LITE");
        lite.setAccessible(true);
        lite.set(null, server.url());
        UpdateService.UPDATE_URL_FILEUPG = server.url();
    }

    @After
    public void tearDown() {
        // Runs after every test, including the one that already stopped the server itself.
        server.stop();
    }

    /** Starts the app as a first run does: the privacy screen copies the dat files, home loads them. */
    private HomeActivity startApp() {
        Robolectric.buildActivity(PrivacyActivity.class).setup().get().loadHomeActivity(null);
        HomeActivity home = driver.open(HomeActivity.class);
        // Fixes the baseline, so a later 101 can only have come from an update.
        assertEquals(100, ReleaseInfo.getSignaturesVersion(driver.app));
        return home;
    }

    /** Presses the update button of a fresh update screen and lets the update and the screen finish. */
    private UpdateActivity pressUpdate(UpdateActivity screen) {
        // The click starts the update, and settle lets the service and its broadcasts run to the
        // end.
        screen.findViewById(R.id.updateButton).performClick();
        driver.settle();
        // The screen reloads the signatures one second after the last broadcast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return screen;
    }

    private byte[][] installed() throws Exception {
        // One array per dat file; assertArrayEquals on two of these results compares deeply, so
        // any changed byte in any file fails.
        byte[][] files = new byte[DAT_FILES.length][];
        for (int i = 0; i < files.length; i++)
            files[i] = Files.readAllBytes(driver.app.getFileStreamPath(DAT_FILES[i]).toPath());
        return files;
    }

    private File sample() throws Exception {
        File sample = driver.externalFile("sample.bin");
        // Set 100 reports -1 for these bytes and set 101 names them, so scanning the sample shows
        // which set the engine has loaded.
        Files.write(sample.toPath(), "EVTSTROJSMS2 sample".getBytes(StandardCharsets.US_ASCII));
        return sample;
    }


    @Test
    public void updateButtonInstallsTheNewSetAndTheEngineFindsTheNewThreat() throws Exception {
        HomeActivity home = startApp();
        File sample = sample();
        // -1 here means the installed set 100 finds nothing in the sample.
        assertEquals(-1, Engine.scan(driver.app, sample, false, true));

        // The home's update button is pressed first, so the screen opened next is the one it
        // started, as a user reaches it.
        home.findViewById(R.id.update_home).performClick();
        UpdateActivity screen = pressUpdate(driver.open(UpdateActivity.class));

        assertEquals(driver.app.getString(R.string.virit_liveupdate_updated), ShadowToast.getTextOfLatestToast());
        // Every served file must have landed unchanged in the private files directory.
        for (String name : DAT_FILES)
            assertArrayEquals(name, Files.readAllBytes(new File(SERVED, name).toPath()),
                    Files.readAllBytes(driver.app.getFileStreamPath(name).toPath()));
        assertEquals(101, ReleaseInfo.getSignaturesVersion(driver.app));
        assertTrue(text(screen, R.id.updateCurrentVersionTextView).endsWith(".101"));
        // Both texts come from the new set's release info, so they show the screen reloaded after
        // the update.
        assertEquals("2024-04-20", text(screen, R.id.updateLastUpdateTextView));
        // Only the screen's receiver of the update broadcasts turns the button into the "done" button.
        assertEquals(driver.app.getString(R.string.viritexp_scan_button_post), text(screen, R.id.updateButton));

        // A freshly launched home must read the new release info on its own.
        HomeActivity again = driver.launch(HomeActivity.class);
        assertTrue(text(again, R.id.homeReleaseInfoVersionTextView).endsWith(".101"));
        assertEquals("2024-04-20", text(again, R.id.homeReleaseInfoLastUpdateTextView));
        // The same sample now gives a detection, and its name comes from the newly installed
        // files.
        int found = Engine.scan(driver.app, sample, false, true);
        assertEquals("Trojan.TestSms.B", Engine.getMalwareName(found));
        // the downloaded zips were closed before they were deleted
        assertTrue(AppDriver.openFiles().stream().noneMatch(path -> path.contains(".zip")));
    }

    @Test
    public void secondUpdateWithNothingNewerSaysUpToDateAndChangesNothing() throws Exception {
        startApp();
        pressUpdate(driver.launch(UpdateActivity.class));
        // The first press installs 101; the state after it is the baseline that the second press
        // must leave untouched.
        byte[][] before = installed();
        // Modification times are kept too, since rewriting identical bytes would pass the byte
        // comparison but change these.
        long[] modified = new long[DAT_FILES.length];
        for (int i = 0; i < modified.length; i++)
            modified[i] = driver.app.getFileStreamPath(DAT_FILES[i]).lastModified();

        pressUpdate(driver.launch(UpdateActivity.class));

        // The up-to-date toast, not the updated one.
        assertEquals(driver.app.getString(R.string.virit_liveupdate_uptodate), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, installed());
        for (int i = 0; i < modified.length; i++)
            assertEquals(modified[i], driver.app.getFileStreamPath(DAT_FILES[i]).lastModified());
        assertEquals(101, ReleaseInfo.getSignaturesVersion(driver.app));
    }

    @Test
    public void withoutNetworkOrServerTheUpdateFailsAndKeepsTheInstalledSet() throws Exception {
        startApp();
        byte[][] before = installed();
        String noConnection = driver.app.getString(R.string.virit_liveupdate_neterror);
        ConnectivityManager connectivity =
                (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the second case.
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // Case one: no active network at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        UpdateActivity screen = pressUpdate(driver.launch(UpdateActivity.class));
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
        assertTrue(screen.findViewById(R.id.updateButton).isEnabled());
        // 0 means no attempt date was stored, so a failed attempt is not recorded as an update
        // attempt.
        assertEquals(0, UpdateService.getLastUpdateAttemptDateInMillis(driver.app));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Case two: the network is back, but the server withholds its catalogue.
        server.dropCatalogue = true;
        // Reset so that the toast read next can only come from this attempt, since the previous
        // case left the same text.
        ShadowToast.reset();
        pressUpdate(driver.launch(UpdateActivity.class));
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, installed());

        // Case three: nothing answers at the URL any more.
        server.stop();
        ShadowToast.reset();
        pressUpdate(driver.launch(UpdateActivity.class));
        assertEquals(noConnection, ShadowToast.getTextOfLatestToast());

        // Three failures in a row leave set 100 in place.
        assertArrayEquals(before, installed());
        assertEquals(100, ReleaseInfo.getSignaturesVersion(driver.app));
    }

    @Test
    public void liveUpdateCheckboxTurnsTheHourlyUpdateOffAndOn() throws Exception {
        startApp();
        UpdateActivity screen = driver.launch(UpdateActivity.class);
        CheckBox box = screen.findViewById(R.id.liveUpdateCheckBox);

        // The box starts checked, so this click turns the hourly update off.
        box.performClick();
        assertFalse(box.isChecked());
        assertFalse(UpdateService.isEnabled(driver.app));
        // fireAlarms returns how many alarms of that target it fired; none may be left for either
        // target.
        assertEquals(0, driver.fireAlarms(UpdateService.class) + driver.fireAlarms(UpdateReceiver.class));

        box.performClick();
        assertTrue(box.isChecked());
        // Turning the box back on schedules the alarm again, and firing it runs a real update to
        // 101.
        assertTrue(driver.fireAlarms(UpdateService.class) > 0);
        assertEquals(101, ReleaseInfo.getSignaturesVersion(driver.app));
    }

    @Test
    public void hourlyAlarmInstallsTheNewSetAndStartsTheOnUpdateScan() throws Exception {
        startApp();
        sample();
        AppMonitorActivity monitor = driver.launch(AppMonitorActivity.class);
        // Turns on the scan after an update, which the alarm below must then start.
        monitor.findViewById(R.id.onUpdateScannerCheckBox).performClick();

        // The receiver's alarm runs the update and then the scan.
        assertTrue(driver.fireAlarms(UpdateReceiver.class) > 0);

        assertEquals(101, ReleaseInfo.getSignaturesVersion(driver.app));
        assertArrayEquals(Files.readAllBytes(new File(SERVED, "andvirit.dat").toPath()),
                Files.readAllBytes(driver.app.getFileStreamPath("andvirit.dat").toPath()));
        // The full scan ran and counted one threat: the sample written above, which only set 101
        // detects.
        assertTrue(ScanService.getLastFullScanDate(driver.app) > 0);
        assertEquals(1, ScanService.getLastFullScanThreatsFoundCounter(driver.app));
    }

    @Test
    public void notUpdatedHomeSolveButtonStartsTheUpdateAndOpensTheUpdateScreen() {
        startApp();
        // Eight days back is 8 × 86,400,000 = 691,200,000 ms, old enough for the home to report
        // the signatures as not updated.
        UpdateService.setLastUpdateAttemptDate(driver.app,
                Calendar.getInstance().getTimeInMillis() - 8L * 24 * 60 * 60 * 1000);

        HomeActivity home = driver.launch(HomeActivity.class);
        assertEquals(driver.app.getString(R.string.virit_liveupdate_warning_message_notupdated),
                text(home, R.id.homeHeaderStatusTextView));
        assertEquals(View.VISIBLE, home.findViewById(R.id.homeHeaderSolveLayout).getVisibility());

        // The one click both starts the update and opens the update screen, which then already
        // shows the new version.
        home.findViewById(R.id.homeHeaderSolveButton).performClick();
        UpdateActivity screen = driver.open(UpdateActivity.class);

        assertEquals(101, ReleaseInfo.getSignaturesVersion(driver.app));
        assertTrue(text(screen, R.id.updateCurrentVersionTextView).endsWith(".101"));
    }

    @Test
    public void loggedInUpdateAsksTheLicenceServerAndItsRefusalDownloadsNothing() throws Exception {
        startApp();
        // A logged-in user's update asks the licence server at this URL first.
        UpdateService.UPDATE_URL_PRO = LicenceServer.start();
        // commit writes synchronously, so the update started below reads the login.
        driver.app.getSharedPreferences(ViritPreferences.SHPREFS_USER, Context.MODE_PRIVATE).edit()
                .putBoolean(ViritPreferences.USER_LOGGED, true)
                .putString(ViritPreferences.USER_USERNAME, "user")
                .putString(ViritPreferences.USER_SERIALNUMBER, "serial").commit();
        byte[][] before = installed();
        int asked = LicenceServer.requests();

        pressUpdate(driver.launch(UpdateActivity.class));

        // Exactly one request reached the licence server.
        assertEquals(asked + 1, LicenceServer.requests());
        // The refusal ends the update with this toast before anything is installed, so set 100 and
        // the empty attempt date remain.
        assertEquals(driver.app.getString(R.string.account_login_toast_nofield), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(before, installed());
        assertEquals(100, ReleaseInfo.getSignaturesVersion(driver.app));
        assertEquals(0, UpdateService.getLastUpdateAttemptDateInMillis(driver.app));
    }
}
