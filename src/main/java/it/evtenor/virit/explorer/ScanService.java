/*
 * Scans installed app packages and external-storage files on the IntentService worker thread,
 * passing each one to Engine.scan and recording every hit as a Threat. Progress, counters, the
 * threat list and the scan state are static, so the activity can read them through static getters
 * while sendMessageToActivity broadcasts each update. onCreate sets up the foreground notification
 * and the toast handler before onHandleIntent runs. onHandleIntent scans apps first, then collects
 * and scans storage, saves the last-scan statistics to SharedPreferences and writes a log entry.
 * stopScan only sets a flag, and each loop checks it between items.
 */
package it.evtenor.virit.explorer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.engine.PUP;
import it.evtenor.virit.engine.Threat;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.ui.ToastMessage;
import it.evtenor.virit.utilities.LogUtility;
import it.evtenor.virit.utilities.MemoryUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class ScanService extends IntentService {
    private final static String TAG = "VirITeXplorer";

    public final static String EXTRA_SCAN_APPS = "VIRITEXP_SCAN_APPS";
    public final static String EXTRA_SCAN_STORAGE = "VIRITEXP_SCAN_STORAGE";
    public final static String EXTRA_DEEP_SCAN = "VIRITEXP_DEEP_SCAN";


    /**
     * scanState holds one of these values. isScanning treats every value except SCANNING_IDLE as
     * busy, so SCANNING_STOPPED still counts as scanning until onHandleIntent resets the state at
     * its end.
     */
    public static final int SCANNING_IDLE = 0;
    public static final int SCANNING_PREPARING = 1; // Collecting information
    public static final int SCANNING_APPS = 2;
    public static final int SCANNING_STORAGE = 3;
    public static final int SCANNING_STOPPED = 4;
    private static int scanState = SCANNING_IDLE;

    /**
     * Cached handles created lazily by initialiseSharedPreferences. Every static accessor
     * re-creates them when null, so the accessors work from a Context even if this service has
     * never been created.
     */
    private static SharedPreferences viritPreferences;
    private static SharedPreferences.Editor viritPreferencesEditor;

    /**
     * Only defaults. onHandleIntent overwrites these at the start of every run, and the checkbox
     * getters report the values used by the latest run.
     */
    private static boolean scanInstalledApps = true;
    private static boolean scanExternalStorage = true;
    private static boolean deepScan = true;
    private static boolean pupDetection = true;

    //Used to sync the activity with the scan service progress
    private static List<Threat> threatsList = new ArrayList<>();
    /**
     * Flat list of non-empty storage files built by retrieveAllFilesOfDir and consumed by
     * scanFileList. It is cleared at the start of each storage phase, not by clearResults.
     */
    private static List<File> fileList = new ArrayList<>();
    /**
     * Percentage of the current phase, from 0 to 100. It is recomputed per item as counter * 100 /
     * total and forced to 100 when a scan completes without being stopped.
     */
    private static Integer scanProgressStatus = 0;
    private static Integer scanNumObjScanned = 0;
    private static Integer scanNumThreatsFound = 0;
    /**
     * Name of the item being scanned, sent in every broadcast. It is null until the first item and
     * reset to an empty string when a run ends.
     */
    private static String scanCurObjScanned;

    // This is the notification object used when foreground service is running
    protected static ScanNotification scanNotification;

    /**
     * Created in onCreate on the main thread, so ToastMessage runnables posted from the worker
     * thread run on the UI thread.
     */
    private Handler toastHandler;


    /**
     * A constructor is required, and must call the super IntentService(String)
     * constructor with a name for the worker thread.
     */
    public ScanService() {
        super("ScanService");
    }


    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent workIntent) {
        Log.d(TAG, "ScanService started!\n");

        // The state is set before anything else, so isScanning reports true for the whole run,
        // including the preparation steps.
        scanState = SCANNING_PREPARING;

        // Resets progress, counters and threats but leaves scanState, fileList and
        // scanCurObjScanned alone.
        clearResults();

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off; it is released near the
        // end of this method.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        wakeLock.acquire();

        // Defaults are re-applied on each run so the previous intent's extras do not carry over.
        // Without extras, a run is a normal, non-deep scan of both apps and storage.
        deepScan = false;
        pupDetection = PUP.isEnabled(this);
        scanInstalledApps = true;
        scanExternalStorage = true;


        //Intent workIntent is this which has some parameters to move:
        if (workIntent != null) {
            Bundle extras = workIntent.getExtras();
            if (extras != null) {
                // A missing key falls back to the same defaults as above.
                deepScan = extras.getBoolean(EXTRA_DEEP_SCAN, false);
                scanInstalledApps = extras.getBoolean(EXTRA_SCAN_APPS, true);
                scanExternalStorage = extras.getBoolean(EXTRA_SCAN_STORAGE, true);
            }
        }

        // Each phase starts only if stopScan has not been called since the state was set at the
        // top, so a stop during the app phase also skips the storage phase.
        if (isStopped() == false) {
            if (scanInstalledApps == true) {
                scanState = SCANNING_APPS;
                scanProgressStatus = 0;
                scanInstalledApps();
            }
        }

        if (isStopped() == false) {
            if (scanExternalStorage == true) {
                // Storage starts in the preparing state while directories are walked; scanStorage
                // switches to SCANNING_STORAGE once the file list is built.
                scanState = SCANNING_PREPARING;
                scanProgressStatus = 0;
                scanStorage();
            }
        }

        Calendar calendarCurDate = Calendar.getInstance();

        // Statistics, the 100% progress report and the completion toast apply only to a scan that
        // was not stopped. A stopped scan still records pending threats and writes the log below.
        if (isStopped() == false) {

            // Both flags can be false when the intent asks for neither phase; in that case no
            // last-scan date or counters are stored.
            if (scanInstalledApps == true || scanExternalStorage == true) {
                setLastFullScanDate(this, calendarCurDate);

                setLastFullScanScannedObjectsCounter(this, scanNumObjScanned);
                setLastFullScanThreatsFoundCounter(this, scanNumThreatsFound);
            }

            scanProgressStatus = 100;
            sendMessageToActivity();

            toastHandler.post(new ToastMessage(this, getString(R.string.viritexp_popup_scan_completed), false));

            //Checking if we have an warning notification and if so restoring it
            if (AppMonitorService.isWarningNotificationDisplayed(this)) {
                // The monitor's normal notification comes back only when this scan found nothing;
                // otherwise the warning stays.
                if (scanNumThreatsFound == 0)
                    AppMonitorService.restoreNotification(this, true);
            }
        }

        // Returning to idle also clears a stopped state, so the next intent can scan.
        scanState = SCANNING_IDLE;

        //Report UI at the end of the scan, so to initialize the values
        scanCurObjScanned = "";
        sendMessageToActivity();

        //true if scanNumThreatsFound > 0
        setPendingThreatsPresence(this, (scanNumThreatsFound > 0 ? true : false));

        //Save data into a log
        String strDate = LogUtility.formatData(calendarCurDate, false);
        int dbVersion = ReleaseInfo.getSignaturesVersion(getApplicationContext());
        // The report covers the whole threatsList and the phase flags chosen for this run.
        String report = LogUtility.generateVirITeXpLogString(this, strDate, dbVersion,
                scanNumObjScanned, scanNumThreatsFound,
                scanInstalledApps, scanExternalStorage, threatsList);

        LogUtility.writeLogEvent(this, report);
        wakeLock.release();
        this.stopSelf();
    }

    @Override
    public void onCreate() {
        // Notification failures are caught and only logged, so preferences and the toast handler
        // are still set up.
        super.onCreate();

        try {
            //Starting scan notification for running as foreground service
            addScanNotification();
        } catch (Throwable e) {
            Log.d(TAG, "Error: ScanService, addScanNotification failed");
        }

        //Initialise shared preferences
        initialiseSharedPreferences(this);
        toastHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        //Close the foreground service notification
        if (scanNumThreatsFound == 0) {
            // With no threats, the foreground notification is removed entirely. Otherwise it is
            // detached but kept, switched to the threat text and made non-ongoing.
            stopForeground(true);
            scanNotification.destroy();
        } else {
            //Keep the threats warning notification, no longer ongoing
            stopForeground(false);
            scanNotification.update(getString(R.string.viritexp_notification_threat_text), false);
        }

        Log.d(TAG, "ScanService ended!\n");
        super.onDestroy();
    }

    /**
     * Opens the private "viritPrefsFile" and keeps one editor for reuse by all setters. A null
     * context leaves the cached handles unchanged.
     */
    private static void initialiseSharedPreferences(Context context) {
        if (context != null) {
            viritPreferences = context.getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE);
            viritPreferencesEditor = viritPreferences.edit();
        }
    }

    /**
     * Returns the epoch milliseconds of the last completed scan. It returns 0 when no scan was
     * saved or the context is null, and hasFirstScanBeenPerformed treats 0 as "never scanned".
     */
    public static synchronized long getLastFullScanDate(Context context) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            return viritPreferences.getLong("LastScanDate", 0);
        } else {
            return 0;
        }
    }

    public static synchronized boolean hasFirstScanBeenPerformed(Context context) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            if (getLastFullScanDate(context) != 0)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    public static synchronized short daysGoneFromTheLastScan(Context context) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            final long dateCur = Calendar.getInstance().getTimeInMillis();
            final long dateLastScan = ScanService.getLastFullScanDate(context);
            // Elapsed milliseconds are divided by 86,400,000 and truncated. For example, 36 hours
            // is 129,600,000 ms, which gives 1 day.
            return (short) ((dateCur - dateLastScan) / (1000 * 60 * 60 * 24));
        } else {
            return 0;
        }
    }

    private static synchronized void setLastFullScanDate(Context context, Calendar calendar) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            // commit writes synchronously, and the methods are synchronized on the class, so the
            // static preference handles are not modified concurrently.
            viritPreferencesEditor.putLong("LastScanDate", calendar.getTimeInMillis()).commit();
        }
    }

    public static synchronized boolean getPendingThreatsPresence(Context context) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            // Set at the end of every run to whether the last run found any threat; it is false if
            // never set.
            return viritPreferences.getBoolean("PendingThreats", false);
        } else {
            return false;
        }
    }
    public static synchronized void setPendingThreatsPresence(Context context, boolean presence) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            viritPreferencesEditor.putBoolean("PendingThreats", presence).commit();
        }
    }

    public static synchronized int getLastFullScanScannedObjectsCounter(Context context) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            // Object count of the last completed scan, including both phases; 0 if none was saved.
            return viritPreferences.getInt("LastScanCounterScannedObjs", 0);
        } else {
            return 0;
        }
    }

    private static synchronized void setLastFullScanScannedObjectsCounter(Context context, int value) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            viritPreferencesEditor.putInt("LastScanCounterScannedObjs", value).commit();
        }
    }

    public static synchronized int getLastFullScanThreatsFoundCounter(Context context) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            // Threat count of the last completed scan; 0 if none was saved.
            return viritPreferences.getInt("LastScanCounterThreatsFound", 0);
        } else {
            return 0;
        }
    }
    private static synchronized void setLastFullScanThreatsFoundCounter(Context context, int value) {
        if (context != null) {
            if (viritPreferences == null || viritPreferencesEditor == null)
                initialiseSharedPreferences(context);

            viritPreferencesEditor.putInt("LastScanCounterThreatsFound", value).commit();
        }
    }

    protected void sendMessageToActivity() {
        // Only the current object name travels in the intent. Progress and counters are read
        // through the static getters.
        Intent intent = new Intent();
        intent.setAction(ScanActivity.MESSAGE_SCANNING);
        intent.putExtra(ScanActivity.EXTRA_SCAN_CUR_OBJ, scanCurObjScanned);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public static boolean getScanInstalledAppsCheckbox() {
        return scanInstalledApps;
    }

    public static boolean getScanExternalStorageCheckbox() {
        return scanExternalStorage;
    }

    public static boolean isScanning() {
        if (scanState != SCANNING_IDLE)
            return true;
        else
            return false;
    }

    protected static boolean isCollectingInformation() {
        if (scanState == SCANNING_PREPARING)
            return true;
        else
            return false;
    }

    protected static boolean isScanningInstalledApps() {
        if (scanState == SCANNING_APPS)
            return true;
        else
            return false;
    }

    protected static boolean isScanningStorage() {
        if (scanState == SCANNING_STORAGE)
            return true;
        else
            return false;
    }

    protected static boolean isStopped() {
        if (scanState == SCANNING_STOPPED)
            return true;
        else
            return false;
    }

    protected static Integer getScanProgressStatus() {
        return scanProgressStatus;
    }

    protected static Integer getScanNumObjScanned() {
        return scanNumObjScanned;
    }
    /**
     * Adds one to the shared scanned-object count that both scan loops also increase, so an
     * external count shows up in the saved total and the report.
     */
    public static void increaseScanNumObjScanned() { scanNumObjScanned++; }

    public static Integer getScanNumThreatsFound() {
        return scanNumThreatsFound;
    }

    public static List<Threat> getThreatsList() {
        // Returns the live static list, not a copy, so callers see entries added while a scan is
        // running.
        return threatsList;
    }

    protected static void clearResults() {
        scanProgressStatus = 0;
        scanNumObjScanned = 0;
        scanNumThreatsFound = 0;
        threatsList.clear();
    }

    protected static void stopScan() {
        // Only sets the flag. Loops check isStopped between items, so any file or package already
        // inside Engine.scan finishes first.
        scanState = SCANNING_STOPPED;
    }

    private void scanInstalledApps() {
        // Every installed package is scanned through its sourceDir. Engine.scan returns -1 for
        // clean, and any other value is passed to Engine.getMalwareName. Progress is counter * 100
        // / packages.size(); for example, the 3rd of 120 packages gives 2%. Null entries are
        // skipped but still counted in the total.
        PackageManager packageManager = getPackageManager();

        if (packageManager != null) {
            List<ApplicationInfo> packages = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
            int objectsToScan = 0;
            int counter = 0;

            if (packages != null) {
                objectsToScan = packages.size();

                for (ApplicationInfo packageInfo : packages) {
                    if (isStopped())
                        return;

                    if (packageInfo != null) {
                        String packageName = packageInfo.packageName;
                        String sourceDir = packageInfo.sourceDir;
                        String appName = App.getAppName(packageManager, packageInfo);

                        scanCurObjScanned = packageName;
                        counter++;
                        scanNumObjScanned++;
                        scanProgressStatus = (counter * 100) / objectsToScan;

                        sendMessageToActivity();
                        scanNotification.update(scanProgressStatus);

                        Integer scanResult = Engine.scan(this, sourceDir, deepScan, pupDetection);

                        if (scanResult != -1) {
                            scanNumThreatsFound++;
                            sendMessageToActivity();

                            // The notification switches to the threat style only once, on the
                            // first threat of the run.
                            if (scanNumThreatsFound == 1 && scanNotification.isThreatFoundNotification() == false)
                                scanNotification.updateThreatFound();

                            String malware = Engine.getMalwareName(scanResult);
                            // The final true marks an app threat; storage threats pass false.
                            threatsList.add(new Threat(appName, packageName, malware, true));
                            Log.i(TAG, packageName + " infected by " + malware + "\n");
                        } else {
                            Log.i(TAG, packageName + " has been scanned!\n");
                        }
                    }
                }
            }
        }
    }

    private void scanStorage() {
        // Shows a loading message, collects files from every external-storage root, reverses the
        // list, then scans it. If the storage is unreadable or has no roots, the phase does
        // nothing and the state stays at preparing.
        if (MemoryUtility.isExternalStorageReadable()) {
            fileList.clear();

            //Display as scan notification the "scan loading" message
            scanNotification.update(getString(R.string.viritexp_notification_scan_loading_text), true);
            sendMessageToActivity();

            List<File> rootDirList = MemoryUtility.getExternalStorageDirectories();

            if (rootDirList.isEmpty() == false) {
                for (File rootDir : rootDirList) {
                    if (rootDir != null)
                        retrieveAllFilesOfDir(rootDir);
                }

                // After the reverse, files are scanned in the opposite order to how the
                // depth-first walk collected them.
                Collections.reverse(fileList);

                // The directory walk may stop part-way, so the state is checked before scanning a
                // partial list.
                if (isStopped())
                    return;

                scanState = SCANNING_STORAGE;
                //Change the scan loading message with the scan storage one
                scanNotification.update(getString(R.string.viritexp_notification_scan_storage_text), false);
                scanFileList();
            }
        }
    }

    private void retrieveAllFilesOfDir(File dir) {
        // Walks the tree depth-first, adding regular files to fileList and recursing into
        // directories. listFiles returns null for unreadable directories, which are then skipped.
        if (isStopped())
            return;

        Log.d(TAG, "Directory: " + dir.getAbsolutePath() + "\n");

        File[] listFiles = dir.listFiles();

        if (listFiles != null && listFiles.length > 0) {
            for (File file : listFiles) {
                if (isStopped())
                    return;

                // Check if file is not null and is not empty
                if (file != null && file.length() > 0) {
                    if (file.isDirectory())
                        retrieveAllFilesOfDir(file);
                    else
                        fileList.add(file);
                }
            }
        }
    }

    private void scanFileList() {
        // Works like the app loop, but over fileList. For example, the 50th of 200 files sets
        // progress to 25%. A threat records the file name and its absolute path.
        int filesToScan = fileList.size();

        Log.d(TAG, "Total number of files to scan: " + filesToScan);

        if (fileList != null && filesToScan > 0) {
            int counter = 0;

            for (File file : fileList) {
                if (isStopped())
                    return;
                String fileName = file.getName();
                String filePath = file.getAbsolutePath();

                scanCurObjScanned = fileName;
                counter++;
                scanNumObjScanned++;
                scanProgressStatus = (counter * 100) / filesToScan;

                sendMessageToActivity();
                scanNotification.update(scanProgressStatus);

                Integer scanResult = Engine.scan(this, file, deepScan, pupDetection);

                if (scanResult != -1) {
                    scanNumThreatsFound++;
                    sendMessageToActivity();

                    if (scanNumThreatsFound == 1 && scanNotification.isThreatFoundNotification() == false)
                        scanNotification.updateThreatFound();

                    String malware = Engine.getMalwareName(scanResult);
                    threatsList.add(new Threat(fileName, filePath, malware, false));
                    Log.i(TAG, fileName + " infected by " + malware + "\n");
                } else {
                    Log.i(TAG, fileName + " has been scanned!\n");
                }
            }
        }
    }

    private void addScanNotification() {
        // The notification is assigned before startForeground, so later update calls have an
        // object even if startForeground fails and the service keeps running in the background.
        scanNotification = new ScanNotification(getApplicationContext());

        try {
            startForeground(scanNotification.getNotificationID(), scanNotification.getNotification());
        } catch (Throwable e) {
            Log.d(TAG, "Error: ScanNotification, startForeground failed");
        }
    }

    //Is a IntentService so there is no a Binder
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


}
