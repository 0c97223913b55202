/*
 * Lists the apps seen as running, in the same structure as the installed apps list: static lists
 * and an adapter, plus an AsyncTask that publishes Apps one at a time to the UI thread, which
 * appends, sorts and refreshes them. On API levels above M the loader takes the packages that
 * moved to the foreground or background in the last minute from usage events. On older levels it
 * takes the packages of the running services. Unlike the installed list, each run clears both
 * lists in onPreExecute, so the list is rebuilt on every resume. Items come from the context menu
 * actions and the sorting done by AppManagerActivity.
 */
package it.evtenor.virit.manager;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.ui.WebMailActivity;
import it.evtenor.virit.utilities.RemoveUtility;

import java.util.ArrayList;
import java.util.List;

/*
 * RunningAppsFragment: Fragment to handle a list of the running apps on your device
 *
 */

public class RunningAppsFragment extends Fragment {

    private static final String TAG = "VirITAppManager";
    private static LinearLayout loadingLinearLayout;
    private static ListView appsListView;
    private static App selectedApp;
    /**
     * runningAppsList and runningPackagesList are kept in step, with one package name per App. The
     * name list is checked to skip duplicates.
     */
    private static final List<App> runningAppsList = new ArrayList<>();
    private static final List<String> runningPackagesList = new ArrayList<>();
    private static AppManagerItemAdapter itemListAdapter;
    /**
     * Holds only the latest loader, so that the stop and destroy callbacks can cancel it.
     */
    private static AsyncTask itemLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The adapter is backed by the static list itself, so list changes show after
        // notifyDataSetChanged.
        itemListAdapter = new AppManagerItemAdapter(getActivity(), R.layout.manager_item, runningAppsList);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.manager_fragment_runningapps, container, false);
        loadingLinearLayout = (LinearLayout) rootView.findViewById(R.id.loadingLinearLayout);
        appsListView = (ListView) rootView.findViewById(R.id.runningAppsListView);
        appsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                Intent appInfoActivity = new Intent(getActivity(), AppInfoActivity.class);
                // The position indexes runningAppsList directly, because the adapter shows that
                // same list.
                appInfoActivity.putExtra(AppInfoActivity.EXTRA_APP_PACKAGE, runningAppsList.get(position));
                startActivity(appInfoActivity);
            }
        });

        appsListView.setAdapter(itemListAdapter);
        registerForContextMenu(appsListView);

        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // If a previous visit left entries, the spinner is hidden here, before the loader clears
        // and refills the list.
        if (!runningPackagesList.isEmpty() && loadingLinearLayout.getVisibility() != View.GONE)
        {
            loadingLinearLayout.setVisibility(View.GONE);
            appsListView.setVisibility(View.VISIBLE);
        }

        final PackageManager packageManager = getActivity().getPackageManager();
        if (packageManager != null)
        {
            // The loop iterates over a copy, so removing entries from the list cannot break the
            // loop.
            for (App app : new ArrayList<>(runningAppsList))
            {
                if (!App.isInstalled(packageManager, app.getPackageName()))
                {
                    runningAppsList.remove(app);
                    // A String argument selects remove(Object), which keeps the two lists paired.
                    runningPackagesList.remove(app.getPackageName());
                    if (itemListAdapter != null)
                        itemListAdapter.notifyDataSetChanged();
                }
            }
        }

        // execute() runs onPreExecute synchronously on this UI thread, so the lists are cleared
        // before the background work starts.
        itemLoader = new ItemLoader().execute();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        if (itemLoader != null)
            itemLoader.cancel(true);
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (itemLoader != null)
            itemLoader.cancel(true);
    }


    /**
     * AsyncTask to load an app into the listview
     */
    private class ItemLoader extends AsyncTask<Void, App, Void>
    {
        // Taken on the UI thread: the fragment may have left its activity when doInBackground runs
        private final Context context = getActivity().getApplicationContext();

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // A fresh rebuild drops apps that are no longer running. The pruning in onResume
            // removes only uninstalled ones.
            if (!runningPackagesList.isEmpty())
            {
                runningAppsList.clear();
                runningPackagesList.clear();
                itemListAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null)
            {
                // SDK_INT > M means API 24 and higher. On API 23 itself the running services
                // branch below is used.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M)
                {
                    UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

                    final List<String> tmpList = new ArrayList<>();

                    long time = System.currentTimeMillis();

                    // Apps moved to foreground or background during the last minute
                    UsageEvents usageEvents = usageStatsManager.queryEvents(time - 1000*60, time);

                    while (usageEvents.hasNextEvent()) {
                        // getNextEvent fills the Event object that is passed to it, so a new Event
                        // is created for each pass of the loop.
                        UsageEvents.Event ev = new UsageEvents.Event();
                        usageEvents.getNextEvent(ev);

                        // A package is added once per matching event, so tmpList often repeats
                        // names. The repeats are dropped in onProgressUpdate.
                        if (ev.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND || ev.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                            tmpList.add(ev.getPackageName());
                        }
                    }

                    // Apps are built and published only after every event has been read.
                    for (final String packageName : tmpList)
                    {
                        final App app = new App(packageManager, packageName, true);
                        publishProgress(app);
                    }
                }
                else
                {
                    // Get the list of the services currently running
                    try
                    {
                        final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                        if (activityManager != null)
                        {
                            final List<App> tmpList = new ArrayList<>();
                            // Integer.MAX_VALUE asks for the running services with no practical
                            // limit on their number.
                            List<ActivityManager.RunningServiceInfo> activeServices = activityManager.getRunningServices(Integer.MAX_VALUE);
                            for (ActivityManager.RunningServiceInfo service : activeServices)
                            {
                                if (service != null)
                                {
                                    // There is one App per service, so a package that runs several
                                    // services is published several times and its repeats are
                                    // ignored later.
                                    final App app = new App(packageManager, service.service.getPackageName(), true);
                                    tmpList.add(app);
                                }
                            }

                            for (final App app : tmpList)
                            {
                                publishProgress(app);
                            }
                        }
                    }
                    catch (ActivityNotFoundException anfEx) {

                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(App... apps)
        {
            // Only apps[0] is read, because every publishProgress call here passes a single App.
            final String packageName = apps[0].getPackageName();
            // A package that is already listed is ignored, so repeated events or services add only
            // one row.
            if (!runningPackagesList.contains(packageName))
            {
                runningAppsList.add(apps[0]);
                runningPackagesList.add(packageName);
                // The list is re-sorted after each insertion so that it follows the current
                // sorting type.
                App.sort(runningAppsList, AppManagerActivity.getSortingType());
                itemListAdapter.notifyDataSetChanged();

                if (loadingLinearLayout.getVisibility() != View.GONE)
                {
                    loadingLinearLayout.setVisibility(View.GONE);
                    appsListView.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // This runs even when nothing was published, for example when no events fell in the
            // window, so the spinner still goes away.
            if (loadingLinearLayout.getVisibility() != View.GONE)
            {
                loadingLinearLayout.setVisibility(View.GONE);
                appsListView.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(result);
        }
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The row is stored statically for use by onContextItemSelected.
        selectedApp = runningAppsList.get(contextMenuInfo.position);

        menu.setHeaderTitle(selectedApp.getName());
        // The order values 0 to 4 fix the menu order. The item ids are the AppManagerActivity
        // constants that onContextItemSelected switches on.
        menu.add(0, AppManagerActivity.CONTEXTMENU_INFO_APP, 0, getString(R.string.appman_contextmenu_info_app));
        menu.add(0, AppManagerActivity.CONTEXTMENU_SCAN_APP, 1, getString(R.string.appman_contextmenu_scan_app));
        menu.add(0, AppManagerActivity.CONTEXTMENU_SEND_APP, 2, getString(R.string.appman_contextmenu_send_app));
        menu.add(0, AppManagerActivity.CONTEXTMENU_UNINSTALL_APP, 3, getString(R.string.appman_contextmenu_remove_app));

        // The whitelist item is shown only for non-system apps that SmartAnalyser.analyse reports
        // as true.
        if (!selectedApp.isASystemApp() && SmartAnalyser.analyse(getActivity(), selectedApp))
            menu.add(0, AppManagerActivity.CONTEXTMENU_WHITELIST_APP, 4, getString(R.string.appman_contextmenu_whitelist_app));
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Both pager fragments receive the selection. A hidden fragment returns false so that the
        // visible one handles it.
        if (!getUserVisibleHint())
            return false;

        // If no row was recorded, the app is found again from the item's menu position.
        if (selectedApp == null)
        {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedApp = runningAppsList.get(menuInfo.position);
        }

        switch(item.getItemId())
        {
            case AppManagerActivity.CONTEXTMENU_INFO_APP:
            {
                AppManagerActivity.openAppInfo(getActivity(), selectedApp);
                return true;
            }

            case AppManagerActivity.CONTEXTMENU_SCAN_APP:
            {
                AppMonitorService.scanApp(getActivity(), selectedApp);
                return true;
            }

            case AppManagerActivity.CONTEXTMENU_SEND_APP:
            {
                WebMailActivity.sendSuspiciousApp(getActivity(), selectedApp);
                return true;
            }

            case AppManagerActivity.CONTEXTMENU_UNINSTALL_APP:
            {
                RemoveUtility.uninstallApp(getActivity(), selectedApp.getPackageName());
                return true;
            }

            case AppManagerActivity.CONTEXTMENU_WHITELIST_APP:
            {
                AppManagerActivity.showWhitelistConfirmDialog(getActivity(), selectedApp);
                return true;
            }
        }

        // Unknown ids fall through to the superclass, which returns false.
        return super.onContextItemSelected(item);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Callable without an instance. The null check covers the case where no fragment has created
     * the adapter yet.
     */
    protected static void sort()
    {
        App.sort(runningAppsList, AppManagerActivity.getSortingType());
        if (itemListAdapter != null)
            itemListAdapter.notifyDataSetChanged();
    }
}
