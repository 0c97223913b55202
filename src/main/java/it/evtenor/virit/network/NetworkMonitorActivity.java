/*
 * Shows network traffic per app for a daily or monthly period, picked from an action bar dropdown,
 * plus WiFi and mobile totals for both periods. Each dropdown selection calls
 * filterForSelectedItem, which hides the list behind a loading view and starts a fresh ItemLoader.
 * The loader clears the shared appsList and fills the totals on the UI thread. It then reads the
 * rows for the current filter from ViritDB in the background and appends them one at a time
 * through progress updates. The adapter wraps the same appsList, so row positions match list
 * indexes. Tapping a row that holds one package opens AppInfoActivity for it.
 */
package it.evtenor.virit.network;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.NetworkItem;
import it.evtenor.virit.engine.ViritDB;
import it.evtenor.virit.manager.AppInfoActivity;
import it.evtenor.virit.ui.NavigationDrawerActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public class NetworkMonitorActivity extends NavigationDrawerActivity {
	private static final String TAG = "VirITNetworkMeter";
	private static ListView appNetworkListView;
	private static LinearLayout loadingLinearLayout;
	private static TextView networkMeterDailyWiFiTrafficTextView;
	private static TextView networkMeterDailyMobileTrafficTextView;
	private static TextView networkMeterMonthlyWiFiTrafficTextView;
	private static TextView networkMeterMonthlyMobileTrafficTextView;
	/**
	 * Backs itemListAdapter and is changed only on the UI thread, by ItemLoader's onPreExecute and
	 * onProgressUpdate.
	 */
	private final List<NetworkItem> appsList = new ArrayList<>();
	NetworkItemAdapter itemListAdapter;
	private static ViritDB appsDB;
	/**
	 * Defaults to daily and is overwritten by each dropdown selection.
	 */
	private int filter = ViritDB.STATS_DAILY;	
	private ItemLoader itemLoader;
	
	@Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.networkmonitor);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
			if (!UserLicense.isLogged(this)){
				getActionBar().setLogo(R.drawable.ic_logo_lite);
			}else{
				getActionBar().setLogo(R.drawable.ic_logo_pro);
			}
		}

        //SPINNER ELEMENTS
        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        List<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add(getText(R.string.netmon_filter_daily).toString());
        spinnerArray.add(getText(R.string.netmon_filter_monthly).toString());
        // The order here fixes the positions: 0 is daily and 1 is monthly, and the chosen position
        // is stored directly as filter.
        SpinnerAdapter mSpinnerAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, android.R.id.text1, spinnerArray);

		ActionBar.OnNavigationListener mOnNavigationListener = new ActionBar.OnNavigationListener() {
			// Get notified when a dropdown item is selected
			@Override
			public boolean onNavigationItemSelected(int position, long itemId) {
				filterForSelectedItem(position);
				return true;
			}
		};
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, mOnNavigationListener);
		
		appsDB = new ViritDB(this);
		filter = ViritDB.STATS_DAILY;
		
					
		networkMeterDailyWiFiTrafficTextView = (TextView)findViewById(R.id.networkMeterDailyWiFiTrafficTextView);
		networkMeterDailyMobileTrafficTextView = (TextView)findViewById(R.id.networkMeterDailyMobileTrafficTextView);
		networkMeterMonthlyWiFiTrafficTextView = (TextView)findViewById(R.id.networkMeterMonthlyWiFiTrafficTextView);
		networkMeterMonthlyMobileTrafficTextView = (TextView)findViewById(R.id.networkMeterMonthlyMobileTrafficTextView);
		
		//Progress Bar in caricamento
		loadingLinearLayout = (LinearLayout)findViewById(R.id.loadingLinearLayout);
		appNetworkListView=(ListView)findViewById(R.id.appNetworkListView);
		// Wraps appsList itself, so clearing or adding to the list followed by
		// notifyDataSetChanged updates the shown rows.
		itemListAdapter = new NetworkItemAdapter(getApplicationContext(), R.layout.networkmonitor_item, appsList);
		
		appNetworkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String appPackage = appsList.get(position).getPackages();
				// getPackages joins the packages sharing one UID with commas; such rows do nothing
				// on tap, since no single app can be opened.
				if (!appPackage.contains(",")){
					//Un'app sola per UID
					App selectedApp = new App(getPackageManager(), appPackage, true);
					Intent appInfoIntent = new Intent(getApplicationContext(), AppInfoActivity.class);
			        appInfoIntent.putExtra(AppInfoActivity.EXTRA_APP_PACKAGE, selectedApp);
					startActivity(appInfoIntent);
				}
			}
		});
		appNetworkListView.setAdapter(itemListAdapter);
	}
	private void filterForSelectedItem(int selectedItem){
		// The list stays hidden until onPostExecute of the loader started below.
		loadingLinearLayout.setVisibility(View.VISIBLE);
		appNetworkListView.setVisibility(View.GONE);
		filter = selectedItem;
		// A load still running for the previous filter is cancelled, so it adds no more rows.
		if (itemLoader != null) itemLoader.cancel(false);
		itemLoader = new ItemLoader();
		itemLoader.execute();
	}
	@Override
	protected void onStart(){
		super.onStart();
	}
	@Override
	protected void onPause(){		
		super.onPause();
	}
	@Override
	protected void onResume(){		
		super.onResume();		
	}
	@Override
	protected void onDestroy(){		
		super.onDestroy();		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu){				
		return super.onCreateOptionsMenu(menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item){			
		//Handle presses on the action bar items		
		
		switch (item.getItemId()){	
		
		default:
			return super.onOptionsItemSelected(item);
		}		
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);

	}	
	
	/**
	 * Runs once per filter selection; a cancelled instance must not touch appsList, since a newer
	 * one now fills it.
	 */
	private class ItemLoader extends AsyncTask<Void, NetworkItem, Void>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Clearing here, on the UI thread before any background work, empties the list before
			// the first row of this load arrives.
			appsList.clear();
			itemListAdapter.notifyDataSetChanged();
			DecimalFormat formatValue = new DecimalFormat("#####0.0#");
			float[] dailyTraffic = appsDB.getDailyTotalNetworkTraffic();
			// Indexes 0 and 1 are summed into the WiFi label and 2 and 3 into the mobile label;
			// the monthly array below uses the same layout.
			networkMeterDailyWiFiTrafficTextView.setText(formatValue.format(dailyTraffic[0] + dailyTraffic[1]) +" MB");
			networkMeterDailyMobileTrafficTextView.setText(formatValue.format(dailyTraffic[2] + dailyTraffic[3]) +" MB");

			// The monthly total starts from the billing day held statically by
			// NetworkMonitorService, which stays 1 until that service or changeBillingDay sets it.
			float[] monthlyTraffic = appsDB.getMonthlyTotalNetworkTraffic(NetworkMonitorService.getBillingDay());
			networkMeterMonthlyWiFiTrafficTextView.setText(formatValue.format(monthlyTraffic[0] + monthlyTraffic[1]) +" MB");
			networkMeterMonthlyMobileTrafficTextView.setText(formatValue.format(monthlyTraffic[2] + monthlyTraffic[3]) +" MB");
		}
		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; a null result or null entries add no rows, and the loading
			// view then gives way to an empty list.
			List<NetworkItem> apps = appsDB.getAppsList(filter);
			getPackageManager();
			if (apps != null){
				for (NetworkItem app : apps){
					if (app!=null){																		
						publishProgress(app);
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(NetworkItem... values) {
			// Updates queued before cancel may arrive after the next loader's onPreExecute has
			// cleared appsList; dropping them keeps rows from the old filter out.
			if (isCancelled()) return;
			NetworkItem guiItem = values[0];
			appsList.add(guiItem);
			itemListAdapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingLinearLayout.setVisibility(View.GONE);
			appNetworkListView.setVisibility(View.VISIBLE);
		}

	}
}
