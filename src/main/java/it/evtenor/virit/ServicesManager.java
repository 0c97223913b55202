/*
 * Keeps the app's background services running through a one-shot 20-minute alarm that broadcasts
 * back to this receiver, which re-arms it each time. On each broadcast it asks the activity
 * manager which of the four services are running and starts or schedules only the missing ones.
 * Startup code and the periodic check share these entry points, and launchAllServices also paces
 * the update service with a counter kept in the default shared preferences. Each start attempt has
 * its own try block, so a refused start is logged and the remaining services are still tried.
 */
package it.evtenor.virit;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import it.evtenor.virit.liveupdate.UpdateService;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.monitor.WebFilterService;
import it.evtenor.virit.network.NetworkMonitorService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ServicesManager extends BroadcastReceiver {
    /**
     * Multiplied by 60000 below, so 20 gives 1,200,000 ms between checks.
     */
    private static final int timeoutRepeating = 20; // default 20minutes
    private static final String TAG = "VirIT: ServiceManager";

    /**
     * The alarm is re-armed before the services are launched, so the next check is already
     * scheduled whatever happens during the launch.
     */
    @Override
    public void onReceive(Context context, android.content.Intent intent) {
        // every 20minutes check if all VirIT services are running
        enableAlarmServicesManager(context);

        // start all VirIT services, if they aren't already running
        launchAllServices(context, true);
    }

    // programma un allarme che rilancia questo receiver
    // dopo 20 minuti
    public static void enableAlarmServicesManager(Context context) {
        Intent intent = new Intent(context, ServicesManager.class);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Counts each arming of the alarm under "ServiceManager" in the default preferences.
        int count = settings.getInt("ServiceManager", 0);
        count++;
        editor.putInt("ServiceManager", count);
        editor.apply();
        // Request code 0 with FLAG_UPDATE_CURRENT and the same target intent yields the same
        // PendingIntent each time, so a new alarm replaces the pending one instead of adding a
        // second.
        PendingIntent pintent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (alarm != null) {
            // The alarm fires once, not repeatedly; the chain continues only because onReceive
            // calls this method again. From API 23 setExactAndAllowWhileIdle lets it fire while
            // the device is idle.
            if (Build.VERSION.SDK_INT < 23) {
                alarm.set(AlarmManager.RTC_WAKEUP, (Calendar.getInstance().getTimeInMillis() + (timeoutRepeating * 60000)), pintent);
            } else {
                alarm.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (Calendar.getInstance().getTimeInMillis() + (timeoutRepeating * 60000)), pintent);
            }
        } else {
            // No next check is scheduled here; only a later call to this method arms one.
            Log.d("VirIT", "Error: Alarm Manager NULL");
        }
    }

    // Lancia tutti i servizi di VirIT. Se sono gia in esecuzione non fa nulla.
    public static void launchAllServices(Context context, boolean startUpdateService) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = settings.edit();
        // Counts calls to this method under "ServiceManager_ls"; the same editor is used again for
        // the update counter further down.
        int count = settings.getInt("ServiceManager_ls", 0);
        count++;
        editor.putInt("ServiceManager_ls", count);
        editor.apply();

        // Each flag stays false unless an exact class-name match is found, so with a null
        // ActivityManager all four services count as stopped and every start is attempted.
        boolean appMonitorServiceRunning = false;
        boolean webFilterServiceRunning = false;
        boolean autoUpdateServiceRunning = false;
        boolean networkServiceRunning = false;

        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<String> viritService = new ArrayList<>();
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service != null) {
                    // The case-sensitive "virit" substring gathers the app's own service names
                    // only for the debug log after the loop.
                    if (service.service.getClassName().contains("virit")) {
                        viritService.add(service.service.getClassName());
                    }
                    // Matching uses the full class name, so a service class that is moved or
                    // renamed will always look stopped and will be started again on every check.
                    if (service.service.getClassName().compareTo("it.evtenor.virit.monitor.AppMonitorService") == 0) {
                        appMonitorServiceRunning = true;
                    } else if (service.service.getClassName().compareTo("it.evtenor.virit.monitor.WebFilterService") == 0) {
                        webFilterServiceRunning = true;
                    } else if (service.service.getClassName().compareTo("it.evtenor.virit.liveupdate.UpdateService") == 0) {
                        autoUpdateServiceRunning = true;
                    } else if (service.service.getClassName().compareTo("it.evtenor.virit.network.NetworkMonitorService") == 0) {
                        networkServiceRunning = true;
                    }
                }
            }
            Log.d("Virit", viritService.toString());
        }

        // This service is started whenever it is missing; the other three first check their own
        // isEnabled setting.
        if (!appMonitorServiceRunning) {
            try {
                AppMonitorService.launchService(context, true);
            } catch (Throwable throwable) {
                Log.d(TAG, "Not allowed to start AppMonitorService.launchService");
            }
        }

        // The second argument differs from the AppMonitorService call just above.
        if (!webFilterServiceRunning) {
            if (WebFilterService.isEnabled(context)) {
                try {
                    WebFilterService.launchService(context, false);
                } catch (Throwable throwable) {
                    Log.d(TAG, "Not allowed to start WebFilterService.launchService");
                }
            } else {
                Log.d("VirIT", "ServicesManager: WebFilterNotEnabled");
            }
        }

        // While the update service is not running, every check re-arms both its own alarm and the
        // hourly UpdateReceiver alarm.
        if (!autoUpdateServiceRunning) {
            if (UpdateService.isEnabled(context)) {
                try {
                    UpdateService.enableAlarmManager(context);
                    UpdateReceiver.enableAlarmManager(context);
                    // With startUpdateService true the counter goes from 1 to 5 with no effect.
                    // The sixth qualifying call resets it to 0 and launches the update service,
                    // which is about every two hours at 20-minute checks. Startup calls pass false
                    // and leave the counter unchanged.
                    if (startUpdateService) {
                        int autoUpdateServiceManagerCount = settings.getInt("AutoUpdateServiceManager", 0);
                        autoUpdateServiceManagerCount++;
                        editor.putInt("AutoUpdateServiceManager", autoUpdateServiceManagerCount);
                        if (autoUpdateServiceManagerCount == 6) {
                            editor.putInt("AutoUpdateServiceManager", 0);
                            launchUpdateService(context);
                        }
                        // A single apply stores either the new count or the reset to 0.
                        editor.apply();
                    }
                } catch (Throwable throwable) {
                    Log.d(TAG, "Not allowed to start UpdateService.enableAlarmManager");
                }
            }
        }

        // For the network service only its alarm is armed; the service is not started directly
        // here.
        if (!networkServiceRunning) {
            if (NetworkMonitorService.isEnabled(context)) {
                try {
                    NetworkMonitorService.enableAlarmManager(context);
                } catch (Throwable throwable) {
                    Log.d(TAG, "Not allowed to start NetworkMonitorService.enableAlarmManager");
                }
            }
        }
    }

    /**
     * A null intentAction throws on equals and lands in the catch, so no loader starts.
     * Package-replaced launches the loader with true, boot and reboot launch it with false, and
     * any other action starts nothing.
     */
    public static void launchDatServices(Context context, String intentAction) {
        try {
            // controlla se l'app è stata aggiornata
            if (intentAction.equals("android.intent.action.MY_PACKAGE_REPLACED")) {
                Log.d(TAG, "VirIT Mobile Security has been updated!\n");
                // update local
                DatLoaderService.launch(context, true);
            }

            // Load the DAT files at boot
            if (intentAction.equals("android.intent.action.BOOT_COMPLETED") || intentAction.equals("android.intent.action.REBOOT")) {
                // start local update
                DatLoaderService.launch(context, false);
            }
        } catch (Throwable throwable) {
            Log.d(TAG, "Error launching DatServices");
        }
    }

    /**
     * Starts the update service right away without the counter used in launchAllServices, but only
     * when its setting is enabled.
     */
    public static void launchUpdateService(Context context) {
        // Lancia VirITUpdate Service solo se è abilitato
        if (UpdateService.isEnabled(context)) {
            try {
                // start auto update service
                UpdateReceiver.launchUpdateService(context);
            } catch (Throwable throwable) {
                Log.d(TAG, "Not allowed to start UpdateService.enableAlarmManager");
            }
        }
    }
}
