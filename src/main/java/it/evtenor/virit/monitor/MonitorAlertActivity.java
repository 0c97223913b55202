package it.evtenor.virit.monitor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.manager.AppManagerActivity;
import it.evtenor.virit.utilities.RemoveUtility;

/**
 * Threat alert dialog. Its extras give the object name, its location, the malware name and the
 * caller code, which selects between file removal and app uninstall.
 */
public class MonitorAlertActivity extends Activity {
	
	public static final String EXTRA_ALERT_THREAT_NAME = "VIRIT_ALERT_THREAT_NAME";
	public static final String EXTRA_ALERT_THREAT_DIRECTORY = "VIRIT_ALERT_THREAT_DIRECTORY";
	public static final String EXTRA_ALERT_THREAT_MALWARE = "VIRIT_ALERT_THREAT_MALWARE";
	public static final String EXTRA_ALERT_CALLER = "VIRIT_ALERT_CALLER";
	/**
	 * Caller codes; FileMonitorService passes 1 and a missing extra reads as 0.
	 */
	public static final int VIRIT_ALERT_CALLER_APPMON = 0;
	public static final int VIRIT_ALERT_CALLER_FILEMON = 1;
	public static final int VIRIT_ALERT_CALLER_APPMAN = 2;
	private static SharedPreferences.Editor viritPreferencesEditor;
	private String fileName;
	private String fileDir;
	private int caller;
	
	/**
	 * Records whether the pending-threats flag was already set, so that acting on this alert
	 * clears the flag only if this alert set it.
	 */
	private boolean previousPendingThreats;
	
	/**
     * {@code TAG} represents the LogCat identification String for this class.
     */
    private static final String TAG = "VirIT";
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_monitor);
		
		// A tap outside does not close the dialog; the user has to pick one of the buttons.
		setFinishOnTouchOutside(false);

		SharedPreferences viritPreferences = this.getSharedPreferences("viritPrefsFile", MODE_PRIVATE);
		viritPreferencesEditor = viritPreferences.edit();
		
		previousPendingThreats = ScanService.getPendingThreatsPresence(this);
		if (previousPendingThreats == false) {
			ScanService.setPendingThreatsPresence(this, true);
		}
		
		TextView ignoreTextView = (TextView) findViewById(R.id.ignoreTextView);
		ignoreTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		String malwareName = "";
		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				caller = extras.getInt(EXTRA_ALERT_CALLER, 0);
				fileName = extras.getString(EXTRA_ALERT_THREAT_NAME, "");
				fileDir = extras.getString(EXTRA_ALERT_THREAT_DIRECTORY, "");
				malwareName = extras.getString(EXTRA_ALERT_THREAT_MALWARE, "");
			}
		}
		
		// Without a name, a location and a malware name, the activity closes at once without
		// showing anything, and clears the pending-threats flag if it set it above.
		if(fileName == null || fileDir == null || fileName.equals("") || fileDir.equals("") || malwareName.equals("")) {
			if (previousPendingThreats == false) {
				ScanService.setPendingThreatsPresence(this, false);
			}
			finish();
			return;
		}
		
		Button appInfoButton = (Button) findViewById(R.id.appInfoButton);
		TextView objectDirectoryTextView = (TextView) findViewById(R.id.objectDirectoryTextView);
		if (caller == VIRIT_ALERT_CALLER_APPMAN) {
			appInfoButton.setVisibility(View.GONE);
		}
		
		TextView objectNameTextView = (TextView) findViewById(R.id.objectNameTextView);
		objectNameTextView.setText(fileName);
		objectDirectoryTextView.setText(fileDir);
		
		TextView threatNameTextView = (TextView) findViewById(R.id.threatNameTextView);
		threatNameTextView.setText(malwareName);
		
		// File alerts rename the action to "remove" and hide App Info. For the other callers
		// fileDir is handed to App and RemoveUtility.uninstallApp, and the icon loads in the
		// background.
		if (caller == VIRIT_ALERT_CALLER_FILEMON) {
			Button removeButton = (Button) findViewById(R.id.uninstallButton);
			removeButton.setText(getString(R.string.viritmon_dialog_button_remove));
			appInfoButton.setVisibility(View.GONE);
		} else {
			new AdditionalInfoLoaderAsyncTask().execute();
		}
	}
	
	/**
	 * Class representing an asyncTask loading the App details used to show its icon.
	 *
	 */
	private class AdditionalInfoLoaderAsyncTask extends AsyncTask<Void, Void, App> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		/**
		 * Here the App info are loaded in background.
		 */
		@Override
		protected App doInBackground(Void... params) {
			// Runs off the UI thread, so the PackageManager lookup does not block the dialog.
			PackageManager packageManager = getPackageManager();
			return new App (packageManager, fileDir, true);
		}
		
		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate();
		}
		
		/**
		 * When the task is completed, the App icon is shown in the dialog.
		 */
		@Override
		protected void onPostExecute(App result) {
			super.onPostExecute(result);
			
			// onPostExecute runs on the UI thread, where the view can be updated.
			ImageView iconImageView = (ImageView) findViewById(R.id.objectIconTextView);
			iconImageView.setImageDrawable(result.getIcon());
		}
	}
	
	/**
     *  {@code uninstallApp()} removes the detected threat when the user taps the "Uninstall" button 
     *  in the MonitorAlertActivity dialog: the file is deleted if the alert comes from the File Monitor, 
     *  the App is uninstalled otherwise. If there were no pending threats before this alert, the 
     *  notification is restored and the pending threats flag is cleared.
     *  
     * @param view		the View to which {@code uninstallApp()} method is associated to.
     */
	public void uninstallApp(View view) {
		if (caller == VIRIT_ALERT_CALLER_FILEMON) {
			RemoveUtility.deleteFile(fileDir);
			// The flag is cleared and the notification restored only when no threat was pending
			// before this alert.
			if (previousPendingThreats == false) {
				AppMonitorService.restoreNotification(this, true);
				ScanService.setPendingThreatsPresence(this, false);
			}
		} else {
			RemoveUtility.uninstallApp(this, fileDir);
			if (previousPendingThreats == false) {
				AppMonitorService.restoreNotification(this, true);
				ScanService.setPendingThreatsPresence(this, false);
			}
		}
		
		finish();
	}
	
	/**
     *  {@code showAppInfo()} opens the App Info screen for the App indicated in the alert dialog.
     * 
     * @param view			the View to which {@code showAppInfo()} method is associated to.
     */
	public void showAppInfo(View view) {
		// Builds the App on the UI thread, unlike the icon loader.
		PackageManager packageManager = getPackageManager(); 
		App app = new App (packageManager, fileDir, true);
		
		AppManagerActivity.openAppInfoOutsideActivity(this.getApplicationContext(), app);
		
		finish();
	}
	
	/**
     *  {@code ignoreThreat()} closes the threat alert dialog without performing any operation on the 
     *  detected threat (ignoring it).
     *  
     * @param view			the View to which {@code ignoreThreat()} method is associated to.
     */
	public void ignoreThreat(View view) {
		finish();
	}
}
