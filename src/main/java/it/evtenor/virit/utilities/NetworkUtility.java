/*
 * Wraps Android platform services for network work: opening a URL in whatever app handles it,
 * checking for an active network, and reading device-wide or per-UID TrafficStats byte counters
 * converted to megabytes. The connectivity check caches a ConnectivityManager in a static field on
 * first use. The traffic methods keep no state and return new arrays.
 */
package it.evtenor.virit.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.util.Log;

import java.text.DecimalFormat;

public class NetworkUtility {

	private static final String TAG = "VirIT";
	/**
	 * Filled by setup on the first isConnected call; if the lookup yields null, setup runs again
	 * on the next call.
	 */
	private static ConnectivityManager connectivityManager = null;

	public static void openURL(final Context context, final String url) {

		final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets this start from a non-Activity Context such as an application or service
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
				| Intent.FLAG_ACTIVITY_NEW_TASK);

		context.startActivity(intent);
		return;
	}

	private static void setup(final Context context) {
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean isConnected(final Context context) {

		if (connectivityManager == null) {
			setup(context);
		}

		// Any active network counts as connected; a null manager or no active network gives false.
		if (connectivityManager != null
				&& connectivityManager.getActiveNetworkInfo() != null) {
			return true;

		} else {
			return false;
		}
	}

	public static float[] getCurrentTotalTraffic() {
		float mobileDataReceived = TrafficStats.getMobileRxBytes();
		float mobileDataSent = TrafficStats.getMobileTxBytes();
		float totRx = TrafficStats.getTotalRxBytes();
		float totTx = TrafficStats.getTotalTxBytes();

		// If any one counter is UNSUPPORTED, the whole result is four zeros, the same as a device
		// with no traffic.
		if ((totRx == TrafficStats.UNSUPPORTED)
				|| (totTx == TrafficStats.UNSUPPORTED)
				|| (mobileDataReceived == TrafficStats.UNSUPPORTED)
				|| (mobileDataSent == TrafficStats.UNSUPPORTED)) {

			Log.e(TAG, "The device does not support TrafficStats monitoring!");
			return new float[] { 0, 0, 0, 0 };
		}

		float byteToMB = 1024f * 1024f;
		float wifiDataReceived = 0, wifiDataSent = 0;
		DecimalFormat df = new DecimalFormat("#####0.0#");

		// Wi-Fi traffic is the total traffic minus the mobile traffic
		if (totRx >= mobileDataReceived) {
			// Example: totRx 3145728 bytes minus mobile 1048576 bytes leaves 2097152 bytes, which
			// divided by 1048576 gives 2.0 MB.
			wifiDataReceived = totRx - mobileDataReceived;
			if (wifiDataReceived > 0)
				wifiDataReceived /= byteToMB;
		}
		if (totTx >= mobileDataSent) {
			wifiDataSent = totTx - mobileDataSent;
			if (wifiDataSent > 0)
				wifiDataSent /= byteToMB;
		}

		if (mobileDataReceived > 0)
			mobileDataReceived /= byteToMB;
		if (mobileDataSent > 0)
			mobileDataSent /= byteToMB;

		Log.d(TAG,
				"Device Wi-Fi download: " + df.format(wifiDataReceived)
						+ " MB\n");
		Log.d(TAG, "Device Wi-Fi upload: " + df.format(wifiDataSent) + " MB\n");
		Log.d(TAG, "Device Mobile download: " + df.format(mobileDataReceived)
				+ " MB\n");
		Log.d(TAG, "Device Mobile upload: " + df.format(mobileDataSent)
				+ " MB\n");

		// Order is Wi-Fi received, Wi-Fi sent, mobile received, mobile sent, all in MB.
		return new float[] { wifiDataReceived, wifiDataSent,
				mobileDataReceived, mobileDataSent };
	}

	public static float[] getCurrentTotalTrafficOf(final int uid) {

		float received = TrafficStats.getUidRxBytes(uid);
		float sent = TrafficStats.getUidTxBytes(uid);

		if ((received == TrafficStats.UNSUPPORTED)
				|| (sent == TrafficStats.UNSUPPORTED)) {

			Log.e(TAG, "The device does not support TrafficStats monitoring!");
			return new float[] { 0, 0 };
		}

		float byteToMB = 1024f * 1024f;

		if (received > 0)
			received /= byteToMB;
		if (sent > 0)
			sent /= byteToMB;

		return new float[] { received, sent };
	}

}
