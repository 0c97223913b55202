/*
 * Builds and updates the ongoing, low-priority status notification for the background monitor,
 * switching between a default text and icon and a warning text and icon. The constructor hands the
 * parent class the title, text, icon and a tap intent that brings the home screen to the front,
 * and create() assembles the builder from those fields. Each later update edits the shared
 * builder, then calls generate() and update() in that order. The warning flag and default text are
 * static, so every instance reads and writes the same values.
 */
package it.evtenor.virit.monitor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import it.evtenor.virit.HomeActivity;
import it.evtenor.virit.R;
import it.evtenor.virit.ui.ViritNotification;

public class SecurityMonitorNotification extends ViritNotification {

	private static final String TAG = "VirITSecurityMonitor";

	/**
	 * SECURITY MONITOR NOTIFICATION IDENTIFICATION
	 */
	private static final int MONITOR_NOTIFICATION_ID = 80010101;
	
	/**
	 * STATIC VARIABLES
	 */
	private static String notificationDefaultText;
	/**
	 * Static, so isWarningDisplayed() reflects the last warning() or restoreDefault() call made on
	 * any instance; constructing a new instance resets it to false.
	 */
	private static boolean warning;
	
	public SecurityMonitorNotification(Context context) {
		
		super(	context,										//Context
				MONITOR_NOTIFICATION_ID,						//Notification ID
				context.getString(R.string.viritmon_notification_title),
																//Notification Title
				context.getString(R.string.viritmon_notification_text),
																//Notification Text
				R.drawable.ic_notification_viritmon,			//Notification Icon
				PendingIntent.getActivity(context, 0,			//Notification Intent
					new Intent(context.getApplicationContext(), HomeActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
							 Intent.FLAG_ACTIVITY_SINGLE_TOP |
							 Intent.FLAG_ACTIVITY_REORDER_TO_FRONT), 0));
		
		// Kept so that restoreDefault() can put the original text back after warning() has
		// overwritten notificationText.
		notificationDefaultText = context.getString(R.string.viritmon_notification_text);
		warning = false;
	}
	
	
	/**
	 * CREATION of NOTIFICATION
	 */
	@Override
	protected void create(Context context) {
		
		this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Stays empty below API 26, where the builder is created without a channel id.
		String channelId = "";
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) { //26
			channelId = createNotificationChannel(context);
		}

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) { //26
			notificationBuilder = new Notification.Builder(context.getApplicationContext(), channelId);
		} else {
			notificationBuilder = new Notification.Builder(context.getApplicationContext());
		}

		// Ongoing and not auto-cancelled, so the user cannot swipe it away and tapping it leaves
		// it in place.
		notificationBuilder.setOngoing(true)
				.setContentTitle(notificationTitle)
				.setContentText(notificationText)
				.setContentIntent(notificationIntent)
				.setSmallIcon(notificationIcon)
				.setAutoCancel(false)
				.setOngoing(true);

		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) { //16
			notificationBuilder.setPriority(Notification.PRIORITY_LOW);
		}
		
		// The update methods below all dereference notificationBuilder, so they depend on this
		// method having run first.
		generate();
	}

	@RequiresApi(26)
	private String createNotificationChannel(Context context) {

		NotificationChannel noticeChannel = new NotificationChannel(
				"VirIT Monitor",
				"Monitor Background Service",
				NotificationManager.IMPORTANCE_LOW);

		// The channel is silenced on every channel, so the persistent notification makes no sound,
		// vibration or light and shows no badge.
		noticeChannel.setSound(null, null);
		noticeChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		noticeChannel.enableVibration(false);
		noticeChannel.enableLights(false);
		noticeChannel.setBypassDnd(false);
		noticeChannel.setShowBadge(false);

		// notificationManager is assigned in create() before this call; a null manager is only
		// logged, and the channel id is returned anyway.
		try {
			notificationManager.createNotificationChannel(noticeChannel);
		} catch (NullPointerException npe) {
			Log.d(TAG, "ERROR: Notification Channel");
		}

		return "VirIT Monitor";
		
	}

	/**
	 * METHOD TO UPDATE THE NOTIFICATION WITHOUT VIBRATION
	 */
	public void scanning(String title, String text, boolean vibration) {
		// The title and vibration arguments are not applied; only the content text changes.
		notificationBuilder.setContentText(text); //Only the text is updated
		generate();
		update();
	}
	
	/**
	 * METHOD TO UPDATE THE NOTIFICATION OF WARNING WITHOUT VIBRATION
	 */
	public void warning(String text) {
		
		warning = true;
		// notificationText is replaced as well, so a later stopScanning() shows the warning text
		// again rather than the default.
		notificationText = text;
		
		notificationBuilder.setContentText(notificationText) //Only the text is updated
			.setSmallIcon(R.drawable.ic_notification_viritmon_threats_new); //New icon
		generate();
		update();

	}	
	
	/**
	 * METHOD TO KNOW IF THE NOTIFICATION IS DISPLAYED
	 */
	public boolean isWarningDisplayed() {
		return warning;
	}
	
	/**
	 * METHOD TO RESTORE THE NOTIFICATION TO DEFAULT
	 */
	public void restoreDefault() {
		
		warning = false;
		// Resetting notificationText means a later stopScanning() shows the default text.
		notificationText = notificationDefaultText;
		
		notificationBuilder.setContentText(notificationDefaultText) //Only the text is updated
			.setSmallIcon(R.drawable.ic_notification_viritmon); //Old icon
		generate();
		update();
		
	}	
	
	/**
	 * METHOD TO DISABLE THE NOTIFICATION
	 */
	public void stopScanning() {
		// Reapplies whatever notificationText currently holds: the warning text after warning(),
		// or the default after restoreDefault() or construction.
		notificationBuilder.setContentText(notificationText); //Only the text is updated (Stopped)
		generate();
		update();
	}
	
}
