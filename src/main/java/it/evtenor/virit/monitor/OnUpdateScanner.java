package it.evtenor.virit.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Stores only the On-Update Scanner on/off flag, in the same "monitorPrefsFile" file as the other
 * monitors but through its own static fields.
 */
public class OnUpdateScanner {
	/**
     * {@code TAG} represents the LogCat identification String for this class.
     */
	private static final String TAG = "VirITOnUpdateScanner";
	
	private static SharedPreferences monitorPreferences;
	private static SharedPreferences.Editor monitorPreferencesEditor;

	
	/**
	 * 	{@code initializeSharedPreferences()} provides to set up the shared preferences used to save
	 *  the monitor modules configurations locally.
	 *  
	 * @param context	The Context in which this method is called.
	 */
	private static void initializeSharedPreferences(Context context) {
		// There is no null check, so a null Context throws here.
		monitorPreferences = context.getSharedPreferences("monitorPrefsFile", Context.MODE_PRIVATE);
		monitorPreferencesEditor = monitorPreferences.edit();
	}
	
	/**
	 * 	{@code isEnabled()} provides to read the monitor modules preferences to establish whether
	 * 	the On-Update Scanner is enabled or not.
	 * 
     * @param context		The Context in which this method is called.
	 * @return 				{@code true} in case of On-Update Scanner enabled, {@code false} otherwise.
	 */
	public static boolean isEnabled(Context context) {
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			initializeSharedPreferences(context);
		}
		// Reads false when the key was never written, so the scanner is off by default.
		return monitorPreferences.getBoolean("OnUpdateScannerEnabled", false);
	}
	
	/**
	 * 	{@code enable()} provides to commit changes to the shared preferences file in order to 
	 *  enable the On-Update Scanner.
	 * 
     * @param context		The Context in which this method is called.
	 */
	protected static void enable(Context context) {
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			initializeSharedPreferences(context);
		}
		
		// commit() writes synchronously, so isEnabled() reads the new value right after.
		monitorPreferencesEditor.putBoolean("OnUpdateScannerEnabled", true).commit();
		
		Log.d(TAG, "On-Update Scanner enabled!\n");
	}
	
	/**
	 * 	{@code disable()} provides to commit changes to the shared preferences file in order to 
	 *  disable the On-Update Scanner.
	 * 
     * @param context		The Context in which this method is called.
	 */
	protected static void disable(Context context) {
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			initializeSharedPreferences(context);
		}
		
		monitorPreferencesEditor.putBoolean("OnUpdateScannerEnabled", false).commit();
		
		Log.d(TAG, "On-Update Scanner scan disabled!\n");
	}
}
