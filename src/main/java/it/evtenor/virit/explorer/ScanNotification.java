/*
 * Builds and updates the notification that follows a scan, using the manager, builder, title,
 * text, icon and intent fields of ViritNotification. create prepares the builder, first creating a
 * silent minimal-importance channel on API 26 and later, and each update method changes the
 * builder and then calls generate() and update(). Tapping the notification opens ScanActivity,
 * bringing an existing one forward. updateThreatFound makes the notification dismissible, changes
 * its icon and records that in a flag read by isThreatFoundNotification.
 */
package it.evtenor.virit.explorer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.util.Log;

import it.evtenor.virit.R;
import it.evtenor.virit.ui.ViritNotification;

public class ScanNotification extends ViritNotification
{
	private static final String TAG = "VirIT";

	private static final int SCAN_NOTIFICATION_ID = 80011001;

	/**
	 * Set only by updateThreatFound and never cleared in this class.
	 */
	private boolean threatFound = false;

	/**
	 * Starts with the apps-scan text; SINGLE_TOP with REORDER_TO_FRONT makes the tap reuse a
	 * running ScanActivity instead of stacking a new one.
	 */
	public ScanNotification(@NonNull Context context)
	{
		super(context, SCAN_NOTIFICATION_ID, context.getString(R.string.viritexp_notification_title),
			context.getString(R.string.viritexp_notification_scan_apps_text), R.drawable.ic_notification_viritexp,
			PendingIntent.getActivity(context, 0,
				new Intent(context.getApplicationContext(), ScanActivity.class).setFlags(
					Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),0));
	}

	/**
	 * The channel has minimum importance with no sound, vibration, lights, badge or Do Not Disturb
	 * bypass, and stays private on the lock screen.
	 */
	@RequiresApi(26)
	protected String createScanNotificationChannel(Context context)
	{
		String channelId = "VirIT Scan channel";

	    String channelName = "Background Service";
	    NotificationChannel channel = new NotificationChannel(channelId,
	        channelName, NotificationManager.IMPORTANCE_MIN);

		channel.setSound(null,null);
		channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
		channel.enableVibration(false);
		channel.enableLights(false);
		channel.setBypassDnd(false);
		channel.setShowBadge(false);

	    // A null notificationManager is only logged; the channel id is returned either way and
	    // still given to the builder.
	    try {
	    	notificationManager.createNotificationChannel(channel);
	    } catch (NullPointerException e) {
	    	Log.d(TAG,"ERROR: Notification Channel");
	    }

	    return channelId;
	}

	@Override
	protected void create(@NonNull Context context)
	{
		notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Stays empty below API 26, where the builder is made without a channel.
		String channelId = "";
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			channelId = createScanNotificationChannel(context);
		}

		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			notificationBuilder = new Notification.Builder(context.getApplicationContext(), channelId);
		} else {
			notificationBuilder = new Notification.Builder(context.getApplicationContext());
		}

		// Ongoing, so the user can't dismiss it while the scan runs.
		notificationBuilder.setOngoing(true)
		    .setContentTitle(notificationTitle)
		    .setContentText(notificationText)
		    .setContentIntent(notificationIntent)
		    .setSmallIcon(notificationIcon);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			notificationBuilder.setPriority(Notification.PRIORITY_LOW);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Progress bars need API 14; the bar starts at 0 of 100, determinate.
			notificationBuilder.setProgress(100, 0, false);
		}

		generate();
	}

	/**
	 * Example: 42 shows "42%" as content info and fills the bar to 42 of 100 where bars are
	 * supported.
	 */
	public void update(@NonNull Integer progress)
	{
	 	String percentage = progress.toString() + "%";

		notificationBuilder.setContentInfo(percentage);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notificationBuilder.setProgress(100, progress, false);
		}

		generate();
		update();
	}

	/**
	 * Replaces the text, clears the percentage and resets the bar to 0, spinning when
	 * indeterminate is true.
	 */
	public void update(@NonNull CharSequence text, boolean indeterminate)
	{
		notificationBuilder.setContentText(text)
	    	.setContentInfo("");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			notificationBuilder.setProgress(100, 0, indeterminate);
		}

		generate();
		update();
	}

	public void updateThreatFound()
	{
		threatFound = true;

		// No longer ongoing, so the threat notification can be dismissed; the icon switches to the
		// threats one.
		notificationBuilder.setOngoing(false)
			.setSmallIcon(R.drawable.ic_notification_viritexp_threats);

		generate();
		update();
	}

	public boolean isThreatFoundNotification()
	{
		return threatFound;
	}
}
