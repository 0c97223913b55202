/*
 * Hosts two tabs, running apps and installed apps, in a ViewPager fed by TabsPagerAdapter, with
 * the action bar tabs and the pager kept in step in both directions. The chosen sort order lives
 * in a static field: sortAppLists stores it and calls the static sort of both fragments, which can
 * read it back through getSortingType. Static helpers open AppInfoActivity with an App parcelable
 * and show the whitelist confirmation dialog, which re-sorts the lists after whitelisting. On API
 * levels above 23, onCreate checks for usage-stats access and opens the matching settings screen
 * when it is missing.
 */
package it.evtenor.virit.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.CommunityNetwork;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.ui.WebMailActivity;

public class AppManagerActivity extends FragmentActivity implements ActionBar.TabListener {

	private static final String TAG = "VirITAppManager";

	/**
	 * These five distinct item ids, 0 to 4, identify the per-app context menu actions.
	 */
	public static final int CONTEXTMENU_INFO_APP = 0;
	public static final int CONTEXTMENU_SCAN_APP = 1;
	public static final int CONTEXTMENU_SEND_APP = 2;
	public static final int CONTEXTMENU_UNINSTALL_APP = 3;
	public static final int CONTEXTMENU_WHITELIST_APP = 4;

	private static TabsPagerAdapter tabsPagerAdapter;
	private static ViewPager viewPager;

	/**
	 * Stays 0 until a sort menu item or the whitelist dialog calls sortAppLists; its meaning comes
	 * from App's LIST_SORT constants.
	 */
	private static int typeOfSorting;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.manager);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		// Visualizzazione logo in action bar
        if (Build.VERSION.SDK_INT > 14) {
        	if(!UserLicense.isLogged(this)) {
        		getActionBar().setLogo(R.drawable.ic_logo_lite);
        	} else {
        		getActionBar().setLogo(R.drawable.ic_logo_pro);
        	}
        }

		/** Creating an {@link TabsPagerAdapter}. */
		tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());

		/** Setting {@link TabsPagerAdapter} to {@link ViewPager}. */
		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(tabsPagerAdapter);

		// Elenco dei tab di interesse
		String[]tabs = { 
				getString(R.string.appman_tab_runningapps), 
				getString(R.string.appman_tab_installedapps) 
		};

		/** Aggiungere il titolo dei tab al contenitore */
		for (String tab_name : tabs) {
			// Tabs are added in the same order as the pager pages, so a tab position and a page
			// index refer to the same list.
			actionBar.addTab(actionBar.newTab().setText(tab_name).setTabListener(this));
		}

		/** Gestione eventi degli slide */
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// A swipe in the pager moves the selected tab, and onTabSelected does the reverse.
				actionBar.setSelectedNavigationItem(position);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

			@Override
			public void onPageScrollStateChanged(int state) { }
		});

		
		// Se manca l'accesso alle statistiche di utilizzo, chiederlo all'utente
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {  
			boolean granted = false;
			AppOpsManager appOps = (AppOpsManager) getApplicationContext()
					.getSystemService(Context.APP_OPS_SERVICE);
			int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, 
					android.os.Process.myUid(), getApplicationContext().getPackageName());
			// MODE_DEFAULT leaves the decision to the PACKAGE_USAGE_STATS permission; any other
			// mode grants access only when it is MODE_ALLOWED.
			if (mode == AppOpsManager.MODE_DEFAULT) {
				granted = (getApplicationContext().checkCallingOrSelfPermission(
						android.Manifest.permission.PACKAGE_USAGE_STATS) == PackageManager.PERMISSION_GRANTED);
			} else {
				granted = (mode == AppOpsManager.MODE_ALLOWED);
			}
			if(!granted)  {

				Toast.makeText(getApplicationContext(), 
						"Permetti a VirIT di controllare le applicazioni attive", 
						Toast.LENGTH_LONG).show();
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				// Opens the usage access settings screen, where the user can grant the access; the
				// app list opens underneath it.
				startActivity(intent);
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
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
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.manager_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_send:
			sendAppsList();
			return true;

		case R.id.action_sort_name:
			sortAppLists(App.LIST_SORT_NAME);
			return true;

		case R.id.action_sort_package:
			sortAppLists(App.LIST_SORT_PACKAGE);
			return true;

		case R.id.action_sort_date_install:
			sortAppLists(App.LIST_SORT_DATE_INSTALL);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	protected void sendAppsList() {
		// An App built with the no-argument constructor is passed as the suspicious-app extra, and
		// the apps-list subject tells WebMailActivity what kind of message this is.
		App app = new App();
		Intent intent = new Intent(this, WebMailActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		intent.putExtra(WebMailActivity.EXTRA_SUSPICIOUS_APP, app);
		intent.putExtra(WebMailActivity.EXTRA_EMAIL_SUBJECT, WebMailActivity.WEBMAIL_SUBJECT_APPS_LIST);
		startActivity(intent);
	}


	/**
	 * Stores the order first, so that both fragments see the new value when their static sort
	 * runs.
	 */
	protected static void sortAppLists(int typeOfSorting) {
		AppManagerActivity.typeOfSorting = typeOfSorting;

		RunningAppsFragment.sort();
		InstalledAppsFragment.sort();
	}


	protected static int getSortingType() {
		return AppManagerActivity.typeOfSorting;
	}


	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}


	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		viewPager.setCurrentItem(tab.getPosition());
	}


	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}


	/**
	 * A null context or app starts nothing; the caller needs an activity context, because no
	 * new-task flag is set.
	 */
	public static void openAppInfo(Context context, App app) {
		if(context != null && app != null) {
			Intent intent = new Intent(context, AppInfoActivity.class);
			intent.putExtra(AppInfoActivity.EXTRA_APP_PACKAGE, app);
			context.startActivity(intent);
		}
	}

	public static void openAppInfoOutsideActivity(Context context, App app) {
		if(context != null && app != null) {
			Intent intent = new Intent(context, AppInfoActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is what allows starting an activity from a context that is
			// not an activity, such as a service.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(AppInfoActivity.EXTRA_APP_PACKAGE, app);
			context.startActivity(intent);
		}
	}


	protected static void showWhitelistConfirmDialog(final Context appContext, 
			final App appTobeWhitelisted) {
		// A null context or app means no dialog is shown.
		if(appContext == null || appTobeWhitelisted == null) return;

		AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
		builder.setTitle(R.string.appmon_smartanalyser_whitelist_dialog_title)
		.setMessage(appContext.getText(R.string.appmon_smartanalyser_whitelist_dialog_text))
		.setPositiveButton(R.string.appmon_smartanalyser_whitelist_dialog_button_confirm, 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SmartAnalyser.addToWhitelist(appContext, appTobeWhitelisted);
				if(CommunityNetwork.isEnabled(appContext) ) {
					// Extra information is loaded before the false positive is reported, but only
					// when the community network is enabled.
					appTobeWhitelisted.loadAdditionalInformation(
							appContext.getPackageManager());
					CommunityNetwork.signalSmartAnalyserFalsePositive(
							appContext, appTobeWhitelisted);
				}

				// Riporto l'app nella lista applicazioni
				sortAppLists(AppManagerActivity.getSortingType());

				// Rimuovo il dialog box
				dialog.dismiss();
			}
		})
		.setNegativeButton(R.string.appmon_smartanalyser_whitelist_dialog_button_cancel, 
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancella il dialog box
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

}
