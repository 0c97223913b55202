package it.evtenor.virit.data;

/**
 * List of the fields that may be needed of different activities and that need to be shared.
 * All values are keys into the {@link android.content.SharedPreferences}, obtained through
 * {@link android.content.Context#getSharedPreferences(String, int)}.
 * 
 */
public class ViritPreferences {

	/**
	 * Four separate preference files; a key is only meaningful together with its file. ReleaseInfo
	 * uses SHPREFS_ENGINE and UserLicense uses SHPREFS_USER.
	 */
	public static final String SHPREFS_VIRIT 				= "viritPrefsFile";
	public static final String SHPREFS_ENGINE 				= "enginePrefsFile";
	public static final String SHPREFS_MONITOR 				= "monitorPrefsFile";
	public static final String SHPREFS_USER 				= "userPrefsFile";

	// VirIT parameters
	public static final String VIRIT_FIRST_BOOT 			= "FirstBoot";
	public static final String VIRIT_LIVE_UPDATE_ENABLED 	= "LiveUpdate";
	public static final String VIRIT_COMMUNITYNETWORK_ENABLED 		= "CommunityNetwork";
	public static final String VIRIT_NETWORKMONITOR_ENABLED 		= "NetworkMonitor";
	public static final String VIRIT_NETWORKMONITOR_BILLINGDAY 		= "NetworkMonitorBillingDay";
	public static final String VIRIT_PENDINGTHREATS	= "PendingThreats";

	public static final String VIRIT_EXPLORER_LASTSCAN_DATE 		= "LastScanDate";
	public static final String VIRIT_EXPLORER_LASTSCAN_COUNTER_SCANNEDOBJS = "LastScanCounterScannedObjs";
	public static final String VIRIT_EXPLORER_LASTSCAN_COUNTER_THREATSFOUND = "LastScanCounterThreatsFound";
	public static final String VIRIT_EXPLORER_AUTOMATICSCAN_TIME_HOUR 	= "AutomaticScanTimeHour";
	public static final String VIRIT_EXPLORER_AUTOMATICSCAN_TIME_MINUTE 	= "AutomaticScanTimeMinute";
	public static final String VIRIT_EXPLORER_AUTOMATICSCAN_ENABLED 	= "AutomaticScan";
	public static final String VIRIT_EXPLORER_AUTOMATICSCAN_DAYS 	= "AutomaticScanDays";

	// Engine parameters
	public static final String ENGINE_PUPDETECTION_ENABLED 		= "PUP";

	// OnUpdate Scanner parameters
	public static final String ON_UPDATE_SCANNER_ENABLED 		= "OnUpdateScannerEnabled";

	// Monitor parameters

	/**
	 * These parameters define whether each protection service is enabled.
	 */
	public static final String MONITOR_APP_ENABLED 				= "AppMonitorEnabled";
	public static final String MONITOR_APP_SMARTANALYSER_ENABLED	= "SmartAnalyserEnabled";
	public static final String MONITOR_FILE_ENABLED 			= "FileMonitorEnabled";
	public static final String MONITOR_SMS_ENABLED 				= "SMSEnabled";
	public static final String MONITOR_WEBFILTER_ENABLED 		= "WebFilterEnabled";

	public static final String APP_SCAN 	= "AppScan";
	public static final String STORAGE_SCAN = "StorageScan";

	/**
	 * These counters store the number of detected threats for each scanning service.
	 */
	public static final String MONITOR_APP_COUNTER 				= "AppMonitorCounter";
	public static final String MONITOR_APP_SMARTANALYSER_COUNTER	= "SmartAnalyserCounter";
	public static final String MONITOR_FILE_COUNTER 			= "FileMonitorCounter";
	public static final String MONITOR_SMS_COUNTER 				= "SMSScannerCounter";
	public static final String MONITOR_WEBFILTER_COUNTER	 	= "WebFilterCounter";

	// User parameters
	/**
	 * These values provide to the application an identification of the current user.
	 */
	public static final String USER_USERNAME 	= "Username";
	public static final String USER_EMAIL 		= "Email";
	/**
	 * Same key string as VIRIT_RELEASE_EXPIRATION_DATE. They only stay apart because one lives in
	 * the user file and the other in the engine file; using both in the same file would make them
	 * overwrite each other.
	 */
	public static final String USER_LICENSE_EXPDATE = "ExpirationDate";
	public static final String USER_SERIALNUMBER 		= "SerialNumber";

	/**
	 * This is a {@link Boolean} value that is used to indicate that a user is currently logged to
	 * the Community Network or not.
	 */
	public static final String USER_LOGGED 		= "Logged";

	/**
	 * These values are some of the the releases informations (version info) of this copy of the
	 * VirIT, for more information refer to {@link ReleaseInfo} class.
	 */
	public static final String VIRIT_RELEASE_SIGNATURES_VERSION = "SignatureVersion";
	/**
	 * Value types differ per key: the engine version is a String, the signatures version an int,
	 * and both dates long milliseconds. Reading a key with the wrong getter throws
	 * ClassCastException.
	 */
	public static final String VIRIT_RELEASE_ENGINE_VERSION 	 	= "EngineVersion";
	public static final String VIRIT_RELEASE_DATE 			= "ReleaseDate";
	public static final String VIRIT_RELEASE_EXPIRATION_DATE 	= "ExpirationDate";

	/**
	 * This parameter keeps trace of the last <em>attempt</em> to check for signature updates.
	 */
	public static final String VIRIT_LIVE_UPDATE_LAST_UPDATE_ATTEMPT 	= "LastUpdateAttemptDate";

	/**
	 * Default values.
	 */
	public static final boolean VIRIT_LIVE_UPDATE_ENABLED_DEFAULT 			= true;
	/**
	 * These defaults apply only when a key is absent. Changing one does not alter values already
	 * stored on a device.
	 */
	public static final boolean VIRIT_COMMUNITYNETWORK_ENABLED_DEFAULT 		= true;
	public static final boolean VIRIT_NETWORKMONITOR_ENABLED_DEFAULT 		= true;
	/**
	 * Default billing day is the 1st.
	 */
	public static final int 	VIRIT_NETWORKMONITOR_BILLINGDAY_DEFAULT 	= 1;
	/**
	 * Stored as a String of seven characters, not as a number or boolean.
	 */
	public static final String VIRIT_EXPLORER_AUTOMATICSCAN_DAYS_DEFAULT 	= "0000000";
	public static final int 	VIRIT_EXPLORER_AUTOMATICSCAN_TIME_HOUR_DEFAULT 	= 0;
	public static final int 	VIRIT_EXPLORER_AUTOMATICSCAN_TIME_MINUTE_DEFAULT = 0;
	public static final boolean VIRIT_EXPLORER_AUTOMATICSCAN_ENABLED_DEFAULT 	= false;

	// Engine parameters
	public static final boolean ENGINE_PUPDETECTION_ENABLED_DEFAULT 		= true;

	// OnUpdate Scanner parameters
	public static final boolean ON_UPDATE_SCANNER_ENABLED_DEFAULT 		= false;

	// Monitor parameters
	public static final boolean MONITOR_APP_ENABLED_DEFAULT 				= true;
	public static final boolean MONITOR_APP_SMARTANALYSER_ENABLED_DEFAULT 		= true;
	public static final boolean MONITOR_FILE_ENABLED_DEFAULT 				= false;
	public static final boolean MONITOR_SMS_ENABLED_DEFAULT 				= true;
	public static final boolean MONITOR_WEBFILTER_ENABLED_DEFAULT 			= true;
}
