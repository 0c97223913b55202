/*
 * Shows the app's home screen: a status header, release and last-scan info cards, shortcut buttons
 * and social links, and the handlers that start scans, updates and other screens. On the first
 * launch, onCreate stores the engine version, starts the signature loader and background services,
 * and clears a "FirstBoot" preference. On later launches it reloads data only when signatures or
 * URLs are missing, and checks how many days the license has left. onResume fills the info cards
 * from ScanService, ReleaseInfo and UserLicense. It then runs UpdateHomeInfoAsyncTask, which picks
 * a single status message in the background and applies it to the header on the UI thread. The
 * task runs again ten seconds later if the activity is still started.
 */
package it.evtenor.virit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.engine.WebEngine;
import it.evtenor.virit.explorer.ScanActivity;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.liveupdate.AccountActivity;
import it.evtenor.virit.liveupdate.AccountNotification;
import it.evtenor.virit.liveupdate.UpdateActivity;
import it.evtenor.virit.liveupdate.UpdateService;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.monitor.WebFilterActivity;
import it.evtenor.virit.ui.AboutActivity;
import it.evtenor.virit.ui.DeepActivity;
import it.evtenor.virit.ui.LogActivity;
import it.evtenor.virit.ui.NavigationDrawerActivity;
import it.evtenor.virit.ui.SettingsActivity;
import it.evtenor.virit.ui.UpgradeActivity;
import it.evtenor.virit.utilities.NetworkUtility;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Extends NavigationDrawerActivity, which supplies setActionBarDrawerToggle,
 * getDrawerToggleOptionsItemSelected, updateNavigationDrawer and the openAccountLogin hook
 * overridden below.
 */
public class HomeActivity extends NavigationDrawerActivity {
    // Debug
    private static final String TAG = "VirIT";

    /**
     * Compared with a strict greater-than against whole elapsed days. The update warning first
     * appears once 8 full days have passed since the last update attempt.
     */
    public static final short MAX_DAYS_FROM_LAST_UPDATE = 7;
    /**
     * Also compared with a strict greater-than, against ScanService.daysGoneFromTheLastScan. A
     * value of 7 days shows no warning and 8 days shows the "not scanned" message.
     */
    public static final short MAX_DAYS_FROM_LAST_SCAN = 7;

    // Activity status
    private static boolean isDisplayed;

    // Layout
    private static ImageView homeHeaderStatusImageView;
    /**
     * These view fields are static, so they always point at the views of the most recently created
     * HomeActivity. onCreate reassigns them, and both onResume and UpdateHomeInfoAsyncTask write
     * through them.
     */
    private static TextView homeHeaderStatusTextView;
    private static LinearLayout homeHeaderScanLayout;
    private static LinearLayout homeHeaderSolveLayout;
    private static Button homeHeaderSolveButton;
    private static LinearLayout homeHeaderScanningLayout;
    private static TextView homeReleaseInfoVersionTextView;
    private static TextView homeReleaseInfoLastUpdateTextView;
    private static TextView homeLastScanDateTextView;
    private static TextView homeLastScanResultTextView;
    private static Button debugButton;
    private static HorizontalScrollView socialButtonsLayout;
    private static Button homeUpgradeButton;

    // Home shortcuts
    private static LinearLayout updateHomeLinearLayout;
    private static LinearLayout scanHomeLinearLayout;
    private static Button deepScanButton;


    // Preferences
    private static SharedPreferences viritPreferences;
    private static LinearLayout debugButtonsLinearLayout;


    /*
     * Activity lifecycle
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById call below, or those lookups would find
        // no views.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Action Bar icon customization
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (UserLicense.isLogged(this)) {
                getActionBar().setLogo(R.drawable.ic_logo_pro);
            } else {
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            }
        }

        // Restore layout
        homeHeaderStatusTextView = (TextView) findViewById(R.id.homeHeaderStatusTextView);
        homeHeaderStatusImageView = (ImageView) findViewById(R.id.homeHeaderStatusImageView);
        homeHeaderScanLayout = (LinearLayout) findViewById(R.id.homeHeaderScanLayout);
        homeHeaderSolveLayout = (LinearLayout) findViewById(R.id.homeHeaderSolveLayout);
        homeHeaderSolveButton = (Button) findViewById(R.id.homeHeaderSolveButton);
        homeHeaderScanningLayout = (LinearLayout) findViewById(R.id.homeHeaderScanningLayout);
        homeReleaseInfoVersionTextView = (TextView) findViewById(R.id.homeReleaseInfoVersionTextView);
        homeReleaseInfoLastUpdateTextView = (TextView) findViewById(R.id.homeReleaseInfoLastUpdateTextView);
        homeLastScanDateTextView = (TextView) findViewById(R.id.homeLastScanDateTextView);
        homeLastScanResultTextView = (TextView) findViewById(R.id.homeLastScanResultTextView);
        homeUpgradeButton = (Button) findViewById(R.id.homeUpgradeButton);

        // Kept in a field so that onConfigurationChanged can hide or show the social buttons when
        // the orientation changes.
        socialButtonsLayout = (HorizontalScrollView) findViewById(R.id.socialButtonsLayout);

        // Restore home shortcuts
        updateHomeLinearLayout = (LinearLayout) findViewById(R.id.update_home);
        scanHomeLinearLayout = (LinearLayout) findViewById(R.id.scan_home);
        deepScanButton = (Button) findViewById(R.id.deep);

        // Create navigation drawer
        setActionBarDrawerToggle();

        // Hide social buttons on landscape mode with small screens (smartphones)
        if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && hasSmallDisplay())
            socialButtonsLayout.setVisibility(View.GONE);

        // On first boot, store the engine version and start loader and services
        viritPreferences = getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE);

        // A missing "FirstBoot" key defaults to true, so a fresh install, or cleared preferences,
        // takes this first-boot branch.
        if (viritPreferences.getBoolean("FirstBoot", true)) {
            // Get version name of the current release
            try {
                PackageManager pm = this.getPackageManager();
                if (pm != null) {
                    PackageInfo pi = pm.getPackageInfo(this.getPackageName(), 0);
                    // The version name is stored only when package info exists and has a non-empty
                    // versionName. Otherwise ReleaseInfo keeps whatever it already holds.
                    if ((pi != null) && (pi.versionName != null) && (!pi.versionName.equals(""))) {
                        ReleaseInfo.setEngineVersion(this, pi.versionName);
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // A missing package is only logged. Startup continues and still launches the
                // loader and services.
                Log.e(TAG, "PackageManager ERROR: " + e.getMessage() + "\n");
            }

            DatLoaderService.launch(this, true);

            // Services are launched with false as the flag, and then the alarm-based services
            // manager is enabled so they are managed over time.
            ServicesManager.launchAllServices(this, false);
            ServicesManager.enableAlarmServicesManager(this);

            // The flag is written only after the loader and services have been started. If
            // anything above throws, the flag stays true and the next onCreate repeats the
            // first-boot path.
            viritPreferences.edit().putBoolean("FirstBoot", false).apply();
        } else {
            // On later launches, the loader is restarted only when the engine has no signatures or
            // the web engine has no URL. In that case the services are relaunched as well.
            if ((Engine.hasNoSignature()) ||                    // Check for missing signatures
                    (WebEngine.hasNoURL())) {
                Intent intent = new Intent(this, DatLoaderService.class);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                // Passes EXTRA_LOADER_UPGRADE as false explicitly through a hand-built intent,
                // instead of using DatLoaderService.launch as the first-boot branch does.
                intent.putExtra(DatLoaderService.EXTRA_LOADER_UPGRADE, false);
                startService(intent);

                ServicesManager.launchAllServices(this, false);
                ServicesManager.enableAlarmServicesManager(this);
            }

            // Check license expiration
            if (UserLicense.isLogged(this)) {
                // Example: 3 remaining days shows a notification carrying 3. Minus 1 logs the user
                // out and shows the notification with -1. Any value of 6 or more does nothing.
                short remainingDays = UserLicense.numberOfRemainingDays(getApplicationContext());
                if (remainingDays < 0) {
                    // Log out
                    UserLicense.logout(HomeActivity.this);

                    // Show notification
                    new AccountNotification(this, (short) -1).update();
                } else if (remainingDays <= 5) {
                    // Show notification
                    new AccountNotification(this, remainingDays).update();
                }
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read by the delayed Runnable posted in onResume. It is true between onStart and onStop.
        isDisplayed = true;
    }

    @Override
    protected void onResume() {
        // The logo is chosen again on every resume, so a login or logout made on another screen
        // appears when the user returns here.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (UserLicense.isLogged(this)) {
                getActionBar().setLogo(R.drawable.ic_logo_pro);
            } else {
                getActionBar().setLogo(R.drawable.ic_logo_lite);
            }
        }

        super.onResume();

        // Update releaseinfo fields
        homeReleaseInfoLastUpdateTextView.setText(ReleaseInfo.getReadableReleasedDate(this));
        // These cards are refreshed on every resume, so they show data written by the update and
        // scan services while the activity was hidden.
        homeReleaseInfoVersionTextView.setText("V. " + ReleaseInfo.getCompleteVersion(this));

        // Update lastscan fields
        long completeLastScanDate = ScanService.getLastFullScanDate(this);
        // A stored date of 0 or less means no full scan has been recorded, so the default
        // placeholder string is shown instead of a yyyy-MM-dd date.
        if (completeLastScanDate > 0) {
            Calendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(completeLastScanDate);
            homeLastScanDateTextView.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.getTime()));
        } else {
            homeLastScanDateTextView.setText(getString(R.string.virit_home_info_defaultvalue));
        }
        int completeThreatsFound = ScanService.getLastFullScanThreatsFoundCounter(this);
        // With zero threats, the card shows the scanned-object count in the normal title color.
        // Any other count shows the threat count in the threats color.
        if (completeThreatsFound == 0) {
            homeLastScanResultTextView.setText(getString(R.string.viritexp_lastscan_scannedobjs) + " " + ScanService.getLastFullScanScannedObjectsCounter(this));
            homeLastScanResultTextView.setTextColor(getResources().getColor(R.color.titles));
        } else {
            homeLastScanResultTextView.setText(getString(R.string.viritexp_lastscan_threatsfound) + " " + completeThreatsFound);
            homeLastScanResultTextView.setTextColor(getResources().getColor(R.color.threats));
        }

        // Update account button
        if (!UserLicense.isLogged(this)) {
            homeUpgradeButton.setText(getString(R.string.account_signup));
        } else {
            // INVISIBLE, unlike GONE, keeps the button's space in the layout. The card layout
            // therefore does not shift for logged-in users.
            homeUpgradeButton.setVisibility(View.INVISIBLE);
        }

        // LiveUpdate card button
        updateHomeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), UpdateActivity.class));
            }
        });

        // Scan card button
        scanHomeLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ScanActivity.class));
            }
        });

        // Deep card button
        deepScanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), DeepActivity.class));
            }
        });

        // First header refresh, run right away on every resume.
        new UpdateHomeInfoAsyncTask().execute();

        // new Handler() here is bound to the main thread's looper. After 10000 ms the header is
        // refreshed once more, but only if onStop has not cleared isDisplayed in the meantime.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isDisplayed) {
                    new UpdateHomeInfoAsyncTask().execute();
                }
            }
        }, 10000);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so a delayed refresh that fires after this point does
        // nothing.
        isDisplayed = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Applies the same landscape-and-small-screen rule as onCreate. It also shows the social
        // buttons again when that rule no longer holds.
        if ((newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) && hasSmallDisplay())
            socialButtonsLayout.setVisibility(View.GONE);
        else
            socialButtonsLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if present
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first, so taps on the app icon open or close the drawer
        // instead of reaching the switch below.
        if (getDrawerToggleOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_update:
                startActivity(new Intent(getApplicationContext(), UpdateActivity.class));
                return true;
            case R.id.action_settings:
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                return true;
            case R.id.action_log:
                startActivity(new Intent(getApplicationContext(), LogActivity.class));
                return true;
            case R.id.action_about:
                openAboutDialog();
                return true;
            case R.id.action_share:
                openShareDialog();
                return true;
            default:
                // Items not handled here go to the superclass.
                return super.onOptionsItemSelected(item);
        }
    }

    /*
     * Utility methods
     */

    // Screen height in inches is at most 6
    protected boolean hasSmallDisplay() {
        // Measures the current display, then divides its height in pixels by its dots per inch to
        // get inches.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The cast avoids integer division. Example: 1280 pixels at 320 dpi gives 4.0 inches,
        // which is small; 2560 pixels at 320 dpi gives 8.0 inches, which is not.
        double yInches = (double) metrics.heightPixels / metrics.densityDpi;
        return (yInches <= 6.0);
    }

    protected void openShareDialog() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message) + " http://link.example/app");
        // A chooser is always shown, so the user picks the app that receives the plain-text share
        // message.
        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_title)));
    }

    protected void openAboutDialog() {
        Intent intent = new Intent(this, AboutActivity.class);
        // NEW_TASK combined with MULTIPLE_TASK starts AboutActivity in a task of its own instead
        // of this activity's task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        startActivity(intent);
    }


    /*
     * Button handlers
     */

    public void rateApp(View view) {
        String link = "https://play.google.com/store/apps/details?id=it.evtenor.virit";
        try {
            // Probes whether the store app package is installed. If it is, the market: scheme link
            // replaces the https link; any exception keeps the https link.
            getPackageManager().getPackageInfo("com.android.vending", 0);
            link = "market://details?id=it.evtenor.virit";
        } catch (Exception ignored) {
        }

        try {
            // Any Throwable raised while opening the link is turned into a short toast instead of
            // propagating.
            NetworkUtility.openURL(this, link);
        } catch (Throwable e) {
            Toast.makeText(this, "Play Store not found", Toast.LENGTH_SHORT).show();
        }
    }

    public void launchScan(View view) {
        Intent intent = new Intent(this, ScanActivity.class);
        // SINGLE_TOP and REORDER_TO_FRONT bring an existing ScanActivity forward instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    // Login opener: open upgrade page if user is not logged, account page otherwise

    @Override
    public void openAccountLogin(View view) {
        // Overrides the superclass hook. Users who are not logged in go to UpgradeActivity;
        // logged-in users go to AccountActivity.
        if (!UserLicense.isLogged(this)) {
            startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
        } else {
            startActivity(new Intent(getApplicationContext(), AccountActivity.class));
        }
    }

    public void launchSecurityMonitor(View view) {
        startActivity(new Intent(this, WebFilterActivity.class));
    }

    public void openRSSPage(View view) {
        NetworkUtility.openURL(this, getString(R.string.virit_website_news));
    }

    public void openFacebookPage(View view) {
        String url = "https://www.facebook.com/examplevendor";
        try {
            // Same probe pattern as rateApp: if the package is installed, the app's own URI scheme
            // replaces the https page.
            getPackageManager().getPackageInfo("com.facebook.katana", 0);
            url = "fb://page/100000000000000";
        } catch (Exception ignored) {
        }

        NetworkUtility.openURL(this, url);
    }

    public void openTwitterPage(View view) {
        String url = "https://twitter.com/examplevendor";
        try {
            // Same probe pattern: an installed app switches the URL to its app scheme; otherwise
            // the https page is opened.
            getPackageManager().getPackageInfo("com.twitter.android", 0);
            url = "twitter://user/examplevendor";
        } catch (Exception ignored) {
        }

        NetworkUtility.openURL(this, url);
    }

    public void openLinkedInPage(View view) {
        NetworkUtility.openURL(this, "https://www.linkedin.com/company/1000000");
    }

    public void openYouTubePage(View view) {
        NetworkUtility.openURL(this, "https://www.youtube.com/user/examplevendor");
    }

    public void fastScan(View view) {
        // A new scan is started only when none is running, but ScanActivity opens either way. This
        // scan covers apps only: it is not deep and does not include storage.
        if (!ScanService.isScanning()) {
            Intent fastScanIntent = new Intent(getApplicationContext(), ScanService.class);
            fastScanIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            fastScanIntent.putExtra(ScanService.EXTRA_DEEP_SCAN, false);
            fastScanIntent.putExtra(ScanService.EXTRA_SCAN_APPS, true);
            fastScanIntent.putExtra(ScanService.EXTRA_SCAN_STORAGE, false);
            startService(fastScanIntent);
        }

        startActivity(new Intent(getApplicationContext(), ScanActivity.class));
    }

    public void fullScan(View view) {
        // Differs from fastScan only in EXTRA_DEEP_SCAN being true. Storage is still excluded, and
        // ScanActivity opens whether or not a scan was started.
        if (!ScanService.isScanning()) {
            Intent fullScanIntent = new Intent(getApplicationContext(), ScanService.class);
            fullScanIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            fullScanIntent.putExtra(ScanService.EXTRA_DEEP_SCAN, true);
            fullScanIntent.putExtra(ScanService.EXTRA_SCAN_APPS, true);
            fullScanIntent.putExtra(ScanService.EXTRA_SCAN_STORAGE, false);
            startService(fullScanIntent);
        }

        startActivity(new Intent(getApplicationContext(), ScanActivity.class));
    }

    public void godeep(View view) {
        startActivity(new Intent(getApplicationContext(), DeepActivity.class));
    }

    /*
     * Async task that refreshes the home status header (on resume and once more 10 seconds
     * later if the activity is still displayed)
     */

    private class UpdateHomeInfoAsyncTask extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Get pending threats and current time
            boolean isPendingThreatsFoundSignaled = ScanService.getPendingThreatsPresence(HomeActivity.this);
            // Runs off the main thread. The if/else chain publishes exactly one string id, the
            // first match in priority order: pending threats, stale update, never scanned, stale
            // scan, monitor disabled, then protected.
            long currentTime = Calendar.getInstance().getTimeInMillis();

            if (isPendingThreatsFoundSignaled) {
                // PRIORITY 4
                // Pending threats found
                publishProgress(R.string.viritmon_warning_message_threatsfound);
            } else {
                // PRIORITY 3
                // Check the last update (in whole days)
                long lastUpdate = UpdateService.getLastUpdateAttemptDateInMillis(HomeActivity.this);
                // The integer division truncates to whole days. Example: an attempt 8.5 days ago
                // gives 8, which exceeds 7 and warns; 7.9 days ago gives 7 and does not warn.
                long diff = (currentTime - lastUpdate) / (1000L * 60L * 60L * 24L);
                // A stored attempt date of 0 or less skips this warning, as does an update
                // download already in progress. Control then falls to the scan checks.
                if ((lastUpdate > 0) && (diff > MAX_DAYS_FROM_LAST_UPDATE) && !UpdateService.isDownloading()) {
                    publishProgress(R.string.virit_liveupdate_warning_message_notupdated);
                } else {

                    // PRIORITY 2
                    // Has first scan been performed?
                    if (!ScanService.hasFirstScanBeenPerformed(HomeActivity.this)) {
                        // A device that has never been scanned takes this branch before any day
                        // count is checked.
                        publishProgress(R.string.viritexp_warning_message_neverscanned);
                    } else {
                        // Check the last scan
                        int daysFromLastScan = ScanService.daysGoneFromTheLastScan(HomeActivity.this);
                        // Reached only after a first scan exists. Example: 8 days since the last
                        // scan warns; 7 days does not.
                        if (daysFromLastScan > MAX_DAYS_FROM_LAST_SCAN) {
                            publishProgress(R.string.viritexp_warning_message_notscanned);
                        } else {
                            // PRIORITY 1
                            // Check if service is disabled
                            if (!AppMonitorService.isEnabled()) {
                                // The monitor check is reached only when threats, updates and
                                // scans all look current.
                                publishProgress(R.string.appmon_warning_message_disabled);
                            } else {
                                // PRIORITY 0 (SAFE)
                                publishProgress(R.string.virit_home_protected);
                            }
                        }
                    }
                }
            }


            // No result is needed, because all UI work happens in onProgressUpdate.
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread. Card text colors are reset to normal on every run, because
            // an earlier run may have painted them in the threats color.
            Resources r = getResources();
            int normalColor = r.getColor(R.color.titles);

            // The Integer is unboxed to compare it with the resource id for the protected state.
            if (values[0] == R.string.virit_home_protected) {
                // PRIORITY 0 (SAFE)
                homeHeaderStatusImageView.setImageDrawable(r.getDrawable(R.drawable.ic_viritmon));
                homeHeaderStatusTextView.setTextColor(r.getColor(R.color.nothreat));
                homeHeaderStatusTextView.setText(getString(R.string.virit_home_protected));
                homeReleaseInfoVersionTextView.setTextColor(normalColor);
                homeReleaseInfoLastUpdateTextView.setTextColor(normalColor);
                homeLastScanDateTextView.setTextColor(normalColor);

                // While a scan is running, the progress layout replaces the scan button. The solve
                // layout stays hidden in the safe state.
                if (ScanService.isScanning()) {
                    homeHeaderScanningLayout.setVisibility(View.VISIBLE);
                    homeHeaderScanLayout.setVisibility(View.GONE);
                } else {
                    homeHeaderScanLayout.setVisibility(View.VISIBLE);
                    homeHeaderScanningLayout.setVisibility(View.GONE);
                }

                homeHeaderSolveLayout.setVisibility(View.GONE);
            } else {
                // PRIORITY > 0
                homeHeaderStatusImageView.setImageDrawable(r.getDrawable(R.drawable.ic_viritmon_unsafe));
                homeHeaderStatusTextView.setTextColor(r.getColor(R.color.threats));

                homeReleaseInfoVersionTextView.setTextColor(normalColor);
                homeReleaseInfoLastUpdateTextView.setTextColor(normalColor);
                homeLastScanDateTextView.setTextColor(normalColor);

                // For every warning, a running scan shows the progress layout; otherwise the solve
                // button is shown. The plain scan button is always hidden.
                if (ScanService.isScanning()) {
                    homeHeaderScanningLayout.setVisibility(View.VISIBLE);
                    homeHeaderSolveLayout.setVisibility(View.GONE);
                } else {
                    homeHeaderSolveLayout.setVisibility(View.VISIBLE);
                    homeHeaderScanningLayout.setVisibility(View.GONE);
                }

                homeHeaderScanLayout.setVisibility(View.GONE);

                switch (values[0]) {
                    case R.string.viritmon_warning_message_threatsfound:
                        // PRIORITY 4
                        homeHeaderStatusTextView.setText(getString(R.string.viritmon_warning_message_threatsfound));
                        // The pending-threats flag can be set while the scan's threat counter is
                        // zero. In that case the button offers a new scan instead of resolving
                        // threats.
                        if (ScanService.getScanNumThreatsFound() > 0) {
                            homeHeaderSolveButton.setText(getString(R.string.virit_home_pendingthreats_solvebutton));
                            homeHeaderSolveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ScanActivity.resolveThreats(HomeActivity.this);
                                }
                            });
                        } else {
                            // Ask for a scan
                            homeHeaderSolveButton.setText(getString(R.string.virit_home_pendingthreats_scanbutton));
                            homeHeaderSolveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // This scan includes storage, unlike the other fast scans
                                    // here, and ScanActivity opens only if a new scan was started.
                                    if (!ScanService.isScanning()) {
                                        Intent fastScanIntent = new Intent(getApplicationContext(), ScanService.class);
                                        fastScanIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                                        fastScanIntent.putExtra(ScanService.EXTRA_DEEP_SCAN, false);
                                        fastScanIntent.putExtra(ScanService.EXTRA_SCAN_APPS, true);
                                        fastScanIntent.putExtra(ScanService.EXTRA_SCAN_STORAGE, true);
                                        startService(fastScanIntent);

                                        // Start scanActivity
                                        startActivity(new Intent(getApplicationContext(), ScanActivity.class));
                                    }
                                }
                            });
                        }
                        break;
                    case R.string.appmon_warning_message_disabled:
                        // PRIORITY 1
                        homeHeaderStatusTextView.setText(getString(R.string.appmon_warning_message_disabled));
                        homeHeaderSolveButton.setText(getString(R.string.virit_home_monitordisabled_resolvebutton));
                        homeHeaderSolveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // After the monitor service is started, the drawer is refreshed
                                // and the task runs again, so the header moves on to the next
                                // check or to the protected state.
                                AppMonitorService.launchService(getApplicationContext(), true);
                                updateNavigationDrawer(HomeActivity.this);
                                new UpdateHomeInfoAsyncTask().execute();
                            }
                        });
                        break;
                    case R.string.viritexp_warning_message_neverscanned:
                        // PRIORITY 2
                        homeHeaderStatusTextView.setText(getString(R.string.viritexp_warning_message_neverscanned));
                        homeHeaderSolveButton.setText(getString(R.string.virit_home_notscanned_resolvebutton));
                        homeHeaderSolveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Fast scanning is started in background, then start scanActivity
                                if (!ScanService.isScanning()) {
                                    Intent fastScanIntent = new Intent(getApplicationContext(), ScanService.class);
                                    fastScanIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                                    fastScanIntent.putExtra(ScanService.EXTRA_DEEP_SCAN, false);
                                    fastScanIntent.putExtra(ScanService.EXTRA_SCAN_APPS, true);
                                    fastScanIntent.putExtra(ScanService.EXTRA_SCAN_STORAGE, false);
                                    startService(fastScanIntent);
                                }

                                // Start scanActivity
                                startActivity(new Intent(getApplicationContext(), ScanActivity.class));
                            }
                        });
                        break;
                    case R.string.viritexp_warning_message_notscanned:
                        // PRIORITY 2
                        homeHeaderStatusTextView.setText(getString(R.string.viritexp_warning_message_notscanned));
                        homeHeaderSolveButton.setText(getString(R.string.virit_home_notscanned_resolvebutton));
                        homeHeaderSolveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Fast scanning is started in background, then start scanActivity
                                if (!ScanService.isScanning()) {
                                    Intent fastScanIntent = new Intent(getApplicationContext(), ScanService.class);
                                    fastScanIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                                    fastScanIntent.putExtra(ScanService.EXTRA_DEEP_SCAN, false);
                                    fastScanIntent.putExtra(ScanService.EXTRA_SCAN_APPS, true);
                                    fastScanIntent.putExtra(ScanService.EXTRA_SCAN_STORAGE, false);
                                    startService(fastScanIntent);

                                    // Start scanActivity
                                    startActivity(new Intent(getApplicationContext(), ScanActivity.class));
                                }
                            }
                        });
                        // The last-scan date is painted in the threats color to show which card is
                        // out of date. The next run resets it to normal.
                        homeLastScanDateTextView.setTextColor(r.getColor(R.color.threats));
                        break;
                    case R.string.virit_liveupdate_warning_message_notupdated:
                        // PRIORITY 3
                        homeHeaderStatusTextView.setText(getString(R.string.virit_liveupdate_warning_message_notupdated));
                        homeHeaderSolveButton.setText(getString(R.string.virit_home_notupdated_resolvebutton));
                        homeHeaderSolveButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Start update and then switch to update activity
                                Intent updateIntent = new Intent(getApplicationContext(), UpdateService.class);
                                updateIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                                // EXTRA_UPDATE_AUTO false marks the update as started by the user.
                                // The update screen opens right after the service is started.
                                updateIntent.putExtra(UpdateService.EXTRA_UPDATE_AUTO, false);
                                HomeActivity.this.startService(updateIntent);
                                HomeActivity.this.startActivity(new Intent(getApplicationContext(), UpdateActivity.class));
                            }
                        });
                        // Both release-info fields are painted in the threats color to show that
                        // signatures are out of date. They are reset on the next run.
                        homeReleaseInfoVersionTextView.setTextColor(r.getColor(R.color.threats));
                        homeReleaseInfoLastUpdateTextView.setTextColor(r.getColor(R.color.threats));
                        break;
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Nothing is done after the background work, because the header was already updated
            // through publishProgress.
            super.onPostExecute(aVoid);
        }
    }
}
