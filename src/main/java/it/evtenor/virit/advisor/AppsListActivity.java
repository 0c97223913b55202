/*
 * Shows one category of apps found by the privacy advisor. An int extra chooses both the header
 * text and one of PrivacyAdvisorActivity's static package lists. onCreate turns the package names
 * into App objects, skipping blanks and duplicates, and closes the screen at once if nothing is
 * left to show. The list backs an adapter: a tap opens app info, the sort menu reorders the list
 * in place, and a long-press menu offers info, scan, send, uninstall and, for flagged non-system
 * apps, whitelisting. On every resume, apps that are no longer installed are removed from this
 * list and from all eight static category lists.
 */
package it.evtenor.virit.advisor;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.CommunityNetwork;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.manager.AppManagerActivity;
import it.evtenor.virit.manager.AppManagerItemAdapter;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.ui.NavigationDrawerActivity;
import it.evtenor.virit.ui.WebMailActivity;
import it.evtenor.virit.utilities.RemoveUtility;

import java.util.ArrayList;
import java.util.List;

public class AppsListActivity extends NavigationDrawerActivity {
    /**
     * Key of the category extra; it is read with getInt, so a missing key gives 0.
     */
    public static final String EXTRA_APPS_LIST = "CRAM_APP_ANALYSER_APPS_LIST";
    public static final String TAG = "VirITPrivacyAdvisor";
    /**
     * The adapter reads this list, and click and context-menu positions index into it. Every
     * change to it must be followed by notifyDataSetChanged.
     */
    private final List<App> appsList = new ArrayList<>();

    /**
     * The views and selected app are static and shared by all instances. The adapter belongs to
     * each instance, so onResume and showWhitelistConfirmDialog refresh this screen's own list.
     */
    private static TextView headerTextView;
    private static LinearLayout loadingLinearLayout;
    private static ListView appsListView;
    private AppManagerItemAdapter itemListAdapter;
    private static App selectedApp;
    /**
     * After the switch in onCreate this refers to the same list object that PrivacyAdvisorActivity
     * holds, not a copy, so removing from it also removes from that static list.
     */
    private List<String> appPackages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        setContentView(R.layout.manager_list);

        // Set the logo
        if (Build.VERSION.SDK_INT > 13) {
            // Users who are not logged in get the lite logo and logged-in users the pro logo.
            if (!UserLicense.isLogged(this)) {
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            } else {
                getActionBar().setLogo(R.drawable.ic_logo_pro);
            }
        }

        // Set the header
        headerTextView = (TextView) findViewById(R.id.headerTextView);
        loadingLinearLayout = (LinearLayout) findViewById(R.id.loadingLinearLayout);

        // Get the Apps' list view
        appsListView = (ListView) findViewById(R.id.appsListView);

        int listType = 0;

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                listType = extras.getInt(EXTRA_APPS_LIST);
            }
        }

        // Each case sets a header string and picks a list. A value that matches no case leaves
        // appPackages as the empty list from the field initializer, and the check below then
        // closes the screen.
        switch (listType) {
            case PrivacyAdvisorActivity.POS_APPS_LIST_DANGEROUS: // Possibly Dangerous
                headerTextView.setText(getString(R.string.advisor_header_description_dangerous));
                appPackages = PrivacyAdvisorActivity.listOfPossiblyDangerousApps;
                break;
            case PrivacyAdvisorActivity.POS_APPS_LIST_MONEY: // Cost Money
                headerTextView.setText(getString(R.string.advisor_header_description_costmoney));
                appPackages = PrivacyAdvisorActivity.listOfCostMoneyApps;
                break;
            case PrivacyAdvisorActivity.POS_APPS_LIST_MESSAGING: // Read your Text Messages
                headerTextView.setText(getString(R.string.advisor_header_description_messages));
                appPackages = PrivacyAdvisorActivity.listOfMessagingApps;
                break;
            case PrivacyAdvisorActivity.POS_APPS_LIST_CALLING: // Make Phone Calls
                headerTextView.setText(getString(R.string.advisor_header_description_phonecalls));
                appPackages = PrivacyAdvisorActivity.listOfCallingApps;
                break;
            case PrivacyAdvisorActivity.POS_APPS_LIST_TRACKING: // Know your Exact Location
                headerTextView.setText(getString(R.string.advisor_header_description_location));
                appPackages = PrivacyAdvisorActivity.listOfTrackingApps;
                break;
            case PrivacyAdvisorActivity.POS_APPS_LIST_SPYING: // Spy your Activity
                headerTextView.setText(getString(R.string.advisor_header_description_identity));
                appPackages = PrivacyAdvisorActivity.listOfSpyingApps;
                break;
            case PrivacyAdvisorActivity.POS_APPS_LIST_INTERNET: // Browse the Internet
                headerTextView.setText(getString(R.string.advisor_header_description_internet));
                appPackages = PrivacyAdvisorActivity.listOfWebApps;
                break;
            case PrivacyAdvisorActivity.POS_APPS_LIST_STARTUP: // Run at the Startup
                headerTextView.setText(getString(R.string.advisor_header_description_startup));
                appPackages = PrivacyAdvisorActivity.listOfStartupApps;
                break;
            default:
                break;
        }

        // The return is needed because finish only schedules the close, and the rest of onCreate
        // would still run. itemListAdapter stays null on this path, which is why later code checks
        // it for null.
        if (appPackages.size() == 0) {
            finish();
            return;
        }

        PackageManager packageManager = getPackageManager();
        if (packageManager != null) {
            // Null or empty names are skipped, and whether an App is already in the list is
            // decided by App's equals.
            for (String packageName : appPackages) {
                if ((packageName != null) && !packageName.equals("")) {
                    // Get App information
                    App newApp = new App(packageManager, packageName, true);

                    // check if not already in the list
                    if (!appsList.contains(newApp)) {
                        // Add App to the list
                        appsList.add(newApp);
                    }
                }
            }
        }

        // This covers a null PackageManager and a list whose names were all blank or duplicates.
        if (appsList.size() == 0) {
            finish();
            return;
        }

        // Set the App list
        itemListAdapter = new AppManagerItemAdapter(this, R.layout.manager_item, appsList);

        appsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps directly into appsList because the adapter was built on that
                // same list.
                App app = appsList.get(position);

                AppManagerActivity.openAppInfo(AppsListActivity.this, app);
            }
        });

        appsListView.setAdapter(itemListAdapter);

        // Registering the list makes a long-press open the menu built in onCreateContextMenu.
        registerForContextMenu(appsListView);

        // The loading indicator is hidden only after the adapter is attached.
        loadingLinearLayout.setVisibility(View.GONE);
        appsListView.setVisibility(View.VISIBLE);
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
    protected void onResume() {
        super.onResume();

        PackageManager packageManager = getPackageManager();

        if (packageManager != null) {
            // The loop walks a copy because removing from appsList while iterating over it would
            // throw ConcurrentModificationException. This is how an app uninstalled from the
            // context menu disappears when the user comes back to this screen.
            List<App> appsListTmp = new ArrayList<>(appsList);
            for (App app : appsListTmp) {
                if (!App.isInstalled(packageManager, app.getPackageName())) {
                    // Remove from the list of apps
                    appsList.remove(app);
                    // Because appPackages is one of the static lists, this removes the name from
                    // that list too, and its contains check below then finds nothing to remove.
                    appPackages.remove(app.getPackageName());

                    if (itemListAdapter != null) {
                        itemListAdapter.notifyDataSetChanged();
                    }

                    // and from the PrivacyAdvisorActivity
                    if (PrivacyAdvisorActivity.listOfPossiblyDangerousApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfPossiblyDangerousApps.remove(app.getPackageName());
                    }
                    if (PrivacyAdvisorActivity.listOfCostMoneyApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfCostMoneyApps.remove(app.getPackageName());
                    }
                    if (PrivacyAdvisorActivity.listOfMessagingApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfMessagingApps.remove(app.getPackageName());
                    }
                    if (PrivacyAdvisorActivity.listOfCallingApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfCallingApps.remove(app.getPackageName());
                    }
                    if (PrivacyAdvisorActivity.listOfTrackingApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfTrackingApps.remove(app.getPackageName());
                    }
                    if (PrivacyAdvisorActivity.listOfSpyingApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfSpyingApps.remove(app.getPackageName());
                    }
                    if (PrivacyAdvisorActivity.listOfWebApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfWebApps.remove(app.getPackageName());
                    }
                    if (PrivacyAdvisorActivity.listOfStartupApps.contains(app.getPackageName())) {
                        PrivacyAdvisorActivity.listOfStartupApps.remove(app.getPackageName());
                    }
                }
            }
        }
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
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.analyser_list_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each case sorts appsList in place; since the adapter reads that same list,
        // notifyDataSetChanged redraws it in the new order, and returning true marks the item as
        // handled.
        switch (item.getItemId()) {
            case R.id.action_sort_name:
                App.sort(appsList, App.LIST_SORT_NAME);
                if (itemListAdapter != null) {
                    itemListAdapter.notifyDataSetChanged();
                }
                return true;
            case R.id.action_sort_package:
                App.sort(appsList, App.LIST_SORT_PACKAGE);
                if (itemListAdapter != null) {
                    itemListAdapter.notifyDataSetChanged();
                }
                return true;
            case R.id.action_sort_date_install:
                App.sort(appsList, App.LIST_SORT_DATE_INSTALL);
                if (itemListAdapter != null) {
                    itemListAdapter.notifyDataSetChanged();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
        super.onCreateContextMenu(menu, view, info);
        // The cast holds because appsListView is the only view registered for context menus, and
        // its menus carry AdapterContextMenuInfo.
        AdapterView.AdapterContextMenuInfo dati = (AdapterView.AdapterContextMenuInfo) info;
        // The chosen app is kept in selectedApp for onContextItemSelected. Item ids 0 to 4 added
        // here must match the cases handled there.
        selectedApp = appsList.get(dati.position);
        menu.setHeaderTitle(selectedApp.getName());
        menu.add(Menu.NONE, AppManagerActivity.CONTEXTMENU_INFO_APP, 0, getString(R.string.appman_contextmenu_info_app));
        menu.add(Menu.NONE, AppManagerActivity.CONTEXTMENU_SCAN_APP, 1, getString(R.string.appman_contextmenu_scan_app));
        menu.add(Menu.NONE, AppManagerActivity.CONTEXTMENU_SEND_APP, 2, getString(R.string.appman_contextmenu_send_app));
        menu.add(Menu.NONE, AppManagerActivity.CONTEXTMENU_UNINSTALL_APP, 3, getString(R.string.appman_contextmenu_remove_app));
        // whitelist option only for non-system apps flagged by the SmartAnalyser
        if (!selectedApp.isASystemApp()) {
            // SmartAnalyser.analyse runs again every time the menu opens.
            if (SmartAnalyser.analyse(this, selectedApp)) {
                menu.add(Menu.NONE, AppManagerActivity.CONTEXTMENU_WHITELIST_APP, 4, getString(R.string.appman_contextmenu_whitelist_app));
            }
        }
    }

    // event click on context menu
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Falls back to the list position from the menu info when selectedApp is unset.
        if (selectedApp == null) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedApp = appsList.get(acmi.position);
        }
        // The item ids are the AppManagerActivity constants added in onCreateContextMenu; each
        // handled case returns true to consume the selection.
        switch (item.getItemId()) {
            case AppManagerActivity.CONTEXTMENU_INFO_APP:
                AppManagerActivity.openAppInfo(this, selectedApp);
                return true;
            case AppManagerActivity.CONTEXTMENU_SCAN_APP:
                AppMonitorService.scanApp(this, selectedApp);
                return true;
            case AppManagerActivity.CONTEXTMENU_SEND_APP:
                WebMailActivity.sendSuspiciousApp(this, selectedApp);
                return true;
            case AppManagerActivity.CONTEXTMENU_UNINSTALL_APP:
                // The row stays in the list until the next onResume finds the package no longer
                // installed.
                RemoveUtility.uninstallApp(this, selectedApp.getPackageName());
                return true;
            case AppManagerActivity.CONTEXTMENU_WHITELIST_APP:
                showWhitelistConfirmDialog(this, selectedApp);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * A null context or app returns without showing a dialog. Confirming whitelists the app,
     * reports it to the community network only when that feature is enabled, and redraws the list.
     * The app stays in appsList; cancelling only closes the dialog.
     */
    protected void showWhitelistConfirmDialog(final Context appContext, final App appTobeWhitelisted) {
        if ((appContext == null) || (appTobeWhitelisted == null)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
        builder.setTitle(R.string.appmon_smartanalyser_whitelist_dialog_title).setMessage(appContext.getText(R.string.appmon_smartanalyser_whitelist_dialog_text)).setPositiveButton(R.string.appmon_smartanalyser_whitelist_dialog_button_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Add to the white list
                SmartAnalyser.addToWhitelist(appContext, appTobeWhitelisted);

                // Community Network
                if (CommunityNetwork.isEnabled(appContext)) {
                    // Load additional information on the App
                    appTobeWhitelisted.loadAdditionalInformation(appContext.getPackageManager());
                    // Send info on false analysed app to the Community Network
                    CommunityNetwork.signalSmartAnalyserFalsePositive(appContext, appTobeWhitelisted);
                }

                // Redraws the rows without changing which apps are listed.
                if (itemListAdapter != null) {
                    itemListAdapter.notifyDataSetChanged();
                }

                // Close the dialog
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.appmon_smartanalyser_whitelist_dialog_button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Close the dialog
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
