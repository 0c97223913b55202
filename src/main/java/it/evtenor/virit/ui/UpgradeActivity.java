package it.evtenor.virit.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.evtenor.virit.R;
import it.evtenor.virit.liveupdate.AccountActivity;

/**
 * Shown instead of the modules that need an account when the user is not logged in.
 */
public class UpgradeActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
	}

	public void openAccountLogin(View view) {
		startActivity(new Intent(getApplicationContext(), AccountActivity.class));
		finish();
	}
}
