/*
 * Shows the details of one installed app, received as a Parcelable App in the launching intent.
 * onCreate binds the layout views to static fields, shows the name and package at once, and starts
 * an ItemLoader task. ItemLoader loads the app's extra data off the UI thread, then fills the
 * views in two steps: onProgressUpdate fills icon, size, author, market, dates and permissions and
 * swaps the loading panel for the scroll view, and onPostExecute fills the MD5 and the traffic
 * figures read from ViritDB. The activity closes itself whenever the app is missing or no longer
 * installed.
 */
package it.evtenor.virit.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.Author;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.engine.ViritDB;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.ui.NavigationDrawerActivity;
import it.evtenor.virit.ui.WebMailActivity;

import java.text.DecimalFormat;

public class AppInfoActivity extends NavigationDrawerActivity {

	private static final String TAG = "VirITAppManager";

	/**
	 * The extra under this key is read as a Parcelable App object, not as a package string;
	 * AppManagerActivity.openAppInfo writes it that way.
	 */
	public static final String EXTRA_APP_PACKAGE = "VIRIT_APP_PACKAGE";

	/**
	 * All view and state fields but app are static and shared by every instance. Each onCreate
	 * reassigns them, so they always point at the views of the most recently created activity.
	 */
	private static ImageView appIconImageView;
	private static TextView appNameTextView;
	private static TextView appPackageTextView;

	private App app;

	private static TextView appMD5TextView;
	private static TextView appSizeTextView;
	private static TextView appVersionTextView;
	private static TextView appServicesTextView;

	private static TextView appAuthorNameTextView;
	private static TextView appAuthorEmailTextView;
	private static TextView appAuthorCompanyTextView;
	private static TextView appAuthorAddressTextView;

	private static TextView appInstallationMarketTextView;
	private static TextView appInstallTimeTextView;
	private static TextView appUpdateTimeTextView;

	private static TextView appNetworkDailyDownloadTextView;
	private static TextView appNetworkDailyUploadTextView;
	private static TextView appNetworkMonthlyDownloadTextView;
	private static TextView appNetworkMonthlyUploadTextView;

	private static TextView appDangerousPermissionsTextView;
	private static TextView appPermissionsTextView;

	
	private static ScrollView appInfoScrollView;
	private static LinearLayout loadingLinearLayout;


	/**
	 * Created anew in each onCreate and read only by ItemLoader.onPostExecute to fetch the per-app
	 * traffic figures.
	 */
	private static ViritDB appsDB;
	private static AsyncTask itemLoader;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manager_appinfo);

		// Visualizzazione logo in action bar
        if (Build.VERSION.SDK_INT > 13) {
        	// The action bar logo shows the lite or pro variant depending on whether a user
        	// license is logged in.
        	if(!UserLicense.isLogged(this)) {
        		getActionBar().setLogo(R.drawable.ic_logo_lite);
        	} else {
        		getActionBar().setLogo(R.drawable.ic_logo_pro);
        	}
        }

        // Riferimenti agli oggetti del layout
		appIconImageView = (ImageView) findViewById(R.id.appIconImageView);

		appNameTextView = (TextView) findViewById(R.id.appNameTextView);
		appPackageTextView = (TextView) findViewById(R.id.appPackageTextView);

		appInfoScrollView = (ScrollView) findViewById(R.id.appInfoScrollView);
		loadingLinearLayout = (LinearLayout) findViewById(R.id.loadingLinearLayout);
		
		appMD5TextView = (TextView) findViewById(R.id.appMD5TextView);
		appSizeTextView = (TextView) findViewById(R.id.appSizeTextView);
		appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
		appServicesTextView = (TextView) findViewById(R.id.appServicesTextView);

		appAuthorNameTextView = (TextView) findViewById(R.id.appAuthorNameTextView);
		appAuthorEmailTextView = (TextView) findViewById(R.id.appAuthorEmailTextView);
		appAuthorCompanyTextView = (TextView) findViewById(R.id.appAuthorCompanyTextView);
		appAuthorAddressTextView = (TextView) findViewById(R.id.appAuthorAddressTextView);

		appInstallationMarketTextView = (TextView) findViewById(R.id.appInstallationMarketTextView);
		appInstallTimeTextView = (TextView) findViewById(R.id.appInstallTimeTextView);
		appUpdateTimeTextView = (TextView) findViewById(R.id.appUpdateTimeTextView);

		appNetworkDailyDownloadTextView = (TextView) findViewById(R.id.appNetworkDailyDownloadTextView);
		appNetworkDailyUploadTextView = (TextView) findViewById(R.id.appNetworkDailyUploadTextView);
		appNetworkMonthlyDownloadTextView = (TextView) findViewById(R.id.appNetworkMonthlyDownloadTextView);
		appNetworkMonthlyUploadTextView = (TextView) findViewById(R.id.appNetworkMonthlyUploadTextView);

		appDangerousPermissionsTextView = (TextView) findViewById(R.id.appDangerousPermissionsTextView);
		appPermissionsTextView = (TextView) findViewById(R.id.appPermissionsTextView);

		appsDB = new ViritDB(this);

		// Legge il nome del package dell'applicazione da trattare
		Bundle extras = getIntent().getExtras();
		// A missing App parcelable closes the activity, and the return keeps the rest of onCreate
		// from running.
		if (extras != null) {
		    app = extras.getParcelable(EXTRA_APP_PACKAGE);
		    if(app == null) {
		    	finish();
		    	return;
		    }
		}
		// An empty package name or an app that is no longer installed closes the activity; finish
		// does not stop the method, so the return is what keeps the views from being filled and
		// the loader from starting.
		String packageName = app.getPackageName();

		// Se non installata, uscire
		if(packageName.equals("") || !App.isInstalled(getPackageManager(), packageName)) {
			finish();
			return;
		}


		// Visualizzare le informazioni di interesse
		appNameTextView.setText(app.getName());
		appPackageTextView.setText(packageName);
		Log.d(TAG, "App Package: " + packageName + "\n");


		// Eseguire la fase lenta
		itemLoader = (new ItemLoader()).execute();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Controllare che l'app sia ancora installata
		if(!App.isInstalled(getPackageManager(), app.getPackageName())) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manager_appinfo_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Nascondere pulsanti se si sta accedendo ai menu laterali
		boolean isDrawerOpen = isNavigationDrawerOpen();
		// The scan and send actions are hidden while the navigation drawer from the superclass is
		// open, and shown again when it closes.
		menu.findItem(R.id.action_scan).setVisible(!isDrawerOpen);
		menu.findItem(R.id.action_send).setVisible(!isDrawerOpen);
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_scan:
				AppMonitorService.scanApp(AppInfoActivity.this, app);
				return true;
				
			case R.id.action_send:
				WebMailActivity.sendSuspiciousApp(this, app);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
			// Any orientation other than landscape gets 14sp for the MD5 line, and landscape gets
			// 16sp.
			appMD5TextView.setTextSize(14);
		} else {
			appMD5TextView.setTextSize(16);
		}
	}


	/**
	 * This overload takes a View to match the signature that an android:onClick layout attribute
	 * needs; it ignores the view.
	 */
	public void launchAppInfo(View v) {
		launchAppInfo();
	}

	public void launchAppInfo() {
		try {
			//Open the specific App Info page:
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The "package:" URI selects the details page of this one app in system settings.
			intent.setData(Uri.parse("package:" + app.getPackageName()));
			startActivity(intent);

		} catch ( ActivityNotFoundException e ) {
			// If no activity handles the per-app details page, the general application list in
			// settings opens instead.
			Log.e(TAG, "startActivity(Intent) ERROR: " + e.getMessage() + "\n");
			//Open the generic Apps page:
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}

	public void sendSuspiciousApp(View view) {
		WebMailActivity.sendSuspiciousApp(this, app);
	}


	/**
	 * Runs the slow loading on a background thread, and touches views only in onProgressUpdate and
	 * onPostExecute, which run on the UI thread.
	 */
	private class ItemLoader extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			PackageManager packageManager = AppInfoActivity.this.getPackageManager();

			// Acquisisce informazioni aggiuntive sull'applicazione
			app.loadAdditionalInformation(packageManager);
			// Hands the first batch of view updates to onProgressUpdate on the UI thread while
			// this method goes on to log the MD5.
			publishProgress();
			
			Log.d(TAG, "App MD5: " + app.getMD5() + "\n");

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... unused) {
			appIconImageView.setImageDrawable(app.getIcon());

			appSizeTextView.setText(app.getSizeString() + " " + 
					AppInfoActivity.this.getText(R.string.appman_appinfo_size_unit)); 
			appVersionTextView.setText(app.getVersion());
			appServicesTextView.setText(app.getServices().toString());

			Author author = app.getAuthor();
			String authorName = "-";
			String authorEmail = "-";
			String authorCompanyName = "-";
			String authorCompanyAddress = "-";
			// A null author leaves all four fields as "-".
			if(author != null) {
				authorName = author.getName();
				authorEmail = author.getEmail();
				authorCompanyName = author.getCompanyName();
				authorCompanyAddress = author.getAddress();
			}
			appAuthorNameTextView.setText(authorName);
			appAuthorEmailTextView.setText(authorEmail);
			appAuthorCompanyTextView.setText(authorCompanyName);
			appAuthorAddressTextView.setText(authorCompanyAddress);
			// The name is shown in the warnings color when it is "-", "Android Debug" or
			// "Unknown"; the company only for "-" or "Unknown"; and the address only for
			// "Unknown".
			if(authorName.equals("-") || authorName.equals("Android Debug") 
					|| authorName.equals("Unknown")) {
				appAuthorNameTextView.setTextColor(getResources().getColor(R.color.warnings));
			}
			if(authorCompanyName.equals("-") || authorCompanyName.equals("Unknown")) {
				appAuthorCompanyTextView.setTextColor(getResources().getColor(R.color.warnings));
			}
			if(authorCompanyAddress.equals("Unknown")) {
				appAuthorAddressTextView.setTextColor(getResources().getColor(R.color.warnings));
			}

			appInstallationMarketTextView.setText(app.getInstallationMarketName());
			// A true result from analyseMarket for the installing market's package turns the
			// market text to the warnings color.
			boolean isMarketAnomalous = SmartAnalyser.analyseMarket(app.getInstallationMarketPackage());
			if(isMarketAnomalous) {
				appInstallationMarketTextView.setTextColor(getResources().getColor(R.color.warnings));
			}
			appInstallTimeTextView.setText(app.getInstallTime());
			appUpdateTimeTextView.setText(app.getUpdateTime());

			// Each permission line begins with a bullet and a space, and lines are joined by
			// newlines.
			appDangerousPermissionsTextView.setText(app.getReadableDangerousPermissionsString(
					getApplicationContext(), "\u2022 ", "\n"));
			appDangerousPermissionsTextView.setVisibility(View.VISIBLE);
			appPermissionsTextView.setText(app.getReadablePermissionsString(
					getApplicationContext(), "\u2022 ", "\n"));
			appPermissionsTextView.setVisibility(View.VISIBLE);

			// Cancellare il caricamento pesante
			loadingLinearLayout.setVisibility(View.GONE);
			appInfoScrollView.setVisibility(View.VISIBLE);
		}	

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			// The MD5 and traffic fields are filled only after doInBackground has returned.
			appMD5TextView.setText(app.getMD5());

			// Calcoli per la presentazione
			String packageName = app.getPackageName();
			// The array is read as daily download, daily upload, monthly download and monthly
			// upload at indices 0 to 3; the " MB" suffix added below gives the unit.
			float[] networkTrafficData = appsDB.getAppNetworkTraffic(packageName);
			// The pattern shows at least one integer digit and one to two decimals; for example
			// 3.456 becomes "3.46", 2 becomes "2.0" and 0 becomes "0.0".
			DecimalFormat trafficFormat = new DecimalFormat ("#####0.0#");
			String appDailyDownload = trafficFormat.format(networkTrafficData[0]);
			String appDailyUpload = trafficFormat.format(networkTrafficData[1]);
			// A leading minus is stripped, so -1.5 is shown as "1.5".
			if(appDailyDownload.startsWith("-")) appDailyDownload = appDailyDownload.substring(1);
			if(appDailyUpload.startsWith("-")) appDailyUpload = appDailyUpload.substring(1);
			String appMonthlyDownload = trafficFormat.format(networkTrafficData[2]);
			String appMonthlyUpload = trafficFormat.format(networkTrafficData[3]);
			if(appMonthlyDownload.startsWith("-")) appMonthlyDownload = appMonthlyDownload.substring(1);
			if(appMonthlyUpload.startsWith("-")) appMonthlyUpload = appMonthlyUpload.substring(1);

			// Aggiornamento layout
			appNetworkDailyDownloadTextView.setText(appDailyDownload + " MB");
			appNetworkDailyUploadTextView.setText(appDailyUpload + " MB");
			appNetworkMonthlyDownloadTextView.setText(appMonthlyDownload + " MB");
			appNetworkMonthlyUploadTextView.setText(appMonthlyUpload + " MB");
		}
	} // fine  ItemLoader
	
} // CLASS
