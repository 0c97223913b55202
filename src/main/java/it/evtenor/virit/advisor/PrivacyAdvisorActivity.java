/*
 * Scans the installed applications on a background task, sorts the package names of non-system
 * apps into eight static category lists, and then shows one summary row per category. onCreate
 * clears the lists and starts ItemLoader. Its doInBackground fills the lists and a per-category
 * warning flag array while publishing scanned and total counts. Its onPostExecute, back on the UI
 * thread, builds the rows in POS_APPS_LIST_* order, binds them through
 * PrivacyAdvisorItemCustomAdapter and swaps the loading layout for the results. Tapping a row
 * opens AppsListActivity only when that category's list is non-empty. The lists, the isScanning
 * flag and the task reference are static, so they outlive any one activity instance, and onDestroy
 * cancels the running task.
 */
package it.evtenor.virit.advisor;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.ui.NavigationDrawerActivity;
import it.evtenor.virit.ui.ToastMessage;
import it.evtenor.virit.ui.WebMailActivity;

import java.util.ArrayList;
import java.util.List;

public class PrivacyAdvisorActivity extends NavigationDrawerActivity {
    public static final String TAG = "VirITPrivacyAdvisor";

    /**
     * Row positions of the eight categories. onPostExecute adds the rows in this order, and both
     * the click handler and deviceStatusWarning index by these values, so they must stay 0 through
     * 7 and match the row order.
     */
    protected static final int POS_APPS_LIST_DANGEROUS = 0;
    protected static final int POS_APPS_LIST_MONEY = 1;
    protected static final int POS_APPS_LIST_MESSAGING = 2;
    protected static final int POS_APPS_LIST_CALLING = 3;
    protected static final int POS_APPS_LIST_TRACKING = 4;
    protected static final int POS_APPS_LIST_SPYING = 5;
    protected static final int POS_APPS_LIST_INTERNET = 6;
    protected static final int POS_APPS_LIST_STARTUP = 7;

    private PrivacyAdvisorItemCustomAdapter appAnalyserItemCustomAdapter;
    /**
     * Static so isScanning() can be read without an instance; true from onPreExecute until
     * onPostExecute or onDestroy clears it.
     */
    private static boolean isScanning;

    /**
     * Package names per category, rebuilt on each scan. They are static and protected, so they
     * outlive the activity and other classes in this package can read them. An app is added to
     * every category it matches, so one name can appear in several lists.
     */
    protected static List<String> listOfPossiblyDangerousApps = new ArrayList<>();
    protected static List<String> listOfCostMoneyApps = new ArrayList<>();
    protected static List<String> listOfMessagingApps = new ArrayList<>();
    protected static List<String> listOfCallingApps = new ArrayList<>();
    protected static List<String> listOfTrackingApps = new ArrayList<>();
    protected static List<String> listOfSpyingApps = new ArrayList<>();
    protected static List<String> listOfWebApps = new ArrayList<>();
    protected static List<String> listOfStartupApps = new ArrayList<>();

    // Views
    private TextView headerTextView;
    private LinearLayout loadingLayout;
    private RelativeLayout resultLayout;
    private ProgressBar scanProgressBar;
    private TextView scanProgressPercentageTextView;
    private TextView scanProgressTextView;
    private ListView resultListView;

    // AsyncTask
    private static AsyncTask itemLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advisor);

        // For Android 4+ add logo on actionbar
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The lite logo is shown when UserLicense reports no logged-in user, and the pro logo
            // otherwise.
            if (!UserLicense.isLogged(this)) {
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            } else {
                getActionBar().setLogo(R.drawable.ic_logo_pro);
            }
        }

        headerTextView = (TextView) findViewById(R.id.headerTextView);
        loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
        resultLayout = (RelativeLayout) findViewById(R.id.resultLayout);
        scanProgressBar = (ProgressBar) findViewById(R.id.scanProgressBar);
        scanProgressPercentageTextView = (TextView) findViewById(R.id.scanProgressPercentageTextView);
        scanProgressTextView = (TextView) findViewById(R.id.scanProgressTextView);
        resultListView = (ListView) findViewById(R.id.resultListView);

        // Empties results left by an earlier scan before the new task starts; onPreExecute clears
        // them again on the UI thread just before the background work begins.
        cleanAppsLists();

        itemLoader = new ItemLoader().execute();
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

        // Stop async task work
        if (itemLoader != null) {
            // cancel(true) may interrupt the worker thread. A cancelled AsyncTask skips
            // onPostExecute, so no result views are built for a destroyed activity, and
            // doInBackground stops at its next isCancelled check.
            itemLoader.cancel(true);
            itemLoader = null;
        }
        // Reset here because onPostExecute, which normally clears the flag, does not run after
        // cancellation.
        isScanning = false;
    }

    public static boolean isScanning() {
        return isScanning;
    }

    /**
     * Static because the lists it clears are static; it is called from both onCreate and
     * ItemLoader.onPreExecute.
     */
    private static void cleanAppsLists() {
        // Clearing apps lists
        listOfPossiblyDangerousApps.clear();
        listOfCostMoneyApps.clear();
        listOfMessagingApps.clear();
        listOfCallingApps.clear();
        listOfTrackingApps.clear();
        listOfSpyingApps.clear();
        listOfWebApps.clear();
        listOfStartupApps.clear();
    }

    /**
     * Runs one scan: setup happens on the UI thread, classification in doInBackground, and
     * progress and result rendering back on the UI thread. As an inner class it reaches the
     * activity's views, resources and package manager directly.
     */
    private class ItemLoader extends AsyncTask<Void, Integer, Void> {
        /**
         * One flag per category, indexed by POS_APPS_LIST_*. A flag becomes true only when a
         * non-system app in that category was also judged possibly dangerous by SmartAnalyser.
         * Each new task starts with all eight flags false.
         */
        boolean[] deviceStatusWarning = {false, false, false, false, false, false, false, false};

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            cleanAppsLists();
            // Set before doInBackground starts, so isScanning() reports true for the whole scan.
            isScanning = true;
        }

        // Scan installed apps in background
        @Override
        protected Void doInBackground(Void... params) {

            PackageManager pm = getPackageManager();
            if (pm != null) {
                // GET_META_DATA asks the package manager to include each app's meta-data in the
                // returned ApplicationInfo objects.
                List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
                if (apps != null) {
                    int totalApps = apps.size();
                    int scannedApps = 0;

                    for (ApplicationInfo app : apps) {
                        // Null entries are skipped without being counted, so scannedApps can end
                        // below totalApps. Progress is published before analysis, so the bar
                        // already shows the final count while the last app is still being
                        // analysed.
                        if (app != null && !app.packageName.equals("")) {
                            scannedApps++;

                            publishProgress(scannedApps, totalApps);

                            App newApp = new App(pm, app);
                            String appName = newApp.getPackageName();

                            // Analysis runs for system apps too, but its result is only used for
                            // non-system apps below.
                            boolean possiblyDangerous = SmartAnalyser.analyse(PrivacyAdvisorActivity.this, newApp);
                            // Cancelled by onDestroy: the lists now belong to the next scan.
                            if (isCancelled()) {
                                break;
                            }

                            //If app is not a system app, then check for app permissions that can hurt user privacy
                            if (!newApp.isASystemApp()) {
                                // A dangerous app always joins its own list and raises the
                                // dangerous flag. For the other categories, membership depends
                                // only on the App capability check, and possiblyDangerous only
                                // decides whether that category's flag is raised. For example, a
                                // non-dangerous app that uses the internet is counted in
                                // listOfWebApps but leaves the internet flag false.
                                if (possiblyDangerous) {
                                    listOfPossiblyDangerousApps.add(appName);
                                    deviceStatusWarning[POS_APPS_LIST_DANGEROUS] = true;
                                }
                                if (newApp.costMoney()) {
                                    listOfCostMoneyApps.add(appName);
                                    if (possiblyDangerous) {
                                        deviceStatusWarning[POS_APPS_LIST_MONEY] = true;
                                    }
                                }
                                if (newApp.monitorsSMS()) {
                                    listOfMessagingApps.add(appName);
                                    if (possiblyDangerous) {
                                        deviceStatusWarning[POS_APPS_LIST_MESSAGING] = true;
                                    }
                                }
                                if (newApp.monitorsPhoneCalls()) {
                                    listOfCallingApps.add(appName);
                                    if (possiblyDangerous) {
                                        deviceStatusWarning[POS_APPS_LIST_CALLING] = true;
                                    }
                                }
                                if (newApp.tracksLocation()) {
                                    listOfTrackingApps.add(newApp.getPackageName());
                                    if (possiblyDangerous) {
                                        deviceStatusWarning[POS_APPS_LIST_TRACKING] = true;
                                    }
                                }
                                if (newApp.readsPersonalInfo()) {
                                    listOfSpyingApps.add(appName);
                                    if (possiblyDangerous) {
                                        deviceStatusWarning[POS_APPS_LIST_SPYING] = true;
                                    }
                                }
                                if (newApp.usesInternet()) {
                                    listOfWebApps.add(appName);
                                    if (possiblyDangerous) {
                                        deviceStatusWarning[POS_APPS_LIST_INTERNET] = true;
                                    }
                                }
                                if (newApp.isInStartup()) {
                                    listOfStartupApps.add(appName);
                                    if (possiblyDangerous) {
                                        deviceStatusWarning[POS_APPS_LIST_STARTUP] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Results travel through the static lists and deviceStatusWarning rather than through
            // the task's return value.
            return null;
        }

        // Progress bar update while scanning (values: scanned apps, total apps)
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Index 0 is the scanned count and index 1 the total, matching the publishProgress
            // arguments. Integer division rounds down, for
            // example 37 of 120 gives 3700 / 120 = 30. The result is 0..100, so it fits a short.
            // The total is at least 1 whenever progress is published.
            short percentCompleted = (short) ((progress[0] * 100) / progress[1]);
            scanProgressBar.setProgress(percentCompleted);
            scanProgressPercentageTextView.setText(Integer.toString(percentCompleted));
            // Shows the raw counts, such as 37/120, next to the percentage.
            scanProgressTextView.setText(progress[0] + "/" + progress[1]);
        }

        @Override
        protected void onPostExecute(Void result) {
            // The Handler is created here on the UI thread, so the toast runnable is queued on the
            // main looper and runs after this method returns.
            Handler handler = new Handler();
            PrivacyAdvisorActivity activity = PrivacyAdvisorActivity.this;
            handler.post(new ToastMessage(activity, getString(R.string.advisor_toast_scan_complete), false));

            // Preparing privacy advisor items list
            ArrayList<PrivacyAdvisorItem> privacyAdvisorItemsList = new ArrayList<>();
            Drawable icon;
            String title;
            int counter;
            boolean warning;

            // Apps Potentially Dangerous
            if (deviceStatusWarning[POS_APPS_LIST_DANGEROUS]) {
                // Each row uses the unsafe icon variant when its flag is set. Its counter is the
                // list size either way, so a row can show a non-zero count with no warning.
                icon = getResources().getDrawable(R.drawable.ic_adv_dangerous_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_dangerous);
            }
            title = getString(R.string.advisor_item_apps_potentially_dangerous);
            counter = listOfPossiblyDangerousApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_DANGEROUS];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Apps Can Cost Money
            if (deviceStatusWarning[POS_APPS_LIST_MONEY]) {
                icon = getResources().getDrawable(R.drawable.ic_adv_cost_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_cost);
            }
            title = getString(R.string.advisor_item_apps_costmoney);
            counter = listOfCostMoneyApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_MONEY];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Apps can access messages
            if (deviceStatusWarning[POS_APPS_LIST_MESSAGING]) {
                icon = getResources().getDrawable(R.drawable.ic_adv_messaging_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_messaging);
            }
            title = getString(R.string.advisor_item_apps_access_messages);
            counter = listOfMessagingApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_MESSAGING];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Apps can access phone calls
            if (deviceStatusWarning[POS_APPS_LIST_CALLING]) {
                icon = getResources().getDrawable(R.drawable.ic_adv_calling_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_calling);
            }
            title = getString(R.string.advisor_item_apps_access_phonecalls);
            counter = listOfCallingApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_CALLING];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Apps can track user location
            if (deviceStatusWarning[POS_APPS_LIST_TRACKING]) {
                icon = getResources().getDrawable(R.drawable.ic_adv_tracking_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_tracking);
            }
            title = getString(R.string.advisor_item_apps_track_location);
            counter = listOfTrackingApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_TRACKING];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Apps can access personal identity informations
            if (deviceStatusWarning[POS_APPS_LIST_SPYING]) {
                icon = getResources().getDrawable(R.drawable.ic_adv_personal_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_personal);
            }
            title = getString(R.string.advisor_item_apps_access_identityinfo);
            counter = listOfSpyingApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_SPYING];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Apps can access Internet
            if (deviceStatusWarning[POS_APPS_LIST_INTERNET]) {
                icon = getResources().getDrawable(R.drawable.ic_adv_internet_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_internet);
            }
            title = getString(R.string.advisor_item_apps_access_internet);
            counter = listOfWebApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_INTERNET];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Apps can run in device startup
            if (deviceStatusWarning[POS_APPS_LIST_STARTUP]) {
                icon = getResources().getDrawable(R.drawable.ic_adv_startup_unsafe);
            } else {
                icon = getResources().getDrawable(R.drawable.ic_adv_startup);
            }
            title = getString(R.string.advisor_item_apps_startup);
            counter = listOfStartupApps.size();
            warning = deviceStatusWarning[POS_APPS_LIST_STARTUP];
            privacyAdvisorItemsList.add(new PrivacyAdvisorItem(icon, title, counter, warning));

            // Creating custom adapter for list
            appAnalyserItemCustomAdapter = new PrivacyAdvisorItemCustomAdapter(activity, R.layout.advisor_item, privacyAdvisorItemsList);
            resultListView.setAdapter(appAnalyserItemCustomAdapter);

            // Creating item click listener
            resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent appsList = new Intent(PrivacyAdvisorActivity.this, AppsListActivity.class);
                    // The extra carries the tapped position, which equals the category's
                    // POS_APPS_LIST_* value.
                    appsList.putExtra(AppsListActivity.EXTRA_APPS_LIST, position);

                    boolean activityDisplay = true;
                    // Only a category with at least one app opens the list. The check reads the
                    // static lists at tap time, so it reflects whatever scan last filled them.
                    switch (position) {
                        case POS_APPS_LIST_DANGEROUS:
                            if (listOfPossiblyDangerousApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                        case POS_APPS_LIST_MONEY:
                            if (listOfCostMoneyApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                        case POS_APPS_LIST_MESSAGING:
                            if (listOfMessagingApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                        case POS_APPS_LIST_CALLING:
                            if (listOfCallingApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                        case POS_APPS_LIST_TRACKING:
                            if (listOfTrackingApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                        case POS_APPS_LIST_SPYING:
                            if (listOfSpyingApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                        case POS_APPS_LIST_INTERNET:
                            if (listOfWebApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                        case POS_APPS_LIST_STARTUP:
                            if (listOfStartupApps.size() <= 0) {
                                activityDisplay = false;
                            }
                            break;
                    }
                    if (activityDisplay) {
                        PrivacyAdvisorActivity.this.startActivity(appsList);
                    }
                }
            });

            // Setting results visible and loading layout invisible
            loadingLayout.setVisibility(View.GONE);
            // Results become visible only after every row and the click listener are in place.
            resultLayout.setVisibility(View.VISIBLE);

            // Update header text
            headerTextView.setText(getString(R.string.advisor_header_result_message));

            // Cleared only after the results are shown, so isScanning() stays true until the UI is
            // ready.
            isScanning = false;

            super.onPostExecute(result);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.analyser_menu, menu);
        // Adds the analyser_menu items and then lets the superclass add its own items and decide
        // the return value.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The send action mails the apps list through WebMailActivity and consumes the event;
            // any other item falls through to the navigation drawer superclass.
            case R.id.action_send:
                WebMailActivity.sendAppsList(this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Does the same as the send menu item, using the View-parameter signature that a layout
     * onClick attribute requires; the view argument is not used.
     */
    public void sendAppsList(View view) {
        WebMailActivity.sendAppsList(this);
    }
}
