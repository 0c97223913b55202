/*
 * Stores whether community reporting is on, and sends a false-positive report about an app by
 * e-mail. The preferences and their editor sit in static fields, built from the first Context
 * passed to any of the three preference methods and reused afterwards. The flag lives under the
 * key "CommunityNetwork" in "viritPrefsFile".
 */
package it.evtenor.virit.engine;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import it.evtenor.virit.EmailSenderService;
import it.evtenor.virit.data.ReleaseInfo;

public class CommunityNetwork {

	private static SharedPreferences viritPreferences = null;
	private static SharedPreferences.Editor viritPreferencesEditor = null;
	private static final String TAG = "VirITCommunityNetwork";

	private static void initializeSharedPreferences(Context context) {
		CommunityNetwork.viritPreferences = context.getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE);
		CommunityNetwork.viritPreferencesEditor = viritPreferences.edit();
	}

	public static boolean isEnabled(Context context) {
		// inizializza le preferenze (se necessario)
		if (CommunityNetwork.viritPreferences == null || CommunityNetwork.viritPreferencesEditor == null)
			initializeSharedPreferences(context);

		// Defaults to true when the key has never been written, so reporting counts as on until
		// disable is called.
		return CommunityNetwork.viritPreferences.getBoolean("CommunityNetwork", true);
	}

	public static void enable(Context context) {
		// inizializza le preferenze (se necessario)
		if (CommunityNetwork.viritPreferences == null || CommunityNetwork.viritPreferencesEditor == null)
			initializeSharedPreferences(context);

		// commit writes synchronously; its boolean result is not checked.
		CommunityNetwork.viritPreferencesEditor.putBoolean("CommunityNetwork", true).commit();
		Log.d(CommunityNetwork.TAG, "Community Network enabled!\n");
	}

	public static void disable(Context context) {
		// inizializza le preferenze (se necessario)
		if (CommunityNetwork.viritPreferences == null || CommunityNetwork.viritPreferencesEditor == null)
			initializeSharedPreferences(context);
		
		CommunityNetwork.viritPreferencesEditor.putBoolean("CommunityNetwork", false).commit();
		Log.d(CommunityNetwork.TAG, "Community Network disabled!\n");
	}
	
	/**
	 * The body holds release info, the Android version and device model, then the app's own log
	 * text, with dashed separators between them. EmailSenderService receives it with a fixed
	 * subject, the auto flag and app.getDir() as the file, and is started through startService.
	 * This method does not read isEnabled, so whether to report is left to the caller.
	 */
	public static void signalSmartAnalyserFalsePositive(Context context, App app) {
		// costruisce il testo da inviare sotto forma di email
		String emailBody = "App potenzialmente pericolosa (messa in Whitelist da un utente) inviata automaticamente da VirIT Smart Analyser.";
		emailBody += "\n\n----------------------------------------------------------------\n\n";
		emailBody += ReleaseInfo.log(context);
		emailBody += "\n";
		emailBody += "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" +
					Build.MANUFACTURER + " " + Build.MODEL;
		emailBody += "\n\n----------------------------------------------------------------\n\n";
		emailBody += app.log();
		emailBody += "\n";
		
		// prepara l'interazione con il servizio per l'invio dell'email
		Intent senderIntent = new Intent(context, EmailSenderService.class);
		senderIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		senderIntent.putExtra(EmailSenderService.EXTRA_WEBMAIL_AUTO, true);
		senderIntent.putExtra(EmailSenderService.EXTRA_WEBMAIL_SUBJECT, "VirIT Mobile Security: possibile FALSO POSITIVO di Smart Analyser!");
		senderIntent.putExtra(EmailSenderService.EXTRA_WEBMAIL_BODY, emailBody);
		senderIntent.putExtra(EmailSenderService.EXTRA_WEBMAIL_FILE, app.getDir());
		
		context.startService(senderIntent);
	}
}
