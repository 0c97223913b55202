package it.evtenor.virit.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.ReleaseInfo;

/**
 * Dialog-style about screen: the app name with the engine and signature versions and the
 * signatures release date. closeDialog finishes the activity.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		TextView engineVersionTextView = (TextView) findViewById(R.id.aboutEngineVersionTextView);
		TextView signaturesVersionTextView = (TextView) findViewById(R.id.aboutSignaturesVersionTextView);
		TextView releaseDateTextView = (TextView) findViewById(R.id.aboutReleaseDateTextView);

		engineVersionTextView.setText(ReleaseInfo.getEngineVersion(this));
		signaturesVersionTextView.setText(String.valueOf(ReleaseInfo.getSignaturesVersion(this)));
		releaseDateTextView.setText(ReleaseInfo.getReadableReleasedDate(this));
	}

	public void closeDialog(View view) {
		finish();
	}
}
