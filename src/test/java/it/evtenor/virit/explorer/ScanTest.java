/*
 * Covers scans run from HomeActivity and ScanActivity: a fast scan of installed apps, a scan that
 * adds storage, a storage-only scan after the process restarts, PUP detection switched in
 * Settings, and stopping a running scan. The byte contents and static helpers here are shared with
 * the other scan tests to install infected apps, write files to external storage, go through the
 * first run and open the scan screen with storage checked. Results are read from the scan screen's
 * text views, from ScanService's static state and saved counters, and from the log file. SlowLabel
 * holds the scan thread inside a label read so a test can press stop mid-scan.
 */
package it.evtenor.virit.explorer;

import static it.evtenor.virit.AppDriver.text;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.PrivacyActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.engine.Threat;
import it.evtenor.virit.ui.SettingsActivity;
import it.evtenor.virit.utilities.LogUtility;

/** Scans of apps and storage started from the home and from the scan screen (test signatures: README). */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * As the assertions below show, TROJAN is reported as Trojan.TestFake.A and PUP as
     * PUP.TestAdware.A by the shipped test signatures, while CLEAN matches nothing.
     */
    static final byte[] TROJAN = "EVTSTROJFAK1 rest of a dex".getBytes(US_ASCII);
    static final byte[] PUP = "EVTSPUPADWR1 rest of a dex".getBytes(US_ASCII);
    static final byte[] CLEAN = "dex\n035 nothing to see here".getBytes(US_ASCII);

    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    /** The first run as a user makes it: welcome and privacy pages, then the home, which loads the dat files. */
    static HomeActivity firstRun(AppDriver driver) {
        driver.launch(PrivacyActivity.class).loadHomeActivity(null);
        return driver.open(HomeActivity.class);
    }

    static File storageFile(AppDriver driver, String name, byte[] content) throws Exception {
        // The name is a path under external storage; parent folders such as Download are created
        // first, and an existing file is overwritten.
        File f = driver.externalFile(name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
        return f;
    }

    /** The scan screen as the home's scan card opens it, with the storage option checked. */
    static ScanActivity scanScreenWithStorage(AppDriver driver, HomeActivity home) {
        home.findViewById(R.id.scan_home).performClick();
        ScanActivity scan = driver.open(ScanActivity.class);
        // A click toggles the box, so this leaves storage checked only if the screen opens with it
        // unchecked.
        scan.findViewById(R.id.scanStorageCheckBox).performClick();
        return scan;
    }


    @Test
    public void fastScanFromHomeFindsTheInfectedAppButNotTheCleanOneNorStorage() throws Exception {
        driver.installApp("com.example.bad", "Bad", TROJAN);
        driver.installApp("com.example.good", "Good", CLEAN);
        storageFile(driver, "Download/bad.bin", TROJAN);
        HomeActivity home = firstRun(driver);

        home.fastScan(null);
        ScanActivity scan = driver.open(ScanActivity.class);

        assertEquals("100%", text(scan, R.id.scanPercentageValueTextView));
        assertEquals("3", text(scan, R.id.scanObjScannedValueTextView)); // this app, Bad, Good
        assertEquals("1", text(scan, R.id.scanThreatsFoundTextView));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.resolveButton).getVisibility());
        Threat threat = ScanService.getThreatsList().get(0);
        assertEquals("com.example.bad", threat.getDir());
        assertEquals("Trojan.TestFake.A", threat.getMalware());
        String log = LogUtility.readLogFile(driver.app);
        assertTrue(log, log.contains("Bad (com.example.bad) -> ") && log.contains("Trojan.TestFake.A"));
        // A fast scan covers installed apps only, so the infected file in Download is neither
        // counted nor logged.
        assertFalse(log, log.contains("bad.bin"));
        // The unresolved threat is reported as pending until it is resolved.
        assertTrue(ScanService.getPendingThreatsPresence(driver.app));
    }

    @Test
    public void scanButtonWithStorageFindsTheAppAndTheFile() throws Exception {
        driver.installApp("com.example.bad", "Bad", TROJAN);
        driver.installApp("com.example.good", "Good", CLEAN);
        File file = storageFile(driver, "Download/bad.bin", TROJAN);
        ScanActivity scan = scanScreenWithStorage(driver, firstRun(driver));

        scan.findViewById(R.id.scanButton).performClick();
        driver.settle();

        assertEquals("100%", text(scan, R.id.scanPercentageValueTextView));
        assertEquals("2", text(scan, R.id.scanThreatsFoundTextView));
        // The count adds every file walked in external storage to the three apps, so only a lower
        // bound is checked; the same number is saved as the last full scan's counter.
        int scanned = Integer.parseInt(text(scan, R.id.scanObjScannedValueTextView));
        assertTrue("apps and files: " + scanned, scanned > 3);
        assertEquals(scanned, ScanService.getLastFullScanScannedObjectsCounter(driver.app));
        assertEquals(View.VISIBLE, scan.findViewById(R.id.resolveButton).getVisibility());
        // The threats list holds apps first, then files.
        assertEquals("com.example.bad", ScanService.getThreatsList().get(0).getDir());
        assertEquals(file.getAbsolutePath(), ScanService.getThreatsList().get(1).getDir());
        String log = LogUtility.readLogFile(driver.app);
        // Storage threats go under a [STORAGE] section of the log, each as an absolute path
        // followed by the result.
        assertTrue(log, log.contains("[STORAGE]\n" + file.getAbsolutePath() + " -> "));
    }

    @Test
    public void storageOnlyScanInANewProcessLoadsTheSignaturesItself() throws Exception {
        File file = storageFile(driver, "Download/bad.bin", TROJAN);
        // Unchecks installed apps on top of checking storage; these choices must outlive the
        // process restart below for the new scan to cover storage.
        scanScreenWithStorage(driver, firstRun(driver)).findViewById(R.id.scanInstalledAppsCheckBox).performClick();

        driver = new AppDriver(); // the app's process starts again, with nothing loaded
        ScanActivity scan = driver.launch(ScanActivity.class);
        scan.findViewById(R.id.scanButton).performClick();
        driver.settle();

        // The file is found even though the home, which loads the dat files on the first run, was
        // never opened in this process.
        assertEquals("1", text(scan, R.id.scanThreatsFoundTextView));
        assertEquals(file.getAbsolutePath(), ScanService.getThreatsList().get(0).getDir());
    }

    @Test
    public void aPupIsReportedOnlyWhilePupDetectionIsOn() {
        driver.installApp("com.example.adware", "Adware", PUP);
        HomeActivity home = firstRun(driver);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = driver.open(SettingsActivity.class);

        // PUP detection starts on, so this first click turns it off and the full scan of the
        // adware app finds nothing.
        settings.findViewById(R.id.pupDetectionCheckBox).performClick();
        home.fullScan(null);
        driver.settle();
        assertEquals(0, (int) ScanService.getScanNumThreatsFound());

        // Turning it back on makes the same app count as one threat.
        settings.findViewById(R.id.pupDetectionCheckBox).performClick();
        home.fullScan(null);
        driver.settle();
        assertEquals(1, (int) ScanService.getScanNumThreatsFound());
        assertEquals("PUP.TestAdware.A", ScanService.getThreatsList().get(0).getMalware());
    }

    /**
     * An app label that holds the scan's reading of the installed apps (the package manager copies labels there)
     * until the test lets it go, as a slow package manager would.
     */
    private static final class SlowLabel extends AppDriver.Label {
        /**
         * reached opens once the scan thread is inside a label read; go lets that thread continue.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);

        SlowLabel() {
            onRead = () -> {
                // Only the scan service's thread is held; label reads on any other thread pass
                // straight through.
                if (!Thread.currentThread().getName().contains("ScanService")) return;
                reached.countDown();
                try {
                    // The 10-second limit keeps a failing test from holding the scan thread
                    // forever; an interrupt is restored rather than swallowed.
                    go.await(10, SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            };
        }
    }

    @Test
    public void stopButtonStopsARunningScan() throws Exception {
        HomeActivity home = firstRun(driver);
        SlowLabel slow = new SlowLabel();
        driver.installApp("com.example.slow", slow, CLEAN);
        driver.installApp("com.example.bad", "Bad", TROJAN);
        home.findViewById(R.id.scan_home).performClick();
        ScanActivity scan = driver.open(ScanActivity.class);
        View button = scan.findViewById(R.id.scanButton);

        button.performClick();
        // startServices runs the started service, whose scan thread then blocks in SlowLabel while
        // listing the apps.
        driver.startServices();
        assertTrue("the scan did not list the apps", slow.reached.await(10, SECONDS));
        // The second click on the same button asks the running scan to stop; the button stays
        // disabled until the held thread is released and the scan ends.
        button.performClick();
        assertFalse(button.isEnabled());
        slow.go.countDown();
        driver.settle();

        assertFalse(ScanService.isScanning());
        assertTrue(button.isEnabled());
        // Stopped while listing apps, the scan counts no objects, finds nothing and does not mark
        // the first scan as done, yet the log still gets an [APP] section ending in OK.
        assertEquals(0, (int) ScanService.getScanNumObjScanned());
        assertEquals("0", text(scan, R.id.scanThreatsFoundTextView));
        assertFalse(ScanService.hasFirstScanBeenPerformed(driver.app));
        assertTrue(LogUtility.readLogFile(driver.app).contains("\n[APP]\nOK\n"));
    }

    @Test
    public void aScanStartedFromTheMenuAfterACleanScanShowsItsProgressAndItsStopButtonStopsIt() throws Exception {
        HomeActivity home = firstRun(driver);
        home.findViewById(R.id.scan_home).performClick();
        ScanActivity scan = driver.open(ScanActivity.class);
        View button = scan.findViewById(R.id.scanButton);
        button.performClick();
        driver.settle();
        // The slow app is installed only after the first, clean scan has finished, so only the
        // scan started from the menu blocks on it.
        SlowLabel slow = new SlowLabel();
        driver.installApp("com.example.slow", slow, CLEAN);

        shadowOf(scan).clickMenuItem(R.id.action_scan);
        driver.startServices();
        assertTrue("the scan did not list the apps", slow.reached.await(10, SECONDS));
        // The progress bar shows while the second scan is held.
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scanProgressBar).getVisibility());
        button.performClick();
        slow.go.countDown();
        driver.settle();

        // Stopping leaves the scan screen open, with nothing counted from the stopped scan.
        assertFalse(scan.isFinishing());
        assertEquals(0, (int) ScanService.getScanNumObjScanned());
    }
}
