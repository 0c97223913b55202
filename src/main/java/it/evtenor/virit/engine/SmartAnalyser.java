/*
 * Flags apps whose requested permissions match fixed suspicious combinations, unless their package
 * is whitelisted, and can raise an alert for them. Whitelist queries go through a ViritDB created
 * lazily from the first Context that needs it. The on/off switch and a running count of flagged
 * apps live in static preferences from "monitorPrefsFile". analyse checks the whitelist, runs the
 * permission rules and bumps the counter on a hit. analyse calls neither analyseMarket nor
 * launchThreatAlert and never reads isEnabled, so a caller has to combine those steps itself.
 */
package it.evtenor.virit.engine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.monitor.SmartAnalyserAlert;
import it.evtenor.virit.utilities.LogUtility;

import java.util.Calendar;
import java.util.List;

public class SmartAnalyser {

	private static final String TAG = "VirITSmartAnalyser";
	/**
	 * Shared by every whitelist method and created by whichever of them runs first.
	 */
	private static ViritDB viritDB;
	private static SharedPreferences monitorPreferences;
	private static SharedPreferences.Editor monitorPreferencesEditor;
	
	public static boolean isInWhitelist(Context context, String packageName) {
		// inizializza il database (se necessario)
		if (SmartAnalyser.viritDB == null)
			SmartAnalyser.viritDB = new ViritDB(context);
		
		return SmartAnalyser.viritDB.isWhitelisted(packageName);
	}
	
	/**
	 * Hands the signature to ViritDB.isWhitelisted together with the package name; analyse uses
	 * only the package-name form.
	 */
	public static boolean isInWhitelist(Context context, String packageName, String signature) {
		// inizializza il database (se necessario)
		if (SmartAnalyser.viritDB == null)
			SmartAnalyser.viritDB = new ViritDB(context);
		
		return SmartAnalyser.viritDB.isWhitelisted(packageName, signature);
	}
	
	/**
	 * The app is stored first when its package is not yet in the database, then the package is
	 * marked as whitelisted. A repeated call for the same package only repeats the whitelist step.
	 */
	public static void addToWhitelist(Context context, App app) {
		// inizializza il database (se necessario)
		if (SmartAnalyser.viritDB == null)
			SmartAnalyser.viritDB = new ViritDB(context);
		
		String packageName = app.getPackageName();
		
		// prima di mettere l'app in whitelist deve essere memorizzata
		if (!SmartAnalyser.viritDB.contains(packageName))
			SmartAnalyser.viritDB.add(app);
		
		SmartAnalyser.viritDB.addToWhitelist(packageName);
	}
	
	private static void initializeSharedPreferences(Context context) {
		SmartAnalyser.monitorPreferences = context.getSharedPreferences("monitorPrefsFile", Context.MODE_PRIVATE);
		SmartAnalyser.monitorPreferencesEditor = SmartAnalyser.monitorPreferences.edit();
	}
	
	/**
	 * Reads "SmartAnalyserEnabled", which defaults to true when it was never written.
	 */
	public static boolean isEnabled(Context context) {
		// inizializza le preferenze (se necessario)
		if (SmartAnalyser.monitorPreferences == null || SmartAnalyser.monitorPreferencesEditor == null)
			initializeSharedPreferences(context);

		return SmartAnalyser.monitorPreferences.getBoolean("SmartAnalyserEnabled", true); 
	}
	
	public static void enable(Context context) {
		// inizializza le preferenze (se necessario)
		if (SmartAnalyser.monitorPreferences == null || SmartAnalyser.monitorPreferencesEditor == null)
			initializeSharedPreferences(context);
		
		SmartAnalyser.monitorPreferencesEditor.putBoolean("SmartAnalyserEnabled", true).commit();
		Log.i(SmartAnalyser.TAG, "VirIT Smart Analyser enabled!\n");
		
		// scrive un evento nel Log
		String data = LogUtility.formatData(Calendar.getInstance(), false);
		// Records the change in the event log with the current time, formatted by LogUtility, and
		// the "module enabled" text.
		LogUtility.writeLogEvent(context, LogUtility.generateSmartAnalyserLogString(context, data, context.getString(R.string.virit_log_module_enabled), ""));
	}
	
	public static void disable(Context context) {
		// inizializza le preferenze (se necessario)
		if (SmartAnalyser.monitorPreferences == null || SmartAnalyser.monitorPreferencesEditor == null)
			initializeSharedPreferences(context);
		
		SmartAnalyser.monitorPreferencesEditor.putBoolean("SmartAnalyserEnabled", false).commit();
		Log.i(SmartAnalyser.TAG, "VirIT Smart Analyser disabled!\n");
		
		// scrive un evento nel Log
		String data = LogUtility.formatData(Calendar.getInstance(), false);
		LogUtility.writeLogEvent(context, LogUtility.generateSmartAnalyserLogString(context, data, context.getString(R.string.virit_log_module_disabled), ""));
	}
	
	/**
	 * Counts every positive result of analyse since the preference was first written; nothing here
	 * resets it.
	 */
	public static int getNumberOfReportedApps(Context context) {
		// inizializza le preferenze (se necessario)
		if (SmartAnalyser.monitorPreferences == null || SmartAnalyser.monitorPreferencesEditor == null)
			initializeSharedPreferences(context);
		
		// ottiene il numero di applicazioni che hanno richiesto permessi "sospetti"
		return SmartAnalyser.monitorPreferences.getInt("SmartAnalyserCounter", 0);
	}
	
	private static void increaseReportedAppsCounter(Context context) {
		// inizializza le preferenze (se necessario)
		if (SmartAnalyser.monitorPreferences == null || SmartAnalyser.monitorPreferencesEditor == null)
			initializeSharedPreferences(context);
		
		// aumenta di 1 il numero di applicazioni che hanno richiesto permessi "sospetti"
		int count = SmartAnalyser.monitorPreferences.getInt("SmartAnalyserCounter", 0);
		// The pre-increment stores the new value, so a stored 4 becomes 5.
		SmartAnalyser.monitorPreferencesEditor.putInt("SmartAnalyserCounter", ++count).commit();
	}
	
	/**
	 * Returns true only for a package that is not whitelisted and whose permissions hit a rule,
	 * and counts that hit. A whitelisted app returns false without its permissions being looked
	 * at.
	 */
	public static boolean analyse(Context context, App app) {
		// inizializza le preferenze (se necessario)
		if (SmartAnalyser.monitorPreferences == null || SmartAnalyser.monitorPreferencesEditor == null)
			initializeSharedPreferences(context);
		
		// prima di analizzare un app va verificato se compare nella Whitelist
		if (!SmartAnalyser.isInWhitelist(context, app.getPackageName())) {
			if (SmartAnalyser.analysePermissions(app)) {
				SmartAnalyser.increaseReportedAppsCounter(context);
				return true;
			}
		}
		
		// se l'app compare nella Whitelist non desta preoccupazioni (oppure non ha richiesto permessi "sospetti")
		return false;
	}
	
	/*+++++++++++++++++++++++++++++++++++++++*
	 *++ Algoritmo euristico dei permessi ++*
	 *++++++++++++++++++++++++++++++++++++++*/
	private static boolean analysePermissions(App app) {
		// in base all'elenco di permessi richiesti viene classificata l'app
		List<String> permissionList = app.getPermissions();
		
		// Rules are tried in order, and the first match logs its ThreatID and returns true, so
		// later rules never run for that app. Each rule tests whether exact Manifest permission
		// strings are present or absent. An empty list skips all rules and returns false.
		if (permissionList.size() > 0) {
			// ThreatID: SA000A01
			if (permissionList.contains(Manifest.permission.READ_SMS)) {
				// SA000A01 fires on READ_SMS without GET_ACCOUNTS.
				if (!permissionList.contains(Manifest.permission.GET_ACCOUNTS)) {
					Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A01");
					return true;
				}
			}

			// ThreatID: SA000A02
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
				// SA000A02 fires on READ_PHONE_STATE with CHANGE_WIFI_STATE but no WAKE_LOCK.
				if (permissionList.contains(Manifest.permission.CHANGE_WIFI_STATE)) {
					if (!permissionList.contains(Manifest.permission.WAKE_LOCK)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A02");
						return true;
					}
				}
			}

			// ThreatID: SA000A03
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
				// SA000A03 fires on READ_PHONE_STATE when neither ACCESS_NETWORK_STATE nor
				// WAKE_LOCK is requested. For example, {READ_PHONE_STATE, INTERNET} passes A01 (no
				// READ_SMS) and A02 (no CHANGE_WIFI_STATE), then matches here.
				if (!permissionList.contains(Manifest.permission.ACCESS_NETWORK_STATE) && !permissionList.contains(Manifest.permission.WAKE_LOCK)) {
					Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A03");
					return true;
				}
			}

			// ThreatID: SA000A04
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE) && permissionList.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
				// SA000A04 needs READ_PHONE_STATE, RECEIVE_BOOT_COMPLETED and RECEIVE_SMS, with
				// GET_ACCOUNTS absent.
				if (!permissionList.contains(Manifest.permission.GET_ACCOUNTS)) {
					if (permissionList.contains(Manifest.permission.RECEIVE_SMS)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A04");
						return true;
					}
				}
			}

			// ThreatID: SA000A05
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
				// SA000A05 needs READ_PHONE_STATE, ACCESS_LOCATION_EXTRA_COMMANDS and
				// READ_EXTERNAL_STORAGE all together.
				if (permissionList.contains(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)) {
					if (permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A05");
						return true;
					}
				}
			}
			
			// ThreatID: SA000A06
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
				// SA000A06 fires on READ_PHONE_STATE with INSTALL_PACKAGES and no GET_ACCOUNTS.
				if (!permissionList.contains(Manifest.permission.GET_ACCOUNTS)) {
					if (permissionList.contains(Manifest.permission.INSTALL_PACKAGES)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A06");
						return true;
					}
				}
			}
			
			// ThreatID: SA000A07
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE) && permissionList.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
				// SA000A07 mirrors A05 with boot completion: READ_PHONE_STATE,
				// RECEIVE_BOOT_COMPLETED and ACCESS_LOCATION_EXTRA_COMMANDS, with
				// READ_EXTERNAL_STORAGE absent.
				if (!permissionList.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					if (permissionList.contains(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A07");
						return true;
					}
				}
			}
			
			// ThreatID: SA000A08
			if (permissionList.contains(Manifest.permission.SEND_SMS)) {
				// SA000A08 is the first rule after A01 that ignores READ_PHONE_STATE: SEND_SMS
				// without WAKE_LOCK.
				if (!permissionList.contains(Manifest.permission.WAKE_LOCK)) {
					Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A08");
					return true;
				}
			}
			
			// ThreatID: SA000A09
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
				// SA000A09 fires on READ_PHONE_STATE and READ_SMS without CAMERA.
				if (permissionList.contains(Manifest.permission.READ_SMS) && !permissionList.contains(Manifest.permission.CAMERA)) {
					Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A09");
					return true;
				}
			}
			
			// ThreatID: SA000A10
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
				if (!permissionList.contains(Manifest.permission.WAKE_LOCK)) {
					// SA000A10 needs READ_PHONE_STATE, RECEIVE_BOOT_COMPLETED and
					// MODIFY_PHONE_STATE, with no WAKE_LOCK.
					if (permissionList.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED) && permissionList.contains(Manifest.permission.MODIFY_PHONE_STATE)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A10");
						return true;
					}
				}
			}
			
			// ThreatID: SA000A11
			if (!permissionList.contains(Manifest.permission.READ_PHONE_STATE) && !permissionList.contains(Manifest.permission.GET_ACCOUNTS)) {
				// SA000A11 applies only when both READ_PHONE_STATE and GET_ACCOUNTS are absent. It
				// then needs READ_CONTACTS and ACCESS_WIFI_STATE without ACCESS_COARSE_LOCATION.
				if (permissionList.contains(Manifest.permission.READ_CONTACTS)) {
					if (!permissionList.contains(Manifest.permission.ACCESS_COARSE_LOCATION) && permissionList.contains(Manifest.permission.ACCESS_WIFI_STATE)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A11");
						return true;
					}
				}
			}
			
			// ThreatID: SA000A12
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE) && !permissionList.contains(Manifest.permission.GET_ACCOUNTS)) {
				// SA000A12 needs READ_PHONE_STATE, CHANGE_WIFI_STATE and RECEIVE_BOOT_COMPLETED,
				// with both GET_ACCOUNTS and WRITE_SETTINGS absent.
				if (permissionList.contains(Manifest.permission.CHANGE_WIFI_STATE) && !permissionList.contains(Manifest.permission.WRITE_SETTINGS)) {
					if (permissionList.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A12");
						return true;
					}
				}
			}
			
			// ThreatID: SA000A13
			if (permissionList.contains(Manifest.permission.READ_PHONE_STATE)) {
				if (!permissionList.contains(Manifest.permission.WAKE_LOCK)) {
					// SA000A13 is the WRITE_SETTINGS counterpart of A10: READ_PHONE_STATE,
					// RECEIVE_BOOT_COMPLETED and WRITE_SETTINGS, with no WAKE_LOCK.
					if (permissionList.contains(Manifest.permission.RECEIVE_BOOT_COMPLETED) && permissionList.contains(Manifest.permission.WRITE_SETTINGS)) {
						Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A13");
						return true;
					}
				}
			}
			
			// ThreatID: SA000A14
			if (!permissionList.contains(Manifest.permission.READ_PHONE_STATE) && !permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// SA000A14 fires on SYSTEM_ALERT_WINDOW when neither READ_PHONE_STATE nor
				// WRITE_EXTERNAL_STORAGE is requested.
				if (permissionList.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
					Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A14");
					return true;
				}
			}
			
			// ThreatID: SA000A15
			if (!permissionList.contains(Manifest.permission.ACCESS_NETWORK_STATE) && !permissionList.contains(Manifest.permission.CAMERA)) {
				// SA000A15 needs WAKE_LOCK and ACCESS_FINE_LOCATION, with neither
				// ACCESS_NETWORK_STATE nor CAMERA. For example, {WAKE_LOCK, ACCESS_FINE_LOCATION,
				// INTERNET} passes every earlier rule and is caught only here.
				if (permissionList.contains(Manifest.permission.WAKE_LOCK) && permissionList.contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
					Log.d(SmartAnalyser.TAG, app.getPackageName() + " possibly infected by Threat!SA000A15");
					return true;
				}
			}
		}
		
		// Reached when the list is empty or when no rule matched.
		return false;
	}
	
	// Utilizza il market di installazione per valutare se deve essere avviato il controllo euristico
	// sui permessi (v. method analysePermissions())
	public static boolean analyseMarket(String market) {
		// Returns true, meaning the permission rules should run, for every source except
		// Whitelist.GOOGLE_PLAY_STORE. market must not be null, because equals is called on it.
		return !market.equals(Whitelist.GOOGLE_PLAY_STORE);
	}
	
	public static void launchThreatAlert(Context context, App app) {
		// prepara il messaggio
		Intent alertIntent = new Intent(context, SmartAnalyserAlert.class);
		// FLAG_ACTIVITY_NEW_TASK lets the alert start from a Context that is not an Activity, such
		// as a service. Combined with MULTIPLE_TASK, each alert may open in its own task.
		alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

		// aggiunge l'oggetto App potenzialmente dannosa
		alertIntent.putExtra(SmartAnalyserAlert.EXTRA_SMARTANALYSER_APP, app);
		
		context.startActivity(alertIntent);
	}
}
