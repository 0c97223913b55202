package it.evtenor.virit.monitor;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.ScreenONReceiver;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.CommunityNetwork;
import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.engine.PUP;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.liveupdate.UpdateService;
import it.evtenor.virit.ui.ToastMessage;
import it.evtenor.virit.ui.WebMailActivity;
import it.evtenor.virit.utilities.LogUtility;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 *
 * This class implements the service used to scan newly installed or updated applications.
 *
 */

public class AppMonitorService extends Service {
    /* Debugging */
    private static final String TAG = "VirITAppMonitor";

    /* View Intent extra commands */
    protected static final String EXTRA_APPMON_PACKAGE = "VIRIT_APPMON_PACKAGE";
    /**
     * A start command carries either a package name string or a parcelable App, and onStartCommand
     * picks its path by whichever is present.
     */
    public static final String EXTRA_APPMON_APP = "VIRIT_APPMON_APP";

    /* Lock object */
    private static final Object lock = new Object();

    /* Service Status */
    private static boolean isRunning;

    /* Preferences */
    private static boolean isEnabled = true;
    /**
     * These are static so the static helpers can use them before the service exists. Each helper
     * initialises them lazily from whatever context it receives.
     */
    private static SharedPreferences monitorPreferences;
    private static SharedPreferences.Editor monitorPreferencesEditor;

    /* PackageManager */
    private static PackageManager packageManager;

    /* Service Looper */
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    /* App Scanning */
    private String appPackage = "";
    /**
     * appPackage, app and caller are written on the main thread only. Each start command hands its
     * app and caller to the handler in its own message, so a second request overwrites nothing.
     */
    private App app = null;
    /**
     * The value is 0 for package-name requests and 2 for App requests. Only 2 triggers the "scan
     * completed" toast.
     */
    private int caller = 0;

    /* Notification */
    private static boolean isNotificationDisplayed = false;
    /**
     * While this is true, the file and SMS notifications do not replace the current scanning
     * notification. restoreNotification(context, false) clears it.
     */
    private static boolean isNotificationScanning = false;
    protected static SecurityMonitorNotification securityMonitorNotification;

    /* PACKAGE_ADDED and SCREEN_ON reach only receivers registered at run time */
    private final BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startService(new Intent(context, AppMonitorService.class).putExtra(EXTRA_APPMON_PACKAGE, intent.getData().getSchemeSpecificPart()));
        }
    };
    private final ScreenONReceiver screenONReceiver = new ScreenONReceiver();

    @Override
    public void onCreate() {
        super.onCreate();
        // The flag is set first so launchService does not start the service again while it is
        // initialising.
        setRunning(true);
        // A notification failure is only logged, so the handler thread and preferences are still
        // set up.
        try {
            launchNotification();
        } catch (Throwable throwable) {
            Log.d(TAG, "Error: AppMonitor, launchNotification failed");
        }

        // Start up the thread running the service
        final HandlerThread handlerThread = new HandlerThread("AppMonitorService", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = handlerThread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);

        // Initialise the preference manager
        initialiseSharedPreferences(this);

        // Initialise the package manager
        packageManager = getPackageManager();

        // A missing preference means enabled. Until this line runs, the static flag is also true
        // by default.
        isEnabled = monitorPreferences.getBoolean("AppMonitorEnabled", true);

        final IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addDataScheme("package");
        registerReceiver(packageAddedReceiver, packageFilter);
        registerReceiver(screenONReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Bundle bundle = null;

        // After a START_STICKY restart the intent is null, and nothing is queued.
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                appPackage = bundle.getString(EXTRA_APPMON_PACKAGE, "");
                // An empty string (the default) selects the App path. Package-name requests are
                // only scanned while the monitor is enabled, whereas App requests are scanned
                // regardless.
                if (!appPackage.equals("")) {
                    if (isEnabled) {
                        caller = MonitorAlertActivity.VIRIT_ALERT_CALLER_APPMON;
                        app = new App(packageManager, appPackage);
                        Log.d(TAG, "App: " + appPackage);
                        final Message msg = serviceHandler.obtainMessage();
                        // handleMessage does not read arg1.
                        msg.arg1 = startId;
                        msg.arg2 = caller;
                        msg.obj = app;
                        serviceHandler.sendMessage(msg);
                    }
                } else {
                    app = bundle.getParcelable(EXTRA_APPMON_APP);
                    if (app != null) {
                        appPackage = app.getPackageName();
                        caller = MonitorAlertActivity.VIRIT_ALERT_CALLER_APPMAN;
                        Log.d(TAG, "App: " + appPackage);
                        final Message msg = serviceHandler.obtainMessage();
                        msg.arg1 = startId;
                        msg.arg2 = caller;
                        msg.obj = app;
                        serviceHandler.sendMessage(msg);
                    }
                }
            }
        }
        // If the process is killed, the system recreates the service and delivers a null intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        setRunning(false);
        unregisterReceiver(packageAddedReceiver);
        unregisterReceiver(screenONReceiver);

        // Destroy the notification
        destroySecurityMonitorNotification();
        serviceLooper.quit();

        super.onDestroy();
    }



    /** Static methods **/

    /**
     * Performs the Shared Preferences initialisation.
     * @param context                       The context of the application.
     */
    private static void initialiseSharedPreferences(final Context context) {
        if (context != null) {
            // This private file holds the keys "AppMonitorEnabled" and "AppMonitorCounter".
            monitorPreferences = context.getSharedPreferences("monitorPrefsFile", Context.MODE_PRIVATE);
            monitorPreferencesEditor = monitorPreferences.edit();
        }
    }

    /**
     * This function returns the service status
     * @return  True if the service is running, false otherwise.
     */

    protected static boolean isRunning() {
        /* Locks the running flag */
        synchronized(lock) {
            // The lock guards only isRunning. isEnabled is read and written without it.
            return isRunning;
        }
    }

    /**
     * This function sets the service status.
     * @param running The running status flag
     */

    private void setRunning(final boolean running) {
        /* Locks the running flag */
        synchronized(lock) {
            isRunning = running;
        }
    }

    /**
     * This function returns the application installation monitor service status
     * @return  True if the service is enabled, false otherwise
     */

    public static boolean isEnabled() {
        // This returns the in-memory flag, which is true until the service's onCreate or
        // enable/disable has run, whatever the stored preference says.
        return isEnabled;
    }

    /**
     * This function enables On Install scanning.
     * @param context                       The context of the application.
     */

    protected static void enable(final Context context) {
        // If the editor does not exist yet and no context is given, nothing is stored and
        // isEnabled is left unchanged.
        if (monitorPreferencesEditor == null) {
            if (context == null)
                return;
            else
                initialiseSharedPreferences(context);
        }

        // Stores the activation status of the application installation scanning.
        monitorPreferencesEditor.putBoolean("AppMonitorEnabled", true).commit();
        isEnabled = true;

        Log.i(TAG, "App Monitor enabled!" + "\n");
        // This resets to the default notification and then re-evaluates which warning, if any,
        // should be shown.
        restoreNotification(context, true);

        // The context is dereferenced from here on, so it must be non-null whenever the editor was
        // already initialised.
        LogUtility.writeLogEvent(
                context,
                LogUtility.generateAppMonitorLogString(
                        context,
                        LogUtility.formatData(Calendar.getInstance(), false),
                        context.getString(R.string.virit_log_module_enabled),
                        "",
                        ""
                )
        );
    }

    /**
     * This function disables On Install scanning.
     * @param context                       The context of the application.
     */

    protected static void disable(final Context context) {
        if (monitorPreferencesEditor == null) {
            if (context == null)
                return;
            else
                initialiseSharedPreferences(context);
        }

        // Stores the activation status of the application installation scanning.
        monitorPreferencesEditor.putBoolean("AppMonitorEnabled", false).commit();
        isEnabled = false;

        Log.i(TAG, "App Monitor disabled!" + "\n");
        switchToWarningNotification(context, context.getString(R.string.appmon_warning_message_disabled));

        LogUtility.writeLogEvent(
                context,
                LogUtility.generateAppMonitorLogString(
                        context,
                        LogUtility.formatData(Calendar.getInstance(), false),
                        context.getString(R.string.virit_log_module_disabled),
                        "",
                        ""
                )
        );
    }

    /**
     * This function returns the number of scanned applications.
     * @param context                       The context of the application.
     * @return                              The number of scanned applications.
     */

    public static int getNumberOfScannedApps(final Context context) {
        // If the preferences were never initialised and there is no context, this returns 0.
        if (monitorPreferences == null) {
            if (context == null)
                return 0;
            else
                initialiseSharedPreferences(context);
        }

        return monitorPreferences.getInt("AppMonitorCounter", 0);
    }

    /**
     * This function increase the number of scanned applications.
     * @param context                       The context of the application.
     */

    private static void increaseAppMonitorCounter(final Context context) {
        if (monitorPreferences == null || monitorPreferencesEditor == null) {
            if (context == null)
                return;
            else
                initialiseSharedPreferences(context);
        }

        // The stored count is read and then written back plus one. For example, a stored value of
        // 4 is written back as 5.
        int counter = getNumberOfScannedApps(context);
        monitorPreferencesEditor.putInt("AppMonitorCounter", ++counter).commit();
    }

    /**
     * This function launches the AppMonitorService service.
     * @param context                       The context of the application.
     */

    public static void launchService(final Context context, final boolean enable) {
        if (context != null){
            // Starts AppMonitorService if it has not already been launched
            if (!isRunning()) {
                final Intent intent = new Intent(context, AppMonitorService.class);
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);

                // On Android 8 and later, a background startService can throw. The fallback
                // startForegroundService requires startForeground soon after, which
                // launchNotification calls from onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    try {
                        context.startService(intent);
                    } catch (Throwable throwable) {
                        Log.d(TAG, throwable.getMessage());
                        try {
                            ContextCompat.startForegroundService(context, intent);
                        } catch (Throwable throwable1) {
                            Log.d(TAG, throwable1.getMessage());
                        }
                    }
                } else {
                    context.startService(intent);
                }
            }

            // Enables AppMonitorService if it has not already been enabled
            if (enable && !isEnabled())
                enable(context);
        }
    }

    /**
     * This function stops the AppMonitorService service.
     * @param context                       The context of the application.
     */

    protected static void stopService(final Context context) {
        if (context != null){
            // Stops the AppMonitorService operations
            if (isEnabled())
                disable(context);
        }
    }

    /** Notification Methods **/

    /**
     * This function sets up the notification in order to inform users that the application installation scanner is running.
     */

    protected void launchNotification() {
        initialiseNotification(this);

        // Creates monitor notification
        securityMonitorNotification.update();
        try {
            // A failure here is only logged, and the notification is still marked as displayed.
            startForeground(securityMonitorNotification.getNotificationID(), securityMonitorNotification.getNotification());
        } catch (Throwable e) {
            Log.d(TAG, "Error: AppMonitor, startForeground failed");
        }
        isNotificationDisplayed = true;

        // When the service starts while disabled, the warning is shown right away.
        if (!isEnabled)
            switchToWarningNotification(this, getString(R.string.appmon_warning_message_disabled));
    }

    /**
     * This function instantiates the notification manager.
     * @param context                       The context of the application.
     */

    protected static void initialiseNotification(final Context context) {
        if (context != null)
            securityMonitorNotification = new SecurityMonitorNotification(context);
    }

    /**
     * This function returns the status of the warning notification.
     * @param context                       The context of the application.
     * @return                              True if the warning notification is displayed, false otherwise.
     */

    public static boolean isWarningNotificationDisplayed(final Context context) {
        if (context != null) {
            if (securityMonitorNotification == null)
                initialiseNotification(context);

            return securityMonitorNotification.isWarningDisplayed();
        }

        return false;
    }

    /**
     * This function updates the notification that informs users that the application installation scanner is running.
     * @param context                       The context of the application.
     */

    public static void updateNotificationStatus(final Context context) {
        if (context != null) {
            // Every notification helper lazily creates, updates and marks the notification in the
            // same way before using it.
            if (securityMonitorNotification == null) {
                initialiseNotification(context);

                // Creates monitor notification
                securityMonitorNotification.update();
                isNotificationDisplayed = true;
            }

            final long currentDate = Calendar.getInstance().getTimeInMillis();
            long lastUpdate = UpdateService.getLastUpdateAttemptDateInMillis(context);

            // First of all, it warns when the last update attempt of the virus definitions is older than seven days
            if (lastUpdate > 0 && TimeUnit.MILLISECONDS.toDays(currentDate - lastUpdate) > 7 && !UpdateService.isDownloading())
                switchToWarningNotification(context, context.getString(R.string.virit_liveupdate_warning_message_notupdated));
            else if (!ScanService.hasFirstScanBeenPerformed(context))
                switchToWarningNotification(context, context.getString(R.string.viritexp_warning_message_neverscanned));
            else if (ScanService.daysGoneFromTheLastScan(context) > 7 && !ScanService.isScanning())
                switchToWarningNotification(context, context.getString(R.string.viritexp_warning_message_notscanned));
            else if (!isEnabled)
                switchToWarningNotification(context, context.getString(R.string.appmon_warning_message_disabled));

        }
    }

    /**
     * This function switches the notification to application installation monitor scanning.
     * @param context                       The context of the application.
     */

    protected static void switchToAppMonitorNotification(final Context context) {
        if (context != null) {
            final String notificationTitle = context.getString(R.string.appmon);
            final String notificationText = context.getString(R.string.appmon_notification);

            if (securityMonitorNotification == null) {
                initialiseNotification(context);

                // Creates monitor notification
                securityMonitorNotification.update();
                isNotificationDisplayed = true;
            }

            // The app-monitor notification always takes over, even while another scan notification
            // is showing.
            securityMonitorNotification.scanning(notificationTitle, notificationText, false);
            isNotificationScanning = true;
        }
    }

    /**
     * This function switches the notification to file system monitor scanning.
     * @param context                       The context of the application.
     */

    protected static void switchToFileMonitorNotification(final Context context) {
        // This is skipped while another scanning notification is active.
        if (context != null && !isNotificationScanning) {
            final String notificationTitle = context.getString(R.string.filemon);
            final String notificationText = context.getString(R.string.filemon_notification);

            if (securityMonitorNotification == null) {
                initialiseNotification(context);

                // Creates monitor notification
                securityMonitorNotification.update();
                isNotificationDisplayed = true;
            }

            securityMonitorNotification.scanning(notificationTitle, notificationText, true);
            isNotificationScanning = true;
        }
    }

    /**
     * This function switches the notification to SMS monitor scanning.
     * @param context                       The context of the application.
     */

    protected static void switchToSMSMonitorNotification(final Context context) {
        if (context != null && !isNotificationScanning) {
            final String notificationTitle = context.getString(R.string.smsmon);
            final String notificationText = context.getString(R.string.smsmon_notification);

            if (securityMonitorNotification == null) {
                initialiseNotification(context);

                // Creates monitor notification
                securityMonitorNotification.update();
                isNotificationDisplayed = true;
            }

            securityMonitorNotification.scanning(notificationTitle, notificationText, true);
            isNotificationScanning = true;
        }
    }

    /**
     * This function switches the notification to warning.
     * @param context                       The context of the application.
     * @param   message                     The warning message.
     */

    public static void switchToWarningNotification(final Context context, final String message) {
        if (context != null) {
            if (securityMonitorNotification == null) {
                initialiseNotification(context);

                // Creates monitor notification
                securityMonitorNotification.update();
                isNotificationDisplayed = true;
            }

            securityMonitorNotification.warning(message);
        }
    }

    /**
     * This function restores the default notification.
     * @param context                       The context of the application.
     * @param restoreDefault                If true it restores the default scanner notification, false it restores the previous one.
     */

    public static void restoreNotification(final Context context, final boolean restoreDefault) {
        if (context != null) {
            if (securityMonitorNotification == null) {
                initialiseNotification(context);

                // Creates monitor notification
                securityMonitorNotification.update();
                isNotificationDisplayed = true;
            }
            // true restores the default and re-checks the warnings. false ends the scanning state
            // so the file and SMS notifications can show again.
            if (restoreDefault) {
                securityMonitorNotification.restoreDefault();
                updateNotificationStatus(context);
            } else {
                securityMonitorNotification.stopScanning();
                isNotificationScanning = false;
            }
        }
    }

    /**
     * This function destroys the notification.
     */

    private void destroySecurityMonitorNotification() {
        // Disable notification
        if (isNotificationDisplayed) {
            // Only the flag is reset here.
            isNotificationDisplayed = false;
        }
    }


    /** App Scanning Methods **/

    /**
     * This function starts up the application scanning service.
     * @param context                       The context of the application.
     * @param app                           The application to scan.
     */

    public static void scanApp(final Context context, final App app) {
        // Sending an App parcelable takes the caller-2 path in onStartCommand, so the app is
        // scanned even while the monitor is disabled.
        if (context != null && app != null) {
            final Intent appViewerIntent = new Intent(context, AppMonitorService.class);
            appViewerIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            appViewerIntent.putExtra(EXTRA_APPMON_APP, app);
            context.startService(appViewerIntent);
        }
    }

    /**
     * This function scans a specified application.
     * @param context                       The context of the application.
     * @param app                           The application to scan.
     * @param caller                        Represents the caller.
     */

    private static void scanApp(final Context context, final App app, final int caller) {
        // app must be non-null. The handler checks this before calling.
        if (context != null) {
            final String applicationName = app.getName();
            final String packageName = app.getPackageName();
            final String packagePath = app.getDir();
            boolean isSuspicious = false;

            switchToAppMonitorNotification(context);
            // The counter is increased before scanning, so it counts every attempt whatever the
            // result.
            increaseAppMonitorCounter(context);

            // Scans the application
            final Integer result = Engine.scan(context, packagePath, true, PUP.isEnabled(context));
            // This logging call runs SmartAnalyser.analyse for every non-system app, including
            // infected ones, and clean apps are analysed a second time below.
            Log.d(TAG,"Package :"+ app.getPackageName() + " malwareID: "+ result + " isPotentiallyDangerous : " + (!app.isASystemApp() && SmartAnalyser.analyse(context, app)));
            // Creates the infection dialog box (-1 means not infected)
            if (result != -1) {
                switchToWarningNotification(context, context.getString(R.string.viritmon_warning_message_threatsfound));
                final String malwareName = Engine.getMalwareName(result);
                Engine.launchThreatFoundDialog(context, applicationName, packageName, malwareName, caller);
                Log.i(TAG, packageName + " infected by " + malwareName + "\n");
                LogUtility.writeLogEvent(
                        context,
                        LogUtility.generateAppMonitorLogString(
                                context,
                                LogUtility.formatData(Calendar.getInstance(), false),
                                applicationName,
                                packageName,
                                malwareName
                        )
                );
            } else {
                // System apps are never treated as suspicious.
                isSuspicious = !app.isASystemApp() && SmartAnalyser.analyse(context, app);
                // The alert is shown only when Smart Analyser is enabled. Suspicious apps still
                // reach the Community Network check below either way.
                if (SmartAnalyser.isEnabled(context) && isSuspicious) {
                    SmartAnalyser.launchThreatAlert(context, app);
                    Log.i(TAG, packageName + " has been reported as possibly dangerous!\n");
                    LogUtility.writeLogEvent(
                            context,
                            LogUtility.generateSmartAnalyserLogString(
                                    context,
                                    LogUtility.formatData(Calendar.getInstance(), false),
                                    applicationName,
                                    packageName
                            )
                    );
                } else {
                    if (caller == MonitorAlertActivity.VIRIT_ALERT_CALLER_APPMAN)
                        new Handler().post(new ToastMessage(context, context.getString(R.string.viritexp_popup_scan_completed), false));

                    Log.i(TAG, packageName + " has been scanned!\n");
                    LogUtility.writeLogEvent(
                            context,
                            LogUtility.generateAppMonitorLogString(
                                    context,
                                    LogUtility.formatData(Calendar.getInstance(), false),
                                    applicationName,
                                    packageName,
                                    ""
                            )
                    );
                }

                // Suspicious apps are sent whenever the Community Network is enabled, independent
                // of the Smart Analyser toggle.
                if (CommunityNetwork.isEnabled(context) && isSuspicious) {
                    app.loadAdditionalInformation(packageManager);
                    WebMailActivity.sendSuspiciousAppAutomatically(context, app, "App potenzialmente pericolosa inviata automaticamente da VirIT Smart Analyser.");
                }
            }
            // This runs for every outcome, including after a threat warning, and clears the
            // scanning flag.
            restoreNotification(context, false);
        }
    }

    /**
     * Handler of incoming messages from clients.
     */

    private final class ServiceHandler extends Handler {
        public ServiceHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Each message carries the app and caller of its own request.
            if (msg.obj != null)
                scanApp(AppMonitorService.this, (App) msg.obj, msg.arg2);
        }
    }
}
