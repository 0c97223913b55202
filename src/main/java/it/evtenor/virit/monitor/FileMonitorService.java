package it.evtenor.virit.monitor;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.Engine;
import it.evtenor.virit.engine.FileQueue;
import it.evtenor.virit.engine.PUP;
import it.evtenor.virit.utilities.LogUtility;
import it.evtenor.virit.utilities.MemoryUtility;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** 
 * File Monitor Service class.
 * This class implements method to manage Service execution and file monitoring.
 */
public class FileMonitorService extends Service {
	/**
	 * {@code TAG} represents the LogCat identification String for this class.
	 */
	private static final String TAG = "VirITFileMonitor";
	
	/**
	 * {@code isRunning} is used to understand if the Service is currently running or if it's stopped.
	 * It's a private boolean because its access is synchronized: check the {@code isRunning} 
	 * method to know the current Service status.
	 */
	private static boolean isRunning;
	/**
	 * Shared by every static method and lazily set from whichever non-null Context arrives first;
	 * always the "monitorPrefsFile" file opened in private mode.
	 */
	private static SharedPreferences monitorPreferences;
	private static SharedPreferences.Editor monitorPreferencesEditor;
	
	/**
	 * {@code isEnabled} is used to understand if the File Monitor module is enabled or not.
	 * Use the {@code enable()} and {@code disable()} methods to change the current File Monitoring status.
	 */
	public static boolean isEnabled;
	
	/**
	 * {@code recentlyScannedFiles} is a FIFO queue containing the last 1024 files 
	 * scanned by the File Monitor. It is used to prevent multiple scans on the same file (during file creation
	 * it is not uncommon to have the same file detected multiple times consecutively).
	 */
	private static final FileQueue recentlyScannedFiles = new FileQueue(1024);
	
	/**
	 * {@code lock} is a lock used to ensure concurrent access to {@code isRunning} variable.
	 */
	private static final Object lock = new Object();
	
	/**
	 * {@code serviceLooper} is used internally to handle the Service Thread.
	 */
	private Looper serviceLooper;
    
	/**
	 * {@code serviceHandler} is used internally to handle the Service Thread.
	 */
    private ServiceHandler serviceHandler;
    
	/**
	 * {@code externalStorageObservers} is a list containing all File Observers initialized
	 * to monitor specific directories. The observer event thread adds to it while enable/disable
	 * iterate it, hence a copy-on-write list.
	 */
    private static final List<ExternalStorageObserver> externalStorageObservers = new CopyOnWriteArrayList<ExternalStorageObserver>();
	
	/**
	 * Does nothing on a null Context, so callers check the fields again afterwards and return
	 * early while they are still null.
	 */
	private static void initialiseSharedPreferences(Context context) {
		if (context != null) {
			monitorPreferences = context.getSharedPreferences("monitorPrefsFile", Context.MODE_PRIVATE);
			monitorPreferencesEditor = monitorPreferences.edit();
		}
	}
	
    /**
     * {@code cleanRecentFileHistory()} provides to flush out the recently scanned files FIFO queue. 
     * This method should be called just after database update to allow to re-scan files previously 
     * scanned with an older malware signature database.
     */
	public static void cleanRecentFileHistory() {
		recentlyScannedFiles.clear();
	}
    
    /**
     * {@code isRunning} returns the current File Monitoring status. Due to the possibility to have 
     * concurrent access to the boolean value, this method provides synchronizing lock when accessing 
     * the {@code isRunning} variable.
     *
     * @return  	{@code true} if the File Observers are watching,
     * 				{@code false} otherwise.
     */
    protected static boolean isRunning() {
		synchronized (lock) {
         	return isRunning;
		}
	}
    
    /**
     * {@code setRunning()} sets the current File Monitoring status to the {@code running} value provided.
     *
     * @param running	the status to set to the File Monitor Service.
     */
    private static void setRunning(boolean running) {
		synchronized (lock){
        	isRunning = running;
		}
	}
    
    /**
     * {@code isEnabled()} provides access to the File Monitoring configuration status.
     * <p>
     * If {@code isEnabled} is {@code true}, it doesn't imply that the File Monitor is really running: use 
     * the {@code isRunning()} method to know the effective File Monitor status.
     *
     * @param context	the Context in which this method is called.
     * @return  	{@code true} if the File Monitoring is enabled and the user is logged, {@code false} otherwise.
     */
    public synchronized static boolean isEnabled(Context context) {
    	// Returns the in-memory flag, not the stored preference, and is false whenever no user is
    	// logged in, whatever the flag holds.
    	if(context != null && UserLicense.isLogged(context))
			return isEnabled;
		else
			return false;
	}
	
    /**
     * {@code enable()} provides to enable the File Monitor and to commit the operation to the 
     * {@code monitorPrefsFile} Shared Preferences file, then it starts the File Observers
     * and adds the log to the AppLog file.
     *
     * @param context		the Context in which this method is called.
     */
    protected synchronized static void enable(Context context){
    	// With a null Context, no logged user or unreadable external storage, nothing happens: no
    	// preference write, no observers, no log entry.
    	if(context != null && UserLicense.isLogged(context) && MemoryUtility.isExternalStorageReadable()) {
    		
			if (monitorPreferences == null || monitorPreferencesEditor == null)
			{
				initialiseSharedPreferences(context);
			}
			// commit() writes synchronously, so the stored flag is on disk before observers start;
			// onCreate reads it back after a restart.
			monitorPreferencesEditor.putBoolean("FileMonitorEnabled", true).commit();
			isEnabled = true;

			// Prevents calling startWatching twice on the same observers.
			if (isRunning() == false)
			{
				registerFileObservers();
			}
			
			Log.i(TAG, "File Monitor enabled!\n");
			LogUtility.writeLogEvent(context, 
									 LogUtility.generateFileMonitorLogString(
									 context, 
									 LogUtility.formatData(Calendar.getInstance(), false), 
									 context.getString(R.string.virit_log_module_enabled),
									 ""));
    	}
    }
	    
    /**
     * Starts only the observers already in the list, which onCreate fills; the running flag is set
     * even when the list is empty.
     */
    private static void registerFileObservers() {
		for (ExternalStorageObserver es: externalStorageObservers) {
			es.startWatching();
		}
		setRunning(true);
	}
    
    /**
     * {@code disable()} provides to disable the File Monitor and to commit the operation to the 
     * {@code monitorPrefsFile} Shared Preferences file, then it stops the File Observers
     * and adds the log to the AppLog file.
     *
     * @param context		the Context in which this method is called.
     */
    protected synchronized static void disable(Context context) {
    	
		// With a null Context and uninitialised preferences, returns without changing the flag or
		// the observers.
		if (monitorPreferences == null || monitorPreferencesEditor == null) {
			if (context != null)
				initialiseSharedPreferences(context);
			else
				return;
		}
		monitorPreferencesEditor.putBoolean("FileMonitorEnabled", false).commit();
		isEnabled = false;
		
		// Observers are stopped only if they were started; otherwise only the flag and preference
		// change.
		if (isRunning())
		{
			unregisterFileObservers();
		}
				
		Log.i(TAG, "File Monitor disabled!\n");
		LogUtility.writeLogEvent(context, 
								 LogUtility.generateFileMonitorLogString(
								 context, 
								 LogUtility.formatData(Calendar.getInstance(), false), 
								 context.getString(R.string.virit_log_module_disabled),
								 ""));
	}

    /**
     * {@code getNumberOfScannedFiles()} returns the number of files scanned by the File Monitor,
     * based on the values stored in the Shared Preferences {@code monitorPrefsFile} file.
     *
     * @param context		the Context in which this method is called.
     */
    public static int getNumberOfScannedFiles(Context context) {
	
    	if(monitorPreferences == null || monitorPreferencesEditor == null) {
    		if(context != null)
    			initialiseSharedPreferences(context);
    		else
    			return 0;
		}
    	return monitorPreferences.getInt("FileMonitorCounter", 0);
	}
	
    /**
     * {@code increaseFileMonitorCounter()} provides to increase the counter of scanned files for every 
     * File Monitor scan.
     *
     * @param context		the Context in which this method is called.
     */
    private static void increaseFileMonitorCounter(Context context) {
		if(monitorPreferences == null || monitorPreferencesEditor == null) {
			if(context != null)
				initialiseSharedPreferences(context);
			else
				return;
		}
		// Reads the stored value and writes it back plus one; the first call on a fresh file
		// stores 1.
		int monitorCounter = getNumberOfScannedFiles(context) + 1;
		monitorPreferencesEditor.putInt("FileMonitorCounter", monitorCounter).commit();
	}

    /**
     * {@code unregisterFileObservers()} provides to stop all FileObserver objects for each directory
     * monitored.
     */
	private static void unregisterFileObservers() {
		// The running flag is cleared before the observers stop, so isRunning() already reports
		// false while they are being stopped.
		setRunning(false);
    	for(ExternalStorageObserver es : externalStorageObservers)
    		es.stopWatching();
	}
	
	/**
	 * Starts the service only when the observers are not running. startService returns before
	 * onCreate runs, so enable() may mark an empty observer list as running; onCreate then
	 * rebuilds the list and registers it because isEnabled is already true.
	 */
	public static void launchService(Context context, boolean enable) {
		if(context != null) {
			if(isRunning() == false) {
				Intent serviceIntent = new Intent(context, FileMonitorService.class);
				serviceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				context.startService(serviceIntent);
			}
			
			if(enable == true && isEnabled(context) == false) {
				enable(context);
			}
		}
	}
	
	/**
	 * Disables first, so the stored flag is false and onDestroy finds nothing left to disable.
	 */
	public static void stopService(Context context) {
		if(context != null) {
			if(isEnabled(context))
				disable(context);
		
			Intent serviceIntent = new Intent(context, FileMonitorService.class);
			context.stopService(serviceIntent);
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Start up the thread running the service in background priority, so that
		// the process's main thread is not blocked.
        HandlerThread thread = new HandlerThread("FileMonitorService", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        
        // Get the HandlerThread's Looper and use it for our Handler 
        serviceLooper = thread.getLooper();
        serviceHandler = new ServiceHandler(serviceLooper);
        
        // Preferences must be ready before the stored enabled flag is read below.
        initialiseSharedPreferences(this);
        
        if (MemoryUtility.isExternalStorageReadable()) {
	        // The list is static and lives as long as the process, so it is emptied before a new
	        // service instance rebuilds it.
	        externalStorageObservers.clear();
	        // One observer per returned directory; null entries are skipped.
	        for (File f : MemoryUtility.getAllDirsInExternalStorage()) {
	        	if (f != null) {
	            	externalStorageObservers.add(new ExternalStorageObserver(f.getAbsolutePath()));
	            }
	        }
        }
        
        // Without a logged user only the in-memory flag is forced off; the stored preference is
        // left as it was.
        if(UserLicense.isLogged(this) == false) {
			isEnabled = false;
		} else {
			isEnabled = monitorPreferences.getBoolean("FileMonitorEnabled", false);
			if (isEnabled)
				registerFileObservers();
		} 
	}
	    
    @Override
    public IBinder onBind(Intent intent) {
    	// Binding is not supported.
    	return null;
    }
    
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
    	// The message carries only the startId, and handleMessage does nothing with it.
    	Message msg = serviceHandler.obtainMessage();
		msg.arg1 = startId;
		serviceHandler.sendMessage(msg);
		
		// If we get killed, after returning from here, restart
	    return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
    	// A normal shutdown also stores the disabled state, so the next onCreate starts with
    	// monitoring off.
    	if (FileMonitorService.isEnabled == true)
    		disable(this);
    	// Covers observers still running while the enabled flag is already false.
    	if (isRunning()) // Be sure to stop every FileObserver.
    		unregisterFileObservers();
    	serviceLooper.quit();
    	
    	super.onDestroy();
    }
    
    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
        }
    }
    
    /**
     * {@code scanFile()} provides to send a File Monitor scan request to the Scan 
     * Engine. In case of malware detection, a warning notification is shown and a 
     * threat alert dialog is launched to let the user take actions on the found threat.
     *<p>
     * For every file scanned by File Monitor, both threat or not-threat, a new entry is added to the AppLog.
     * 
     * @param file 				the File identifying the scanned file.
     */
    protected void scanFile(File file) {
    	// Called from the FileObserver event thread, not the service's HandlerThread.
    	String fileName = file.getName();
    	String fileDir = file.getAbsolutePath();
		
		Integer result;
		// The counter grows before the scan, so it counts every attempt, including files later
		// found clean.
		increaseFileMonitorCounter(this);
		result = Engine.scan(this, file, true, PUP.isEnabled(this));

		// -1 means no threat; any other value is passed to getMalwareName.
		if (result != -1) {
			AppMonitorService.switchToWarningNotification(this, getString(R.string.viritmon_warning_message_threatsfound));
			String malware = Engine.getMalwareName(result);
			Engine.launchThreatFoundDialog(this, fileName, fileDir, malware, MonitorAlertActivity.VIRIT_ALERT_CALLER_FILEMON);
			Log.i(TAG, fileName + " infected by " + malware + "\n");
			LogUtility.writeLogEvent(this, 
									 LogUtility.generateFileMonitorLogString(
									 this, 
									 LogUtility.formatData(Calendar.getInstance(), false), 
									 fileDir, 
									 malware));
		} else {
			Log.i(TAG, fileName + " has been scanned!\n");
			LogUtility.writeLogEvent(this, 
									 LogUtility.generateFileMonitorLogString(
									 this, 
									 LogUtility.formatData(Calendar.getInstance(), false), 
									 fileDir, 
									 ""));
		}
	}
	
	/**
	 * {@code ExternalStorageObserver} is a FileObserver extension used by the Service to monitor
	 * external storage directories.
	 *
	 */
	private class ExternalStorageObserver extends FileObserver {
		
		/**
		 * {@code path} represents the path assigned to the FileObserver, that is the main directory
		 * to be observed.
		 */
		private String path;
		/**
		 * Only file creation and the closing of a file opened for writing are reported; writes
		 * through a file that stays open are not.
		 */
		private final static int mask = FileObserver.CLOSE_WRITE | FileObserver.CREATE;
		
		public ExternalStorageObserver(String path) {
			super(path, mask);
			this.path = path;
		}

		@Override
		public void onEvent(int event, String path) {
			// A null path refers to the watched directory itself, which is never scanned.
			if (path == null) {
				return;
			}
			
			// The event path is relative to the watched directory; for example "/sdcard/Download"
			// and "a.apk" give "/sdcard/Download/a.apk".
			String completePath = this.path + "/" + path;
			
			if ((FileObserver.CREATE & event) != 0) {
				Log.d(TAG, completePath + " has been created!");
				File createdFile = new File(completePath);
				
				// FileObserver does not watch subdirectories, so each new directory gets its own
				// observer, added to the shared list so disable() stops it too.
				if (createdFile.isDirectory()) {
					ExternalStorageObserver newSubdirObserver = new ExternalStorageObserver(completePath);	
					externalStorageObservers.add(newSubdirObserver);
					newSubdirObserver.startWatching();
				} else {
					// An empty file is not scanned when created; the CLOSE_WRITE that follows its
					// writing triggers the scan. A created file is marked as recently scanned only
					// when this same event also closes it, as it may still be being written: the
					// CLOSE_WRITE that follows its writing scans the finished file.
					if (createdFile.length() > 0) {
						scanFile(createdFile);
						
						if ((FileObserver.CLOSE_WRITE & event) != 0 && !recentlyScannedFiles.contain(completePath)) // remember the file to skip rescans on the following writes
							recentlyScannedFiles.add(completePath);
					}
				}
			}
			
			if ((FileObserver.CLOSE_WRITE & event) != 0) {
				Log.d(TAG, completePath + " has been modified!");

				// Multiple write operations performed consecutively produce multiple CLOSE_WRITE events.
				File modifiedFile = new File(completePath);
				if (modifiedFile.isDirectory() == false) {
					// A path in the queue is skipped until it drops out of the 1024 entries or
					// cleanRecentFileHistory() runs, so later rewrites of a recently scanned file
					// are not scanned again.
					if (modifiedFile.length() > 0 && !recentlyScannedFiles.contain(completePath)) { // avoid multiple scans on recently scanned files! 
						scanFile(new File(completePath));
						
						recentlyScannedFiles.add(completePath);
					}
				}
			}
		}
	}
}
