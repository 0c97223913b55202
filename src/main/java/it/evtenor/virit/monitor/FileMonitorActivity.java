package it.evtenor.virit.monitor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.ui.NavigationDrawerActivity;
import it.evtenor.virit.utilities.MemoryUtility;

/**
 *
 * This class is the Activity used to configure the file system monitory feature.
 *
 */


public class FileMonitorActivity extends NavigationDrawerActivity {
    /* Debugging */
    private static final String TAG = "VirITFileMonitor";

    /* CheckBoxes */
    private RelativeLayout fileMonitorLayout;
    /**
     * These views belong to each instance, set by its own onCreate.
     */
    private CheckBox fileMonitorCheckBox;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_file);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            if (!UserLicense.isLogged(this))
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            else
                getActionBar().setLogo(R.drawable.ic_logo_pro);
        }

        // Retrieves the on access scanner checkbox
        fileMonitorLayout = (RelativeLayout)findViewById(R.id.onAccessScannerLayout);
        fileMonitorCheckBox = (CheckBox)findViewById(R.id.onAccessScannerCheckBox);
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
        // Controls are disabled when no user is logged in or external storage is unreadable, and
        // enabled again on a later resume once both hold.
        if (!UserLicense.isLogged(this)) {
            fileMonitorLayout.setEnabled(false);
            fileMonitorCheckBox.setEnabled(false);
        } else if (!MemoryUtility.isExternalStorageReadable()) {
            fileMonitorLayout.setEnabled(false);
            fileMonitorCheckBox.setEnabled(false);
        } else {
            fileMonitorLayout.setEnabled(true);
            fileMonitorCheckBox.setEnabled(true);
        }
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
        // The box is checked or cleared to match the monitor.
        fileMonitorCheckBox.setChecked(FileMonitorService.isEnabled(this));
    }

    /**
     * This function enables/disables the Real Time Scanner.
     */

    public void enableOnAccessScanner(final View view) {
        // The toggle is based on the stored state, not the checkbox, and the box is set explicitly
        // to match.
        final boolean isEnabled = FileMonitorService.isEnabled(this);

        switch(view.getId()) {
            case R.id.onAccessScannerLayout :
            case R.id.onAccessScannerCheckBox :
                if (isEnabled) {
                    fileMonitorCheckBox.setChecked(false);
                    FileMonitorService.stopService(this);
                } else {
                    fileMonitorCheckBox.setChecked(true);
                    FileMonitorService.launchService(this, true);
                }
                // The drawer is refreshed after either change.
                NavigationDrawerActivity.updateNavigationDrawer(this);
                break;
        }
    }
}
