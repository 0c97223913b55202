package it.evtenor.virit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScreenONReceiver extends BroadcastReceiver {

    private static final String TAG = "VirIT";

    @Override
    public void onReceive(Context context, Intent intent) {

        // when the screen is turned on it tries to start the Alarm Managers
        ServicesManager.enableAlarmServicesManager(context);
    }
}
