/*
 * Shows a dialog-style screen naming the SMS sender passed in the launching intent, and closes
 * itself at once when no sender is supplied.
 */
package it.evtenor.virit.monitor;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.evtenor.virit.R;

public class SMSMonitorAlert extends Activity {

	private static final String TAG = "VirITSMSMonitor";

	/**
     * CONSTANTS
     */
	public static final String EXTRA_SMSMON_SENDER = "VIRIT_SMSMON_SENDER";

	@Override
    public void onCreate(Bundle savedInstanceState) {

    	super.onCreate(savedInstanceState);

		setContentView(R.layout.alert_smsmonitor);
		setFinishOnTouchOutside(false);

		// Without extras there is nothing to show, so the screen finishes before any view is
		// touched.
		Bundle extras = getIntent().getExtras();
		if (extras==null) {
			finish();
			return;
		}

		String smsSender = extras.getString(EXTRA_SMSMON_SENDER, "");

		// A missing sender and an empty one both arrive here as the empty string through the
		// default, so this one check covers both.
		if (smsSender.equals("")) {
			finish();
			return;
		}

		TextView senderTextView = (TextView) findViewById(R.id.smsSenderTextView);
		senderTextView.setText(getString(R.string.smsmon_dialog_title) +" "+ smsSender);

	}

	/**
	 * Has the signature of a layout click handler; the view argument is not read.
	 */
	public void closeDialog(View view) {
		finish();
	}

}
