package it.evtenor.virit.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.CommunityNetwork;
import it.evtenor.virit.engine.ViritDB;
import it.evtenor.virit.ui.WebMailActivity;
import it.evtenor.virit.utilities.NetworkUtility;

import java.util.Calendar;
import java.util.List;

/**
 * Each start request runs one scan of installed apps on a background thread, then stops itself for
 * that start ID.
 */
public class NetworkMonitorService extends Service {
    private static final String TAG = "VirITNetworkMonitor";
    private ServiceHandler serviceHandler;
    private Looper serviceLooper;

    private static boolean isEnabled = true;
    private static int statsBillingDay = 1;
    private static float minSuspiciousAmountOfDailyNetworkTraffic = 10.0f; //MB
    private static SharedPreferences viritPreferences;
    private static SharedPreferences.Editor viritPreferencesEditor;
    private static Context context;
    private static AlarmManager alarmManager;
    private static ViritDB appsDB;

    // Handler that receives messages from the thread
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	    // Totals are refreshed before the per-app pass.
        	    appsDB.updateTotalNetworkTraffic();
        		PackageManager pm = getPackageManager();
        		float[] networkTraffic;
        		if (pm != null){        			
	        		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
	        		if (packages != null){
		        		for (ApplicationInfo packageInfo : packages) {
		        			if (packageInfo != null){
		        				String packageName = packageInfo.packageName;
			        			int uid = packageInfo.uid;
			        			// Entries with an empty package name or a negative UID are
			        			// skipped.
			        			if (!packageName.equals("") && uid >=0 ){	        				
				        			//Se l'app ha generato traffico di rete la conteggio
				        			networkTraffic = NetworkUtility.getCurrentTotalTrafficOf(uid);				        			
				        			float totalTraffic = networkTraffic[0] + networkTraffic[1]; 
				        			if (totalTraffic > 0) {
				        				String appName;
				        				// Apps are added to the database only once they show
				        				// traffic, using their label or, if it is missing, the
				        				// package name.
				        				if (!appsDB.contains(packageName)){
				        					//non presente nel database
				        					CharSequence cs = pm.getApplicationLabel(packageInfo);
				        					if (cs != null){
				        						appName = cs.toString();
				        					}else{
				        						appName = packageName;
				        					}
				        					appsDB.add(packageName, appName, uid);
				        				}
				        				
				        				//Aggiorna la tabella con i valori attuali
				        				networkTraffic = appsDB.updateAppNetworkTraffic(packageName, uid, networkTraffic, statsBillingDay);
				        				
					        			//Invia le app da noi considerate sospette
				        				if (CommunityNetwork.isEnabled(NetworkMonitorService.this)){
				        					float dailyNetworkTraffic = networkTraffic[0] + networkTraffic[1];
				        					// Each package is sent at most once: this requires
				        					// traffic of at least 10 MB, no whitelist entry, no
				        					// earlier send and a non-system app, and setAppSent
				        					// records the send.
				        					if (dailyNetworkTraffic >= minSuspiciousAmountOfDailyNetworkTraffic){
				        						//Verifica se l'utente ha whitelistato l'app prima di nag-gare
				        						if (!appsDB.isWhitelisted(packageName)){
				        							//verifica se è stato già inviato questa app
				        							if (!appsDB.hasBeenAlreadySent(packageName)){
					        							App app = new App(pm, packageName, false);
					        							//Se non è un'app di sistema
					        							if (!app.isASystemApp()){
					        								WebMailActivity.sendSuspiciousAppAutomatically(NetworkMonitorService.this, app, "App sospetta inviata automaticamente da VirIT Network Monitor.");
					        								appsDB.setAppSent(packageName);
					        							}
				        							}
				        						}
				        					}
				        				}
				        			}
				        		}
		        			}
	        			}
	        		}
        		}
        		// Stop the service using the startId, so that we don't stop
        		// the service in the middle of handling another job
        		stopSelf(msg.arg1);
        }
    }    

    @Override
    public void onCreate() {
    	super.onCreate();
      // Start up the thread running the service.  Note that we create a
      // separate thread because the service normally runs in the process's
      // main thread, which we don't want to block.  We also make it
      // background priority so CPU-intensive work will not disrupt our UI.
      HandlerThread thread = new HandlerThread("NetworkMonitorService", Process.THREAD_PRIORITY_BACKGROUND);
      thread.start();

      // Get the HandlerThread's Looper and use it for our Handler
      serviceLooper = thread.getLooper();
      serviceHandler = new ServiceHandler(serviceLooper);
      // Kept in a static so the static enable/disable/alarm helpers can work without a caller's
      // context.
      context = this;
      NetworkMonitorService.initializeVirITSharedPreferences(context);
      // Without a login the monitor stays off, whatever the saved preference says.
      if (!UserLicense.isLogged(context)){
    	  isEnabled = false;
      }else{
    	  isEnabled = viritPreferences.getBoolean("NetworkMonitor", true);
      }
      statsBillingDay = viritPreferences.getInt("NetworkMonitorBillingDay", 1);
      appsDB = new ViritDB(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
      // For each start request, send a message to start a job and deliver the
      // start ID so we know which request we're stopping when we finish the job
    if (intent != null){
      Message msg = serviceHandler.obtainMessage();
      msg.arg1 = startId;
      serviceHandler.sendMessage(msg);
    }
      
      // If we get killed, after returning from here, restart
      return START_STICKY;
  }
    @Override
    public IBinder onBind(Intent intent) {
      // We don't provide binding, so return null
      return null;
    }
  
  	@Override
    public void onDestroy() {
		serviceLooper.quit();
		super.onDestroy();      
    }
  	private static void initializeVirITSharedPreferences(Context appContext){
  		viritPreferences = appContext.getSharedPreferences("viritPrefsFile", Context.MODE_PRIVATE);
		viritPreferencesEditor = viritPreferences.edit();
  	}
  	
	/**
	 * The login is checked on every call, so a logout disables the monitor without changing the
	 * preference.
	 */
	public static synchronized boolean isEnabled(Context appContext){
		if (context == null){
			context = appContext;
		}	
		if (!UserLicense.isLogged(context)){
			return false;
		}else{
			if (viritPreferences == null){
				initializeVirITSharedPreferences(context);
			}
			return viritPreferences.getBoolean("NetworkMonitor", true);
		}
	}
	public static synchronized void enable(Context appContext){
		if (context == null){
			context = appContext;
		}
		if (!UserLicense.isLogged(context)){
			// do nothing
		}else{
			if (viritPreferencesEditor == null){
				initializeVirITSharedPreferences(context);
			}
			// commit() writes synchronously, so the flag is on disk before the alarm is armed.
			viritPreferencesEditor.putBoolean("NetworkMonitor", true).commit();
	    	isEnabled = true;
	    	enableAlarmManager(context);
	    	Log.d(TAG, "VirIT Network Monitor enabled!\n");
		}
	}
	public static synchronized void disable(Context appContext){
		if (context == null){
			context = appContext;
		}
		if ((viritPreferences == null) || (viritPreferencesEditor == null)){
			initializeVirITSharedPreferences(context); 
		}    	
		viritPreferencesEditor.putBoolean("NetworkMonitor", false).commit();
    	isEnabled = false;
    	disableAlarmManager(context);
    	Log.d(TAG, "VirIT Network Monitor disabled!\n");
	}
	public static synchronized int getBillingDay(){
		return statsBillingDay;
	}
	/**
	 * The new day is saved and also used by the next scan and by the activity's monthly totals.
	 */
	public static synchronized void changeBillingDay(int billingDay){
		if ((viritPreferences == null) || (viritPreferencesEditor == null)){
			initializeVirITSharedPreferences(context); 
		}
		viritPreferencesEditor.putInt("NetworkMonitorBillingDay", billingDay).commit();
		statsBillingDay = billingDay;
	}
	
	public static void enableAlarmManager(Context appContext) {
		if (context == null) {
			context = appContext;
		}
		Intent intent = new Intent(context, NetworkMonitorService.class);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		// Request code 0 and the same component let disableAlarmManager build a matching
		// PendingIntent; intent flags are not part of that match.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) {
			// 15 minuti
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
				// This is a single alarm, not a repeating one.
				alarmManager.set(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);					
			}else{
				// From Android M on, this variant can still fire while the device is idle in Doze.
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, pendingIntent);
			}
		} else {
			Log.d("VirIT", "Error: Alarm Manager NULL UpdateService");
		}
	}
	
	public static void disableAlarmManager(Context appContext){
		if (context == null){
			context = appContext;
		}
		// alarmManager is set only by enableAlarmManager, so it may still be null here.
		if (alarmManager == null){
			alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		}		
		Intent intent = new Intent(context, NetworkMonitorService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, 0);
		alarmManager.cancel(pendingIntent);
	}
}
