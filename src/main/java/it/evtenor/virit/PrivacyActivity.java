package it.evtenor.virit;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;

import it.evtenor.virit.signatures.DatUtility;

public class PrivacyActivity extends Activity {

    public void onCreate(Bundle savedInstanceState) {

        SharedPreferences sp = getSharedPreferences("viritPrefsFile", 0);
        Boolean isFirstTime = sp.getBoolean("firstTime", true);

        if (isFirstTime) {
            // at the first start load dat files within internal storage and set default signature version
            DatUtility.saveDatFilesIntoInternalStorage(this);
            DatUtility.setDefaultSignatureVersion(this);
        } else {
            // at the second start or more go to the home activity
            Intent intent = new Intent(this, HomeActivity.class);
            startActivity(intent);
            finish();
        }

        super.onCreate(savedInstanceState);
        // A later start has already gone on to the home
        if (!isFirstTime) {
            return;
        }

        // Check whether we're recreating a previously destroyed instance
        if (savedInstanceState != null) {
            changeToPrivacyUI();
        } else {
            setContentView(R.layout.welcome_layout);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {changeToPrivacyUI();}}, 1500);
        }
    }

    public void loadHomeActivity(View v) {
        SharedPreferences.Editor editor = getSharedPreferences("viritPrefsFile", 0).edit();
        editor.putBoolean("firstTime", false);
        editor.commit();
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        finish();
    }

    public void changeToPrivacyUI() {
        setContentView(R.layout.privacy_activity);
        String html = getString(R.string.html_privacy);
        WebView wv = (WebView) findViewById(R.id.webPrivacyView);
        wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    /*
     * Save the activity's state as the screen rotates
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }
}
