/*
 * Keeps the on/off switch for PUP detection in "enginePrefsFile" under the key "PUP". The
 * preferences and their editor are static, built from the first Context that reaches any method
 * and reused afterwards.
 */
package it.evtenor.virit.engine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class PUP {

	private static final String TAG = "VirITPUP";
	public static final String TYPE_NAME = "PUP";
	private static SharedPreferences enginePreferences;
	private static SharedPreferences.Editor enginePreferencesEditor;
	
	private static void initializeSharedPreferences(Context context) {
		PUP.enginePreferences = context.getSharedPreferences("enginePrefsFile", Context.MODE_PRIVATE);
		PUP.enginePreferencesEditor = PUP.enginePreferences.edit();
	}
	
	public static boolean isEnabled(Context context) {
		// inizializza le preferenze (se necessario)
		if (PUP.enginePreferences == null || PUP.enginePreferencesEditor == null)
			initializeSharedPreferences(context);
		
		// Detection counts as on until disable has been called at least once.
		return PUP.enginePreferences.getBoolean("PUP", true);
	}
	
	public static void enable(Context context) {
		// inizializza le preferenze (se necessario)
		if (PUP.enginePreferences == null || PUP.enginePreferencesEditor == null)
			initializeSharedPreferences(context);
		
		// commit writes synchronously before the debug log line; its result is ignored.
		PUP.enginePreferencesEditor.putBoolean("PUP", true).commit();
		Log.d(PUP.TAG, "VirIT PUP detection enabled!\n");
	}
	
	public static void disable(Context context) {
		// inizializza le preferenze (se necessario)
		if (PUP.enginePreferences == null || PUP.enginePreferencesEditor == null)
			initializeSharedPreferences(context);
		
		PUP.enginePreferencesEditor.putBoolean("PUP", false).commit();
		Log.d(PUP.TAG, "VirIT PUP detection disabled!\n");
	}
}
