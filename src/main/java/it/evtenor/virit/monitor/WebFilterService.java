/*
 * Background service that watches browser history and bookmark providers and scans each newly seen
 * address. Content observers are registered when the filter is enabled and unregistered when it is
 * disabled, one for each entry in the parallel BROWSERS and HISTORY_URI arrays. On each change, an
 * observer reads the newest row and passes it to scanURL. The enabled flag and a scan counter
 * persist in shared preferences, while the running flag, observers, resolver and preferences are
 * static and shared across the process. launchService and stopService are the public entry points:
 * they start or stop the service and flip the persisted flag.
 */
package it.evtenor.virit.monitor;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.WebEngine;
import it.evtenor.virit.utilities.LogUtility;

import java.util.Calendar;

public class WebFilterService extends Service {

	private static final String TAG = "VirITWebFilter";
	
	/**
	 * SERVICE VARIABLES
	 */
	private ServiceHandler serviceHandler;
	private Looper serviceLooper;
	private static SharedPreferences monitorPreferences;
	private static SharedPreferences.Editor monitorPreferencesEditor;
	
	/**
	 * Guards only isRunning; the other static fields rely on the class-level synchronized methods,
	 * where they are guarded at all.
	 */
	private static final Object lock = new Object();
	/**
	 * True between registerContentObserver and unregisterContentObserver, and checked so that
	 * observers are not registered or unregistered twice.
	 */
	private static boolean isRunning = false;
	/**
	 * Cached copy of the persisted flag, set in onCreate, enable and disable; isEnabled(Context)
	 * reads preferences rather than this field.
	 */
	private static boolean isEnabled;
	
	/**
	 * CONTENT OBSERVER CONSTANTS
	 */
	private static ContentResolver contentResolver;
	
	/**
	 * Index i of this array, BROWSERS and HISTORY_URI all describe the same source, so the three
	 * arrays must stay the same length.
	 */
	private static final BrowserHistoryObserver browserHistoryObservers[] = new BrowserHistoryObserver[3];
    private static final String BROWSERS[] = {
    	"com.android.browser", 		//Default
    	"com.android.chrome",		 	//Chrome
    	"com.android.chrome"		 	//Chrome
    }; 
    
    public static final String selection = "";
    public static final Uri BOOKMARKS_URI = Uri.parse("content://browser/bookmarks");
    /**
     * Index 0 reuses BOOKMARKS_URI, while indexes 1 and 2 belong to the same browser package, one
     * for history and one for bookmarks.
     */
    private static final Uri HISTORY_URI[] = {
    	WebFilterService.BOOKMARKS_URI,							// Default    	
    	Uri.parse("content://com.android.chrome.browser/history"), 	//Chrome history
    	Uri.parse("content://com.android.chrome.browser/bookmarks")	//Chrome bookmarks
    }; 
    
    /**
     * projection[1] also serves as the sort column, so the newest row comes first.
     */
    public static final String projection[] = {"url", "date"};
    public static final String sortOrder = "";
    
    /**
     * Shared by all observers, so the same address reported by history and then by bookmarks in a
     * row is scanned only once.
     */
    private static String lastVisitedURL = "";
    
    /**
	 * SERVICE METHODS
	 */
    @Override
	public void onCreate() {

	    super.onCreate();

	    // The handler thread gives onStartCommand somewhere to post messages, though handleMessage
	    // does nothing with them.
	    HandlerThread thread = new HandlerThread("WebFilterService", Process.THREAD_PRIORITY_BACKGROUND);
	    thread.start();
	    
	    serviceLooper = thread.getLooper();
	    serviceHandler = new ServiceHandler(serviceLooper);

	    // Must be set before registerContentObserver runs, since that method uses this static
	    // resolver.
	    contentResolver = getContentResolver();
	    
		initialiseSharedPreferences(this);
	    
	    // Observers are created once per process because the array is static, so a recreated
	    // service reuses the existing ones. Each gets a Handler on the looper of the thread
	    // running onCreate.
	    for(int i=0; i<BROWSERS.length; i++) {
		    if(browserHistoryObservers[i]==null)
		    	browserHistoryObservers[i] = new BrowserHistoryObserver(new Handler(), i);
	    }
	    
	    // Users who are not logged in never get observers registered, whatever the stored flag
	    // says.
	    if (!UserLicense.isLogged(this)) {
	    	isEnabled = false;
	    } else {	
	    	// The stored flag defaults to true, so a logged-in user with no saved preference
	    	// starts with filtering on.
	    	isEnabled = monitorPreferences.getBoolean("WebFilterEnabled", true);
	    	if (isEnabled) registerContentObserver();
	    }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    Message message = serviceHandler.obtainMessage();
	    message.arg1 = startId;
	    serviceHandler.sendMessage(message);
	    
	    // START_STICKY asks the system to recreate the service after it is killed, which reruns
	    // onCreate and re-registers the observers if the filter is enabled.
	    return START_STICKY;
	}
    
	@Override
	public void onDestroy() {
		
		// disable() writes false to preferences and unregisters the observers if they are running,
		// so the next line then finds isRunning false, and the filter stays off at the next start.
		if (isEnabled) disable(this);
		if (isRunning()) unregisterContentObserver();
		serviceLooper.quit();

	    super.onDestroy();	    
	}
	
	@Override
	public IBinder onBind(Intent intent) {
	    return null;
	}
    
	/**
	 * A null context leaves both fields untouched; callers either check for null afterwards or
	 * return early.
	 */
	private static void initialiseSharedPreferences(Context context) {
		if (context != null) {
			monitorPreferences = context.getSharedPreferences("monitorPrefsFile", Context.MODE_PRIVATE);
			monitorPreferencesEditor = monitorPreferences.edit();
		}
	}
	
    protected static boolean isRunning() {
        synchronized (lock) {
        	return isRunning;
        }
    }
    
	private static void setRunning(boolean run) {
        synchronized (lock) {
        	isRunning = run;
        }
	}
    
	/**
	 * Returns false for a null context or a logged-out user without consulting the stored flag,
	 * which defaults to true.
	 */
	public synchronized static boolean isEnabled(Context context) {	
		if (context != null && monitorPreferences == null) initialiseSharedPreferences(context);
		return context!=null && UserLicense.isLogged(context) && monitorPreferences.getBoolean("WebFilterEnabled", true);
	}
	
	protected synchronized static void enable(Context context) {
		
		// Does nothing for a null context or a logged-out user.
		if (context != null && UserLicense.isLogged(context)) { 

			if ((monitorPreferences == null) || (monitorPreferencesEditor == null)) {
				initialiseSharedPreferences(context);
			}
			
			monitorPreferencesEditor.putBoolean("WebFilterEnabled", true).commit();
	    	isEnabled = true;

	    	// The running check keeps the same observers from being registered a second time.
	    	if(!isRunning()) registerContentObserver();

			Log.i(TAG, "VirIT Web Filter enabled!\n");
			LogUtility.writeLogEvent(context, LogUtility.generateWebFilterLogString(context, LogUtility.formatData(Calendar.getInstance(), false), context.getString(R.string.virit_log_module_enabled), false));
		}
		
	}
	
	/**
	 * Each observer is registered on its own URI with descendant notifications on, so a change to
	 * any row under that URI triggers onChange.
	 */
	private static void registerContentObserver() {

		int numberOfBrowsers = BROWSERS.length;
		
    	for(int i=0; i<numberOfBrowsers; i++) {
			if(browserHistoryObservers[i]!=null)
				contentResolver.registerContentObserver(HISTORY_URI[i], true, browserHistoryObservers[i]);
    	}
    	
    	setRunning(true);
	}
	
    protected synchronized static void disable(Context context) {
		
		// Only the editor is checked; with no editor and a null context, the call returns before
		// writing anything.
		if (monitorPreferencesEditor == null) {

			if (context != null) initialiseSharedPreferences(context);
			else return; 
		}
		
		monitorPreferencesEditor.putBoolean("WebFilterEnabled", false).commit();
		isEnabled = false;

		if (isRunning()) unregisterContentObserver();
		
		Log.i(TAG, "VirIT Web Filter disabled!\n");
		LogUtility.writeLogEvent(context, LogUtility.generateWebFilterLogString(context, LogUtility.formatData(Calendar.getInstance(), false), context.getString(R.string.virit_log_module_disabled), false));
	}
   
	/**
	 * Returns 0 when preferences are not loaded and no context is given, or when no scan has been
	 * counted yet.
	 */
	public static int getNumberOfScannedURLs(Context context) {
		
		if (monitorPreferences == null) {
			 
			if (context != null) initialiseSharedPreferences(context);
			else return 0;
		}
		
		return monitorPreferences.getInt("WebFilterCounter", 0); 
	}
	
    private static void increaseWebFilterScannedURL(Context context) {
		
		if ((monitorPreferences == null) || (monitorPreferencesEditor == null)) {
			
			if (context != null) initialiseSharedPreferences(context);
			else return;
		}
		 
		// Read, add one, write back: a stored 41 becomes 42.
		int counter = getNumberOfScannedURLs(context) + 1;
    	
		monitorPreferencesEditor.putInt("WebFilterCounter", counter).commit();
	}
    
	private static void unregisterContentObserver() {
    	
    	// The running flag is cleared before the loop, so isRunning() already reports false while
    	// the observers are being removed.
    	setRunning(false);
    	
    	// HISTORY_URI has the same length as BROWSERS, so this removes the same observers that
    	// registerContentObserver added.
    	int numberOfBrowsers = HISTORY_URI.length;
    	for(int i=0; i<numberOfBrowsers; i++) {
			if(browserHistoryObservers[i]!=null)
				contentResolver.unregisterContentObserver(browserHistoryObservers[i]);
		}
    	
	}

    public static void launchService(Context context, boolean enable) {
		
	    if (context!=null) {
	    	
	    	// The service is started only when no observers are registered; the enable step below
	    	// runs either way.
	    	if (!isRunning()) {

				Intent viritService= new Intent(context, WebFilterService.class);
				viritService.addFlags(Intent.FLAG_FROM_BACKGROUND);

				// From API 26 a plain start can throw while the app is in the background, so a
				// foreground start is tried as a fallback, and a second failure is only logged.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) { //26
					try {
						context.startService(viritService);
					} catch (Throwable th) {
						Log.d(TAG, th.getMessage());
						try {
							ContextCompat.startForegroundService(context, viritService);
						} catch (Throwable th2) {
							Log.d(TAG, th2.getMessage());
						}
					}
				} else {
					context.startService(viritService);
				}
	    	}
	    	
	    	// With enable set, the flag is written and the observers registered here if the filter
	    	// is not already on; onCreate also registers them when the stored flag is on.
	    	if (enable && !isEnabled(context)) enable(context);
		}
	}
	
	public static void stopService(Context context) {
		if (context!=null) {
			
			// Disabling first writes the flag and removes the observers, so onDestroy then finds
			// isEnabled false and skips a second disable.
			if (isEnabled(context)) disable(context);
			
			Intent viritService= new Intent(context, WebFilterService.class);
			context.stopService(viritService);	    		
		}
	}

	
	private void scanURL(String url, String browserPackage) {

		// Consecutive repeats of the same address are neither scanned nor counted; an address seen
		// again after a different one is scanned again.
		if (!url.equals(lastVisitedURL)) {
			
			lastVisitedURL = url;
			increaseWebFilterScannedURL(this);			
			
			// A positive scan opens the alert with the browser package, so that screen can close
			// and reopen the right browser.
			if (WebEngine.scan(this, url)) {
				WebEngine.launchMaliciousURLFoundDialog(this, url, browserPackage);
				Log.i(TAG, url+" has been reported as malicious!\n");
				LogUtility.writeLogEvent(this, LogUtility.generateWebFilterLogString(this, LogUtility.formatData(Calendar.getInstance(), false), url, true));
			} else {
				Log.i(TAG, url+" has been scanned!\n");
				LogUtility.writeLogEvent(this, LogUtility.generateWebFilterLogString(this, LogUtility.formatData(Calendar.getInstance(), false), url, false));
			}
		}
	}
	
	/**
	 * INNER CLASSES
	 */
	private final class ServiceHandler extends Handler {
		
	    public ServiceHandler(Looper looper) {
	      super(looper);
	    }

	    @Override
	    public void handleMessage(Message message) {    	

	    }
	}
	
	/**
	 * Each observer watches one index of the parallel arrays and, on any change, rereads that
	 * provider's newest row.
	 */
	private class BrowserHistoryObserver extends ContentObserver { 

		private int browserID = 0;
		
	    public BrowserHistoryObserver(Handler handler, int browserID) {
	    	super(handler);
	    	
	    	// The index into BROWSERS and HISTORY_URI, as Chrome appears there twice.
	    	this.browserID = browserID;
	    }
	
	    @Override
	    public void onChange(boolean selfChange) {
	      // The one-argument callback forwards here so that both platform callbacks take the same
	      // path; the uri argument is not used.
	      onChange(selfChange, null);
	    }
	
	    @Override
	    public void onChange(boolean selfChange, Uri uri) {
	      super.onChange(selfChange);
	              
	      // The selection is an empty string with null arguments, and rows are sorted by date
	      // descending, so moveToFirst lands on the latest entry.
	      Cursor cursor = getContentResolver().query(WebFilterService.HISTORY_URI[browserID], WebFilterService.projection, selection, null, projection[1] + " DESC");
	      if (cursor!=null) cursor.moveToFirst();

	      if (cursor!=null) {
    	  
	    	  // An empty result closes the cursor and scans nothing.
	    	  if(!cursor.isAfterLast()) {
		
	    		  String url = cursor.getString(cursor.getColumnIndex(projection[0]));
	    		  // The cursor is closed before the scan, so it is released before the slower scan
	    		  // and logging work starts.
	    		  cursor.close();
	    		  
	    		  scanURL(url, WebFilterService.BROWSERS[browserID]); //Scan the URL
	    	  } else {
	    		  cursor.close();
	    	  }
	      }
	    }
	}
	
}
