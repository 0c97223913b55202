/*
 * Lists the apps installed on the device in a ListView. A background AsyncTask reads the installed
 * applications and publishes each one as an App, and on the UI thread each new package is
 * appended, the list is re-sorted and the adapter is refreshed. All state is held in static
 * fields, so the lists, adapter, views and selected app are shared by every instance and outlive a
 * recreated fragment. onCreate must build the adapter before onCreateView attaches it. Each
 * onResume first drops uninstalled apps and then starts a new loader, which onStop and onDestroy
 * cancel.
 */
package it.evtenor.virit.manager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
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
 * InstalledAppsFragment: Fragment to handle a list of your installed apps on your device
 *
 */

public class InstalledAppsFragment extends Fragment {

    private static final String TAG = "VirITAppManager";
    private static LinearLayout loadingLinearLayout;
    private static ListView appsListView;
    private static App selectedApp;
    /**
     * installedAppsList and installedPackagesList are kept in step, with one package name per App.
     * The name list is used to skip packages that are already shown.
     */
    private static final List<App> installedAppsList = new ArrayList<>();
    private static final List<String> installedPackagesList = new ArrayList<>();
    private static AppManagerItemAdapter itemListAdapter;
    /**
     * Holds only the most recent loader, so onStop and onDestroy can cancel it.
     */
    private static AsyncTask itemLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The adapter is backed directly by the static list, so any change to that list appears
        // after notifyDataSetChanged.
        itemListAdapter = new AppManagerItemAdapter(getActivity(), R.layout.manager_item, installedAppsList);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.manager_fragment_installedapps, container, false);
        loadingLinearLayout = (LinearLayout) rootView.findViewById(R.id.loadingLinearLayout);
        appsListView = (ListView) rootView.findViewById(R.id.installedAppsListView);
        appsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
            {
                Intent appInfoActivity = new Intent(getActivity(), AppInfoActivity.class);
                // The click position indexes installedAppsList directly, because the adapter shows
                // that same list in that same order.
                appInfoActivity.putExtra(AppInfoActivity.EXTRA_APP_PACKAGE, installedAppsList.get(position));
                startActivity(appInfoActivity);
            }
        });

        appsListView.setAdapter(itemListAdapter);
        // A long press then calls onCreateContextMenu with an AdapterContextMenuInfo that carries
        // the row position.
        registerForContextMenu(appsListView);

        return rootView;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // If an earlier visit already filled the static lists, the spinner is hidden at once
        // rather than after the first progress update.
        if (!installedPackagesList.isEmpty() && loadingLinearLayout.getVisibility() != View.GONE)
        {
            loadingLinearLayout.setVisibility(View.GONE);
            appsListView.setVisibility(View.VISIBLE);
        }

        final PackageManager packageManager = getActivity().getPackageManager();
        if (packageManager != null)
        {
            // The loop walks a copy so that removing from installedAppsList inside it cannot throw
            // ConcurrentModificationException.
            for (App app : new ArrayList<>(installedAppsList))
            {
                if (!App.isInstalled(packageManager, app.getPackageName()))
                {
                    installedAppsList.remove(app);
                    // The String argument selects remove(Object), so the matching name is removed
                    // and both lists stay paired.
                    installedPackagesList.remove(app.getPackageName());
                    if (itemListAdapter != null)
                        itemListAdapter.notifyDataSetChanged();
                }
            }
        }

        // Each resume runs a full new scan. Packages that are already listed are dropped in
        // onProgressUpdate, so earlier entries are kept and never doubled.
        itemLoader = new ItemLoader().execute();
    }


    @Override
    public void onStop()
    {
        super.onStop();

        // After cancel, AsyncTask delivers no further progress updates and calls onCancelled
        // instead of onPostExecute.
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
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            final PackageManager packageManager = context.getPackageManager();
            if (packageManager != null)
            {
                // This runs off the UI thread, so the lists are not touched here. Every App is
                // handed across through publishProgress.
                List<ApplicationInfo> listApp = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                if (listApp != null)
                {
                    for (ApplicationInfo packageInfo : listApp)
                    {
                        // Each App is published on its own, so the list grows row by row while
                        // loading goes on.
                        if (packageInfo != null)
                            publishProgress(new App(packageManager, packageInfo.packageName, true));
                    }
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(App... apps)
        {
            // Only apps[0] is read because doInBackground always publishes exactly one App per
            // call.
            final String packageName = apps[0].getPackageName();
            // If the package is already present, for example from a previous resume, the whole
            // update is ignored.
            if (!installedPackagesList.contains(packageName))
            {
                installedAppsList.add(apps[0]);
                installedPackagesList.add(packageName);
                // The list is fully re-sorted after every insertion, so the visible order always
                // matches the current sorting type.
                App.sort(installedAppsList, AppManagerActivity.getSortingType());
                if (itemListAdapter != null)
                    itemListAdapter.notifyDataSetChanged();

                // The spinner is swapped for the list as soon as the first new app arrives.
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
            // This also covers a scan that added nothing, so the spinner never stays up after
            // loading ends.
            if (loadingLinearLayout.getVisibility() != View.GONE)
            {
                loadingLinearLayout.setVisibility(View.GONE);
                appsListView.setVisibility(View.VISIBLE);
            }

            super.onPostExecute(result);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }


    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // selectedApp is stored statically so that onContextItemSelected can act on the same row
        // later.
        selectedApp = installedAppsList.get(contextMenuInfo.position);

        menu.setHeaderTitle(selectedApp.getName());
        // The order values 0 to 4 fix the menu order. The item ids are constants shared with
        // AppManagerActivity.
        menu.add(1, AppManagerActivity.CONTEXTMENU_INFO_APP, 0, getString(R.string.appman_contextmenu_info_app));
        menu.add(1, AppManagerActivity.CONTEXTMENU_SCAN_APP, 1, getString(R.string.appman_contextmenu_scan_app));
        menu.add(1, AppManagerActivity.CONTEXTMENU_SEND_APP, 2, getString(R.string.appman_contextmenu_send_app));
        menu.add(1, AppManagerActivity.CONTEXTMENU_UNINSTALL_APP, 3, getString(R.string.appman_contextmenu_remove_app));

        // The whitelist entry appears only for non-system apps for which SmartAnalyser.analyse
        // returns true.
        if (!selectedApp.isASystemApp() && SmartAnalyser.analyse(getActivity(), selectedApp))
            menu.add(1, AppManagerActivity.CONTEXTMENU_WHITELIST_APP, 4, getString(R.string.appman_contextmenu_whitelist_app));
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Both pager fragments receive the selected item. Returning false from the hidden one lets
        // the event pass on to the visible fragment.
        if (!getUserVisibleHint())
            return false;

        // Fallback for when no row was recorded: the app is resolved again from the item's menu
        // position.
        if (selectedApp == null)
        {
            AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            selectedApp = installedAppsList.get(menuInfo.position);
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

        // Ids that are not in this menu go to the superclass, which returns false.
        return super.onContextItemSelected(item);
    }


    /**
     * Static so it can be called without an instance. The adapter check covers the case where no
     * fragment has been created yet.
     */
    protected static void sort()
    {
        App.sort(installedAppsList, AppManagerActivity.getSortingType());
        if (itemListAdapter != null)
            itemListAdapter.notifyDataSetChanged();
    }
}
