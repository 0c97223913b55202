/*
 * On each broadcast it receives, stores the installed package's version name as the engine
 * version, then runs ServicesManager's startup steps in order: arm the 20-minute check, start the
 * update service, start the data loaders for the received action, and start any services that are
 * missing.
 */
package it.evtenor.virit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import it.evtenor.virit.data.ReleaseInfo;

public class StartupReceiver extends BroadcastReceiver {
    private static final String TAG = "VirIT";

    @Override
    public void onReceive(Context context, android.content.Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // A missing or empty version name leaves the stored engine version as it is.
                if ((packageInfo != null) && (packageInfo.versionName != null) && !packageInfo.versionName.equals("")) {
                    ReleaseInfo.setEngineVersion(context, packageInfo.versionName);
                }
            }
        } catch (PackageManager.NameNotFoundException ex) {
            Log.e(TAG, "PackageManager ERROR: " + ex.getMessage() + "\n");
        }

        ServicesManager.enableAlarmServicesManager(context);
        ServicesManager.launchUpdateService(context);
        ServicesManager.launchDatServices(context, intent.getAction());
        // Passing false keeps this call from counting toward the sixth-check update launch,
        // because the update service was launched just above.
        ServicesManager.launchAllServices(context, false);
    }
}
