/*
 * Removes apps and files: each uninstall first kills the app's background processes, then hands
 * the package URI to the system uninstaller; the file methods delete by path or by File.
 */
package it.evtenor.virit.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class RemoveUtility {

	@SuppressWarnings("unused")
	private static final String TAG = "VirIT";

	public static void uninstallApp(final Context context,
			final String packageName) {
		killApp(context, packageName);
		final Uri packageUri = Uri.parse("package:" + packageName);
		final Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
		context.startActivity(intent);
		return;
	}

	/**
	 * Context must be an Activity because of the cast below; resultHandler is the request code
	 * passed back to that Activity's onActivityResult.
	 */
	public static void uninstallApp(final Context context,
			final String packageName, final int resultHandler) {
		killApp(context, packageName);
		final Uri packageUri = Uri.parse("package:" + packageName);
		final Intent intent = new Intent(Intent.ACTION_DELETE, packageUri);
		((Activity) context).startActivityForResult(intent, resultHandler);
		return;
	}

	public static void killApp(final Context context,
			final String packageName) {
		// killBackgroundProcesses needs the KILL_BACKGROUND_PROCESSES permission.
		ActivityManager activitymanager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		activitymanager.killBackgroundProcesses(packageName);
		return;
	}

	public static void deleteFile(final String path) {
		final File file = new File(path);
		file.delete();
	}
	
	public static void deleteFile(final File file) {
		file.delete();
	}
}
