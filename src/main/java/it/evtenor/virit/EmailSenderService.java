/*
 * Sends a message and attachments through a remote web form, and retries later when that fails.
 * Each start intent's extras are queued as one message to a background handler thread. That thread
 * builds a multipart POST, sends it, and checks the reply text. With no file path, it attaches a
 * zip of two text reports on installed and running apps; with a path, it attaches either the dex
 * entry of a large zip or an encrypted copy of the file. When sending fails or there is no
 * connectivity, the same request is set to start this service again an hour later with the auto
 * flag on, which suppresses toasts.
 */
package it.evtenor.virit;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.SmartAnalyser;
import it.evtenor.virit.ui.ToastMessage;
import it.evtenor.virit.utilities.CryptoUtility;
import it.evtenor.virit.utilities.LogUtility;
import it.evtenor.virit.utilities.MemoryUtility;
import it.evtenor.virit.utilities.NetworkUtility;
import it.evtenor.virit.utilities.RemoveUtility;
import it.evtenor.virit.utilities.ZipUtility;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Started service only; binding returns null, so all work arrives through onStartCommand and runs
 * on the handler thread created in onCreate.
 */
public class EmailSenderService extends Service {

    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes. A zip above this size is cut down to its dex entry; e.g.
     * an 8 MB APK sends only that entry, while a 3 MB APK or an 8 MB non-zip file is sent whole,
     * encrypted.
     */
    private static final int WEBMAIL_ATTACHMENT_MAX_SIZE = 5 *1024 *1024; // 5Mb
    private static final String APK_ENTRY_MANIFEST = "AndroidManifest.xml";
    /**
     * Entry copied out of an oversized zip before it is attached.
     */
    private static final String APK_ENTRY_DEX = "classes.dex";
    private static final String APK_ENTRY_CERT = "META-INF/CERT.RSA";
    /**
     * Endpoint of every POST built in handleMessage.
     */
    private static final String WEBMAIL_FORM_PAGE = "http://webmail.example/tools/sendwebmailto.asp";
    /**
     * The trimmed response body must equal this text exactly for the send to count as done; any
     * other text, an empty body or an exception leads to a rescheduled retry.
     */
    private static final String WEBMAIL_FORM_RESPONSE = "MAIL INVIATA";
    private static final String WEBMAIL_FORM_DEFAULT_SENDER = "sender@mail.example";
    /**
     * Also the base of the false-positive subject that handleMessage compares against to pick its
     * success toast.
     */
    private static final String WEBMAIL_FORM_DEFAULT_SUBJECT = "VirIT Mobile Security";
    private static final String TAG = "VirITWebMail";
    /**
     * Name of the running/startup/permission report inside the zip written by createAppsListFiles.
     */
    private static final String LOGFILE_STARTUP_APPS = "app_startup.txt";
    /**
     * Name of the full installed-apps report inside the same zip.
     */
    private static final String LOGFILE_INSTALLED_APPS = "app_installate.txt";
    /**
     * Fixed name, so each apps report overwrites the zip left by the previous one in the same
     * directory.
     */
    private static final String LOGFILE_APPS_LIST = "lista_app.zip";

    /**
     * True marks an automatic or retried send: no toasts, and "[AUTO] " is prefixed to the subject
     * on that run.
     */
    public static final String EXTRA_WEBMAIL_AUTO = "VIRIT_WEBMAIL_AUTO";
    public static final String EXTRA_WEBMAIL_SENDER = "VIRIT_WEBMAIL_SENDER";
    public static final String EXTRA_WEBMAIL_RECIPIENT = "VIRIT_WEBMAIL_RECIPIENT";
    public static final String EXTRA_WEBMAIL_SUBJECT = "VIRIT_WEBMAIL_SUBJECT";
    public static final String EXTRA_WEBMAIL_BODY = "VIRIT_WEBMAIL_BODY";
    /**
     * Path of the file to send; an empty value switches handleMessage to the apps-report mode.
     */
    public static final String EXTRA_WEBMAIL_FILE = "VIRIT_WEBMAIL_FILE";

    /**
     * Obtained again on each rescheduleSending call before it is used.
     */
    private static AlarmManager alarmManager;

    /**
     * These six fields are overwritten from each message's extras; the single looper thread runs
     * one message at a time, so a message's values are used and written back into any retry intent
     * before the next message replaces them.
     */
    private String suspiciousFileDir;
    private String emailRecipient;
    private String emailSender;
    private String emailSubject;
    private String emailBody;
    private boolean autoSender;

    /**
     * Set once in onCreate; every message goes to this looper's thread.
     */
    private Looper serviceLooper;
    private ServiceHandler serviceHandler;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        /**
         * Bound to the HandlerThread's looper, so handleMessage and its blocking network call run
         * off the main thread.
         */
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {

            // Each request's own extras, handed on with its message
            Bundle extras = (Bundle) msg.obj;
            // Defaults apply to any key the request left out; a missing auto flag means a
            // user-initiated send that may show toasts.
            autoSender = extras.getBoolean(EXTRA_WEBMAIL_AUTO, false);
            emailSender = extras.getString(EXTRA_WEBMAIL_SENDER, WEBMAIL_FORM_DEFAULT_SENDER);
            emailRecipient = extras.getString(EXTRA_WEBMAIL_RECIPIENT, "recipient@mail.example");
            emailSubject = extras.getString(EXTRA_WEBMAIL_SUBJECT, WEBMAIL_FORM_DEFAULT_SUBJECT);
            emailBody = extras.getString(EXTRA_WEBMAIL_BODY, "");
            // An empty string, given or defaulted, selects the apps-report branch below.
            suspiciousFileDir = extras.getString(EXTRA_WEBMAIL_FILE, "");
            if (autoSender) {
                // The prefix is applied to the field, which is later written back into a retry
                // intent.
                emailSubject = "[AUTO] " + emailSubject;
            }

            // Uses the Apache HTTP Client for the POST request
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(WEBMAIL_FORM_PAGE);

            MultipartEntityBuilder multipartEntity = MultipartEntityBuilder.create();
            // Browser-compatible multipart encoding, as an HTML form upload would produce.
            multipartEntity.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            // sendApps records which branch ran, so the cleanup at the end deletes only that
            // branch's temporary files; count numbers the file parts.
            boolean sendApps = false;
            int count = 0;
            File dexFile = null, tmp = null, lista = null;
            // The assignment inside the condition both stores the mode and chooses the branch.
            if (sendApps = suspiciousFileDir.equals("")) {
                // Creo i file di log delle applicazioni nel dispositivo
                lista = createAppsListFiles();
                // createAppsListFiles returns null on failure; the zip is attached only when it
                // exists and is non-empty.
                if  (lista!=null && lista.exists() && lista.length()>0) {
                    FileBody fileBody = new FileBody(lista);
                    // The first part is named "filedaspedire0;nomefile="; the post-increment makes
                    // the next part use index 1.
                    multipartEntity.addPart("filedaspedire" + (count++) + ";nomefile=", fileBody);
                }
            }
            else {
                // prendo il file del virus
                try {
                    // The path comes from the request as given; nothing checks that it exists.
                    File file = new File(suspiciousFileDir);

                    // A directory path attaches no file part, but the text fields and log file are
                    // still posted.
                    if (! file.isDirectory()) {

                        // Both conditions are needed for extraction: a large non-zip file and any
                        // small file both fall to the encrypted-copy branch.
                        if ((file.length() > WEBMAIL_ATTACHMENT_MAX_SIZE) && (ZipUtility.isAZipFile(file))) {
                            // The temporary dex goes to external storage when writable, else to
                            // internal storage; either way it is deleted at the end.
                            if (MemoryUtility.isExternalStorageWritable()) {
                                dexFile = MemoryUtility.createExternalTempFile(EmailSenderService.this, "suspicious-classes", ".dex");
                                CryptoUtility.extractZipEntry(file, APK_ENTRY_DEX, dexFile);
                            } else {
                                dexFile = MemoryUtility.createTempFile(EmailSenderService.this, "suspicious-classes", ".dex");
                                CryptoUtility.extractZipEntry(file, APK_ENTRY_DEX, dexFile);
                            }

                            // If extraction produced nothing, e.g. no such entry, no file part is
                            // added for this request.
                            if (dexFile.exists() && dexFile.length() > 0) {
                                FileBody fileBody = new FileBody(dexFile);
                                multipartEntity.addPart("filedaspedire" + (count++) + ";nomefile=", fileBody);
                            }
                        } else {
                            if (MemoryUtility.isExternalStorageWritable()) {
                                tmp = MemoryUtility.createExternalTempFile(EmailSenderService.this, "suspicious", ".apk");
                            } else {
                                tmp = MemoryUtility.createTempFile(EmailSenderService.this, "suspicious", ".apk");
                            }
                            // The file is encrypted into the temporary copy, and only that copy is
                            // attached in this branch.
                            CryptoUtility.encryptFileWithV2(file, tmp);
                            FileBody fileBody = new FileBody(tmp);
                            multipartEntity.addPart("filedaspedire" + (count++) + ";nomefile=", fileBody);
                        }
                    }
                }
                catch (IOException e) {
                    // A failure here is only logged; the POST still goes out with whatever parts
                    // were added before it.
                    Log.e(TAG, "ERROR: " + e.getMessage() + "\n");
                }
            }

            // An empty string means there is no log file to attach.
            String logFile = LogUtility.getLogFile(EmailSenderService.this);
            if (!logFile.equals("")) {
                File log = new File(logFile);
                if (log.exists() && log.length()>0) {
                    FileBody fileBody = new FileBody(log);
                    // count is read without increment: with one file part before it, the log
                    // becomes "filedaspedire1"; with none, "filedaspedire0".
                    multipartEntity.addPart("filedaspedire" +count +";nomefile=", fileBody);
                }
            }

            // Form fields for sender, recipient, subject and body, filled from the fields set at
            // the top of this method.
            multipartEntity.addTextBody("mittente", emailSender);
            multipartEntity.addTextBody("destinatario", emailRecipient);
            multipartEntity.addTextBody("oggetto", emailSubject);
            multipartEntity.addTextBody("descrizione", emailBody);
            HttpEntity buildEntity = null;
            try {
                // A failure to build is logged and leaves buildEntity null.
                buildEntity = multipartEntity.build();
            }
            catch(Throwable e) {
                Log.d(TAG, "Error http client apache - " +e.getMessage());
            }

            ProgressiveEntity myEntity = new ProgressiveEntity(buildEntity);

            httppost.setEntity(myEntity);

            // execute HTTP post request
            HttpResponse response;
            boolean sent = false;
            try {

                // Blocks the handler thread until the server answers or the client throws; later
                // messages wait in the queue.
                response = httpclient.execute(httppost);

                String text = "";
                if (response != null) {
                    // Trimmed so that surrounding whitespace in the reply does not break the exact
                    // comparison below.
                    text = EntityUtils.toString(response.getEntity()).trim();
                    Log.d(TAG, "Response: " + text);
                }

                // Only this exact match sets sent; it is the sole way to avoid the retry below.
                if (text.equals(WEBMAIL_FORM_RESPONSE)) {
                    sent = true;
                    if (!autoSender) {
                        // The default subject followed by ": FALSO POSITIVO!" gets its own toast
                        // text; any other subject gets the generic sent toast.
                        if(emailSubject.equals(WEBMAIL_FORM_DEFAULT_SUBJECT + ": FALSO POSITIVO!")) {
                            new Handler().post(new ToastMessage(EmailSenderService.this, getString(R.string.viritexp_log_toast_falsepositive), false));
                        } else {
                            new Handler().post(new ToastMessage(EmailSenderService.this, getString(R.string.webmail_toast_sent), false));
                        }
                        Log.d(TAG, "Email sent!");
                    }
                }
                else {

                    // Failed automatic sends stay silent; only user-initiated ones show the error
                    // toast.
                    if (!autoSender) {
                        new Handler().post(new ToastMessage(EmailSenderService.this, getString(R.string.webmail_toast_error), false));
                        Log.e(TAG, "Could NOT send the email!");
                    }
                }
            } catch (ClientProtocolException e) {
                // All exception paths leave sent false, so the request is rescheduled below.
                Log.e(TAG, "ERROR: " + e.getMessage() + "\n");
            } catch (IOException e) {
                Log.e(TAG, "ERROR: " + e.getMessage() + "\n");
            }
            catch(Throwable e) {
                Log.d(TAG, "Error http client apache - " +e.getMessage());
            }

            // The retry intent is rebuilt from the current fields, so it carries the subject as
            // used on this run, including any "[AUTO] " prefix.
            if (!sent) {
                // Problemi durante l'invio: poi riprovo più tardi (in SCHEDULE)
                Intent intent = new Intent(EmailSenderService.this, EmailSenderService.class);
                // Marks the retry as coming from the background rather than from a user action.
                intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
                // Forces the retry into automatic mode so it shows no toasts.
                intent.putExtra(EXTRA_WEBMAIL_AUTO, true);
                intent.putExtra(EXTRA_WEBMAIL_SENDER, emailSender);
                intent.putExtra(EXTRA_WEBMAIL_RECIPIENT, emailRecipient);
                intent.putExtra(EXTRA_WEBMAIL_SUBJECT, emailSubject);
                intent.putExtra(EXTRA_WEBMAIL_BODY, emailBody);
                intent.putExtra(EXTRA_WEBMAIL_FILE, suspiciousFileDir);
                rescheduleSending(intent);
            }

            // Cleanup by branch: the temporary dex and encrypted copy in file mode, the report zip
            // in apps mode; the source file and the log file are left in place.
            if (!sendApps) {
                if (dexFile != null && dexFile.exists()) {
                    RemoveUtility.deleteFile(dexFile);
                }
                if (tmp != null && tmp.exists()) {
                    RemoveUtility.deleteFile(tmp);
                }
            }
            else {
                if (lista != null && lista.exists()) {
                    RemoveUtility.deleteFile(lista);
                }
            }

            // Stop the service using the startId, so that we don't stop
            // the service in the middle of handling another job
            stopSelf(msg.arg1);
        }
    }

    /**
     * Runs once per service instance, before the first onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Start up the thread running the service. Note that we create a
        // separate thread because the service normally runs in the process's
        // main thread, which we don't want to block. We also make it
        // background priority so CPU-intensive work will not disrupt our UI.
        HandlerThread thread = new HandlerThread("EmailSenderService", Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper, which waits for the thread's looper to be
        // ready.
        thread.start();

        // Get the HandlerThread's Looper and use it for our Handler
        serviceLooper = thread.getLooper();
        // All later requests are handed to this handler, so they are processed one at a time in
        // arrival order.
        serviceHandler = new ServiceHandler(serviceLooper);
    }

    /**
     * Queues a send when connected; otherwise tells the user, unless the request is automatic, and
     * reschedules the request an hour later.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // After a sticky restart the intent can be null; then nothing is queued and nothing is
        // rescheduled.
        if (intent != null) {

            Bundle extras = intent.getExtras();
            // A start with no extras is ignored and not passed on to stopSelf.
            if (extras != null) {

                // Connectivity is checked before queueing, so an offline request is deferred
                // instead of attempted.
                if (NetworkUtility.isConnected(this)) {

                    // Send a message to the service
                    //
                    // For each start request, send a message to start a job and deliver the
                    // start ID so we know which request we're stopping when we finish the job
                    Message msg = serviceHandler.obtainMessage();
                    // The start ID rides in arg1 so handleMessage can stop the service only if no
                    // later request has started it since.
                    msg.arg1 = startId;
                    // The whole extras Bundle is handed over as the message payload and read back
                    // in handleMessage.
                    msg.obj = extras;
                    serviceHandler.sendMessage(msg);

                } else {

                    // No connectivity
                    if (!extras.getBoolean(EXTRA_WEBMAIL_AUTO, false)) {
                        // The toast is shown only for user-initiated requests; automatic retries
                        // stay silent.
                        new Handler().post(new ToastMessage(this, getString(R.string.webmail_toast_error_noconnectivity), true));
                        Log.e(TAG, "No Internet connectivity...");
                    }

                    // riprovo più tardi (in SCHEDULE)
                    intent.putExtra(EXTRA_WEBMAIL_AUTO, true);
                    // The original intent, now flagged as automatic, is reused as it came in.
                    rescheduleSending(intent);
                }
            }
        }

        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    /**
     * Builds two text reports of user and system apps, writes them as two entries of one zip, and
     * returns that file, or null when there is no PackageManager or the file cannot be opened or
     * closed.
     */
    public File createAppsListFiles() {
        File finale = null;
        PackageManager pm = getPackageManager();

        if (pm != null) {

            // User apps fill the user lists and system apps fill the system lists; risky is
            // checked only for user apps.
            List<App> allApps = new ArrayList<>();
            List<App> systemApps = new ArrayList<>();
            List<App> riskyApps = new ArrayList<>();
            List<App> userStartupApps = new ArrayList<>();
            List<App> systemStartupApps = new ArrayList<>();
            List<App> userSmsApps = new ArrayList<>();
            List<App> systemSmsApps = new ArrayList<>();
            List<App> userCallApps = new ArrayList<>();
            List<App> systemCallApps = new ArrayList<>();
            List<App> userInternetApps = new ArrayList<>();
            List<App> systemInternetApps = new ArrayList<>();
            List<App> userRunningApps = new ArrayList<>();
            List<App> systemRunningApps = new ArrayList<>();

            // Lists every installed application; each becomes an App used for the category checks.
            List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            if (packages != null && !packages.isEmpty()) {
                for (ApplicationInfo packageInfo : packages) {
                    if (packageInfo != null) {
                        // Entries with an empty package name are skipped.
                        if (!packageInfo.packageName.equals("")) {
                            final App newapp = new App(pm, packageInfo.packageName, false);
                            // System apps go to systemApps and user apps to allApps, so each app
                            // appears in exactly one of the two full lists.
                            if (newapp.isASystemApp()) {
                                systemApps.add(newapp);
                                // Apps with no permissions appear only in the full installed list,
                                // never in a category section.
                                if (!newapp.getPermissions().isEmpty()) {
                                    if (newapp.isInStartup()) {
                                        systemStartupApps.add(newapp);
                                    }
                                    if (newapp.sendsSMS()) {
                                        systemSmsApps.add(newapp);
                                    }
                                    if (newapp.makesPhoneCalls()) {
                                        systemCallApps.add(newapp);
                                    }
                                    if (newapp.usesInternet()) {
                                        systemInternetApps.add(newapp);
                                    }
                                }
                            } else {
                                allApps.add(newapp);
                                if (!newapp.getPermissions().isEmpty()) {
                                    // Only user apps with permissions are passed to the analyser;
                                    // a true result lists them as potentially dangerous.
                                    if (SmartAnalyser.analyse(this, newapp)) {
                                        riskyApps.add(newapp);
                                    }
                                    if (newapp.isInStartup()) {
                                        userStartupApps.add(newapp);
                                    }
                                    if (newapp.sendsSMS()) {
                                        userSmsApps.add(newapp);
                                    }
                                    if (newapp.makesPhoneCalls()) {
                                        userCallApps.add(newapp);
                                    }
                                    if (newapp.usesInternet()) {
                                        userInternetApps.add(newapp);
                                    }
                                }
                            }
                        }
                    }
                }

                // Each category list is sorted with mode 1; the two full lists are sorted with
                // mode 1 and then mode 2, and the final order comes from App.sort.
                App.sort(riskyApps, 1);
                App.sort(userStartupApps, 1);
                App.sort(systemStartupApps, 1);
                App.sort(systemSmsApps, 1);
                App.sort(userSmsApps, 1);
                App.sort(systemCallApps, 1);
                App.sort(userCallApps, 1);
                App.sort(systemInternetApps, 1);
                App.sort(userInternetApps, 1);

                App.sort(allApps, 1);
                App.sort(systemApps, 1);
                App.sort(allApps, 2);
                App.sort(systemApps, 2);
            }

            // ACTIVITY
            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
                if (processes != null && !processes.isEmpty()) {
                    for (ActivityManager.RunningAppProcessInfo pi : processes) {
                        if (pi != null) {
                            // One process can host several packages; each package name is checked
                            // on its own.
                            if (pi.pkgList != null && pi.pkgList.length > 0) {
                                for (String s : pi.pkgList) {
                                    if (s != null && !s.equals("")) {
                                        App a = new App(pm, s, true);
                                        if (a.isASystemApp()) {
                                            // contains relies on App equality, so a package
                                            // running in several processes is listed once only as
                                            // far as that equality matches.
                                            if (!systemRunningApps.contains(a)) {
                                                systemRunningApps.add(a);
                                            }
                                        } else {
                                            if (!userRunningApps.contains(a)) {
                                                userRunningApps.add(a);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    App.sort(userRunningApps, 1);
                    App.sort(systemRunningApps, 1);
                }
            }

            // First report: a [USER] block with six sections, then a [SYSTEM] block with five;
            // system apps have no potentially-dangerous section.
            String log = "[USER]\n";

            // ------------------------
            //    [POTENZIALMENTE PERICOLOSE]
            // ------------------------
            log += "\t[POTENZIALMENTE PERICOLOSE]\n";
            for (App app:riskyApps) {
                if (app != null) {
                    // Category sections use lineLog(true); the installed-apps report uses
                    // lineLog(false).
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [ESECUZIONE]
            // ------------------------
            log += "\n\t[ESECUZIONE]\n";
            for (App app: userRunningApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [AVVIO AUTOMATICO]
            // ------------------------
            log += "\n\t[AVVIO AUTOMATICO]\n";
            for (App app:userStartupApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [INVIO SMS]
            // ------------------------
            log += "\n\t[INVIO SMS]\n";
            for (App app:userSmsApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [CHIAMATE IN USCITA]
            // ------------------------
            log += "\n\t[CHIAMATE IN USCITA]\n";
            for (App app:userCallApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [INTERNET]
            // ------------------------
            log += "\n\t[INTERNET]\n";
            for (App app:userInternetApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }

            // Long rule separating the user block from the system block.
            log += "\n--------------------------------------------------------------------------------------------------------------------------------\n";

            log += "\n[SYSTEM]\n";

            // ------------------------
            //    [ESECUZIONE]
            // ------------------------
            log += "\t[ESECUZIONE]\n";
            for (App app:systemRunningApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [AVVIO AUTOMATICO]
            // ------------------------
            log += "\n\t[AVVIO AUTOMATICO]\n";
            for (App app:systemStartupApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [INVIO SMS]
            // ------------------------
            log += "\n\t[INVIO SMS]\n";
            for (App app:systemSmsApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [CHIAMATE IN USCITA]
            // ------------------------
            log += "\n\t[CHIAMATE IN USCITA]\n";
            for (App app:systemCallApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }
            log += "\n\t----------------------------------------------------------------\n";

            // ------------------------
            //    [INTERNET]
            // ------------------------
            log += "\n\t[INTERNET]\n";
            for (App app:systemInternetApps) {
                if (app != null) {
                    log += "\t\t- " +app.lineLog(true) +"\n";
                }
            }

            // Second report: every user app, then every system app, with no category filtering.
            String installedAppsLog = "[USER]\n";
            for (App app:allApps) {
                if (app != null) {
                    installedAppsLog += "\n\t- " +app.lineLog(false) +"\n";
                }
            }
            installedAppsLog += "\n----------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------\n";
            installedAppsLog += "\n[SYSTEM]\n";
            for (App app:systemApps) {
                if (app != null) {
                    installedAppsLog += "\n\t- " +app.lineLog(false) +"\n";
                }
            }

            try {

                File file;
                FileOutputStream fileOutputStream;

                // Written to external storage when writable, else internal; the same name replaces
                // any earlier zip there.
                if (MemoryUtility.isExternalStorageWritable()) {
                    file = new File(getExternalFilesDir(null), LOGFILE_APPS_LIST);
                } else {
                    file = new File(getFilesDir(), LOGFILE_APPS_LIST);
                }

                fileOutputStream = new FileOutputStream(file);
                ZipOutputStream zipos = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
                try {
                    zipos.putNextEntry(new ZipEntry(LOGFILE_STARTUP_APPS));
                    // getBytes uses the platform default charset for the entry text.
                    byte bytes[] = log.getBytes();
                    zipos.write(bytes, 0, bytes.length);
                    zipos.closeEntry();

                    zipos.putNextEntry(new ZipEntry(LOGFILE_INSTALLED_APPS));
                    bytes = installedAppsLog.getBytes();
                    zipos.write(bytes, 0, bytes.length);
                    zipos.closeEntry();
                } catch (IOException e) {
                    // An error while writing entries is only logged; the file is still returned
                    // after close.
                    Log.e(TAG, "ZipOutputStream ERROR: " + e.getMessage() + "\n");
                } finally {
                    // Closing finishes the zip archive; an exception here reaches the outer catch
                    // and the method returns null.
                    zipos.close();
                }

                // Set only after the zip is closed without exception.
                finale = file;
            }
            catch (IOException e) {
                Log.e(TAG, "File ERROR: " + e.getMessage() + "\n");
            }
        }

        return finale;
    }

    /**
     * Sets a one-shot alarm that starts this service again with the given intent, which goes back
     * through onStartCommand and its connectivity check.
     */
    public void rescheduleSending(Intent intent) {

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // A request code of its own, so that each email keeps its own intent and alarm
        PendingIntent pintent = PendingIntent.getService(this, (int) System.nanoTime(), intent, 0);

        // La chiamata al service avverrà tra un'ora
        Calendar calendar = Calendar.getInstance();

        // RTC_WAKEUP uses wall-clock time and wakes the device; e.g. a failure at 10:00 schedules
        // a retry at about 11:00.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis() +AlarmManager.INTERVAL_HOUR, pintent);

    }

}
