package it.evtenor.virit.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import java.util.Calendar;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.CommunityNetwork;
import it.evtenor.virit.engine.PUP;
import it.evtenor.virit.explorer.AutomaticScan;
import it.evtenor.virit.network.NetworkMonitorService;

/**
 * This class displays the settings Activity and manages user's actions for this
 * activity.
 * 
 */

public class SettingsActivity extends NavigationDrawerActivity {
	
	/**
	 * View fields: assigned on every onCreate, so the click handlers and dialogs below act on the
	 * views of their own instance.
	 */
	private static final String TAG = "VirIT";
	
	public CheckBox automaticScanCheckBox;
	private ToggleButton mondayToggleButton, tuesdayToggleButton, wednesdayToggleButton, thursdayToggleButton,
								fridayToggleButton, saturdayToggleButton, sundayToggleButton;
	private Button automaticScanTimeButton;

    /**
     * This method initializes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /* CREO L'ACTIVITY */
        setContentView(R.layout.settings);

        // The logo reflects the login state and is set only from API 14 upward. Below that the
        // action bar logo is left untouched.
        if (Build.VERSION.SDK_INT > 13) {
            if (!it.evtenor.virit.data.UserLicense.isLogged(this)){
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            }else{
                getActionBar().setLogo(R.drawable.ic_logo_pro);
            }
        }
        
        /* VERIFICO GLI ELEMENTI PRESENTI NELL'ACTIVITY */
        
        // Automatic scan
        automaticScanCheckBox = (CheckBox) findViewById(R.id.automaticScanCheckBox);
        mondayToggleButton = (ToggleButton) findViewById(R.id.mondayToggleButton);
        tuesdayToggleButton = (ToggleButton) findViewById(R.id.tuesdayToggleButton);
        wednesdayToggleButton = (ToggleButton) findViewById(R.id.wednesdayToggleButton);
        thursdayToggleButton = (ToggleButton) findViewById(R.id.thursdayToggleButton);
        fridayToggleButton = (ToggleButton) findViewById(R.id.fridayToggleButton);
        saturdayToggleButton = (ToggleButton) findViewById(R.id.saturdayToggleButton);
        sundayToggleButton = (ToggleButton) findViewById(R.id.sundayToggleButton);
        automaticScanTimeButton = (Button) findViewById(R.id.automaticScanTimeButton);
        
        // Advanced settings
        pupDetectionCheckBox = (CheckBox) findViewById(R.id.pupDetectionCheckBox);
        communityNetworkCheckBox = (CheckBox) findViewById(R.id.communityNetworkCheckBox);
        
        // Network Monitor
        networkMonitorLayout = (LinearLayout) findViewById(R.id.networkMonitorLayout);
        networkMonitorCheckBox = (CheckBox) findViewById(R.id.networkMonitorCheckBox);
        networkMonitorBillingDayButton = (Button) findViewById(R.id.networkMonitorBillingDayButton);
        
        
        /* IMPOSTO LE IMPOSTAZIONI DEI VARI ELEMENTI */
        
        // Giorni di scansione
        mondayToggleButton.setChecked(AutomaticScan.isPerformedOnDay(this, Calendar.MONDAY));
        tuesdayToggleButton.setChecked(AutomaticScan.isPerformedOnDay(this, Calendar.TUESDAY));
        wednesdayToggleButton.setChecked(AutomaticScan.isPerformedOnDay(this, Calendar.WEDNESDAY));
        thursdayToggleButton.setChecked(AutomaticScan.isPerformedOnDay(this, Calendar.THURSDAY));
        fridayToggleButton.setChecked(AutomaticScan.isPerformedOnDay(this, Calendar.FRIDAY));
        saturdayToggleButton.setChecked(AutomaticScan.isPerformedOnDay(this, Calendar.SATURDAY));
        sundayToggleButton.setChecked(AutomaticScan.isPerformedOnDay(this, Calendar.SUNDAY));
        // Ora scansione
        automaticScanTimeButton.setText(AutomaticScan.getTime(this));
        
        // Network Monitor: setto il billing day
        networkMonitorBillingDayButton.setText(String.valueOf(NetworkMonitorService.getBillingDay()));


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

        // Runs on every resume and only ever disables the network monitor controls; nothing here
        // re-enables them. Disabled views deliver no clicks, so enableNetworkMonitor and the
        // billing day dialog cannot be reached from them.
        if (!it.evtenor.virit.data.UserLicense.isLogged(this)){
            networkMonitorLayout.setEnabled(false);
            networkMonitorCheckBox.setEnabled(false);
            networkMonitorBillingDayButton.setEnabled(false);
            networkMonitorBillingDayButton.setTextColor(getResources().getColor(R.color.hide));
        }

        // Se l'activity è stata distrutta ed è reistanziata, configuro le
        // checkbox come l'utente le ha lasciate
        loadCheckBoxes();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    
    /**
     * This method initializes the elements of activity as the parameters
     * left by user previously
     */
    private void loadCheckBoxes() {

    	// Se l'opzione di scansione automatica è abilitata, configuro le checkbox
        // come le ha lasciate l'utente
        if (AutomaticScan.isEnabled(this)) {

        	automaticScanCheckBox.setChecked(true);
        	automaticScanTimeButton.setTextColor(getResources().getColor(
					R.color.titles));

			// The day toggles and the time button accept input only while automatic scan is on.
			enableAutomaticScanSettings(true);
        }
        
        if (PUP.isEnabled(this) == false) {
        	pupDetectionCheckBox.setChecked(false);
		}
        
        if (NetworkMonitorService.isEnabled(this) == false) {
        	networkMonitorCheckBox.setChecked(false);
		}
        
        if (CommunityNetwork.isEnabled(this) == false) {
        	communityNetworkCheckBox.setChecked(false);
		}

    }
    
    /**
	 * Questo metodo abilita/disabilita le impostazioni della scansione
	 * automatica in base al parametro enable
	 * 
	 * @param enable Abilita le impostazioni della scansione automatica se vero, altrimenti disabilita
	 */
	public void enableAutomaticScanSettings(boolean enable) {
		
		// Only the enabled state changes. Checked days and the time label are kept, so the
		// schedule survives a disable and enable.
		mondayToggleButton.setEnabled(enable);
		tuesdayToggleButton.setEnabled(enable);
		wednesdayToggleButton.setEnabled(enable);
		thursdayToggleButton.setEnabled(enable);
		fridayToggleButton.setEnabled(enable);
		saturdayToggleButton.setEnabled(enable);
		sundayToggleButton.setEnabled(enable);
		automaticScanTimeButton.setEnabled(enable);
		
	}
	
	/**
	 * This method enables the VirIT automatic scan on user click
	 * 
	 * @param view Element clicked
	 */
	public void enableAutomaticScan(View view) {
    	
    	// The stored flag, not the checkbox, decides the direction. A tap on the checkbox has
    	// already flipped it, while a tap on the surrounding layout has not, so the box is set
    	// explicitly in both branches. Any other view id does nothing.
    	switch (view.getId()) {
		case R.id.automaticScanCheckBox:
        case R.id.automaticScanLayout:
			
			if (AutomaticScan.isEnabled(this)) {
				
	    		automaticScanCheckBox.setChecked(false);
	    		automaticScanTimeButton.setTextColor(getResources().getColor(
						R.color.hide));
	    		enableAutomaticScanSettings(false);
	    		AutomaticScan.disable(this);
	    	} else {
	    		
	    		automaticScanCheckBox.setChecked(true);
	    		automaticScanTimeButton.setTextColor(getResources().getColor(
						R.color.titles));
	    		enableAutomaticScanSettings(true);
				AutomaticScan.enable(this);
	    	}
    		
			break;
		}
		
	}
	
	/**
	 * This method changes the chosen day that scan will be performed
	 * 
	 * @param view Button clicked
	 * @param day Day that will be toggled
	 */
	public void automaticScanOnDay(View view, int day) {
		
		// Runs after the ToggleButton has flipped itself, so isChecked() is already the new value.
		// The view must be a ToggleButton or the cast throws.
		AutomaticScan.setDay(this, day, ((ToggleButton) view).isChecked());
		
	}

	public void automaticScanOnMonday(View view) {
		automaticScanOnDay(view, Calendar.MONDAY);
	}
	
	public void automaticScanOnTuesday(View view) {
		automaticScanOnDay(view, Calendar.TUESDAY);
	}
	
	public void automaticScanOnWednesday(View view) {
		automaticScanOnDay(view, Calendar.WEDNESDAY);
	}
	
	public void automaticScanOnThursday(View view) {
		automaticScanOnDay(view, Calendar.THURSDAY);
	}
	
	public void automaticScanOnFriday(View view) {
		automaticScanOnDay(view, Calendar.FRIDAY);
	}
	
	public void automaticScanOnSaturday(View view) {
		automaticScanOnDay(view, Calendar.SATURDAY);
	}
	
	public void automaticScanOnSunday(View view) {
		automaticScanOnDay(view, Calendar.SUNDAY);
	}

	/**
	 * This method show a dialog with a timepicker to set automatic scan time
	 */
	public void showAutomaticScanTimePickerDialog(View view) {

		AlertDialog.Builder	builder = new AlertDialog.Builder(this);

		// The dialog contains a TimePicker
		final TimePicker timePicker = new TimePicker(this);
		// Only the display follows the system 12/24-hour preference. getCurrentHour returns 0 to
		// 23 in both modes.
		timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(this));

		// The picker starts from the saved automatic scan time
		timePicker.setCurrentHour(AutomaticScan.getTimeHour(this));
		timePicker.setCurrentMinute(AutomaticScan.getTimeMinute(this));

		builder.setTitle(R.string.virit_autoscan_time_dialog_title)
				.setView(timePicker)
				.setPositiveButton(R.string.virit_autoscan_time_dialog_confirmbutton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The user has set the hour: save it for next time
						int hour = timePicker.getCurrentHour();
						int min = timePicker.getCurrentMinute();

						// Building right text and setting data
						String h = Integer.toString(hour);
						String m = Integer.toString(min);

						// Two-digit padding
						if (h.length() == 1)
							h = "0" + h;
						if (m.length() == 1)
							m = "0" + m;
						automaticScanTimeButton.setText(h + ":" + m);

						AutomaticScan.setTime(SettingsActivity.this, hour, min);

						dialog.dismiss();

					}
				})
				.setNegativeButton(R.string.virit_autoscan_time_dialog_cancelbutton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}



    
/*--------------------------------------------------------------------------------*/
/*								ADVANCED SETTINGS									*/
/*--------------------------------------------------------------------------------*/
    
    private CheckBox pupDetectionCheckBox;
    
    /**
     * This method enables/disables PUP Detection
     * 
     * @param view Element clicked
     */
    public void enablePUPDetection(View view) {

    	// Same toggle pattern as enableAutomaticScan. The stored PUP flag picks the direction, and
    	// the checkbox is forced to match whichever element was tapped.
    	switch (view.getId()) {
		case R.id.pupDetectionCheckBox:
		case R.id.pupDetectionLayout:
			
			if (PUP.isEnabled(this) == true) {
	    		
	        	pupDetectionCheckBox.setChecked(false);
	        	PUP.disable(this);
	    	} else {
	    		
	    		pupDetectionCheckBox.setChecked(true);
	    		PUP.enable(this);
	    	}
    		
			break;
		}
    	
    }
    
    
/*--------------------------------------------------------------------------------*/
/*								NETWORK MONITOR SETTINGS							*/
/*--------------------------------------------------------------------------------*/

    private LinearLayout networkMonitorLayout;
    private CheckBox networkMonitorCheckBox;
    private Button networkMonitorBillingDayButton;

    /**
     * This method enables/disables Network Monitor
     *
     * @param view Element clicked
     */
    public void enableNetworkMonitor(View view) {

		// The billing day button follows the monitor state: enabled with the titles color while
		// the monitor is on, disabled with the hide color while it is off.
		switch (view.getId()) {
			case R.id.networkMonitorCheckBox:
			case R.id.networkMonitorLayout:

				if (NetworkMonitorService.isEnabled(this)) {
					networkMonitorCheckBox.setChecked(false);
					networkMonitorBillingDayButton.setEnabled(false);
					networkMonitorBillingDayButton.setTextColor(getResources().getColor(
							R.color.hide));
					NetworkMonitorService.disable(this);
					Log.d(TAG, "Network Monitor disabled!\n");
				} else {
					networkMonitorCheckBox.setChecked(true);
					networkMonitorBillingDayButton.setEnabled(true);
					networkMonitorBillingDayButton.setTextColor(getResources().getColor(
							R.color.titles));
					NetworkMonitorService.enable(this);
					Log.d(TAG, "Network Monitor enabled!\n");
				}

				break;
		}

    }


	/**
	 * This method show a dialog with a number picker to set network monitor
	 * billing day
	 */
	public void showBillingDayPickerDialog(View view) {

		AlertDialog.Builder	builder = new AlertDialog.Builder(this);

		// The dialog contains a NumberPicker
		final NumberPicker numberPicker = new NumberPicker(this);
		// Set the range before setValue. The default range is 0 to 0, so a value set earlier would
		// be clamped to 0. With wrapping, scrolling past 31 returns to 1.
		numberPicker.setMinValue(1);
		numberPicker.setMaxValue(31);
		numberPicker.setWrapSelectorWheel(true);
		numberPicker.setValue(NetworkMonitorService.getBillingDay());

		builder.setTitle(R.string.netmon_billingday_dialog_title)
				.setView(numberPicker)
				.setPositiveButton(R.string.netmon_billingday_dialog_confirmbutton, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The user has set the day: save it for next time
						int day = numberPicker.getValue();

						// Building right text and setting data
						String d = Integer.toString(day);

						networkMonitorBillingDayButton.setText(d);

						// The picker limits the day to 1 to 31.
						NetworkMonitorService.changeBillingDay(day);

						dialog.dismiss();

					}
				})
				.setNegativeButton(R.string.netmon_billingday_dialog_cancelbutton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.show();
	}


/*--------------------------------------------------------------------------------*/
/*								COMMUNITY NETWORK SETTINGS							*/
/*--------------------------------------------------------------------------------*/
    
    private CheckBox communityNetworkCheckBox;
    
    /**
     * This method enables/disables Community Network
     * 
     * @param view Element clicked
     */
    public void enableCommunityNetwork(View view) {

    	switch (view.getId()) {
		case R.id.communityNetworkCheckBox:
		case R.id.communityNetworkLayout:
			
			// The stored flag picks the direction, so taps on the checkbox and on the layout
			// behave the same.
			if (CommunityNetwork.isEnabled(this)) {
	    		
	    		communityNetworkCheckBox.setChecked(false);
	    		CommunityNetwork.disable(this);
	    		Log.d(TAG, "Community Network disabled!\n");
	    	} else {
	    		
	    		communityNetworkCheckBox.setChecked(true);
	    		CommunityNetwork.enable(this);
	    		Log.d(TAG, "Community Network enabled!\n");
	    	}
    		
			break;
		}
    	
    }
}
