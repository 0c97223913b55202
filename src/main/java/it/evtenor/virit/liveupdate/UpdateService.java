/*
 * Runs signature-database updates in the background, one queued intent at a time. onHandleIntent
 * checks connectivity and gets the latest release number, either from a version page for
 * unlicensed users or from a login response for licensed users. When that number differs from the
 * local one, it downloads an encrypted catalogue, checks its header and parses fixed-size records
 * into the shared static catalogue list. Each listed file that is missing or has a different MD5
 * is then downloaded, decrypted, unzipped and verified before it replaces the local copy. Static
 * flags and counters let UI code poll progress, and manual runs also get local broadcasts and
 * toasts. Static helpers keep the enable flag and the last attempt time in a private preferences
 * file and schedule a run one hour ahead.
 */
package it.evtenor.virit.liveupdate;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import it.evtenor.virit.DatLoaderService;
import it.evtenor.virit.R;
import it.evtenor.virit.UpdateReceiver;
import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.explorer.ScanService;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.monitor.OnUpdateScanner;
import it.evtenor.virit.signatures.CatalogueEntry;
import it.evtenor.virit.signatures.DatVersionOnUpdate;
import it.evtenor.virit.ui.ToastMessage;
import it.evtenor.virit.utilities.CryptoUtility;
import it.evtenor.virit.utilities.LogUtility;
import it.evtenor.virit.utilities.MemoryUtility;
import it.evtenor.virit.utilities.NetworkUtility;
import it.evtenor.virit.utilities.RemoveUtility;
import it.evtenor.virit.utilities.ZipUtility;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UpdateService extends IntentService {

    /**
     * Name of the catalogue on the file server; downloadFile also uses it as the name of the
     * cached local copy, which is deleted once updateDAT returns.
     */
    protected static final String UPDATE_FILE_UPGCAT = "LISTUPG.CAT";

    /**
     * Appended to the upper-cased catalogue name to build each per-file download name, e.g. entry
     * "abc.dat" is fetched as "ABC.DAT.CRT".
     */
    private static final String UPGDAT_EXT = ".CRT";

    /**
     * Each decrypted catalogue record is 256 bytes: a zero-terminated name of at most 195 bytes, a
     * 32-character MD5 starting at offset 195, and a 4-byte size in bytes 248 to 251.
     */
    private static final int UPGCAT_ENTRY = 256;
    private static final int UPGCAT_ENTRY_MD5 = 33;
    private static final int UPGCAT_ENTRY_FILENAME = 195;
    private static final int UPGCAT_ENTRY_DATE = 20; // Unused.

    /**
     * Boolean extra; true, or no extras at all, means a silent scheduled run, while false means a
     * user-started run that gets toasts and UI broadcasts.
     */
    public static final String EXTRA_UPDATE_AUTO = "VIRIT_UPDATE_AUTO";

    /**
     * Static and overwritten by every handled intent; updateDAT and the message helpers read it to
     * decide whether the UI must be told.
     */
    public static boolean autoUpdate;
    private Handler toastHandler;
    /**
     * Kept static so screens can query state through isRunning() and isDownloading() without
     * binding to the service.
     */
    private static boolean isRunning;
    private static boolean isDownloading;
    /**
     * Counts finished downloads of any kind, so onHandleIntent resets it after the catalogue
     * download to make progress reflect data files only.
     */
    private static int updateCurNumOfFilesDownloaded;
    private static int updateCurBytesDownloaded;
    private static AlarmManager alarmManager;
    /**
     * Shared with getUpdateProgressStatus, whose denominator is its size; loadCatalogueEntries
     * clears and refills it on every run.
     */
    private static final List<CatalogueEntry> catalogue = new ArrayList<>();

    /**
     * Expected text of the first five catalogue bytes after decryption; checkUpgCatHeader rejects
     * the catalogue otherwise.
     */
    private static final String LISTIPG_HEADER = "VIRIT";
    private static final String TAG = "VirITLiveUpdate";

    /**
     * Filled lazily by the static helpers, since they can be called from other components before
     * onCreate has run.
     */
    private static SharedPreferences viritPreferences;
    private static SharedPreferences.Editor viritPreferencesEditor;

    private static String UPDATE_URL_LITE = "https://lite.update-server.example/android/";
    protected static String UPDATE_URL_PRO = "https://pro.update-server.example/android/aggiornamento/";
    protected static final String UPDATE_PAGE_GETVERSION = "get_version.asp";
    protected static String UPDATE_URL_FILEUPG = "https://files.update-server.example/fileupg_android/";
    protected static final String UPDATE_PAGE_DOWNLOAD = "download.asp";

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public UpdateService() {
        super("UpdateService");
    }

    /**
     * IntentService keeps one instance while intents are queued, so these resets happen once per
     * service lifetime; onHandleIntent resets the counters again for each intent.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        toastHandler = new Handler();
        isRunning = false;
        isDownloading = false;
        initializeSharedPreferences(this);
        updateCurNumOfFilesDownloaded = 0;
        updateCurBytesDownloaded = 0;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        int currentSignaturesVersion;
        File destinationDir = null;
        isRunning = true;
        updateCurNumOfFilesDownloaded = 0;
        updateCurBytesDownloaded = 0;
        Bundle parcel;
        Calendar c = Calendar.getInstance();
        AppMonitorService.updateNotificationStatus(this);

        Log.d(TAG, "Checking for updates...");

        // The "AutoUpdate" counter in the default preferences goes up for every delivered intent,
        // even a null one or one that aborts on a later check.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        int AutoUpdateCounter = preferences.getInt("AutoUpdate", 0);
        AutoUpdateCounter++;
        editor.putInt("AutoUpdate", AutoUpdateCounter);
        editor.apply();

        // With no intent there is nothing to decide on, so the run ends before any network work.
        if (intent == null) {
            isRunning = false;
            return;
        }
        // No extras is treated like the extra's own default, i.e. an automatic run with no toasts.
        if ((parcel = intent.getExtras()) == null)
            autoUpdate = true;
        else
            autoUpdate = parcel.getBoolean(EXTRA_UPDATE_AUTO, true);

        // The message helper clears isRunning before the early return; the user sees a toast only
        // on manual runs.
        if (!NetworkUtility.isConnected(this)) {
            showNoInternetConnectivityMessage();
            return;
        }

        // Unlicensed path: -1 from checkCurrentSignaturesVersion covers offline, network errors
        // and unparsable replies, all reported as a connectivity problem.
        if (!UserLicense.isLogged(this)) { // Free version.
            currentSignaturesVersion = checkCurrentSignaturesVersion();
            if (currentSignaturesVersion == -1) {
                showNoInternetConnectivityMessage();
                return;
            } // end If.
            // The attempt time is saved only after the server has answered, and before the version
            // comparison, so an up-to-date result still counts as an attempt.
            setLastUpdateAttemptDate(this, c.getTimeInMillis());
            AppMonitorService.restoreNotification(this, true); // Refresh AppMonitorService and NotificationCenter.
            // Equal release numbers end the run without downloading the catalogue.
            if (ReleaseInfo.getSignaturesVersion(this) == currentSignaturesVersion) {
                showUpToDateMessage();
                return;
            } // end If.
            // Downloading database from the Internet...
            Log.d(TAG, "Downloading signatures database...");
            destinationDir = downloadFile(UPDATE_URL_FILEUPG, UPDATE_FILE_UPGCAT);
            if (destinationDir == null) {
                showNoInternetConnectivityMessage();
                return;
            } // end If.
        } else { // PRO version
            int currentAccountVersion;
            // Licensed path: the release number comes from the login response, and -1 means the
            // credentials were not accepted.
            currentAccountVersion = LoginUtility.isCorrectlyLoggedIn(this, LoginUtility.sendLoginRequest(this, UserLicense.getUsername(this), UserLicense.getSerialNumber(this)));
            if (currentAccountVersion == -1) {
                showNoInvalidUserAccountDataMessage();
                return;
            } // end If.
            short remainingDays = UserLicense.numberOfRemainingDays(this.getApplicationContext());
            // A negative number of remaining days means the license has run out, so the user is
            // logged out and notified instead of being updated.
            if (remainingDays < 0) {
                UserLicense.logout(this);
                AccountNotification notification = new AccountNotification(this, remainingDays);
                notification.update();
                return;
            }
            setLastUpdateAttemptDate(this, c.getTimeInMillis());
            AppMonitorService.restoreNotification(this, true); // Refresh AppMonitorService and NotificationCenter.
            if (ReleaseInfo.getSignaturesVersion(this) == currentAccountVersion) {
                showUpToDateMessage();
                return;
            } // end If.
            // Reminder notifications appear at exactly 15 and 10 days left, and on every run with
            // 5 or fewer days left.
            if (remainingDays <= 5 || remainingDays == 10 || remainingDays == 15) { // Create or refresh Notification Center reminders.
                AccountNotification notification = new AccountNotification(this, remainingDays);
                notification.update();
            }
            // Downloading database from the Internet...
            Log.d(TAG, "Downloading signatures database...");
            destinationDir = downloadFile(UPDATE_URL_FILEUPG, UPDATE_FILE_UPGCAT);
            if (destinationDir == null) {
                showNoInternetConnectivityMessage();
                return;
            } // end If.
        } // end Else.

        // A missing or zero-length catalogue cannot be parsed, so it is removed and the run fails.
        if (!destinationDir.exists() || destinationDir.length() == 0) {
            RemoveUtility.deleteFile(destinationDir);
            showUpdateFailedMessage();
            return;
        } // end If.

        updateCurNumOfFilesDownloaded = 0;
        updateCurBytesDownloaded = 0;
        // updateDAT returns -1 on any failure, 0 when no file changed, or the number of replaced
        // files; the catalogue copy is deleted in every case.
        int result = updateDAT(destinationDir);
        RemoveUtility.deleteFile(destinationDir);
        isDownloading = false;
        // On manual runs, setting the counter to the catalogue size makes getUpdateProgressStatus
        // report 100 before the final broadcast.
        if (!autoUpdate) {
            updateCurNumOfFilesDownloaded = catalogue.size();
            if (UpdateActivity.updateProgressBar != null)
                UpdateActivity.updateProgressBar.setMax(catalogue.size());
            sendMessageToActivity();
        } // end If.

        if (result == -1) {
            showUpdateFailedMessage();
            return;
        } else if (result == 0) {
            Log.i(TAG, "VirIT Mobile Security is already up-to-date!" + '\n');
            if (!autoUpdate)
                toastHandler.post(new ToastMessage(this, getString(R.string.virit_liveupdate_uptodate), true));
        } else {
            Log.i(TAG, "VirIT Mobile Security has been updated!" + '\n');
            if (!autoUpdate)
                toastHandler.post(new ToastMessage(this, this.getString(R.string.virit_liveupdate_updated), true));
            // The old version is kept so the loop below can tell when DatLoaderService has loaded
            // the new files.
            currentSignaturesVersion = ReleaseInfo.getSignaturesVersion(this);
            Intent newIntent = new Intent(this, DatLoaderService.class);
            newIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
            newIntent.putExtra(DatLoaderService.EXTRA_LOADER_UPGRADE, false);
            startService(newIntent);
            int i = 0;
            // Polls at most 10 times at 500 ms, about 5 seconds in all; if loading takes longer,
            // the log entry below records the old version number.
            while (ReleaseInfo.getSignaturesVersion(this) == currentSignaturesVersion && i < 10) {
                SystemClock.sleep(500);
                i++;
            } // end While.
            // Write a Date/Time label event in the Log-file.
            LogUtility.writeLogEvent(this, LogUtility.generateUpdateLogString(this, LogUtility.formatData(c, false), Integer.toString(ReleaseInfo.getSignaturesVersion(this))));
            if (AppMonitorService.isWarningNotificationDisplayed(this))
                AppMonitorService.restoreNotification(this, true); // Refresh.
            // Only scheduled runs load the new data into memory and, when the on-update scanner is
            // enabled and no scan is running, start a non-deep scan of apps and storage.
            if (autoUpdate) { // Nuove Definizioni scaricate in automatico.
                DatVersionOnUpdate.loadMalwareDatFileInMemory(this);
                if (OnUpdateScanner.isEnabled(this) && !ScanService.isScanning()) {
                    Intent scanIntent = new Intent(this.getApplicationContext(), ScanService.class);
                    scanIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                    scanIntent.putExtra(ScanService.EXTRA_DEEP_SCAN, false);
                    scanIntent.putExtra(ScanService.EXTRA_SCAN_APPS, true);
                    scanIntent.putExtra(ScanService.EXTRA_SCAN_STORAGE, true);
                    startService(scanIntent);
                } // end If.
            } // end If.
        } // end Else.
        isRunning = false; // Clears the flag
        if (!autoUpdate)
            sendMessageToActivity();
    } // end onHandleIntent method.

    /**
     * Also clears the flag when the service is destroyed without reaching the end of
     * onHandleIntent.
     */
    @Override
    public void onDestroy() {
        isRunning = false; // Clears the flag.
        super.onDestroy();
    }

    /**
     * This is a separate private file from the default preferences that onHandleIntent uses for
     * its run counter.
     */
    private static void initializeSharedPreferences(Context context) {

        viritPreferences = context.getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE);
        viritPreferencesEditor = viritPreferences.edit();
    }

    /**
     * Returns true when the flag was never written, so the feature counts as on by default.
     */
    public static boolean isEnabled(Context context) {

        if (viritPreferences == null || viritPreferencesEditor == null)
            initializeSharedPreferences(context);

        return viritPreferences.getBoolean("LiveUpdate", true);
    }

    /**
     * commit() writes synchronously, so the flag is stored before the alarm is scheduled and the
     * log entry is written.
     */
    protected static void enable(Context context) {

        if (viritPreferences == null || viritPreferencesEditor == null)
            initializeSharedPreferences(context);

        viritPreferencesEditor.putBoolean("LiveUpdate", true).commit();
        enableAlarmManager(context);
        Log.i(TAG, "VirIT Live-Update enabled!" + '\n');
        LogUtility.writeLogEvent(context, LogUtility.generateUpdateLogString(context, LogUtility.formatData(Calendar.getInstance(), false), context.getString(R.string.virit_log_module_enabled)));
    }

    /**
     * Stores the flag, cancels the pending alarms and records the change in the app log.
     */
    protected static void disable(Context context) {

        if (viritPreferences == null || viritPreferencesEditor == null)
            initializeSharedPreferences(context);

        viritPreferencesEditor.putBoolean("LiveUpdate", false).commit();
        disableAlarmManager(context);
        Log.i(TAG, "VirIT Live-Update disabled!" + '\n');
        LogUtility.writeLogEvent(context, LogUtility.generateUpdateLogString(context, LogUtility.formatData(Calendar.getInstance(), false), context.getString(R.string.virit_log_module_disabled)));
    }

    /**
     * Returns 0 when no attempt has been recorded yet.
     */
    public static long getLastUpdateAttemptDateInMillis(Context context) {

        if (viritPreferences == null || viritPreferencesEditor == null)
            initializeSharedPreferences(context);

        return viritPreferences.getLong("LastUpdateAttemptDate", 0);
    }

    protected static void setLastUpdateAttemptDate(Context context, long date) {

        if (viritPreferences == null || viritPreferencesEditor == null)
            initializeSharedPreferences(context);

        viritPreferencesEditor.putLong("LastUpdateAttemptDate", date).commit();
    }

    /**
     * Used to send a message for activity UI refreshing.
     */
    protected void sendMessageToActivity() {
        // A local broadcast reaches only receivers inside this app that are registered for this
        // action.
        Intent intent = new Intent();
        intent.setAction(UpdateActivity.MESSAGE_UPDATE);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    } // end sendMessageToActivity.

    public static boolean isRunning() {
        return isRunning;
    }

    public static boolean isDownloading() {
        return isDownloading;
    }

    /**
     * Returns the total number of bytes downloaded so far.
     */
    protected static int getUpdateBytesDownloaded() {
        return updateCurBytesDownloaded;
    } // end getUpdateBytesDownloaded method.

    /**
     * Returns the progress status of update operation in percentage.
     */
    protected static int getUpdateProgressStatus() {
        // Integer percentage of files done, e.g. 3 of 7 entries gives 300 / 7 = 42; an empty
        // catalogue reports 100.
        int progressPercentage = 100;

        if (catalogue.size() != 0)
            progressPercentage = (updateCurNumOfFilesDownloaded * 100) / catalogue.size();
        else
            progressPercentage = 100;

        return progressPercentage;
    } // end getUpdateProgressStatus method.

    /**
     * Downloads the file with {@code fileLongName} from the update server.
     * The download process occurs only if Internet connection is active.
     */
    public File downloadFile(String urlWebSite, String fileLongName) {
        // Returns null when offline or on any IOException; otherwise it returns the local file,
        // which overwrites any earlier file with the same name.
        int count;
        File destinationDirAndFile = null;

        if (!NetworkUtility.isConnected(this))
            return destinationDirAndFile;

        try {
            URL url = new URL(urlWebSite + fileLongName);
            URLConnection connection = url.openConnection();
            connection.connect();
            InputStream input = new BufferedInputStream(url.openStream());
            /**
             * Write the downloaded file to the cache directory.
             */
            OutputStream output;
            // The external cache is preferred when it is writable; otherwise the internal cache is
            // used.
            if (MemoryUtility.isExternalStorageWritable()) {
                destinationDirAndFile = new File(getExternalCacheDir(), fileLongName);
                output = new FileOutputStream(destinationDirAndFile);
            } else {
                destinationDirAndFile = new File(getCacheDir(), fileLongName);
                output = new FileOutputStream(destinationDirAndFile);
            }
            byte data[] = new byte[1024];
            // Copies in 1 KB chunks until read signals end of stream.
            while ((count = input.read(data)) > 0) {
                output.write(data, 0, count);
            } // end While.
            // Counters change only after a complete copy, so a failed download adds nothing to the
            // progress.
            updateCurNumOfFilesDownloaded++;
            updateCurBytesDownloaded += destinationDirAndFile.length();
            Log.i(TAG, "Downloaded: " + updateCurBytesDownloaded + " Byte" + '\n');
            output.flush();
            output.close();
            input.close();
        } catch (IOException e) {
            Log.e(TAG, "ERROR: " + e.getMessage() + '\n');
            return null;
        } // end catch.
        return destinationDirAndFile;
    } // end downloadFile method.

    /**
     * Updates the malware database files from the update server.
     * The method reads the CATALOGUE file and parses the entries in order to compare them
     * with the files in the app's files directory.
     * If properly updated, the previous version of the database file is substituted with
     * the new entry. If an update failure occurs,
     * the previous version of database file (if any) remains unchanged.
     */
    public int updateDAT(File upgCatalogue) {
        int fileUpdated = 0;
        // The length is used only to work out how many catalogue records to read.
        int fileLength = (int) upgCatalogue.length();
        boolean isFileMissing;
        boolean succeededUpdateDat = true;
        String filename;
        String md5;

        try {
            InputStream input = new FileInputStream(upgCatalogue);
            // The header check consumes the first bytes of the stream, so loadCatalogueEntries
            // continues reading from just after the header.
            if (!checkUpgCatHeader(input)) {
                input.close();
                return -1;
            } // end If.

            loadCatalogueEntries(input, fileLength);
            input.close();

            // An empty catalogue, for example a file too short to hold one record, counts as a
            // failure.
            if (UpdateService.catalogue.isEmpty())
                return -1;

            // The flag stays set until onHandleIntent clears it after this method returns.
            isDownloading = true;
            if (!autoUpdate)
                sendMessageToActivity();

            // For each Entry in the catalogue.
            for (CatalogueEntry ce : UpdateService.catalogue) {
                filename = ce.getFileName();
                md5 = ce.getMD5();
                // Names that resolve outside the files directory, e.g. "../x" or "sub/x", stop the
                // whole loop and make the result -1.
                if (!isEntryInDirectory(getFilesDir(), filename)) {
                    Log.e(TAG, "Invalid catalogue entry: " + filename + '\n');
                    succeededUpdateDat = false;
                    break;
                } // end If.
                isFileMissing = true; // Just a flag.
                // List all files in "files" directory within app storage area.
                File[] files = getFilesDir().listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file != null) {
                            // Compare each entry from the .cat with the local file name.
                            if (filename.equals(file.getName())) {
                                isFileMissing = false;
                                // A matching MD5 leaves the file in place and does not count
                                // toward the result.
                                if (!CryptoUtility.generateMD5(file).equals(md5)) {
                                    // Download the changed file.
                                    boolean upgraded = upgradeDatFile(file, filename, file.length(), ce.getSize(), md5);
                                    // This break only leaves the inner file loop; the outer loop
                                    // goes on with later entries, and the -1 result still stands
                                    // at the end.
                                    if (!upgraded) {
                                        succeededUpdateDat = false;
                                        break;
                                    } else {
                                        fileUpdated++;
                                        if (!autoUpdate)
                                            sendMessageToActivity();
                                    } // end If.
                                } // end If.
                                // The matching name was found, so no other local file needs to be
                                // checked.
                                break;
                            } // end If.
                        } // end If.
                    } // end For.
                } // end If.
                // The file is not present locally: download it.
                if (isFileMissing == true) {
                    // A file that is absent locally is created under the same name; 0 is passed
                    // because no existing file takes up space.
                    File fileToUpdate = new File(getFilesDir(), filename);
                    boolean upgraded = upgradeDatFile(fileToUpdate, filename, 0, ce.getSize(), md5);
                    if (!upgraded) {
                        succeededUpdateDat = false;
                        break;
                    } else
                        fileUpdated++;
                } // end If.
            } // end For.
        } catch (FileNotFoundException e) {
            Log.e(TAG, "InputStream ERROR: " + e.getMessage() + '\n');
            return -1;
        } catch (IOException e) {
            Log.e(TAG, "InputStream ERROR: " + e.getMessage() + '\n');
            return -1;
        } // end Catch.
        // A failure returns -1 even if earlier files were already replaced; those replacements are
        // kept.
        if (!succeededUpdateDat)
            return -1;
        else
            return fileUpdated;
    } // end updateDAT method.

    /**
     * Both paths are canonicalised, so ".." and symbolic links are resolved first; the target's
     * parent must be the base directory itself, which rules out subdirectories too.
     */
    private static boolean isEntryInDirectory(File baseDir, String name) throws IOException {
        File target = new File(baseDir, name).getCanonicalFile();
        File parent = target.getParentFile();
        return parent != null && parent.equals(baseDir.getCanonicalFile());
    }

    /**
     * Reads the header length plus one byte (6 bytes), decrypts them in place and compares the
     * first five with the expected text.
     */
    private boolean checkUpgCatHeader(InputStream input) {

        String headerString;
        byte headerArray[] = new byte[UpdateService.LISTIPG_HEADER.length() + 1];
        int numOfBytesRead;

        try {
            numOfBytesRead = input.read(headerArray, 0, headerArray.length);
            // Only end of stream is rejected here; a shorter read still goes on to the text
            // comparison.
            if (numOfBytesRead == -1)
                return false;
            // Decrypt the header.
            CryptoUtility.decryptV2(headerArray);
            headerString = new String(headerArray, 0, UpdateService.LISTIPG_HEADER.length());
            if (!headerString.equals(UpdateService.LISTIPG_HEADER))
                return false;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "InputStream ERROR: " + e.getMessage() + '\n');
            return false;
        } catch (IOException e) {
            Log.e(TAG, "InputStream ERROR: " + e.getMessage() + '\n');
            return false;
        } // end Catch.
        return true;

    } // end checkUpgCatHeader method.

    /**
     * Replaces the shared catalogue with the records read from the stream, which must already be
     * past the header.
     */
    private void loadCatalogueEntries(InputStream input, int fileLength) {

        UpdateService.catalogue.clear();
        String filename;
        String md5;
        byte entryRawBytes[] = new byte[UpdateService.UPGCAT_ENTRY];
        int numOfBytesRead;
        // 12 bytes are taken off the length before dividing by the record size, e.g. 780 bytes
        // gives (780 - 12) / 256 = 3 records; any leftover bytes are not read.
        int totalEntries = (fileLength - 12) / UpdateService.UPGCAT_ENTRY; // Total number of entries.
        int dataSize;
        byte dataSizeArray[];

        for (int i = 0; i < totalEntries; i++) {
            try {
                numOfBytesRead = input.read(entryRawBytes, 0, entryRawBytes.length);
                if (numOfBytesRead == -1)
                    break;
                // Decrypt the catalogue entry.
                CryptoUtility.decryptV2(entryRawBytes);
                int entryLength = 0; // Just a counter.

                // The name ends at the first zero byte or after 195 bytes, whichever comes first.
                while (entryLength < UpdateService.UPGCAT_ENTRY_FILENAME) {
                    if (entryRawBytes[entryLength] == 0)
                        break;
                    entryLength++;
                }
                filename = (new String(entryRawBytes, 0, entryLength)).toLowerCase();
                // The MD5 is taken as 32 characters starting right after the name field, and later
                // compared with CryptoUtility.generateMD5 output using equals().
                md5 = new String(entryRawBytes, UpdateService.UPGCAT_ENTRY_FILENAME, 32);
                // The size bytes 248 to 251 are read with byte 251 as the most significant, e.g.
                // bytes 00 10 00 00 give 0x1000 = 4096; signum 1 keeps the BigInteger
                // non-negative.
                dataSizeArray = new byte[]{entryRawBytes[UPGCAT_ENTRY - 5], entryRawBytes[UPGCAT_ENTRY - 6], entryRawBytes[UPGCAT_ENTRY - 7], entryRawBytes[UPGCAT_ENTRY - 8]};
                dataSize = new BigInteger(1, dataSizeArray).intValue();
                UpdateService.catalogue.add(new CatalogueEntry(filename, md5, dataSize));
            } catch (IOException ex) {
                Log.e(TAG, "InputStream ERROR: " + ex.getMessage() + '\n');
                break;
            }
        } // end For.
    } // end loadCatalogueEntries method.

    /**
     * Downloads the encrypted archive for one entry, decrypts it to a zip, extracts the entry, and
     * checks its MD5 before it overwrites fileToUpdate.
     */
    private boolean upgradeDatFile(File fileToUpdate, String filename, long fileToUpdateSizeWhileRegovery, long fileDatSize, String md5) {

        File fileUpgZipped;
        File fileUpdated;
        long availableSpaceInInternalStorage = 0;

        // Downloading specific compressed DAT file.
        File destinationDirAndFileZip = downloadFile(UPDATE_URL_FILEUPG, filename.toUpperCase() + UPGDAT_EXT);
        // A missing or empty download fails this entry before any local file is touched.
        if (destinationDirAndFileZip == null || !destinationDirAndFileZip.exists() || destinationDirAndFileZip.length() == 0)
            return false;

        // Free internal space minus the existing file's length must exceed the expected size, e.g.
        // 10 MB free, 2 MB existing and 5 MB expected gives 8 > 5, so the update proceeds.
        availableSpaceInInternalStorage = MemoryUtility.getAvailableInternalMemorySize() - fileToUpdateSizeWhileRegovery; // Updated avaliable memory size.
        if (availableSpaceInInternalStorage > fileDatSize) { // Could save ".zip" file into External or Internal storage directories.
            // READ Step: May read from files saved in the external storage cache directory.
            if (MemoryUtility.isExternalStorageWritable()) {
                fileUpgZipped = new File(getExternalCacheDir(), filename + ".zip");
                fileUpdated = new File(getExternalCacheDir(), filename);
            } else { // It uses the Internal storage.
                fileUpgZipped = new File(getCacheDir(), filename + ".zip");
                fileUpdated = new File(getCacheDir(), filename);
            } // end Else.
            // Decrypt downloaded ".CRT" file.
            try {
                // Each intermediate file is deleted as soon as the next step has produced its
                // output.
                CryptoUtility.decryptFileWithV2(destinationDirAndFileZip, fileUpgZipped);
                RemoveUtility.deleteFile(destinationDirAndFileZip);
                // Unzip downloaded ".ZIP" file.
                ZipUtility.unzipSpecificEntry(fileUpgZipped, filename, fileDatSize, fileUpdated);
                RemoveUtility.deleteFile(fileUpgZipped);
                // The check runs before the copy, so a corrupt or wrong file never reaches the
                // files directory.
                if (!CryptoUtility.generateMD5(fileUpdated).equals(md5)) {
                    RemoveUtility.deleteFile(fileUpdated);
                    return false;
                } // end If.
                // WRITE Step: Update malware DAT file.
                MemoryUtility.copyFile(fileUpdated, fileToUpdate);
                RemoveUtility.deleteFile(fileUpdated);
            } catch (IOException e) {
                Log.e(TAG, "ERROR: " + e.getMessage() + '\n');
                return false;
            } // end catch.
        } else {
            Log.e(TAG, "Not enough space in the Internal Storage to complete the update!" + '\n');
            return false;
        } // end Else.
        return true;
    } // end upgradeDatFile method.

    /**
     * Parses the version of latest DAT file set released on the update server.
     */
    public int checkCurrentSignaturesVersion() {

        int releaseVersion = -1;
        if (NetworkUtility.isConnected(this)) {
            HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(UPDATE_URL_LITE + UPDATE_PAGE_GETVERSION);
            String response;
            try {
                // Retrieve data from Web server.
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse != null) {
                    HttpEntity entity = httpResponse.getEntity();
                    if (entity != null) {
                        response = EntityUtils.toString(entity);
                        if (!response.equals(""))
                            try {
                                releaseVersion = Integer.parseInt(response.trim());
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "NumberFormatException: " + e.getMessage() + '\n');
                                return -1;
                            }
                    } // end If.
                } // end If.
            } catch (ClientProtocolException e) {
                Log.e(TAG, "ERROR: " + e.getMessage() + '\n');
            } catch (IOException e) {
                Log.e(TAG, "ERROR: " + e.getMessage() + '\n');
            } // end catch.
        } // end If.
        return releaseVersion;
    } // end checkCurrentSignaturesVersion method.

    /**
     * Allows to show some Toast messages to the user.
     */
    public void showToastMessageToTheUser(String textMessage) {
        if (!autoUpdate) {
            toastHandler.post(new ToastMessage(this.getApplicationContext(), textMessage, true));
            sendMessageToActivity();
        } // end If
    } // end showToastMessageToTheUser method.

    /**
     * Allows to show "Your software is up-to-date!" a Toast message to the user.
     */
    public void showUpToDateMessage() {

        Log.i(TAG, "VirIT Mobile Security is already up-to-date!" + '\n');
        isRunning = false; // Clears the 'isRunning' flag.
        showToastMessageToTheUser(this.getString(R.string.virit_liveupdate_uptodate));
    } // end showUpToDateMessage method.

    /**
     * Allows to show "No Internet Connectivity!" a Toast message to the user.
     */
    public void showNoInternetConnectivityMessage() {

        Log.e(TAG, "No Internet connectivity!" + '\n');
        isRunning = false; // Clears the 'isRunning' flag.
        showToastMessageToTheUser(this.getString(R.string.virit_liveupdate_neterror));
    } // end showNoInternetConnectivityMessage method.

    /**
     * Allows to show "No valid User Account Data" message to the user.
     */
    public void showNoInvalidUserAccountDataMessage() {

        Log.e(TAG, "Invalid username or serial number!" + '\n');
        isRunning = false; // Clears the 'isRunning' flag.
        showToastMessageToTheUser(this.getString(R.string.account_login_toast_nofield));
    } // end showNoInvalidUserAccountDataMessage method.

    /**
     * Allows to show "Update failed!" message to the user.
     */
    public void showUpdateFailedMessage() {

        Log.e(TAG, "Update failed!" + '\n');
        isRunning = false; // Clears the flag
        // A failed update shows the same text resource as a connectivity error.
        showToastMessageToTheUser(this.getString(R.string.virit_liveupdate_neterror));
    } // end showUpdateFailedMessage method.

    /**
     * Allows to enable Android Alarm Manager to start an update in 60 minutes.
     */
    public static void enableAlarmManager(Context context) {

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmManagerIntent = new Intent(context, UpdateService.class);
        alarmManagerIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        alarmManagerIntent.putExtra(UpdateService.EXTRA_UPDATE_AUTO, true);
        PendingIntent pendingUpdateIntent = PendingIntent.getService(context, 0, alarmManagerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmManager != null) {
            // Below API 23 a plain wake-up alarm is used; from API 23 the alarm is registered as
            // an alarm clock and as an exact alarm allowed while the device is idle.
            if (android.os.Build.VERSION.SDK_INT < 23)
                alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_HOUR, pendingUpdateIntent);
            else {
                alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_HOUR, pendingUpdateIntent), pendingUpdateIntent);
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_HOUR, pendingUpdateIntent);
            }
        } else
            Log.d("VirIT", "Error: Alarm Manager NULL UpdateService");
    } // end enableAlarmManager method.

    /**
     * Allows to disable Android Alarm Manager.
     */
    protected static void disableAlarmManager(Context context) {

        if (alarmManager == null)
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmManagerIntent = new Intent(context, UpdateService.class);
        PendingIntent pendingUpdateIntent = PendingIntent.getService(context, 0, alarmManagerIntent, 0);
        alarmManager.cancel(pendingUpdateIntent);
        // Also cancels a request-code-0 broadcast pending intent aimed at UpdateReceiver.
        alarmManager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(context, UpdateReceiver.class), 0));
    } // end disableAlarmManager method.
} // end UpdateService class.
