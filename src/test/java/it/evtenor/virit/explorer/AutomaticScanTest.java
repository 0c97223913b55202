/*
 * Drives Settings to turn on the automatic scan for Monday and Wednesday, reads back the alarms
 * that target ScanBroadcastReceiver and fires them through AppDriver, checking that each run scans
 * both an infected app and an infected storage file; it then unchecks Monday and checks that the
 * remaining day still arms the receiver and runs a scan.
 */
package it.evtenor.virit.explorer;

import static it.evtenor.virit.explorer.ScanTest.TROJAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.ui.SettingsActivity;

/** The weekly automatic scan set in Settings. */
@RunWith(RobolectricTestRunner.class)
public class AutomaticScanTest {

    @Test
    public void alarmsOfTheCheckedDaysScanAppsAndStorage() throws Exception {
        AppDriver driver = new AppDriver();
        driver.installApp("com.example.bad", "Bad", TROJAN);
        ScanTest.storageFile(driver, "Download/bad.bin", TROJAN);
        HomeActivity home = ScanTest.firstRun(driver);
        shadowOf(home).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = driver.open(SettingsActivity.class);

        // Checks the automatic scan box, then turns on two days; each click toggles, so clicking a
        // day a second time would turn it off again.
        settings.findViewById(R.id.automaticScanCheckBox).performClick();
        settings.findViewById(R.id.mondayToggleButton).performClick();
        settings.findViewById(R.id.wednesdayToggleButton).performClick();

        Set<Integer> days = new TreeSet<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) driver.app.getSystemService(Context.ALARM_SERVICE));
        // Other alarms can be scheduled too, so only those whose PendingIntent targets
        // ScanBroadcastReceiver are kept; their trigger times become DAY_OF_WEEK values, which the
        // set merges if two alarms fall on one day.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName()
                    .equals(ScanBroadcastReceiver.class.getName())) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(a.triggerAtTime);
                days.add(c.get(Calendar.DAY_OF_WEEK));
            }
        }
        assertEquals(Set.of(Calendar.MONDAY, Calendar.WEDNESDAY), days);

        // fireAlarms returns how many scan alarms it fired: one per checked day.
        assertEquals(2, driver.fireAlarms(ScanBroadcastReceiver.class));
        assertEquals(2, ScanService.getLastFullScanThreatsFoundCounter(driver.app)); // the app and the file

        // Unchecking Monday leaves only the Wednesday alarm; LastScanDate is removed before it
        // fires, so the last assertion reflects the scan that alarm runs.
        settings.findViewById(R.id.mondayToggleButton).performClick();
        driver.app.getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE).edit()
                .remove("LastScanDate").commit();
        // With one day still checked the receiver must not be disabled, since a disabled receiver
        // gets no broadcasts and the remaining alarm would do nothing.
        assertNotEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, driver.app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(driver.app, ScanBroadcastReceiver.class)));
        assertEquals(1, driver.fireAlarms(ScanBroadcastReceiver.class));
        assertTrue(ScanService.hasFirstScanBeenPerformed(driver.app));
    }
}
