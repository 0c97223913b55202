/*
 * Tests the event log screen by driving the app through a fast scan, a live-update checkbox click
 * and an app-monitor checkbox click, then reading the rows of the log list. The rows come back
 * newest first. The scan's row shows a zero threat count in the no-threat colour, and choosing a
 * module in the action bar narrows the list to that module's events. A second test shows that with
 * external storage removed the log opens with no rows.
 */
package it.evtenor.virit.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import it.evtenor.virit.AppDriver;
import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.HomeTest;
import it.evtenor.virit.R;
import it.evtenor.virit.liveupdate.UpdateActivity;
import it.evtenor.virit.monitor.AppMonitorActivity;
import it.evtenor.virit.utilities.LogUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    private AppDriver driver;

    @Before
    public void setUp() {
        driver = new AppDriver();
    }

    /**
     * Reads each adapter item as a LogEvent and takes its module name, in adapter order, so one
     * equals assertion checks both which events are listed and their order.
     */
    private List<String> modules(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((LogEvent) list.getAdapter().getItem(i)).getName());
        return names;
    }

    @Test
    public void scanUpdateAndModuleSwitchAreListedAndFilteredByModule() throws Exception {
        // The three events are made in the order scan, update, monitor; the expected list at the
        // assertion below is the reverse, so the log lists its newest event first.
        HomeActivity home = HomeTest.home(driver);
        home.fastScan(null);
        driver.settle();
        home.findViewById(R.id.update_home).performClick();
        driver.open(UpdateActivity.class).findViewById(R.id.liveUpdateCheckBox).performClick();
        home.openAppMonitor(null);
        driver.open(AppMonitorActivity.class).findViewById(R.id.onInstallScannerCheckBox).performClick();

        shadowOf(home).clickMenuItem(R.id.action_log);
        LogActivity log = driver.open(LogActivity.class);
        ListView list = log.findViewById(R.id.logEventsListView);
        String scan = log.getString(R.string.viritexp), update = log.getString(R.string.virit_liveupdate),
                monitor = log.getString(R.string.appmon);
        assertEquals(Arrays.asList(monitor, update, scan), modules(list));
        // Item 0 is the newest event, from the app-monitor checkbox click, and its message is the
        // module-disabled text.
        LogEvent switched = (LogEvent) list.getAdapter().getItem(0);
        assertEquals(log.getString(R.string.virit_log_module_disabled), switched.getMessage());

        // the scan's row shows its threat count, in the no-threat colour
        View row = list.getAdapter().getView(2, null, list);
        TextView threats = row.findViewById(R.id.eventThreatTextView);
        assertEquals(View.VISIBLE, threats.getVisibility());
        // The expected text is the threat label, a space, then the count; the fast scan here must
        // report 0 threats.
        assertEquals(log.getString(R.string.virit_log_exp_threats) + " 0", threats.getText().toString());
        assertEquals(log.getResources().getColor(R.color.nothreat), threats.getCurrentTextColor());

        // Navigation item 2 must filter to the app-monitor module and item 6 to the live-update
        // module; settle runs before each assertion so the list reflects the new filter.
        log.getActionBar().setSelectedNavigationItem(2);
        driver.settle();
        assertEquals(Arrays.asList(monitor), modules(list));
        log.getActionBar().setSelectedNavigationItem(6);
        driver.settle();
        assertEquals(Arrays.asList(update), modules(list));
        assertFalse(AppDriver.openFiles().contains(LogUtility.getLogFile(log))); // read, then closed
    }

    @Test
    public void withoutExternalStorageTheLogOpensEmpty() {
        // The storage state is set before the launch so LogActivity finds storage missing when it
        // first loads its events.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ListView list = driver.launch(LogActivity.class).findViewById(R.id.logEventsListView);
        assertEquals(0, list.getAdapter().getCount());
    }
}
