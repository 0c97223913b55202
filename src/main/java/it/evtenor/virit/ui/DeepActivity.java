package it.evtenor.virit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.evtenor.virit.R;
import it.evtenor.virit.explorer.ScanActivity;
import it.evtenor.virit.explorer.ScanService;

/**
 * Explains the deep scan and starts it.
 */
public class DeepActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deep);
	}

	public void deepScan(View view) {
		// Same as HomeActivity.fullScan: a new scan starts only when none is running, but the
		// scan screen always opens.
		if (!ScanService.isScanning()) {
			Intent deepScanIntent = new Intent(getApplicationContext(), ScanService.class);
			deepScanIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
			deepScanIntent.putExtra(ScanService.EXTRA_DEEP_SCAN, true);
			deepScanIntent.putExtra(ScanService.EXTRA_SCAN_APPS, true);
			deepScanIntent.putExtra(ScanService.EXTRA_SCAN_STORAGE, false);
			startService(deepScanIntent);
		}

		startActivity(new Intent(getApplicationContext(), ScanActivity.class));
	}
}
