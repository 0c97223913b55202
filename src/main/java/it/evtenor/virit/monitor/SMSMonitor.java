package it.evtenor.virit.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.WebEngine;
import it.evtenor.virit.utilities.LogUtility;

import java.util.Calendar;

public class SMSMonitor {
	/**
     * {@code TAG} represents the LogCat identification String for this class.
     */
	private static final String TAG = "VirITSMSMonitor";
	
	/**
	 * Separate static fields opening the same "monitorPrefsFile" file as the other monitors.
	 */
	private static SharedPreferences monitorPreferences;
	private static SharedPreferences.Editor monitorPreferencesEditor;

	
	/**
	 * 	{@code initialiseSharedPreferences()} provides to set up the shared preferences used to save
	 *  the monitor modules configurations locally. VirIT checks the values of SMS Threats Scanner 
	 *  preferences to decide if start scanning the SMS received from the user.
	 *  
	 * @param context	The Context in which this method is called.
	 */
	private static void initialiseSharedPreferences(Context context) {
		monitorPreferences = context.getSharedPreferences("monitorPrefsFile", Context.MODE_PRIVATE);
		monitorPreferencesEditor = monitorPreferences.edit();
	}
	
	/**
	 * 	{@code isEnabled()} provides to read the monitor modules preferences to establish whether
	 * 	the SMS Scanning procedure is enabled or not.
	 * 
     * @param context		The Context in which this method is called.
	 * @return 				{@code true} in case of SMS Scanner enabled and user logged, {@code false} otherwise.
	 */
	public static boolean isEnabled(Context context) {
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			if (context != null)
				initialiseSharedPreferences(context);
			else
				return false;
		}
		// Defaults to true, so SMS scanning is on unless it was turned off, and it is still false
		// when no user is logged in.
		return UserLicense.isLogged(context) && monitorPreferences.getBoolean("SMSEnabled", true);
	}
	
	/**
	 * 	{@code enable()} provides to commit changes to the shared preferences file in order to 
	 *  enable the SMS Threat Scanner.
	 * 
     * @param context		The Context in which this method is called.
	 */
	public static void enable(Context context) {
		// Enabling needs a logged user, while disable() works without one.
		if(context != null && UserLicense.isLogged(context)) {
			if (monitorPreferences == null || monitorPreferencesEditor == null) {
				initialiseSharedPreferences(context);
			}
			
			monitorPreferencesEditor.putBoolean("SMSEnabled", true).commit();
			
			Log.i(TAG, "SMS Monitor enabled!\n");
			LogUtility.writeLogEvent(context, 
					LogUtility.generateSMSMonitorLogString(
					context, 
					LogUtility.formatData(Calendar.getInstance(), false), 
					context.getString(R.string.virit_log_module_enabled),
					false));
		}
	}

	/**
	 * 	{@code disable()} provides to commit changes to the shared preferences file in order to 
	 *  disable the SMS Threat Scanner.
	 * 
     * @param context		The Context in which this method is called.
	 */
	public static void disable(Context context) {
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			if (context != null)
				initialiseSharedPreferences(context);
			else
				return;
		}
		
		monitorPreferencesEditor.putBoolean("SMSEnabled", false).commit();
		
		Log.i(TAG, "SMS Monitor disabled!\n");
		LogUtility.writeLogEvent(context, 
								 LogUtility.generateSMSMonitorLogString(
								 context, 
								 LogUtility.formatData(Calendar.getInstance(), false), 
								 context.getString(R.string.virit_log_module_disabled),
								 false));
	}
	
	/**
	 * Counts every scanned SMS, malicious or not, because scan() increments it before the verdict.
	 */
	public static int getNumberOfReportedSMS(Context context) {
		
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			if (context != null)
				initialiseSharedPreferences(context);
			else
				return 0;
		}
		
		return monitorPreferences.getInt("SMSScannerCounter", 0);
	}
	
	private static void increaseSMSScannedCounter(Context context) {
		
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			if (context != null)
				initialiseSharedPreferences(context);
			else
				return;
		}
		
		// The first call on a fresh file stores 1.
		int smsCounter = getNumberOfReportedSMS(context) + 1;
		monitorPreferencesEditor.putInt("SMSScannerCounter", smsCounter).commit();
	}
	
	/**
	 * The SMS-monitor notification is shown for the length of the scan and restored afterwards in
	 * both outcomes.
	 */
	public static void scan(Context context, String senderNumber, String messageBody) {
		if(context != null) {
			AppMonitorService.switchToSMSMonitorNotification(context);
			
			increaseSMSScannedCounter(context);
			
			if (WebEngine.scan(context, messageBody)) {
				launchThreatAlert(context, senderNumber);
				Log.i(TAG, "SMS message sent from " + senderNumber + " has been reported as malicious!\n");
				LogUtility.writeLogEvent(context, 
										 LogUtility.generateSMSMonitorLogString(
										 context, 
										 LogUtility.formatData(Calendar.getInstance(), false), 
										 senderNumber, 
										 true));	
			} else {
				Log.i(TAG, "SMS message sent from " + senderNumber + " has been scanned!\n");
				LogUtility.writeLogEvent(context, 
										 LogUtility.generateSMSMonitorLogString(
										 context, 
										 LogUtility.formatData(Calendar.getInstance(), false), 
										 senderNumber, 
										 false));
			}
		
			AppMonitorService.restoreNotification(context, false);
		}
	}
	
	/**
	 * {@code launchThreatAlert()} launches the SMS Monitor alert dialog for a malicious SMS message.
	 * 
	 * @param context		the Context in which this method is called.
	 * @param number		the sender's number.
	 */
	public static void launchThreatAlert(Context context, String number) {
		// An empty sender number launches no alert.
		if(context != null && !number.equals("")) {
			Intent detailIntent = new Intent(context.getApplicationContext(), SMSMonitorAlert.class);		
			// NEW_TASK lets the alert start from a non-activity Context; NO_HISTORY drops it from
			// the back stack once the user leaves it.
			detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			detailIntent.putExtra(SMSMonitorAlert.EXTRA_SMSMON_SENDER, number);
			
			context.startActivity(detailIntent);
		}
	}
}
