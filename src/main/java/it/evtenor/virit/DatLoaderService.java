/*
 * Loads the dat signature files in the background as an IntentService, started through launch with
 * a flag that says whether the files must first be copied into internal storage. On API 26 and
 * above, each start posts a minimal notification and enters the foreground, and onHandleIntent
 * leaves the foreground before doing the work. If loading fails, an ErrorAlert activity is opened
 * in a new task.
 */
package it.evtenor.virit;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import it.evtenor.virit.signatures.DatUtility;
import it.evtenor.virit.ui.ErrorAlert;

public class DatLoaderService extends IntentService {
    private static final String TAG = "VirIT";
    /**
     * Extra key for the boolean read in onHandleIntent; when the extra or the bundle is absent the
     * value is false, so only a plain load runs.
     */
    public static final String EXTRA_LOADER_UPGRADE = "VIRIT_LOADER_UPDATE";

    public DatLoaderService() {
        super("DatLoaderService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started through startForegroundService must call startForeground soon after,
        // at every start, also one that comes while an earlier intent is handled and onCreate
        // does not run again. Doing it here covers that before the intent's work begins.
        if (Build.VERSION.SDK_INT >= 26) {
            //recupero il servizio all'interno della barra di stato
            String channelId = createNotificationChannel(getApplicationContext());
            Notification.Builder notification = new Notification.Builder(getApplicationContext(), channelId);
            notification.setContentTitle("VirIT")
                    .setContentText("VirIT is updating...")
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setOngoing(false);
            // Every start uses the same id 1, so repeated starts replace the same notification
            // instead of stacking new ones.
            startForeground(1, notification.build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @RequiresApi(26)
    private String createNotificationChannel(Context context){
        // The builder in onStartCommand uses this same id. The platform accepts creating a channel
        // that already exists with this id, so calling this on every start does not fail.
        String channelId = "VirIT DatLoader";
        NotificationChannel channelService =
                new NotificationChannel(channelId, "Scan DatLoader Service", NotificationManager.IMPORTANCE_MIN);
        channelService.setSound(null, null); //non suona
        channelService.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        channelService.enableVibration(false);
        channelService.enableLights(false);
        channelService.setBypassDnd(false);
        channelService.setShowBadge(false);

        try {
            NotificationManager serviceNotification =(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            serviceNotification.createNotificationChannel(channelService);
        } catch (NullPointerException e) {
            Log.d(TAG,"ERROR: Notification Channel");
        }
        return channelId;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (Build.VERSION.SDK_INT >= 26) {
            // Passing true also removes the notification, so it is visible only between the start
            // and the moment handling begins.
            stopForeground(true);
        }

        //Quando Android lancia lo start di un'altra classe, i parametri si recuperano come segue
        Bundle datIntentBundle = intent.getExtras();
        boolean loaderUpgrade = false;
        if (datIntentBundle != null) {
            loaderUpgrade = datIntentBundle.getBoolean(EXTRA_LOADER_UPGRADE, false);
        }

        try {
            boolean success = false;
            // With an upgrade, loading runs only if the copy into internal storage succeeded; a
            // failed copy leaves success false and leads to the error alert.
            if (loaderUpgrade) {
                boolean saveDone = DatUtility.saveDatFilesIntoInternalStorage(this);
                if (saveDone) {
                    success = DatUtility.loadDatFiles(this);
                }
            } else {
                success = DatUtility.loadDatFiles(this);
            }
            if (!success) {
                Intent launchErrorAlertActivity = new Intent(this, ErrorAlert.class);
                // NEW_TASK is required to start an activity from a service context, and
                // MULTIPLE_TASK lets each failure open its own task.
                launchErrorAlertActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(launchErrorAlertActivity);
            }
        } catch (NullPointerException npe) {
            Log.d(TAG, "DatLoaderService: " + npe.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This repeats the stop done in onHandleIntent, so the foreground state is also dropped
        // when the service is destroyed.
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        }
    }

    public static void launch(Context context, boolean loaderUpgrade) {
        final Intent startIntent = new Intent(context, DatLoaderService.class);
        startIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        startIntent.putExtra(EXTRA_LOADER_UPGRADE, loaderUpgrade);
        // On API 26+, startService from the background can throw. The fallback
        // startForegroundService relies on onStartCommand calling startForeground.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                // Any Throwable from either start is caught and only logged, so on API 26 and
                // above launch never throws to its caller.
                context.startService(startIntent);
            } catch (Throwable throwable) {
                Log.d(TAG, throwable.getMessage());
                try {
                    ContextCompat.startForegroundService(context, startIntent);
                } catch (Throwable foregroundThrowable) {
                    Log.d(TAG, foregroundThrowable.getMessage());
                }
            }
        } else {
            // Below API 26 there is no fallback, and an exception from startService reaches the
            // caller.
            context.startService(startIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses any binding.
        return null;
    }

}
