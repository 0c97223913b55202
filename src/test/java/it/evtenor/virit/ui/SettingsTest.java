/*
 * Tests the settings page, reached from the home screen's menu, through three groups of switches.
 * Choosing a day and time for the automatic scan arms one alarm for ScanBroadcastReceiver, and
 * that alarm starts ScanService with a storage scan. The PUP and community switches are stored so
 * that a new AppDriver, standing for a new process, reads them back. The network monitor controls
 * stay disabled until a logged-in flag is stored, and the billing day picked on the page reaches
 * NetworkMonitorService when its alarm fires. Each confirm call answers whichever AlertDialog the
 * page showed last, so it must follow the click that opened that dialog.
 */
package it.evtenor.virit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeTest;
import it.evtenor.virit.R;
import it.evtenor.virit.data.ViritPreferences;
import it.evtenor.virit.engine.CommunityNetwork;
import it.evtenor.virit.engine.PUP;
import it.evtenor.virit.explorer.ScanBroadcastReceiver;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.network.NetworkMonitorService;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    /**
     * Opens the page the way a user does, through the home menu item, and returns the
     * SettingsActivity the driver sees opened.
     */
    private SettingsActivity settings() {
        shadowOf(HomeTest.home(driver)).clickMenuItem(R.id.action_settings);
        return driver.open(SettingsActivity.class);
    }

    /**
     * Casts the view to CheckBox, so the id passed must name a CheckBox.
     */
    private boolean checked(SettingsActivity s, int id) {
        return ((CheckBox) s.findViewById(id)).isChecked();
    }

    /** Answers the dialog the settings page showed last with its confirm button. */
    private void confirm() {
        // Takes the newest dialog, so the click that opened it must come right before this call.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        driver.settle();
    }

    @Test
    public void automaticScanIsArmedForTheChosenDayAndTime() throws Exception {
        SettingsActivity settings = settings();
        ToggleButton monday = settings.findViewById(R.id.mondayToggleButton);
        // The day toggles stay disabled until the automatic-scan checkbox is checked.
        assertFalse(monday.isEnabled());
        settings.findViewById(R.id.automaticScanCheckBox).performClick();
        assertTrue(monday.isEnabled());
        monday.performClick();
        settings.findViewById(R.id.automaticScanTimeButton).performClick();
        // The time button's dialog holds a TimePicker, set to 21 and 5 before confirm.
        TimePicker picker = (TimePicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        picker.setHour(21);
        picker.setMinute(5);
        confirm();
        // The button shows the chosen time in 24-hour form, "21:05".
        assertEquals("21:05", ((TextView) settings.findViewById(R.id.automaticScanTimeButton)).getText().toString());

        List<ScheduledAlarm> armed = driver.alarms(ScanBroadcastReceiver.class);
        // One chosen day, Monday, arms exactly one alarm.
        assertEquals(1, armed.size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(armed.get(0).triggerAtTime);
        assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
        // Compares minutes after midnight, 21 x 60 + 5 = 1265, so hour and minute are checked in
        // one assertion.
        assertEquals(21 * 60 + 5, at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));
        // The alarm lies in the future, at the next Monday at 21:05.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        // The list is cleared so that index 0 below is the service the fired alarm started.
        driver.startedServices.clear();
        driver.fireAlarms(ScanBroadcastReceiver.class);
        Intent scan = driver.startedServices.get(0);
        assertEquals(ScanService.class.getName(), scan.getComponent().getClassName());
        // A scheduled scan asks ScanService for a storage scan through EXTRA_SCAN_STORAGE.
        assertTrue(scan.getBooleanExtra(ScanService.EXTRA_SCAN_STORAGE, false));

        // A fresh launch shows that the checkbox, the Monday-only choice and the time were all
        // stored.
        settings = driver.launch(SettingsActivity.class);
        assertTrue(checked(settings, R.id.automaticScanCheckBox));
        assertTrue(((ToggleButton) settings.findViewById(R.id.mondayToggleButton)).isChecked());
        assertFalse(((ToggleButton) settings.findViewById(R.id.tuesdayToggleButton)).isChecked());
        assertEquals("21:05", ((TextView) settings.findViewById(R.id.automaticScanTimeButton)).getText().toString());
        // A click on the row's layout toggles its checkbox like a click on the box itself, and
        // unchecking it removes the alarm.
        settings.findViewById(R.id.automaticScanLayout).performClick();
        assertFalse(checked(settings, R.id.automaticScanCheckBox));
        assertTrue(driver.alarms(ScanBroadcastReceiver.class).isEmpty());
    }

    @Test
    public void pupAndCommunitySwitchesAreStoredForTheirModules() {
        SettingsActivity settings = settings();
        settings.findViewById(R.id.pupDetectionCheckBox).performClick();
        settings.findViewById(R.id.communityNetworkLayout).performClick();

        driver = new AppDriver(); // a new process: the modules read the stored switches
        assertFalse(PUP.isEnabled(driver.app));
        assertFalse(CommunityNetwork.isEnabled(driver.app));
        settings = driver.launch(SettingsActivity.class);
        assertFalse(checked(settings, R.id.pupDetectionCheckBox));
        assertFalse(checked(settings, R.id.communityNetworkCheckBox));
        settings.findViewById(R.id.pupDetectionLayout).performClick();
        settings.findViewById(R.id.communityNetworkCheckBox).performClick();
        assertTrue(PUP.isEnabled(driver.app) && checked(settings, R.id.pupDetectionCheckBox));
        assertTrue(CommunityNetwork.isEnabled(driver.app) && checked(settings, R.id.communityNetworkCheckBox));
    }

    @Test
    public void networkMonitorNeedsALoginAndItsBillingDayReachesTheMonitor() throws Exception {
        SettingsActivity settings = settings();
        // Without a stored login, the monitor's row, checkbox and billing-day button are all
        // disabled.
        for (int id : new int[] {R.id.networkMonitorLayout, R.id.networkMonitorCheckBox, R.id.networkMonitorBillingDayButton}) {
            assertFalse(settings.findViewById(id).isEnabled());
        }
        assertFalse(checked(settings, R.id.networkMonitorCheckBox));

        // logged in, stored the way UserLicense.login stores it
        driver.app.getSharedPreferences(ViritPreferences.SHPREFS_USER, Context.MODE_PRIVATE).edit()
                .putBoolean(ViritPreferences.USER_LOGGED, true).commit();
        // The page reads the logged-in flag when it starts, so it is launched again after the flag
        // is written.
        settings = driver.launch(SettingsActivity.class);
        assertTrue(settings.findViewById(R.id.networkMonitorCheckBox).isEnabled());
        // Once the user is logged in, the monitor starts out checked.
        assertTrue(checked(settings, R.id.networkMonitorCheckBox));
        settings.findViewById(R.id.networkMonitorCheckBox).performClick();
        assertFalse(NetworkMonitorService.isEnabled(driver.app));
        // The billing-day button is enabled only while the monitor is on.
        assertFalse(settings.findViewById(R.id.networkMonitorBillingDayButton).isEnabled());
        settings.findViewById(R.id.networkMonitorLayout).performClick();
        assertTrue(NetworkMonitorService.isEnabled(driver.app));
        // Turning the monitor back on arms one alarm for NetworkMonitorService.
        assertEquals(1, driver.alarms(NetworkMonitorService.class).size());

        settings.findViewById(R.id.networkMonitorBillingDayButton).performClick();
        ((NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setValue(17);
        // Confirms the number picker dialog with 17, which the button then shows as "17".
        confirm();
        assertEquals("17", ((TextView) settings.findViewById(R.id.networkMonitorBillingDayButton)).getText().toString());

        driver = new AppDriver(); // a new process: the monitor started by its alarm reads the stored day
        driver.fireAlarms(NetworkMonitorService.class);
        // getBillingDay is read statically after the alarm has run the service in the new driver,
        // so 17 must have come from storage.
        assertEquals(17, NetworkMonitorService.getBillingDay());
    }
}
