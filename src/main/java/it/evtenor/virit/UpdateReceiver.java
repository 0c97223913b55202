/*
 * Runs the update service on an hourly chain: each alarm broadcast to this receiver arms the next
 * one an hour ahead and then starts the service with the auto-update extra set to true.
 * ServicesManager calls the same static methods to arm the chain and to start the service outside
 * the hourly cycle.
 */
package it.evtenor.virit;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import it.evtenor.virit.liveupdate.UpdateService;

import java.util.Calendar;

public class UpdateReceiver extends BroadcastReceiver {
    public static final String EXTRA_UPDATE_AUTO = "VIRIT_UPDATE_AUTO";
    private static final String TAG = "VirIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Re-arming first keeps the chain going even if the start below fails.
        enableAlarmManager(context);
        launchUpdateService(context);
    }

    public static void launchUpdateService(Context context) {
        Intent service = new Intent(context, UpdateService.class);
        service.addFlags(Intent.FLAG_FROM_BACKGROUND);
        service.putExtra(EXTRA_UPDATE_AUTO, true);

        try {
            // da Android 8 prova startService, altrimenti startForegroundService
            if (Build.VERSION.SDK_INT >= 26) {
                // From API 26, startService from the background can throw IllegalStateException.
                // The fallback, startForegroundService, requires the started service to call
                // startForeground shortly afterwards.
                try {
                    context.startService(service);
                } catch (Throwable throwable) {
                    Log.d(TAG, throwable.getMessage());
                    try {
                        ContextCompat.startForegroundService(context, service);
                    } catch (Throwable t) {
                        Log.d(TAG, t.getMessage());
                    }
                }
            } else {
                context.startService(service);
            }
        } catch (Throwable throwable) {
            Log.d(TAG, throwable.getMessage());
        }
    }

    public static void enableAlarmManager(Context context) {
        Intent intent = new Intent(context, UpdateReceiver.class);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ServicesManager also uses request code 0, but its intent targets a different receiver
        // class, so the two PendingIntents and their alarms stay separate.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (alarm != null) {
            // INTERVAL_HOUR is 3,600,000 ms, so the next broadcast is due one hour after now.
            long timeToRevive = (Calendar.getInstance().getTimeInMillis()) + AlarmManager.INTERVAL_HOUR;

            if (android.os.Build.VERSION.SDK_INT < 23) {
                alarm.set(AlarmManager.RTC_WAKEUP, timeToRevive, pintent);
            } else {
                // From API 23 the alarm is allowed to fire while the device is idle.
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timeToRevive, pintent);
                alarm.setAlarmClock(new AlarmManager.AlarmClockInfo(timeToRevive, pintent), pintent);
            }
        } else {
            Log.d(TAG, "Error: Alarm Manager NULL UpdateService");
        }
    }
}
