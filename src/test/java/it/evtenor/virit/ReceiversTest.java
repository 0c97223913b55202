/*
 * Checks the broadcast and alarm paths that bring the app back up. `setUp` runs home once so data
 * files, services and alarms exist, and `restart` replaces the driver and cancels every scheduled
 * alarm. The tests send boot, package-replaced and screen-on broadcasts or fire alarms, then check
 * that signatures are loaded, the monitor service runs, exactly one watchdog alarm is set, and an
 * update alarm is set. A corrupt data file at boot must open the error alert instead.
 */
package it.evtenor.virit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.liveupdate.UpdateService;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.ui.ErrorAlert;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
        HomeTest.home(driver); // the app has run once: dat files copied, services and alarms set up
    }

    /** A device restart: a new process, no services running and no alarms left. */
    private void restart() {
        driver = new AppDriver();
        AlarmManager alarms = (AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE);
        // Each alarm is cancelled by its `PendingIntent`, leaving the alarm manager with none
        // scheduled.
        for (ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(a.operation);
    }

    private void broadcast(String action) {
        // `setPackage` limits the broadcast to this app's receivers; settling lets the work they
        // start run.
        driver.app.sendBroadcast(new Intent(action).setPackage(driver.app.getPackageName()));
        driver.settle();
    }

    private Intent loaderStarted() {
        for (Intent i : driver.startedServices) {
            if (i.getComponent().getClassName().equals(DatLoaderService.class.getName())) return i;
        }
        return null;
    }

    private void assertServicesAndWatchdog() {
        assertFalse(Engine.hasNoSignature());
        assertNotNull(driver.service(AppMonitorService.class));
        // Exactly one watchdog alarm: arming it again must replace the old one, not add another.
        assertEquals(1, driver.alarms(ServicesManager.class).size());
        assertFalse(driver.alarms(UpdateService.class).isEmpty());
    }

    @Test
    public void bootAndPackageReplacedLoadSignaturesStartServicesAndArmTheWatchdog() throws Exception {
        restart();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The default is true, so a missing extra fails; a boot is not an upgrade.
        assertFalse(loaderStarted().getBooleanExtra(DatLoaderService.EXTRA_LOADER_UPGRADE, true));
        assertServicesAndWatchdog();

        // an app update copies the dat files it ships again before loading them
        restart();
        File dat = driver.app.getFileStreamPath("andvirit.dat");
        // The dat file is deleted so the package-replaced path has to copy it back, which a
        // nonzero length then shows.
        assertTrue(dat.delete());
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED);
        assertTrue(loaderStarted().getBooleanExtra(DatLoaderService.EXTRA_LOADER_UPGRADE, false));
        assertTrue(dat.length() > 0);
        assertServicesAndWatchdog();
    }

    @Test
    public void watchdogAlarmRestartsAStoppedMonitorAndArmsTheUpdateAlarm() throws Exception {
        driver = new AppDriver(); // the process was killed: no service runs, the alarms are still set
        assertEquals(null, driver.service(AppMonitorService.class));
        long before = driver.alarms(ServicesManager.class).get(0).triggerAtTime;
        // The 5 ms sleep makes the re-armed trigger time strictly later than `before`.
        Thread.sleep(5);
        driver.fireAlarms(ServicesManager.class);
        assertNotNull(driver.service(AppMonitorService.class));
        assertTrue(driver.alarms(ServicesManager.class).get(0).triggerAtTime > before);
        assertFalse(driver.alarms(UpdateService.class).isEmpty());
    }

    @Test
    public void screenOnReachesTheMonitorsReceiverAndRearmsTheWatchdog() {
        ((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE))
                .cancel(driver.alarms(ServicesManager.class).get(0).operation);
        driver.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        driver.settle();
        assertEquals(1, driver.alarms(ServicesManager.class).size());
    }

    @Test
    public void corruptDatFileAtBootOpensTheErrorAlert() throws Exception {
        restart();
        // A dat file of 600 zero bytes makes loading at boot fail.
        Files.write(driver.app.getFileStreamPath("andrname.dat").toPath(), new byte[600]);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        ErrorAlert alert = driver.open(ErrorAlert.class);
        assertTrue(((TextView) alert.findViewById(R.id.errorMessageTextView)).getText().toString()
                .endsWith(" support@company.example"));
        // The alert closes through its close handler and finishes.
        alert.closeDialog(null);
        assertTrue(alert.isFinishing());
    }
}
