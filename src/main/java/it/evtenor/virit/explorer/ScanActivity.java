/*
 * Shows and drives a scan run by ScanService: the user chooses whether installed apps and storage
 * are scanned, starts or stops the scan, and watches progress, object counts and threats. Views
 * and options live in static fields filled in onCreate, so the inner receiver and the static
 * resolveThreats use the same widgets and flags. onResume rebuilds the screen from ScanService's
 * static state (never run, collecting, scanning, finished with or without threats) and registers
 * ScanProgressReceiver while a scan runs; onPause unregisters it. Each local MESSAGE_SCANNING
 * broadcast refreshes the display, and one received after the scan ends or is stopped switches to
 * the finished layout. Leaving with no threats found clears the service's results.
 */
package it.evtenor.virit.explorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.ui.NavigationDrawerActivity;

import java.util.ArrayList;

public class ScanActivity extends NavigationDrawerActivity
{
	private static final String TAG = "VirITeXplorer";

	/**
	 * Private preferences file holding the two scan options; read in onCreate and written by
	 * scanOptions.
	 */
	private static SharedPreferences viritPreferences = null;

	/**
	 * Null means not registered: unregisterLocalBroadcastReceiver sets it to null, and the null
	 * checks in onPause and in the receiver keep it from being unregistered twice.
	 */
	private static ScanProgressReceiver resultReceiver = null;

	private static LinearLayout scanResultsLayout = null;

	/**
	 * Determinate while objects are scanned, indeterminate while ScanService collects information;
	 * callers test isIndeterminate first so labels change only on a real switch.
	 */
	public static ProgressBar scanProgressBar = null;
	private static TextView scanCurObjNameTextView = null;

	private static TextView scanPercentageLabelTextView = null;
	public static TextView scanPercentageValueTextView = null;

	private static TextView scanObjScannedValueTextView = null;
	private static TextView scanThreatsFoundTextView = null;

	private static MenuItem scanMenuItem = null;
	private static RelativeLayout scanInstalledAppsLayout = null;
	private static CheckBox scanInstalledAppsCheckBox = null;
	/**
	 * Mirror of the "AppScan" preference; together with the storage flag it decides whether the
	 * scan button may be enabled.
	 */
	private static boolean isScanInstalledAppsEnabled;

	private static RelativeLayout scanStorageLayout = null;
	private static CheckBox scanStorageCheckBox = null;
	/**
	 * Mirror of the "StorageScan" preference; when both flags are false no scan can start.
	 */
	private static boolean isScanExternalStorageEnabled = false;

	private static Button scanButton = null;
	private static Button resolveButton = null;

	/**
	 * Action of the local broadcasts the receiver listens for; registerLocalBroadcastReceiver
	 * filters on it.
	 */
	protected static final String MESSAGE_SCANNING = "it.evtenor.virit.explorer.VIRIT_MESSAGE_SCANNING";
	/**
	 * Extra carrying the name of the object being scanned, shown in scanCurObjNameTextView.
	 */
	protected static final String EXTRA_SCAN_CUR_OBJ = "VIRIT_MESSAGE_SCAN_CUR_OBJ";

	/**
	 * Copies the scanned-object and threat counts from ScanService; the threats label turns to the
	 * threat colour only when the count is above zero and is not set back here.
	 */
	private void updateScannedObjects() {
		/* Aggiorno numero di oggetti scansionati e numero di minacce trovate */
		scanObjScannedValueTextView.setText(ScanService.getScanNumObjScanned().toString());
		Integer _numThreats = ScanService.getScanNumThreatsFound();
		scanThreatsFoundTextView.setText(_numThreats.toString());
		if (_numThreats > 0)
			scanThreatsFoundTextView.setTextColor(getResources().getColor(R.color.threats));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById lookups below, or they return null.
		setContentView(R.layout.explorer);

		/* Set actionbar logo programmatically */
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
			// Only above HONEYCOMB_MR2; a logged-in license shows the pro logo, otherwise the lite
			// one.
			if (!UserLicense.isLogged(this))
				getActionBar().setLogo(R.drawable.ic_logo_lite);
			else
				getActionBar().setLogo(R.drawable.ic_logo_pro);
		}

		/* Setup scan layout */
		scanInstalledAppsLayout = (RelativeLayout)findViewById(R.id.scanInstalledAppsRelativeLayout);
		scanInstalledAppsCheckBox = (CheckBox)findViewById(R.id.scanInstalledAppsCheckBox);

		scanStorageLayout = (RelativeLayout)findViewById(R.id.scanStorageRelativeLayout);
		scanStorageCheckBox = (CheckBox)findViewById(R.id.scanStorageCheckBox);

		scanButton = (Button)findViewById(R.id.scanButton);
		resolveButton = (Button)findViewById(R.id.resolveButton);

		scanResultsLayout = (LinearLayout)findViewById(R.id.scanResultsLayout);

		scanProgressBar = (ProgressBar)findViewById(R.id.scanProgressBar);
		scanCurObjNameTextView = (TextView)findViewById(R.id.scanCurObjNameTextView);
		scanPercentageLabelTextView = (TextView)findViewById(R.id.scanPercentageLabelTextView);
		scanPercentageValueTextView = (TextView)findViewById(R.id.scanPercentageValueTextView);

		scanObjScannedValueTextView = (TextView)findViewById(R.id.scanObjScannedValueTextView);
		scanThreatsFoundTextView = (TextView)findViewById(R.id.scanThreatsFoundTextView);

		// Created here but registered only when onResume sees a running scan or startScan begins
		// one.
		resultReceiver = new ScanProgressReceiver();

		// The keys "AppScan" and "StorageScan" hold the two scan options.
		viritPreferences = getSharedPreferences("viritPrefsFile", MODE_PRIVATE);
		// Defaults apply when nothing is stored yet: apps scanned, storage not.
		isScanInstalledAppsEnabled=viritPreferences.getBoolean("AppScan",true);
		isScanExternalStorageEnabled=viritPreferences.getBoolean("StorageScan",false);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The inflated checkboxes don't know the saved options, so they are set from the static
		// flags each time the activity becomes visible.
		scanInstalledAppsCheckBox.setChecked(isScanInstalledAppsEnabled);
		scanStorageCheckBox.setChecked(isScanExternalStorageEnabled);
	}

	@Override
	protected void onResume() {
		super.onResume();

	    /* Scansione non in esecuzione */
	    if (!ScanService.isScanning()) {
		    scanButton.setText(R.string.viritexp_scan_button);

		    if (scanProgressBar.isIndeterminate() == true)
		    	scanProgressBar.setIndeterminate(false);

	    	// A status above zero means a scan has run and its results are still held; zero means
	    	// none since the last clearResults. Example: status 100 with 2 threats locks the
	    	// options and shows only the resolve button.
	    	int _status = ScanService.getScanProgressStatus();
	    	if (_status > 0) {
	    		scanProgressBar.setProgress(_status);
	    		scanPercentageValueTextView.setText(_status + "%");
	    		scanCurObjNameTextView.setText("");
	    		updateScannedObjects();
	    		scanResultsLayout.setVisibility(View.VISIBLE);

	    		/* Minacce trovate, bisogna gestirle */
	    		if (ScanService.getScanNumThreatsFound() > 0) {
	    	    	enableScanOptions(false,false);
	    			scanButton.setVisibility(View.GONE);
	    			resolveButton.setVisibility(View.VISIBLE);
	    		}
	    		/* Scansione terminata: torno all'activity principale */
	    		else {
	    			scanButton.setText(R.string.viritexp_scan_button_post);
	    			scanProgressBar.setVisibility(View.GONE);
	    			// A clean finished scan turns the button into a way back; onBackPressed then
	    			// clears the results.
	    			scanButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							onBackPressed();
						}
	    			});
	    			scanButton.setEnabled(true);
	    			resolveButton.setVisibility(View.GONE);
	    			if (scanMenuItem!=null) scanMenuItem.setIcon(R.drawable.ic_action_scan);
	    		}
	    	}
	    	/* Scansione non mai eseguita */
	    	else {
	    		scanButton.setText(R.string.viritexp_scan_button);
	    		// Example: both options off leaves the button visible but disabled.
	    		scanButton.setEnabled(isScanInstalledAppsEnabled || isScanExternalStorageEnabled);
	    		scanButton.setVisibility(View.VISIBLE);
	    		resolveButton.setVisibility(View.GONE);
	    		if (scanMenuItem!=null) scanMenuItem.setIcon(R.drawable.ic_action_scan);
	    	}
	    }

	    /* Scansione in corso */
	    else {
		    // A scan is running, so broadcasts must reach this screen again after onPause
		    // unregistered the receiver.
		    registerLocalBroadcastReceiver();

		    scanButton.setText(R.string.viritexp_stop_button);
		    enableScanOptions(false,false);
		    // A stop was already requested; disabling the button keeps it from being sent again
		    // until the receiver re-enables it.
		    if (ScanService.isStopped()) scanButton.setEnabled(false);
	    	scanInstalledAppsCheckBox.setChecked(isScanInstalledAppsEnabled);
	    	scanStorageCheckBox.setChecked(isScanExternalStorageEnabled);

	        /* Fase di ricezione dati */
	    	if (ScanService.isCollectingInformation()) {
	    		if (scanProgressBar.isIndeterminate() == false) {
	    			scanPercentageLabelTextView.setText(R.string.viritexp_scan_loading);
	    			scanProgressBar.setIndeterminate(true);
	    		}
	    	}
	    	/* Ricezione terminata: ora scansiono */
	    	else {
	    		if (scanProgressBar.isIndeterminate() == true) {
	    			scanPercentageLabelTextView.setText(R.string.viritexp_scan_storage_percentage);
	    			scanProgressBar.setIndeterminate(false);
	    		}

	    		int _status = ScanService.getScanProgressStatus();
	    		scanPercentageValueTextView.setText(_status + "%");
	    		scanProgressBar.setProgress(_status);
	    	}

	    	// The current-object name is cleared and is filled again by the next broadcast.
	    	scanCurObjNameTextView.setText(""); // pulizia
	    	updateScannedObjects();
    		scanResultsLayout.setVisibility(View.VISIBLE);
	    }
	}

	@Override
	protected void onPause() {
	    // Unregister since the activity is not visible
	    if (resultReceiver != null) unregisterLocalBroadcastReceiver();
		super.onPause();
	}

	/**
	 * Elimino la lista dei risultati della scansione se si chiude
	 * l'activity e non sono presenti minacce da risolvere.
	 */
	@Override
	public void onBackPressed() {
	    // Results are cleared only when no scan runs and no threats were found, so threats stay
	    // available for the report.
	    if (!ScanService.isScanning()) {
	    	if (ScanService.getScanNumThreatsFound() == 0) {
	    		ScanService.clearResults();
	    	}
	    }
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Elimino la lista dei risultati della scansione se si chiude l'activity e non
	 * sono presenti minacce da risolvere.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Same clearing rule applied to the hardware back key before the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
		    if (!ScanService.isScanning()) {
		    	if (ScanService.getScanNumThreatsFound() == 0) {
		    		ScanService.clearResults();
		    	}
		    }
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.explorer_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean drawerOpen = isNavigationDrawerOpen();
		// Cached in a static field so other methods can swap its icon; it stays null until the
		// menu is prepared, hence the null checks elsewhere.
		scanMenuItem = menu.findItem(R.id.action_scan);
		if (scanMenuItem!=null) {
			// Hidden while the navigation drawer is open.
			scanMenuItem.setVisible(!drawerOpen);
			if (ScanService.isScanning()) {
				scanMenuItem.setIcon(R.drawable.ic_action_stop);
			} else {
				scanMenuItem.setIcon(R.drawable.ic_action_scan);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_scan:
				// The action bar item behaves like the scan button: starts a scan or stops the
				// running one.
				startScan(null);
				return true;
			case android.R.id.home:
				// Up navigation applies the same clearing rule before going to the parent
				// activity.
				if (!ScanService.isScanning()) {
					if (ScanService.getScanNumThreatsFound() == 0) {
						ScanService.clearResults();
					}
				}
				NavUtils.navigateUpTo(this, NavUtils.getParentActivityIntent(this));
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Various listener to handle scan options
	 */
	public void scanOptions(View v) {
		// The row layout and its checkbox share one handler, so a tap on either flips the same
		// option.
		switch (v.getId()) {
			/* Imposto di scansionare o meno lo storage */
			case R.id.scanStorageRelativeLayout:
			case R.id.scanStorageCheckBox:
				if (isScanExternalStorageEnabled == true) {
					scanStorageCheckBox.setChecked(false);
					// The value is committed synchronously and read back, keeping the flag and the
					// stored preference equal.
					viritPreferences.edit().putBoolean("StorageScan",false).commit();
					isScanExternalStorageEnabled=viritPreferences.getBoolean("StorageScan",false);
					Log.d(TAG, "Scan storage disabled!");
				} else {
					scanStorageCheckBox.setChecked(true);
					viritPreferences.edit().putBoolean("StorageScan",true).commit();
					isScanExternalStorageEnabled=viritPreferences.getBoolean("StorageScan",true);
					Log.d(TAG, "Scan storage enabled!");
				}
				break;

			/* Imposto di scansionare o meno le applicazioni installate */
			case R.id.scanInstalledAppsRelativeLayout:
			case R.id.scanInstalledAppsCheckBox:
				if (isScanInstalledAppsEnabled == true) {
					scanInstalledAppsCheckBox.setChecked(false);
					viritPreferences.edit().putBoolean("AppScan",false).commit();
					isScanInstalledAppsEnabled=viritPreferences.getBoolean("AppScan",false);
					Log.d(TAG, "Scan installed apps disabled!");
				} else {
					scanInstalledAppsCheckBox.setChecked(true);
					viritPreferences.edit().putBoolean("AppScan",true).commit();
					isScanInstalledAppsEnabled=viritPreferences.getBoolean("AppScan",true);
					Log.d(TAG, "Scan installed apps enabled!");
				}
				break;

			default:
				break;
		}

		// The scan button follows the options: disabled when both are off, re-enabled as soon as
		// either is on.
		if (isScanInstalledAppsEnabled==false && isScanExternalStorageEnabled==false) {
			scanButton.setEnabled(false);
		} else if (scanButton.isEnabled()==false) {
			scanButton.setEnabled(true);
		}
	}

	/**
	 * Enables or disables each option row together with its checkbox; every call shown passes
	 * false for both, locking the options during a scan and when threats are pending.
	 */
	private void enableScanOptions(boolean installedApp, boolean storage) {
	    scanInstalledAppsLayout.setEnabled(installedApp);
	    scanInstalledAppsCheckBox.setEnabled(installedApp);
	    scanStorageLayout.setEnabled(storage);
	    scanStorageCheckBox.setEnabled(storage);
	}

    /* Register the local broadcast receiver */
    private void registerLocalBroadcastReceiver() {
    	// Recreates the receiver when a previous unregister left the field null.
    	if (resultReceiver==null) resultReceiver = new ScanProgressReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver,
		        new IntentFilter(MESSAGE_SCANNING));
    }

    /* Unregister the local broadcast receiver */
    private void unregisterLocalBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		// Null marks the receiver as unregistered for the checks in onPause and onReceive.
		resultReceiver = null;
    }

	/**
	 * Avvio la scansione, oppure la interrompo se è già in corso
	 */
	public void startScan(View view)
	{
		// A running scan is asked to stop; the button stays disabled until the receiver sees the
		// end and enables it again.
		if (ScanService.isScanning()) {
			ScanService.stopScan();
			scanButton.setEnabled(false);
			if (scanMenuItem!=null) scanMenuItem.setIcon(R.drawable.ic_action_scan);
		} else {
			/* Imposto il bottone di scansione e il suo messaggio */
			scanButton.setText(R.string.viritexp_stop_button);
			// After a clean scan the button leads back; it stops the scan again while this one runs.
			scanButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startScan(v);
				}
			});
			// Options can't change while the scan runs.
			enableScanOptions(false,false);
			if (scanMenuItem!=null) scanMenuItem.setIcon(R.drawable.ic_action_stop);

			/* Imposto la progress bar */
			scanProgressBar.setVisibility(View.VISIBLE);
			// A new scan starts from zero with the apps label; the receiver switches labels as
			// phases change.
			scanPercentageLabelTextView.setText(R.string.viritexp_scan_apps_percentage);
			scanProgressBar.setProgress(0);
			scanPercentageValueTextView.setText("0%");

			/* Azzero le informazioni sulla scansione */
			scanCurObjNameTextView.setText("");
			scanObjScannedValueTextView.setText("0");
			scanThreatsFoundTextView.setText("0");
			scanResultsLayout.setVisibility(View.VISIBLE);

			/* Avvio il servizio di scansione (potrebbe essere già attivo) */
			registerLocalBroadcastReceiver();

			Intent intent = new Intent(this, ScanService.class);
			intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			// The chosen options travel to the service as extras.
			intent.putExtra(ScanService.EXTRA_SCAN_APPS, isScanInstalledAppsEnabled);
			intent.putExtra(ScanService.EXTRA_SCAN_STORAGE, isScanExternalStorageEnabled);
			startService(intent);
		}
	}

	/**
	 * Opens ScanReportActivity with the service's threat list as a parcelable extra; the cast
	 * needs that list to be an ArrayList of Parcelable elements.
	 */
	public static void resolveThreats(Context context)
	{
	    Intent resolveIntent = new Intent(context.getApplicationContext(), ScanReportActivity.class);
	    resolveIntent.putParcelableArrayListExtra(ScanReportActivity.EXTRA_THREATS_LIST, (ArrayList<? extends Parcelable>)ScanService.getThreatsList());
        context.startActivity(resolveIntent);
	}

	/**
	 * Click handler for the resolve button, delegating to the static version.
	 */
	public void resolveThreats(View view) {
		resolveThreats(this);
	}

	/* Scan broadcast custom class */
	private class ScanProgressReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The scan ended or a stop was requested: the receiver removes itself once and leaves
			// the finished display in place.
			if (!ScanService.isScanning() || ScanService.isStopped()) {
				if (resultReceiver != null) // solo se è in esecuzione
				{
					unregisterLocalBroadcastReceiver();
					// If the scan ended while still collecting, no scan percentage exists yet, so
					// 0% is shown instead of the status.
					if (scanProgressBar.isIndeterminate() == true) {
						scanPercentageLabelTextView.setText(R.string.viritexp_scan_storage_percentage);
						scanProgressBar.setIndeterminate(false);
						scanPercentageValueTextView.setText("0%");
					} else {
						int _status = ScanService.getScanProgressStatus();
						scanPercentageValueTextView.setText(_status + "%");
						scanProgressBar.setProgress(_status);
					}

			    	scanCurObjNameTextView.setText(""); // pulizia
			    	updateScannedObjects();

		    	    if (scanMenuItem!=null) scanMenuItem.setIcon(R.drawable.ic_action_scan);

					// Threats lead to the resolve button; a clean scan turns the scan button into
					// a way back.
					if (ScanService.getScanNumThreatsFound() > 0) {
						scanButton.setVisibility(View.GONE);
						resolveButton.setVisibility(View.VISIBLE);
					}
					else {
						scanButton.setText(R.string.viritexp_scan_button_post);
						scanProgressBar.setVisibility(View.GONE);
						scanButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								onBackPressed();
							}
						});
						scanButton.setEnabled(true);
					}
				}
				// Re-enables the button that startScan disabled on stop, even when the receiver
				// was already removed.
				if (scanButton.isEnabled() == false) {
					scanButton.setEnabled(true);
	    	        if (scanMenuItem!=null) scanMenuItem.setIcon(R.drawable.ic_action_scan);
				}
			}
			else {
				// Running branch: each broadcast carries the current object's name.
				String scanCurNameObj = intent.getStringExtra(EXTRA_SCAN_CUR_OBJ);

		        /* Fase di ricezione dati */
		    	if (ScanService.isCollectingInformation()) {
		    		if (scanProgressBar.isIndeterminate() == false) {
		    			scanPercentageLabelTextView.setText(R.string.viritexp_scan_loading);
		    			scanPercentageValueTextView.setText("");
		    			scanCurObjNameTextView.setText("");
		    			scanProgressBar.setIndeterminate(true);
		    		}
		    	} else {
		    		if (scanProgressBar.isIndeterminate() == true) {
		    			scanPercentageLabelTextView.setText(R.string.viritexp_scan_storage_percentage);
		    			scanProgressBar.setIndeterminate(false);
		    		}

		    		// The percentage is read from the service, not from the broadcast.
		    		scanPercentageValueTextView.setText(ScanService.getScanProgressStatus() + "%");
		    		scanProgressBar.setProgress(ScanService.getScanProgressStatus());

		   		    Log.d(TAG, "Scan: " + ScanService.getScanProgressStatus() + "%\n");

		   		    scanCurObjNameTextView.setText(scanCurNameObj);
		   		    updateScannedObjects();
		    	}
	    	}
		}
	}
}
