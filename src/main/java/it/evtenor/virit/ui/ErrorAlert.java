/*
 * Shows an error screen whose layout message gets a fixed contact suffix appended; touches outside
 * it do not dismiss it, and closeDialog, a view click handler, finishes it.
 */
package it.evtenor.virit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.evtenor.virit.R;

public class ErrorAlert extends Activity {

	private static final String TAG = "VirIT";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alert_error);
        setFinishOnTouchOutside(false);
        TextView txtMsg = (TextView) findViewById(R.id.errorMessageTextView);
        // Appends to the text the layout already holds rather than replacing it.
        txtMsg.setText(txtMsg.getText() + " support@company.example");
	}
	
	public void closeDialog(View view) {
		finish();
	}
}
