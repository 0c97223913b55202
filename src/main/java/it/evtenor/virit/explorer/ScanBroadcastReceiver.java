/*
 * Starts ScanService with both the app and storage scans on and deep scan off whenever this
 * receiver gets a broadcast, but only if no scan is already running; the options of ScanActivity
 * are not consulted.
 */
package it.evtenor.virit.explorer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScanBroadcastReceiver extends BroadcastReceiver
{
    private static final String TAG = "VirITeXplorer";

	@Override
	public void onReceive(Context context, Intent intent)
	{
	    /* Avvio la scansione se non è già in corso */
		if (!ScanService.isScanning())
		{
	        Intent startViritScanner = new Intent(context, ScanService.class);
	        startViritScanner.addFlags(Intent.FLAG_FROM_BACKGROUND);
	        startViritScanner.putExtra(ScanService.EXTRA_DEEP_SCAN, false);
	        startViritScanner.putExtra(ScanService.EXTRA_SCAN_APPS, true);
	        startViritScanner.putExtra(ScanService.EXTRA_SCAN_STORAGE, true);
	        context.startService(startViritScanner); //potrebbe essere già attivo
	    }
	}
}
