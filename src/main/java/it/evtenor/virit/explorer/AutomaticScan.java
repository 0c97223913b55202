/*
 * Stores the weekly automatic-scan schedule in private SharedPreferences and turns it into
 * AlarmManager alarms that broadcast to ScanBroadcastReceiver. The schedule is an on/off flag, a
 * seven-character day string indexed by Calendar day minus one (Sunday first, '1' meaning on), and
 * an hour and minute. Each enabled day gets its own weekly repeating alarm, with the day index as
 * the PendingIntent request code, so days can be set or cancelled one at a time. The preferences
 * and editor are cached in static fields and created lazily by whichever method runs first.
 * Enabling also switches the receiver component on, and disabling switches it off after cancelling
 * the alarms.
 */
package it.evtenor.virit.explorer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Calendar;

public class AutomaticScan {

    private static final String TAG = "VirITeXplorer";

    /**
     * Cached across calls; it stays null until a method called with a non-null context initializes
     * it.
     */
    private static SharedPreferences viritPreferences;

    private static SharedPreferences.Editor viritPreferencesEditor;

    /**
     * Assigned when a day is scheduled, and reused by disableAlarmManager when already set.
     */
    private static AlarmManager alarmManager;

    private static void initializeSharedPreferences(Context context) {

        if (context == null)
            return;

        viritPreferences = context.getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE);
        viritPreferencesEditor = viritPreferences.edit();
    }

    public static boolean isEnabled(Context context) {

        boolean ret = false;

        if (context == null)
            return ret;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        ret = viritPreferences.getBoolean("AutomaticScan", false);

        return ret;
    }

    private static char[] getDays(Context context) {

        // Default when context is null or nothing is stored: all seven days off.
        char[] ret = "0000000".toCharArray();

        if (context == null)
            return ret;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        String daysStr = viritPreferences.getString("AutomaticScanDays", "0000000");

        ret = daysStr.toCharArray();

        return ret;
    }

    public static boolean isPerformedOnDay(Context context, int dayOfWeek) {

        boolean ret = false;
        char[] days;

        if (context == null)
            return false;

        //controlla se il giorno passato in input è corretto
        if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY)
            return false;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        days = getDays(context);
        // Calendar.SUNDAY is 1, so Sunday reads index 0 and Saturday index 6; any character other
        // than '0' counts as enabled.
        ret = (days[dayOfWeek - 1] != '0');

        return ret;
    }

    public static int getTimeHour(Context context) {

        int ret = 0;

        if (context == null)
            return ret;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        ret = viritPreferences.getInt("AutomaticScanTimeHour", 0);

        return ret;
    }

    public static int getTimeMinute(Context context) {

        int ret = 0;

        if (context == null)
            return ret;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        ret = viritPreferences.getInt("AutomaticScanTimeMinute", 0);

        return ret;
    }

    public static String getTime(Context context) {

        String ret = "00:00";

        if (context == null)
            return ret;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        String hour = Integer.toString(getTimeHour(context));
        String minute = Integer.toString(getTimeMinute(context));

        // Zero-pads single digits, e.g. hour 9 and minute 5 give "09:05".
        if (hour.length() == 1)
            hour = "0" + hour;

        if (minute.length() == 1)
            minute = "0" + minute;

        ret = hour + ":" + minute;

        return ret;
    }

    public static void enable(Context context) {

        if (context == null)
            return;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        // commit writes synchronously, so the flag is stored before the alarms are scheduled.
        viritPreferencesEditor.putBoolean("AutomaticScan", true).commit();

        //abilitazione dell'alarm manager
        enableAlarmManager(context);

        Log.d(TAG, "VirIT automatic scan enabled!\n");
    }

    public static void disable(Context context) {

        if (context == null)
            return;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        viritPreferencesEditor.putBoolean("AutomaticScan", false).commit();

        //disabilitazione dell'alarm manager
        disableAlarmManager(context);

        Log.d(TAG, "VirIT automatic scan disabled!\n");
    }

    public static void setDay(Context context, int dayOfWeek, boolean enable) {

        char[] days;

        if (context == null)
            return;

        //controlla se il giorno passato in input è corretto
        if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY)
            return;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        //legge il vettore dei giorni di abilitazione della scansione automatica
        days = getDays(context);

        // Only the chosen day's character changes, e.g. Monday (2) switched on turns "0000000"
        // into "0100000".
        days[dayOfWeek - 1] = (enable ? '1' : '0');

        viritPreferencesEditor.putString("AutomaticScanDays", new String(days)).commit();

        // Only this day's alarm is touched; the receiver component state and the AutomaticScan
        // flag are left as they are.
        if (enable)
            enableAlarmManager(context, dayOfWeek); //abilita l'attuale giorno
        else
            disableAlarmManager(context, dayOfWeek); //disabilita l'attuale giorno
    }

    public static void setTime(Context context, int hour, int minute) {

        if (context == null)
            return;

        //controlla se l'ora e i minuti passati in input sono corretti
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59)
            return;

        if (viritPreferences == null || viritPreferencesEditor == null) {
            initializeSharedPreferences(context);
        }

        viritPreferencesEditor.putInt("AutomaticScanTimeHour", hour).commit();
        viritPreferencesEditor.putInt("AutomaticScanTimeMinute", minute).commit();

        // Reschedules every enabled day at the new time, whether or not the AutomaticScan flag is
        // set; because each day reuses its request code, the new alarm replaces the old one.
        enableAlarmManager(context);
    }

    public static void enableAlarmManager(Context context, int dayOfWeek) {

        if (context == null)
            return;

        //controlla se il giorno passato in input è corretto
        if (dayOfWeek < Calendar.SUNDAY || dayOfWeek > Calendar.SATURDAY)
            return;

        int hour = getTimeHour(context);
        int minute = getTimeMinute(context);

        // Starts from the current time and moves forward to the next occurrence of dayOfWeek at
        // the stored time.
        Calendar calendar = Calendar.getInstance();

        // The shift is the forward distance in days: with today Wednesday (4), target Tuesday (3)
        // gives 7 - (4 - 3) = 6 days ahead and target Friday (6) gives 2. On the same day, the
        // alarm moves a week ahead only if the stored time has already passed.
        if (dayOfWeek > calendar.get(Calendar.DAY_OF_WEEK)) {
            //ad esempio siamo di mercoledì e dobbiamo allarmare giovedì o venerdì
            calendar.add(Calendar.DAY_OF_YEAR, dayOfWeek - calendar.get(Calendar.DAY_OF_WEEK));
        } else if (dayOfWeek < calendar.get(Calendar.DAY_OF_WEEK)) {
            //ad esempio siamo di mercoledì e dobbiamo allarmare martedì o lunedì
            calendar.add(Calendar.DAY_OF_YEAR, 7 - (calendar.get(Calendar.DAY_OF_WEEK) - dayOfWeek));
        } else {
            //dobbiamo allarmare l'ora successiva, ma noi siamo già passati (ad esempio siamo domenica alle 12 e devo allarmare domenica alle 11)
            if ((hour < calendar.get(Calendar.HOUR_OF_DAY)) ||
                    (hour == calendar.get(Calendar.HOUR_OF_DAY) && minute < calendar.get(Calendar.MINUTE))) {
                //allarmare la stessa domenica che siamo, ma la prossima settimana
                calendar.add(Calendar.DAY_OF_YEAR, 7);
            }
        }

        // The time is set after the day shift; seconds are zeroed, while milliseconds stay from
        // the current time.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);

        Intent intent = new Intent(context, ScanBroadcastReceiver.class); //l'intent che mi lancerà il broadcast receiver
        // Request code dayOfWeek - 1 gives each day its own PendingIntent; disableAlarmManager
        // builds the same one to cancel it.
        PendingIntent sender = PendingIntent.getBroadcast(context, dayOfWeek - 1, intent, 0);
        // Get the AlarmManager service
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC_WAKEUP wakes the device at the wall-clock time, and the alarm repeats every seven
        // days.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, sender);
    }

    public static void enableAlarmManager(Context context) {

        // Index i of the day string maps to Calendar day i + 1.
        char[] days = getDays(context);

        //abilitazione del broadcast receiver
        ComponentName receiver = new ComponentName(context, ScanBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();
        // The receiver must be enabled for the alarm broadcasts to reach it; DONT_KILL_APP keeps
        // the running app alive through the change.
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        //abilita ogni giorno selezionato
        for (int i = 0; i < days.length; i++)
            if (days[i] == '1')
                enableAlarmManager(context, i + 1); //abilita l'attuale giorno
    }

    public static void disableAlarmManager(Context context, int dayOfWeek) {

        // Get the AlarmManager service
        if (alarmManager == null) {
            // The field can still be null if nothing was scheduled in this process, e.g. after the
            // process restarted.
            alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(context, ScanBroadcastReceiver.class); //l'intent che mi lancerà il broadcast receiver
        // Uses the same intent and request code as when scheduling, so it matches that day's
        // pending alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, dayOfWeek - 1, intent, 0);

        alarmManager.cancel(sender);
    }

    public static void disableAlarmManager(Context context) {

        // Cancels only days stored as '1', the same days enableAlarmManager(context) schedules,
        // before the receiver is switched off.
        char[] days = getDays(context);

        //disabilita ogni giorno selezionato
        for (int i = 0; i < days.length; i++)
            if (days[i] == '1')
                disableAlarmManager(context, i + 1); //disabilita l'attuale giorno

        //disabilitazione del broadcast receiver
        ComponentName receiver = new ComponentName(context, ScanBroadcastReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
