/*
 * Settings screen with a single toggle that turns the web filter on and off. onCreate picks the
 * logo from the license state and caches the row and checkbox views. onResume disables them for
 * users who are not logged in and syncs the checkbox with the service's stored state. Clicks on
 * the row or the checkbox go to enableWebFilter, which reverses the service's current state and
 * then refreshes the navigation drawer.
 */
package it.evtenor.virit.monitor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import it.evtenor.virit.R;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.ui.NavigationDrawerActivity;

public class WebFilterActivity extends NavigationDrawerActivity {

	private static final String TAG = "VirITWebFilter";

	/**
	 * VIEWS
	 */
	private static RelativeLayout webFilterLayout;
	/**
	 * Static and reassigned in every onCreate, so these point at the views of the most recently
	 * created instance.
	 */
	private static CheckBox webFilterCheckBox;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
    	/**
         * Start the activity
    	 */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitor_webfilter);
       
        // Only runs on API 16 and above, where getActionBar() is called to set the logo.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	        if (!UserLicense.isLogged(this)) {
	        	getActionBar().setLogo(R.drawable.ic_logo_lite);
	        } else {
	        	getActionBar().setLogo(R.drawable.ic_logo_pro);
	        }
        }

        webFilterLayout = (RelativeLayout) findViewById(R.id.webFilterLayout);
        webFilterCheckBox = (CheckBox) findViewById(R.id.webFilterCheckBox);
        
    }

    @Override
    protected void onRestart() {    	
        super.onRestart();
    }

    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
        // The controls are disabled but not unchecked here; loadCheckBoxes handles the checked
        // state.
        if (!UserLicense.isLogged(this)) {
        	webFilterLayout.setEnabled(false);
            webFilterCheckBox.setEnabled(false);
        }
        
        loadCheckBoxes();
        
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    

    
    public void loadCheckBoxes() {

        // Only ever unchecks: when the filter is enabled, the checkbox keeps whatever checked
        // state it already has from the layout or an earlier toggle.
        if (!WebFilterService.isEnabled(this)) {
            webFilterCheckBox.setChecked(false);
        }
    }
    
    public void enableWebFilter(View view) {
    	
        // The stored state is read before the click is handled, so the action is the reverse of
        // what the service reports, whatever the checkbox currently shows.
        boolean isEnabled = WebFilterService.isEnabled(this);
    	
        switch(view.getId()) {
        
	        case R.id.webFilterCheckBox:
	        case R.id.webFilterLayout:
	        	
	        	if (isEnabled) {
	        		
	        		/**
	        		 * CASE 1: USER WANT TO DISABLE THE VIRIT WEB FILTER
	        		 */
	        		webFilterCheckBox.setChecked(false);
	                WebFilterService.stopService(this);
	        		
	        	} else {
	        		
	        		
	        		/**
	        		 * CASE 2: USER WANT TO ENABLE THE VIRIT WEB FILTER
	        		 */
	        		webFilterCheckBox.setChecked(true);
	               	// Passing true makes launchService also persist the enabled flag and register
	               	// the history observers if the filter is not yet enabled.
	               	WebFilterService.launchService(this, true);
	     
	        	}
	        	
	        	// Refreshes the drawer so that it shows the new filter state.
	        	NavigationDrawerActivity.updateNavigationDrawer(this);
	        	
	        	break;

	        default:
	        	break;
        }
    }
    
}
