/*
 * Handles a broadcast by reading the app's own version name from the package manager and storing
 * it through ReleaseInfo as the engine version, then asks ServicesManager to enable the alarm
 * manager, launch the dat services with the broadcast's action, and launch all services.
 */
package it.evtenor.virit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import it.evtenor.virit.data.ReleaseInfo;

/**
 * Questa classe viene attivata dopo l'aggiornamento del'applicazione stessa, serve a far ripartire tutti i servizi utili,
 * compreso il gestore degli allarme schedulati
 */
public class AppReplacedReceiver extends BroadcastReceiver {
    private static final String TAG = "VirIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            PackageManager packageManager = context.getPackageManager();
            if(packageManager != null) {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                // A null or empty version name leaves the stored engine version untouched, and a
                // failed lookup is only logged, so the service restarts below still run in every
                // case.
                if(packageInfo != null && packageInfo.versionName != null && !packageInfo.versionName.equals("")) {
                    ReleaseInfo.setEngineVersion(context, packageInfo.versionName);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "PackageManager ERROR: " + e.getMessage() + "\n");
        }
        ServicesManager.enableAlarmServicesManager(context);
        ServicesManager.launchDatServices(context, intent.getAction());
        ServicesManager.launchAllServices(context, false);
    }
}
