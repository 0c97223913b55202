package it.evtenor.virit.monitor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.ui.NavigationDrawerActivity;

public class SMSMonitorActivity extends NavigationDrawerActivity {
	/**
     * {@code TAG} represents the LogCat identification String for this class.
     */
	@SuppressWarnings("unused")
	private static final String TAG = "VirITSecurityMonitor";
	
	/**
	 * View references of this instance, set by its onCreate.
	 */
	private RelativeLayout smsMonitorLayout;
	private CheckBox smsMonitorCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.monitor_sms);
		// The action bar logo is set only on API 14 and later, and shows whether a user is logged
		// in.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			if (!UserLicense.isLogged(this)) {
				getActionBar().setLogo(R.drawable.ic_logo_lite);
			} else {
				getActionBar().setLogo(R.drawable.ic_logo_pro);
			}		
		}
		
		smsMonitorLayout = (RelativeLayout) findViewById(R.id.smsMonitorLayout);
		smsMonitorCheckBox = (CheckBox) findViewById(R.id.smsMonitorCheckBox);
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
		
		// Checked again on every resume, so the controls are disabled while no user is logged in
		// and enabled again once one is.
		if (!UserLicense.isLogged(this)) {
			smsMonitorLayout.setEnabled(false);
			smsMonitorCheckBox.setEnabled(false);
		} else {
			smsMonitorLayout.setEnabled(true);
			smsMonitorCheckBox.setEnabled(true);
		}
		
		loadCheckBoxes();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	public void loadCheckBoxes() {
		// The box is checked or cleared to match the monitor.
		smsMonitorCheckBox.setChecked(SMSMonitor.isEnabled(this));
	}
	
	public void enableSMSScanner(View view){
		boolean isScannerEnabled = SMSMonitor.isEnabled(this);

		// Tapping the row or the box itself has the same effect.
		switch(view.getId()) {
			case R.id.smsMonitorLayout:
			case R.id.smsMonitorCheckBox:
				
				// Toggles from the stored setting, not from the box's own checked state, so both
				// tap targets stay consistent.
				if (isScannerEnabled) {	
					smsMonitorCheckBox.setChecked(false);
					SMSMonitor.disable(this);
					
				} else {
					smsMonitorCheckBox.setChecked(true);
					SMSMonitor.enable(this);
				}
				
				NavigationDrawerActivity.updateNavigationDrawer(this);
				
				break;
			default:
				break;
		}
	}
}
