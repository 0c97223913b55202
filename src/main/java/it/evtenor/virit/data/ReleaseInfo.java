package it.evtenor.virit.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import it.evtenor.virit.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * This class is responsible to store the information of the application that will be stored in the
 * {@link SharedPreferences}, so that they don't have to be calculated every time
 * they have to be used.
 * 
 */
public class ReleaseInfo {

	// ----- CONSTANTS -----
	/** Application tag, used for filter log line */
	private static final String TAG = "VirIT";

	// ----- PREFERENCES -----
	/**
	 * Reference to the {@link SharedPreferences} that will contain data about
	 * the Engine
	 */
	private static SharedPreferences enginePreferences = null;
	/**
	 * Reference to the {@link SharedPreferences.Editor} used for writing into
	 * {@link ReleaseInfo#enginePreferences}
	 */
	private static SharedPreferences.Editor enginePreferencesEditor = null;

	/**
	 * Method used for initialize the preferences.
	 * 
	 * @param context
	 */
	private static void initializeSharedPreferences(Context context) {
		// The preferences and editor are cached in statics. Every public method re-checks both for
		// null and calls this lazily, so the context passed in is only used on the first access
		// per process.
		ReleaseInfo.enginePreferences = context.getSharedPreferences(
				ViritPreferences.SHPREFS_ENGINE, Context.MODE_PRIVATE);
		ReleaseInfo.enginePreferencesEditor = ReleaseInfo.enginePreferences
				.edit();
	}

	/**
	 * Set the release information of this application.
	 * 
	 * @param context
	 *            the context
	 * @param signaturesVersion
	 *            the version of the signatures
	 * @param year
	 *            the year of the signatures release
	 * @param month
	 *            the month of the signatures release
	 * @param day
	 *            the day of the signatures release
	 * @param yearExp
	 *            the year of license expiration
	 * @param monthExp
	 *            month of license expiration
	 */
	public static void setReleaseInfo(Context context, int signaturesVersion,
			int year, int month, int day, int yearExp, int monthExp) {
		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			// The three setters below each commit on their own, so the version, release date and
			// expiration date are written in three separate commits rather than one.
			ReleaseInfo.initializeSharedPreferences(context);
		}
		// Order of these calls does not matter; each setter writes a different key.
		ReleaseInfo.setSignaturesVersion(context, signaturesVersion);
		ReleaseInfo.setReleaseDate(context, year, month, day);
		ReleaseInfo.setExpirationDate(context, yearExp, monthExp);
	}

	// --- ENGINE RELEASE INFORMATION----
	/**
	 * Retrieve the complete version code (Engine + Signatures).
	 * 
	 * @param context
	 *            the context
	 * @return the version code
	 */
	public static String getCompleteVersion(Context context) {
		// Version is composed by the engine version + signature version

		return ReleaseInfo.getEngineVersion(context) + "."
				+ ReleaseInfo.getSignaturesVersion(context);
	}

	/**
	 * Retrieve the version of the Engine.
	 * 
	 * @param context
	 *            the context
	 * @return the version code
	 */
	public static String getEngineVersion(Context context) {
		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}
		// Retrieve the version of this software
		String version = ReleaseInfo.enginePreferences.getString(
				ViritPreferences.VIRIT_RELEASE_ENGINE_VERSION, "0.0");

		// "0.0" is the sentinel for "not stored yet". The first read falls back to the package
		// versionName and stores it; once stored, that value is returned as is until
		// setEngineVersion overwrites it.
		if (version.equals("0.0")) {
			// Retrieve the version of this installation of the scanner

			try {
				PackageManager pkgManager = context.getPackageManager();
				if (pkgManager != null) {
					PackageInfo info = pkgManager.getPackageInfo(
							context.getPackageName(), 0);

					if (info != null) {
						// If versionName is null or empty, "0.0" is returned and nothing is
						// stored, so the package manager is queried again on the next call.
						if ((info.versionName != null)
								&& (!info.versionName.equals(""))) {
							version = info.versionName;
							setEngineVersion(context, version);
						}
					}
				}
			} catch (final PackageManager.NameNotFoundException e) {
				// A missing package is only logged; the caller still gets "0.0".
				Log.e(ReleaseInfo.TAG, "PackageManager ERROR: " + e.getMessage()
						+ "\n");
			}
		}
		return version;
	}

	/**
	 * Set the engine version.
	 * 
	 * @param context
	 *            the context
	 * @param version
	 *            the engine version
	 */
	public static void setEngineVersion(Context context, String version) {
		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		// commit() writes synchronously; this and the other setters block the calling thread until
		// the file is written.
		ReleaseInfo.enginePreferencesEditor.putString(
				ViritPreferences.VIRIT_RELEASE_ENGINE_VERSION, version)
				.commit();
	}

	// --- SIGNATURES RELEASE INFORMATION ----

	/**
	 * Retrieve the version of the signatures.
	 * 
	 * @param context
	 *            the context
	 * @return the signatures version
	 */
	public static int getSignaturesVersion(Context context) {
		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}
		// 0 means no signatures version has been stored. getCompleteVersion then ends in ".0",
		// e.g. engine "1.2" gives "1.2.0"; with 345 stored it gives "1.2.345".
		return ReleaseInfo.enginePreferences.getInt(
				ViritPreferences.VIRIT_RELEASE_SIGNATURES_VERSION, 0);
	}

	/**
	 * Set the signatures version.
	 * 
	 * @param context
	 *            the context
	 * @param version
	 *            the version
	 */
	public static void setSignaturesVersion(Context context, int version) {

		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		ReleaseInfo.enginePreferencesEditor.putInt(
				ViritPreferences.VIRIT_RELEASE_SIGNATURES_VERSION, version)
				.commit();
	}

	/**
	 * Retrieve the release date of the signatures.
	 * 
	 * @param context
	 *            the context
	 * @return the release date in milliseconds
	 */
	public static long getReleaseDateInMillis(Context context) {
		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		return ReleaseInfo.enginePreferences.getLong(
				ViritPreferences.VIRIT_RELEASE_DATE, 0);
	}

	/**
	 * Retrieve the release date of the signatures as a {@link String}.
	 * 
	 * @param context
	 *            the context
	 * @return the date
	 */
	public static String getReleaseDate(Context context) {

		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		long timeInMillis = ReleaseInfo.getReleaseDateInMillis(context);
		// 0 is the "never set" value returned by getReleaseDateInMillis; it is shown as "-".
		if (timeInMillis == 0) {
			return "-";
		} else {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(timeInMillis);

			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
			return formatter.format(calendar.getTime());
		}
	}

	/**
	 * Retrieve the release date of the signatures as a human readable string.
	 * 
	 * @param context
	 *            the context
	 * @return the date
	 */
	public static String getReadableReleasedDate(Context context) {

		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		long timeInMillis = ReleaseInfo.getReleaseDateInMillis(context);
		if (timeInMillis == 0) {
			return "-";
		} else {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(timeInMillis);

			// Same yyyy-MM-dd output as getReleaseDate, with the default locale passed explicitly.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.getDefault());
			return formatter.format(calendar.getTime());
		}
	}

	/**
	 * Sets the release date.
	 * 
	 * @param context
	 *            the context
	 * @param year
	 *            the year
	 * @param month
	 *            the month
	 * @param day
	 *            the day
	 */
	public static void setReleaseDate(Context context, int year, int month,
			int day) {

		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		Calendar releaseDate;
		if (month > 0) {
			// year is an offset from 2000 and month is 1-based, converted to Calendar's 0-based
			// month. Example: 14, 3, 5 gives 5 March 2014 at local midnight. A month of 0 or less
			// is passed through unchanged; the lenient calendar reads 0 as January and -1 as
			// December of the previous year.
			releaseDate = new GregorianCalendar((2000 + year), (month - 1), day);
		} else {
			releaseDate = new GregorianCalendar((2000 + year), month, day);
		}

		ReleaseInfo.enginePreferencesEditor.putLong(
				ViritPreferences.VIRIT_RELEASE_DATE, releaseDate.getTimeInMillis())
				.commit();
	}

	/**
	 * Retrieve the license expiration date.
	 * 
	 * @param context
	 *            the context
	 * @return the date in milliseconds
	 */
	public static long getExpirationDateInMillis(Context context) {
		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		return ReleaseInfo.enginePreferences.getLong(
				ViritPreferences.VIRIT_RELEASE_EXPIRATION_DATE, 0);
	}

	/**
	 * Retrieve the expiration date as a {@link String}.
	 * 
	 * @param context
	 *            the context
	 * @return the date
	 */
	public static String getExpirationDate(Context context) {

		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		long timeInMillis = ReleaseInfo.getExpirationDateInMillis(context);
		if (timeInMillis == 0) {
			return "-";
		} else {
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(timeInMillis);

			// Only year and month are shown because the stored expiration day is always the 1st.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM");
			return formatter.format(calendar.getTime());
		}
	}

	/**
	 * Sets the expiration date.
	 * 
	 * @param context
	 *            the context
	 * @param year
	 *            the year
	 * @param month
	 *            the month
	 */
	private static void setExpirationDate(Context context, int year, int month) {

		// Be sure the the preferences have been initialized
		if (ReleaseInfo.enginePreferences == null
				|| ReleaseInfo.enginePreferencesEditor == null) {
			ReleaseInfo.initializeSharedPreferences(context);
		}

		Calendar now;
		if (month > 0) {
			// Expiration is stored as the first day of the month at local midnight. Example: 15, 6
			// gives 1 June 2015. Month handling matches setReleaseDate.
			now = new GregorianCalendar((2000 + year), (month - 1), 1);
		} else {
			now = new GregorianCalendar((2000 + year), month, 1);
		}

		ReleaseInfo.enginePreferencesEditor.putLong(
				ViritPreferences.VIRIT_RELEASE_EXPIRATION_DATE,
				now.getTimeInMillis()).commit();
	}

	/**
	 * Creates a string containing usefull information about the current version
	 * of the engine and of the signatures.
	 * 
	 * @param context
	 *            the context
	 * @return the string
	 */
	public static String log(Context context) {

		// Labels are fixed Italian literals, not string resources. The date comes from
		// getReleaseDate, so it reads "-" when no release date is stored.
		String log = context.getString(R.string.app_name) + "\n";
		log += "Motore: " + ReleaseInfo.getEngineVersion(context) + "\n";
		log += "Firme: " + ReleaseInfo.getSignaturesVersion(context) + "\n";
		log += "Data: " + ReleaseInfo.getReleaseDate(context) + "\n";

		return log;

	}
}
