package it.evtenor.virit.ui;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

/**
 * Subclasses supply the ID, texts, icon and intent. The notification exists only after
 * create(context) has run.
 */
abstract public class ViritNotification {
	
	// TAG per messaggi di log
	private static final String TAG = "VirIT";
	
	protected NotificationManager notificationManager;
    protected Context context;
	
	protected int notificationID;
	protected String notificationTitle,
					 notificationText,
                     notificationInfo;
	protected int notificationIcon;
	protected Notification notification = null;
	protected PendingIntent notificationIntent;

	protected Notification.Builder notificationBuilder;
	
	
	/**
	 * Leaves notificationManager, notificationBuilder and notification null. create(context) must
	 * run before update or destroy can work or getNotification returns anything.
	 */
	public ViritNotification(int ID, String title, String text, int icon, PendingIntent intent) {
		
		notificationID = ID;
		notificationTitle = title;
		notificationText = text;
		notificationIcon = icon;
		notificationIntent = intent;
		
	}
	
	public ViritNotification(Context context, int ID, String title, String text, int icon, PendingIntent intent) {
		
		notificationID = ID;
		notificationTitle = title;
		notificationText = text;
		notificationIcon = icon;
		notificationIntent = intent;
		this.context = context;
		
		create(context);
	
	}
	
	/**
	 * Questo metodo restituisce l'id della notifica.
	 * 
	 * @return Id della notifica.
	 */
	public int getNotificationID() {
		return notificationID;
	}
	
	/**
	 * Questo metodo restituisce la notifica generata.
	 * 
	 * @return Notifica generata.
	 */
	public Notification getNotification() {
		return notification;
	}
	
	protected void create(Context context) {
		
		// Istanzio il NotificationManager
		notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id stays empty below Android O, where the builder takes no channel.
        String id = "";

        // Per poter utilizzare le notifiche di Android Oreo devo creare un NotificationChannel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            id = createNotificationChannel(context);
        }

		// Da Android Oreo il builder richiede l'id del canale
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notificationBuilder = new Notification.Builder(context.getApplicationContext(), id);
        }else{
            notificationBuilder = new Notification.Builder(context.getApplicationContext());
        }

		// An ongoing notification cannot be swiped away by the user. destroy() is the way to
		// remove it.
		notificationBuilder
				.setOngoing(true)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText)
				.setContentIntent(notificationIntent)
				.setSmallIcon(notificationIcon);
		
		// -1 is Notification.PRIORITY_LOW, matching the channel's IMPORTANCE_LOW on newer
		// releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Priorità bassa (-1)
    		notificationBuilder.setPriority(Notification.PRIORITY_LOW);
		}
		
		generate();
	}

    @RequiresApi(api = Build.VERSION_CODES.O)
    private String createNotificationChannel(Context context){

        String id = "VirIT";
        CharSequence name = "Background Service";

        // Recreating a channel with an existing id keeps its importance and behavior settings.
        // Only the name and description can change, so the settings below take effect only the
        // first time.
        NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
        mChannel.setSound(null, null);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        mChannel.enableVibration(false);
        mChannel.enableLights(false);
        mChannel.setBypassDnd(false);
        mChannel.setShowBadge(false);

        try {
            // getSystemService may have returned null. The id is still returned, so the builder is
            // created either way.
            notificationManager.createNotificationChannel(mChannel);
        }catch (NullPointerException e){
            Log.d(TAG, "ERROR: Notification Channel");
        }

        return id;
    }
	
	/**
	 * Questo metodo genera la notifica per VirIT di tipo Status Bar Notification.
	 */
	@SuppressLint("NewApi")
	protected void generate() {
		// Da Jelly Bean in poi utilizziamo il metodo build()
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			// build() is available from API 16. Older releases use getNotification().
			notification = notificationBuilder.getNotification();
		} else {
			notification = notificationBuilder.build();
		}
	}
	
	/**
	 * Questo metodo aggiorna la notifica generata.
	 */
	public void update() {
		// Posting with the same ID replaces the shown notification. Builder changes take effect
		// only after generate() has rebuilt the notification.
		notificationManager.notify(notificationID, notification);
	}
	
	/**
	 * Questo metodo elimina la notifica dalla status bar.
	 */
	public void destroy() {
		notificationManager.cancel(notificationID);
	}

}
