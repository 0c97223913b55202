/*
 * Three switches are offered here: on-install app scanning, the Smart Analyser and on-update
 * scanning. onCreate binds the rows and checkboxes, and every onResume calls loadCheckBoxes so the
 * boxes match each feature's stored state. Each click handler reads the feature's current state,
 * flips its checkbox to the opposite value and then enables or disables the feature. The Smart
 * Analyser row is usable only while on-install scanning is on.
 */
package it.evtenor.virit.monitor;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.ui.NavigationDrawerActivity;

/**
 *
 * This class is the Activity used to configure the application installation monitory feature.
 *
 */


public class AppMonitorActivity extends NavigationDrawerActivity {
    /* Debugging */
    private static final String TAG = "VirITAppMonitor";

    /* CheckBoxes */
    private static RelativeLayout appMonitorLayout;
    /**
     * These fields are static, so they are shared by every instance; each onCreate overwrites them
     * with the views of the newest activity.
     */
    private static CheckBox appMonitorCheckBox;
    private static RelativeLayout smartAnalyserLayout;
    private static CheckBox smartAnalyserCheckBox;
    private static RelativeLayout onUpdateScannerLayout;
    private static CheckBox onUpdateScannerCheckBox;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_app);

        // The logo is set only above HONEYCOMB_MR2. It is the lite logo when no user is logged in
        // and the pro logo otherwise.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (!UserLicense.isLogged(this))
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            else
                getActionBar().setLogo(R.drawable.ic_logo_pro);
        }

        // Retrieves the on install scanner checkbox
        appMonitorLayout = (RelativeLayout)findViewById(R.id.onInstallScannerLayout);
        appMonitorCheckBox = (CheckBox)findViewById(R.id.onInstallScannerCheckBox);

        // Retrieves the smart analyser checkbox
        smartAnalyserLayout = (RelativeLayout)findViewById(R.id.smartAnalyserLayout);
        smartAnalyserCheckBox = (CheckBox)findViewById(R.id.smartAnalyserCheckBox);

        // Retrieves the on update scanning checkbox
        onUpdateScannerLayout = (RelativeLayout)findViewById(R.id.onUpdateScannerLayout);
        onUpdateScannerCheckBox = (CheckBox)findViewById(R.id.onUpdateScannerCheckBox);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so changes made elsewhere while the activity was paused are
        // shown. It relies on onCreate having bound the views first.
        loadCheckBoxes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This function loads each CheckBox activation status.
     */

    public void loadCheckBoxes() {
        // Each box is checked or cleared, and the Smart Analyser row enabled or disabled, to match
        // the current state of its feature.
        appMonitorCheckBox.setChecked(AppMonitorService.isEnabled());
        // The Smart Analyser row and box follow the install monitor's state, while its checked
        // state follows the analyser itself. A user can therefore see a checked but greyed-out
        // box.
        smartAnalyserLayout.setEnabled(AppMonitorService.isEnabled());
        smartAnalyserCheckBox.setEnabled(AppMonitorService.isEnabled());

        smartAnalyserCheckBox.setChecked(SmartAnalyser.isEnabled(this));

        onUpdateScannerCheckBox.setChecked(OnUpdateScanner.isEnabled(this));
    }

    /**
     * This function enables/disables On Install scanning.
     */

    public void enableOnInstallScanner(final View view) {
        // The toggle works from the feature's stored flag, not the checkbox. If the flag is true,
        // the box is cleared, the Smart Analyser row is disabled and the monitor is disabled.
        final boolean isEnabled = AppMonitorService.isEnabled();

        // A click on the row or on its checkbox takes the same branch. Any other view id does
        // nothing.
        switch(view.getId()) {
            case R.id.onInstallScannerLayout :
            case R.id.onInstallScannerCheckBox :
                if (isEnabled) {
                    appMonitorCheckBox.setChecked(false);

                    smartAnalyserLayout.setEnabled(false);
                    smartAnalyserCheckBox.setEnabled(false);

                    // AppMonitorService.stopService only stores the monitor as disabled and shows
                    // the disabled warning; it never stops the running service.
                    AppMonitorService.stopService(this);
                } else {
                    appMonitorCheckBox.setChecked(true);

                    smartAnalyserLayout.setEnabled(true);
                    smartAnalyserCheckBox.setEnabled(true);

                    //Start up the service
                    AppMonitorService.launchService(this, true);
                }
                // The drawer is refreshed after either branch so it shows the new on-install
                // state.
                NavigationDrawerActivity.updateNavigationDrawer(this);
                break;
        }
    }

    /**
     * This function enables/disables the Smart Analyser scanner.
     */

    public void enableSmartAnalyser(final View view) {
        // The row's enabled state is not checked here, so this toggle works on the analyser's
        // stored flag alone.
        final boolean isEnabled = SmartAnalyser.isEnabled(this);

        switch(view.getId()) {
            case R.id.smartAnalyserLayout :
            case R.id.smartAnalyserCheckBox :
                if (isEnabled) {
                    smartAnalyserCheckBox.setChecked(false);
                    SmartAnalyser.disable(this);
                    Log.d(TAG, "Smart Analyser disabled!" + "\n");
                } else {
                    smartAnalyserCheckBox.setChecked(true);
                    SmartAnalyser.enable(this);
                    Log.d(TAG, "Smart Analyser enabled!" + "\n");
                }
                break;
        }
    }

    /**
     * This function enables/disables the On Update scanning feature.
     */

    public void enableOnUpdateScanner(final View view) {
        // This uses the same pattern as on-install scanning, but no other row depends on this one.
        final boolean isEnabled = OnUpdateScanner.isEnabled(this);

        switch(view.getId()) {
            case R.id.onUpdateScannerLayout :
            case R.id.onUpdateScannerCheckBox :
                if (isEnabled) {
                    onUpdateScannerCheckBox.setChecked(false);
                    OnUpdateScanner.disable(this);
                } else {
                    onUpdateScannerCheckBox.setChecked(true);
                    OnUpdateScanner.enable(this);
                }
                NavigationDrawerActivity.updateNavigationDrawer(this);
                break;
        }
    }
}
