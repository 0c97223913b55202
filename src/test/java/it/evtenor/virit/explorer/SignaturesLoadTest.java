/*
 * Checks that the first run copies the four dat files into the app's files folder, that the
 * signature and URL engines load them and that the home shows their release, and that a dat file
 * whose header no longer checks out opens ErrorAlert and leaves the engine with no signatures once
 * the app starts again.
 */
package it.evtenor.virit.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.PrivacyActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.engine.WebEngine;
import it.evtenor.virit.ui.ErrorAlert;

/** The dat files shipped in res/raw: copied on the first run, loaded by DatLoaderService. */
@RunWith(RobolectricTestRunner.class)
public class SignaturesLoadTest {

    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    @Test
    public void firstRunLoadsTheShippedFilesAndHomeShowsTheirRelease() {
        HomeActivity home = ScanTest.firstRun(driver);

        for (String name : new String[] {"andrname.dat", "andvirit.dat", "av000001.dat", "clean.dat"}) {
            assertTrue(name, new File(driver.app.getFilesDir(), name).length() > 0);
        }
        assertFalse(Engine.hasNoSignature());
        assertFalse(WebEngine.hasNoURL());
        // Only the end of the release text is pinned.
        assertTrue(AppDriver.text(home, R.id.homeReleaseInfoVersionTextView).endsWith(".100"));
        assertEquals("2024-03-15", AppDriver.text(home, R.id.homeReleaseInfoLastUpdateTextView));
    }

    @Test
    public void aDatFileFailingItsHeaderCheckOpensTheErrorAlert() throws Exception {
        ScanTest.firstRun(driver);
        File dat = new File(driver.app.getFilesDir(), "andvirit.dat");
        byte[] bytes = Files.readAllBytes(dat.toPath());
        // XOR with a nonzero mask always changes the byte, so the first header byte of
        // andvirit.dat no longer matches.
        bytes[0] ^= 0x55;
        Files.write(dat.toPath(), bytes);

        driver = new AppDriver(); // the app's process starts again, with nothing loaded
        driver.launch(PrivacyActivity.class);
        driver.open(HomeActivity.class);

        // One bad file leaves the engine with no signatures at all.
        assertTrue(driver.started(ErrorAlert.class));
        assertTrue(Engine.hasNoSignature());
    }
}
