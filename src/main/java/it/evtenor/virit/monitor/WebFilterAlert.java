package it.evtenor.virit.monitor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.utilities.RemoveUtility;

public class WebFilterAlert extends Activity {

	private static final String TAG = "VirITWebFilter";

	/**
     * INTENT EXTRAS
     */
	public static final String EXTRA_WEBFILTER_URL = "VIRIT_WEBFILTER_URL";
	public static final String EXTRA_WEBFILTER_BROWSER = "VIRIT_WEBFILTER_BROWSER";

    /**
     * WEB BROWSERS CONSTANTS
     */
    private static final String DEFAULT_WEBBROWSER_PACKAGE = "com.android.browser";
    
    /**
     * VARIABLES
     */
    private String webBrowserPackage;

    /**
     * URL VARIABLES
     */
    public String maliciousURL;
    public String changedURL;

    @Override
    public void onCreate(Bundle savedInstanceState) {  	
    	
    	super.onCreate(savedInstanceState);
        
        setContentView(R.layout.alert_webfilter);
        setFinishOnTouchOutside(false);
        
        // Both URLs start empty so that the check below works even when the intent carries no
        // extras.
        maliciousURL = "";
        changedURL = "";

        Intent alertMessageIntent = getIntent();
		if (alertMessageIntent!=null) {
		    
		    Bundle extras = alertMessageIntent.getExtras();
		    if (extras!=null) {
		        maliciousURL = extras.getString(EXTRA_WEBFILTER_URL, "");
		        // When the browser extra is absent, the default browser package is assumed.
		        webBrowserPackage = extras.getString(EXTRA_WEBFILTER_BROWSER, DEFAULT_WEBBROWSER_PACKAGE);
		    }
		}

        // An empty address or an explicitly empty browser package ends the screen before any view
        // is filled.
        if(maliciousURL.equals("") || webBrowserPackage.equals("")) {
            finish();
            return;
        }

        if(maliciousURL.startsWith("www.")) {
        	maliciousURL = maliciousURL.substring(4);
        }
        
        TextView maliciousWebsiteTextView = (TextView) findViewById(R.id.maliciousWebsiteTextView);
        maliciousWebsiteTextView.setText(maliciousURL);
        
        // Computed once here so that closeDialog can build the redirect without recomputing it.
        changedURL = cripto(maliciousURL);
    }

    public void closeDialog(View view) {
    	
    	/**
		 * KILL WEB BROWSER
		 */
		RemoveUtility.killApp(this, webBrowserPackage);
		
		Log.d(TAG, webBrowserPackage+" killed!\n");

    	/**
    	 * OPEN NEW WEB BROWSER
    	 */
		if(webBrowserPackage.matches("com.android.browser")) {
    		Intent visitSafeBrowserIntent = new Intent("android.intent.action.VIEW", Uri.parse("http://www.safe-filter.example/AndroidWFilter/wbfilter.asp?u="+Uri.encode(changedURL)+"&l=0"));
    	    visitSafeBrowserIntent.setClassName(webBrowserPackage, webBrowserPackage+".BrowserActivity");
    	    visitSafeBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    	    startActivity(visitSafeBrowserIntent);
    	}

		if(webBrowserPackage.matches("com.android.chrome")) {
	   		Intent visitSafeBrowserIntent = new Intent("android.intent.action.VIEW",Uri.parse("http://www.safe-filter.example/AndroidWFilter/wbfilter.asp?u="+Uri.encode(changedURL)+"&l=0"));
	    	visitSafeBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	visitSafeBrowserIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	    	// Restricts the view intent to the flagged browser; if that package cannot handle it,
	    	// the catch clears the restriction and lets the system pick any handler.
	    	visitSafeBrowserIntent.setPackage(webBrowserPackage);

	    	try {

				RemoveUtility.killApp(this, webBrowserPackage);
				startActivity(visitSafeBrowserIntent);

			} catch(ActivityNotFoundException ex) {
	    		visitSafeBrowserIntent.setPackage(null);
	    		startActivity(visitSafeBrowserIntent);
	    	}
    	}
    	
    	/**
		 * CLOSE DIALOG
		 */
    	finish();
    }

    public void ignoreThreat(View view) {
    	
    	/**
		 * CLOSE DIALOG
		 */
    	finish();
    
    }
    
    /**
     * Shifts every character up by one code unit, so "abc" becomes "bcd" and an empty input
     * returns empty. The result is built by concatenation, creating one new string per character.
     */
    public static String cripto(String url) {
        
    	String criptedURL = "";
        
        for (int j = 0; j< url.length(); j++) { 
        	criptedURL = criptedURL + (char)(url.charAt(j) + 1);
        }
        
        return criptedURL;
    }
    
}
