/*
 * Shows an alert about an app flagged by the analyser, which arrives as a parcelable App in the
 * launching intent, and offers to whitelist it, open its system info, send it for review or ignore
 * it. onCreate fills in the name and package, hides either the info button or the send button
 * depending on whether the community network is enabled, and starts a background task that loads
 * the icon. The button handlers all use the app or package stored in onCreate. Whitelisting after
 * confirmation, opening info and ignoring close the screen; sending leaves it open.
 */
package it.evtenor.virit.monitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.CommunityNetwork;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.manager.AppManagerActivity;
import it.evtenor.virit.ui.WebMailActivity;

public class SmartAnalyserAlert extends Activity {

	private static final String TAG = "VirITSmartAnalyser";

	/**
	 * CONSTANTS
	 */
	public static final String EXTRA_SMARTANALYSER_APP = "VIRIT_SMARTANALYSER_APP";

	/**
	 *  VARIABLES
	 */
	private String appPackage;
	private App app;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.alert_smartanalyzer);
		// Touches outside the dialog do not dismiss it, so the user must pick one of the actions.
		setFinishOnTouchOutside(false);

		TextView ignoreTextView = (TextView) findViewById(R.id.ignoreTextView);
		ignoreTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		Intent alertMessageIntent = getIntent();
		if (alertMessageIntent!=null) {

			Bundle extras = alertMessageIntent.getExtras();
			if (extras!=null) {
				app = extras.getParcelable(EXTRA_SMARTANALYSER_APP);
			}
		}

		// A missing intent, missing extras or a missing parcel all leave app null, and the screen
		// closes without filling any view.
		if (app==null) {
			finish();
		} else {

			String appName = app.getName();
			this.appPackage = app.getPackageName();

			((TextView) findViewById(R.id.appNameTextView)).setText(appName);
			((TextView) findViewById(R.id.appPackageTextView)).setText(this.appPackage);

			// With the community network on, the send button is hidden and app info is offered;
			// with it off, it is the other way round.
			if (CommunityNetwork.isEnabled(this)) {
				(findViewById(R.id.sendButton)).setVisibility(View.GONE);
			} else {
				(findViewById(R.id.appInfoButton)).setVisibility(View.GONE);
			}

			// Icon loading goes through the PackageManager, so it runs off the main thread; the
			// name and package are already visible in the meantime.
			new AdditionalInfoLoaderAsyncTask().execute();
		}
	}

	private class AdditionalInfoLoaderAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Stores the icon inside the shared App object; onPostExecute then reads it back on
			// the main thread.
			app.loadAppIcon(getPackageManager());
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			super.onProgressUpdate();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			ImageView appIconImageView = (ImageView) findViewById(R.id.appIconTextView);
			appIconImageView.setImageDrawable(app.getIcon());
		}

	}

    /**
     * Asks for confirmation first; only the positive button changes any state.
     */
    public void addToWhitelist(View view) {
        /**
         * Confirm popup
         */
		final SmartAnalyserAlert context = this;

         AlertDialog.Builder builder = new AlertDialog.Builder(this);
         builder.setTitle(R.string.appmon_smartanalyser_whitelist_dialog_title)
			   .setMessage(getText(R.string.appmon_smartanalyser_whitelist_dialog_text))
			   .setPositiveButton(R.string.appmon_smartanalyser_whitelist_dialog_button_confirm,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						SmartAnalyser.addToWhitelist(context, app);

				    	// When the community network is enabled, extra details are loaded before
				    	// the false-positive report is sent, so the report carries them.
				    	if (CommunityNetwork.isEnabled(context)) {
				    		app.loadAdditionalInformation(context.getPackageManager());
				    		CommunityNetwork.signalSmartAnalyserFalsePositive(context, app);
						}

				    	dialog.dismiss();
				    	// Closes the alert activity as well as the dialog, whereas cancel only
				    	// dismisses the dialog and leaves the alert open.
				    	finish();

				    }
			   })
			   .setNegativeButton(R.string.appmon_smartanalyser_whitelist_dialog_button_cancel,new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				    	 dialog.dismiss();
				    }
			   });

         AlertDialog confirmPopup = builder.create();
         confirmPopup.show();
    }
    
    public void showAppInfo(View view) {
    	
    	// Builds a fresh App from the stored package name instead of reusing the parceled one,
    	// hands it to the info screen with the application context, and then closes this alert.
    	App qApp = new App(getPackageManager(), appPackage, true);
		AppManagerActivity.openAppInfoOutsideActivity(getApplicationContext(), qApp);
		finish();
    }
    
	/**
	 * Loads extra app details before handing the app to the mail sender; the alert stays open
	 * afterwards.
	 */
	public void sendSuspiciousApp(View view) {
		//Add additional information for the suspicious application
		app.loadAdditionalInformation(getPackageManager());
		WebMailActivity.sendSuspiciousApp(this, app);
	}
    
	public void ignoreThreat(View view) {
		
		//Close the activity without removing
		finish();

	}
	
}
