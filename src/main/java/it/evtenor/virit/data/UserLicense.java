package it.evtenor.virit.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import it.evtenor.virit.monitor.WebFilterService;
import it.evtenor.virit.network.NetworkMonitorService;
import it.evtenor.virit.utilities.CryptoUtility;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * This class is responsible to store the information of the user registered to the Community
 * Network that will be stored in the {@link SharedPreferences}, so that they
 * don't have to be calculated every time they have to be used.
 * 
 */
public class UserLicense {

	// ----- CONSTANTS -----
	/** Application tag, used for filter log line */
	private static final String TAG = "VirIT";

	// ----- PREFERENCES -----
	/** Reference to the {@link SharedPreferences} that will contain data. */
	private static SharedPreferences userPreferences = null;
	/**
	 * Reference to the {@link SharedPreferences.Editor} used for writing into {@link UserLicense#userPreferences}
	 */
	private static SharedPreferences.Editor userPreferencesEditor = null;

	/**
	 * Method used for initialize the preferences.
	 * 
	 * @param context
	 */
	private static void initializeSharedPreferences(Context context) {
		// Same lazy static caching as ReleaseInfo, but in the user preferences file.
		UserLicense.userPreferences = context.getSharedPreferences(ViritPreferences.SHPREFS_USER,
				Context.MODE_PRIVATE);
		UserLicense.userPreferencesEditor = UserLicense.userPreferences.edit();
	}

	/**
	 * Get the username of the current logged user.
	 * 
	 * @param context
	 *            the context
	 * @return the username
	 */
	public static String getUsername(Context context) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		// Returns "" when no user has logged in or after logout.
		return UserLicense.userPreferences.getString(ViritPreferences.USER_USERNAME, "");
	}

	/**
	 * Sets the username of the user that is currently logged to the Community Network.
	 * 
	 * @param context
	 *            the context
	 * @param username
	 *            the username
	 */
	private static void setUsername(Context context, String username) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		// Write only when the value changes, to skip a needless commit. username must not be null,
		// or equals throws.
		String oldUsername = UserLicense.getUsername(context);

		// Check if the insert value is different from the current one
		if (!username.equals(oldUsername)) {
			UserLicense.userPreferencesEditor.putString(ViritPreferences.USER_USERNAME, username)
					.commit();
		}
	}

	/**
	 * Retrieve the license expiration date.
	 * 
	 * @param context
	 *            the context
	 * @return the encrypted expiration date
	 */
	public static String getExpirationDate(Context context) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		// The value is returned exactly as stored, still encrypted; "" when unset.
		return UserLicense.userPreferences.getString(ViritPreferences.USER_LICENSE_EXPDATE, "");
	}

	/**
	 * Retrieve the license expiration date as a human readable string.
	 * 
	 * @param context
	 *            the context
	 * @return the date
	 */
	public static String getFormattedExpirationDate(Context context) {

		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		// Decode the expiration date
		String encodedString = UserLicense.userPreferences.getString(
				ViritPreferences.USER_LICENSE_EXPDATE, "");

		String decodedString = CryptoUtility.decryptV3(encodedString);

		// Only an eight-digit YYYYMMDD plaintext is accepted; anything else yields "". Four digits
		// never exceed Short.MAX_VALUE, so the parses fit a short.
		if ((decodedString.length() == 8)
				&& (decodedString.matches("[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]"))) {
			short year = 0;
			short month = 0;
			short day = 0;

			try {
				year = Short.parseShort(decodedString.substring(0, 4));
				month = Short.parseShort(decodedString.substring(4, 6));
				day = Short.parseShort(decodedString.substring(6));
			} catch (NumberFormatException e) {
				Log.e(UserLicense.TAG, "NumberFormatException: " + e.getMessage() + "\n");
				return "";
			}

			// Parts are not zero-padded: "20150305" becomes "2015-3-5".
			return year + "-" + month + "-" + day;
		} else {
			return "";
		}
	}

	/**
	 * Check if expiration date format is correct.
	 * 
	 * @return true, if is expiration date correct
	 */
	private static boolean isExpirationDateCorrect(String expirationDate) {
		// Decode the expiration date
		String decodedString = CryptoUtility.decryptV3(expirationDate);
		boolean expirationDateCorrect = false;

		// Check if the expiration date is formatted as YYYYMMDD
		if ((decodedString.length() == 8)
				&& (decodedString.matches("[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]"))) {
			short year = 0;
			short month = 0;
			short day = 0;

			try {
				year = Short.parseShort(decodedString.substring(0, 4));
				month = Short.parseShort(decodedString.substring(4, 6));
				day = Short.parseShort(decodedString.substring(6));
			} catch (NumberFormatException e) {
				Log.e(UserLicense.TAG, "NumberFormatException: " + e.getMessage() + "\n");
				return false;
			}

			// Day 31 is accepted for any month. The lenient calendar rolls it over, so "20150231"
			// counts as 3 March 2015.
			if ((month >= 1) && (month <= 12) && (day >= 1) && (day <= 31)) {
				// Check if the date is valid
				short days = UserLicense.numberOfRemainingDays(year, month, day);
				// The date must lie at least one full day ahead. Because of truncation below, less
				// than 24 hours remaining gives 0 and is rejected.
				if (days > 0) {
					expirationDateCorrect = true;
				}
			}
		}
		return expirationDateCorrect;
	}

	/**
	 * Calculate the number of remaining days of the user's license.
	 * 
	 * @param context
	 *            the context used for retrieving user's license expiration date
	 * @return the number of remaining days
	 */
	public static short numberOfRemainingDays(Context context) {
		// Decode the expiration date
		String encodedString = UserLicense.getExpirationDate(context);

		String decodedString = CryptoUtility.decryptV3(encodedString);

		if ((decodedString.length() == 8)
				&& (decodedString.matches("[0-9][0-9][0-9][0-9][0-9][0-9][0-9][0-9]"))) {
			short year = 0;
			short month = 0;
			short day = 0;

			try {
				year = Short.parseShort(decodedString.substring(0, 4));
				month = Short.parseShort(decodedString.substring(4, 6));
				day = Short.parseShort(decodedString.substring(6));
			} catch (NumberFormatException e) {
				Log.e(UserLicense.TAG, "NumberFormatException: " + e.getMessage() + "\n");
				// -1 marks a missing or malformed date. A date one full day in the past also gives
				// -1, so the value alone does not tell malformed from expired.
				return -1;
			}

			return UserLicense.numberOfRemainingDays(year, month, day);
		} else {
			return -1;
		}
	}

	/**
	 * Number of remaining days.
	 * 
	 * @param year
	 *            the year
	 * @param month
	 *            the month
	 * @param day
	 *            the day
	 * @return the short
	 */
	private static short numberOfRemainingDays(short year, short month, short day) {
		// Get today date
		Calendar c = Calendar.getInstance();
		long now = c.getTimeInMillis();
		Calendar expDate;
		long expirationDate;

		// Month is 1-based here. Through numberOfRemainingDays(Context) it is not range-checked,
		// so "00" falls into the else branch and is treated as January.
		if (month > 0) {
			expDate = new GregorianCalendar(year, (month - 1), day);
			expirationDate = expDate.getTimeInMillis();
		} else {
			expDate = new GregorianCalendar(year, month, day);
			expirationDate = expDate.getTimeInMillis();
		}

		// Calculate the difference in milliseconds and obtain the remaining
		// number of days
		long millisecondsForADay = (24 * 60 * 60 * 1000);
		// Division truncates toward zero: 14 hours left gives 0, and 30 hours in the past gives
		// -1. The short cast wraps for spans beyond 32767 days (about 89 years).
		return (short) ((expirationDate - now) / (millisecondsForADay));
	}

	/**
	 * Sets the license expiration date of the user that is currently logged to the Community Network.
	 * 
	 * @param context
	 *            the context
	 * @param expDate
	 *            the expiration date
	 * @return true, if the expiration date is valid
	 */
	public static boolean setExpirationDate(Context context, String expDate) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		// An invalid or non-future date is never stored; the previous value stays and false is
		// returned.
		if (UserLicense.isExpirationDateCorrect(expDate) == false) {
			return false;
		}

		String oldExpDate = UserLicense.getExpirationDate(context);

		// Check if the insert value is different from the current one
		if (!expDate.equals(oldExpDate)) {
			// The encrypted string is stored as received, not the decoded date.
			UserLicense.userPreferencesEditor.putString(ViritPreferences.USER_LICENSE_EXPDATE,
					expDate).commit();
		}

		return true;
	}

	/**
	 * Get the serial number of the license.
	 * 
	 * @param context
	 *            the context
	 * @return the serial number
	 */
	public static String getSerialNumber(Context context) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		return UserLicense.userPreferences.getString(ViritPreferences.USER_SERIALNUMBER, "");
	}

	/**
	 * Sets the serial number of the user that is currently logged to the Community Network.
	 * 
	 * @param context
	 *            the context
	 * @param serialNumber
	 *            the serial number
	 */
	private static void setSerialNumber(Context context, String serialNumber) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		String oldSerialNumber = UserLicense.getSerialNumber(context);

		// Check if the insert value is different from the current one
		if (!serialNumber.equals(oldSerialNumber)) {
			UserLicense.userPreferencesEditor.putString(ViritPreferences.USER_SERIALNUMBER,
					serialNumber).commit();
		}
	}

	/**
	 * Check if the user is logged to the Community Network.
	 * 
	 * @param context
	 *            the context
	 * @return true, if is logged
	 */
	public static boolean isLogged(Context context) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			// With a null context this returns false only while the preferences are not yet
			// loaded. Once they are cached, the stored flag is returned regardless of context.
			if (context == null) {
				return false;
			} else {
				UserLicense.initializeSharedPreferences(context);
			}

		}

		return UserLicense.userPreferences.getBoolean(ViritPreferences.USER_LOGGED, false);
	}

	/**
	 * Indicate that the user has logged to the Community Network.
	 * 
	 * @param context
	 *            the context
	 * @param username
	 *            the username
	 * @param serialNumber
	 *            the serial number
	 */
	public static void login(Context context, String username, String serialNumber) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		// Both values must be non-empty; otherwise nothing is written and no service is started.
		// Null arguments throw.
		if ((!username.equals("") && (!serialNumber.equals("")))) {

			// The logged flag is committed before the username and serial. Each is a separate
			// commit.
			UserLicense.userPreferencesEditor.putBoolean(ViritPreferences.USER_LOGGED, true)
					.commit();
			UserLicense.setUsername(context, username);
			UserLicense.setSerialNumber(context, serialNumber);

			// Logging in starts the web filter and enables the network monitor; logout reverses
			// both.
			WebFilterService.launchService(context, true);
			NetworkMonitorService.enable(context);
		}
	}

	/**
	 * Indicate that the user has logged out from the Community Network.
	 * 
	 * @param context
	 *            the context
	 */
	public static void logout(Context context) {
		// Be sure the the preferences have been initialized
		if (UserLicense.userPreferences == null || UserLicense.userPreferencesEditor == null) {
			UserLicense.initializeSharedPreferences(context);
		}

		// Logout runs unconditionally, even when already logged out. The stored expiration date is
		// not cleared.
		UserLicense.userPreferencesEditor.putBoolean(ViritPreferences.USER_LOGGED, false).commit();
		UserLicense.setUsername(context, "");
		UserLicense.setSerialNumber(context, "");

		WebFilterService.stopService(context);
		NetworkMonitorService.disable(context);
	}
}
