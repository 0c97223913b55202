/*
 * Base activity that adds a navigation drawer to its subclasses. Each setContentView binds the
 * drawer's views into static fields, so the layout must contain the drawer ids. onResume binds
 * them again and calls updateNavigationDrawer, which writes scan counters and shows each module's
 * icon and colour by login and service state; opening the drawer refreshes it the same way once
 * setActionBarDrawerToggle has run. The open handlers launch screens, sending logged-out users to
 * UpgradeActivity for gated modules, and then close the drawer.
 */
package it.evtenor.virit.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.advisor.PrivacyAdvisorActivity;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.explorer.ScanActivity;
import it.evtenor.virit.liveupdate.AccountActivity;
import it.evtenor.virit.manager.AppManagerActivity;
import it.evtenor.virit.monitor.AppMonitorActivity;
import it.evtenor.virit.monitor.AppMonitorService;
import it.evtenor.virit.monitor.FileMonitorActivity;
import it.evtenor.virit.monitor.FileMonitorService;
import it.evtenor.virit.monitor.SMSMonitorActivity;
import it.evtenor.virit.monitor.WebFilterActivity;
import it.evtenor.virit.monitor.WebFilterService;
import it.evtenor.virit.network.NetworkMonitorActivity;

public class NavigationDrawerActivity extends Activity {

	private static final String TAG = "VirIT";
	
	// Drawer
	private static DrawerLayout homeDrawerLayout;
	/**
	 * Null until setActionBarDrawerToggle runs; onPostCreate, onConfigurationChanged and
	 * getDrawerToggleOptionsItemSelected all check for that.
	 */
	private static ActionBarDrawerToggle drawerToggle;

	// Navigation drawer entries
	private static LinearLayout networkMonitorLayout;
	/**
	 * The drawer panel itself, passed to isDrawerOpen and closeDrawer; homeDrawerLayout is the
	 * DrawerLayout that holds it.
	 */
	private static LinearLayout drawerLayout;
    private static LinearLayout fileMonitorLayout;
    private static LinearLayout webFilterLayout;

    /**
     * All view fields are static, so they point at the views of whichever instance last ran
     * initialiseViewResources.
     */
    private static TextView networkMonitorTextView;
    private static TextView accountTextView;
    private static TextView appMonitorTextView;
    private static TextView appMonitorCounterTextView;
    private static TextView fileMonitorTextView;
    private static TextView fileMonitorCounterTextView;
    private static TextView webFilterTextView;
    private static TextView webFilterCounterTextView;
    
    private static ImageView networkMonitorImageView;
    private static ImageView appMonitorImageView;
    private static ImageView fileMonitorImageView;
    private static ImageView webFilterImageView;
    
    
    /**
     * Binding right after the layout is set lets every subclass get the drawer views by calling
     * setContentView alone.
     */
    @Override
	public void setContentView(int layoutResID) {
	      super.setContentView(layoutResID);
	      initialiseViewResources();
	}
    
    /**
     * findViewById returns null for an id missing from the layout, so a layout without
     * pageContentDrawerLayout makes the setDrawerShadow call below throw.
     */
    private void initialiseViewResources() {
        // Navigation drawer views
        homeDrawerLayout = (DrawerLayout) findViewById(R.id.pageContentDrawerLayout);
        drawerLayout = (LinearLayout) findViewById(R.id.navigationDrawerLayout);
        networkMonitorLayout = (LinearLayout) findViewById(R.id.navigationDrawerNetworkMonitorLauncherLayout);
        networkMonitorTextView = (TextView) findViewById(R.id.navigationDrawerNetworkMonitorLauncherTextView);
        networkMonitorImageView = (ImageView) findViewById(R.id.navigationDrawerNetworkMonitorLauncherImageView);
        accountTextView = (TextView) findViewById(R.id.navigationDrawerAccountLauncherTextView);
        appMonitorImageView = (ImageView) findViewById(R.id.navigationDrawerAppMonitorLauncherImageView);
        appMonitorTextView = (TextView) findViewById(R.id.navigationDrawerAppMonitorLauncherTextView);
        appMonitorCounterTextView = (TextView) findViewById(R.id.navigationDrawerAppMonitorCounterTextView);
        fileMonitorLayout = (LinearLayout) findViewById(R.id.navigationDrawerFileMonitorLauncherLayout);
        fileMonitorImageView = (ImageView) findViewById(R.id.navigationDrawerFileMonitorLauncherImageView);
        fileMonitorTextView = (TextView) findViewById(R.id.navigationDrawerFileMonitorLauncherTextView);
        fileMonitorCounterTextView = (TextView) findViewById(R.id.navigationDrawerFileMonitorCounterTextView);
        webFilterLayout = (LinearLayout) findViewById(R.id.navigationDrawerWebFilterLauncherLayout);
        webFilterImageView = (ImageView) findViewById(R.id.navigationDrawerWebFilterLauncherImageView);
        webFilterTextView = (TextView) findViewById(R.id.navigationDrawerWebFilterLauncherTextView);
        webFilterCounterTextView = (TextView) findViewById(R.id.navigationDrawerWebFilterCounterTextView);

        // Drop Shadow
        homeDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
    }

    /**
     * Binds again because another instance's setContentView may have overwritten the static
     * fields, then refreshes the drawer with this activity's views.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	initialiseViewResources();
    	
    	updateNavigationDrawer(this);
    }
    
    /**
     * Static, so callers elsewhere can refresh the drawer with any Context; it writes into the
     * views bound most recently. Each counter shows its label, a space and the count from its
     * service.
     */
    public static void updateNavigationDrawer(Context context) {
    	// App Monitor
        appMonitorCounterTextView.setText(context.getString(R.string.appmon_counter_scannedapps) + " " + AppMonitorService.getNumberOfScannedApps(context)); 
    	
        // File Monitor
        fileMonitorCounterTextView.setText(context.getString(R.string.filemon_counter_scannedfiles) + " " + FileMonitorService.getNumberOfScannedFiles(context));
        
        // UrlMonitor
        webFilterCounterTextView.setText(context.getString(R.string.webfilter_counter_scannedurls) + " " + WebFilterService.getNumberOfScannedURLs(context));
    	
    	// Modules state
    	Resources res = context.getResources();
    	
    	// Enabled modules use the titles colour and disabled or locked ones the hide colour.
    	int baseColor = res.getColor(R.color.titles);
    	int disabledColor = res.getColor(R.color.hide);

    	// One locked drawable is shared by the file monitor and web filter icons when no user is
    	// logged in.
    	Drawable disableModuleDrawable = res.getDrawable(R.drawable.ic_viritmon_locked);
    	
    	// Logged out: the account entry shows the sign-up label, and network, file and web modules
    	// show locked icons and grey text whatever their service state.
    	if (!UserLicense.isLogged(context)) {
    		// Icons
    		accountTextView.setText(context.getString(R.string.account_signup));
    		        	
        	networkMonitorImageView.setImageDrawable(res.getDrawable(R.drawable.ic_virit_netmon_locked));
        	
        	fileMonitorImageView.setImageDrawable(disableModuleDrawable);
        	webFilterImageView.setImageDrawable(disableModuleDrawable);
        	
        	// Text Color
        	networkMonitorTextView.setTextColor(disabledColor);
        	fileMonitorTextView.setTextColor(disabledColor);
        	webFilterTextView.setTextColor(disabledColor);
    	} else {
    		// Icons
    		accountTextView.setText(context.getString(R.string.account));
    		
    		// Activate other buttons
    		networkMonitorLayout.setEnabled(true);
    		fileMonitorLayout.setEnabled(true);
    		webFilterLayout.setEnabled(true);
    		
        	networkMonitorImageView.setImageDrawable(res.getDrawable(R.drawable.ic_virit_netmon));
        	
        	// Text Color
        	networkMonitorTextView.setTextColor(baseColor);    		
    		
    		// Even when logged in, a module whose service is disabled gets its disabled icon and
    		// grey text.
    		if (!FileMonitorService.isEnabled(context)) {
    	    	fileMonitorImageView.setImageDrawable(res.getDrawable(R.drawable.ic_viritmon_file_disabled));
    	    	fileMonitorTextView.setTextColor(disabledColor);
        	} else {
        		fileMonitorImageView.setImageDrawable(res.getDrawable(R.drawable.ic_viritmon_file));
            	fileMonitorTextView.setTextColor(baseColor);
        	}
        	
        	if (!WebFilterService.isEnabled(context)) {
        		webFilterImageView.setImageDrawable(res.getDrawable(R.drawable.ic_viritmon_webfilter_disabled));
        		webFilterTextView.setTextColor(disabledColor);
        	} else {
        		webFilterImageView.setImageDrawable(res.getDrawable(R.drawable.ic_viritmon_webfilter));
        		webFilterTextView.setTextColor(baseColor);
        	}
    	}
    	
    	// App Monitor does not depend on the login; only its own enabled state, read without a
    	// context, chooses the icon and colour.
    	if (!AppMonitorService.isEnabled()) {
			appMonitorImageView.setImageDrawable(res.getDrawable(R.drawable.ic_viritmon_app_disabled));
			appMonitorTextView.setTextColor(disabledColor);
		} else {
			appMonitorImageView.setImageDrawable(res.getDrawable(R.drawable.ic_viritmon_app));
			appMonitorTextView.setTextColor(baseColor);
		}
    }
    
    /**
     * Syncs the toggle's indicator with the drawer's open state after the activity state is
     * restored, once a toggle exists.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
        	drawerToggle.syncState();
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Forwards configuration changes so the toggle can refresh its indicator.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (drawerToggle != null) {
        	drawerToggle.onConfigurationChanged(newConfig);
        }
    }
    
    public boolean isNavigationDrawerOpen() {
    	return (homeDrawerLayout.isDrawerOpen(drawerLayout));
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Returns true only when a toggle exists and it consumed the item, which lets a subclass's
     * onOptionsItemSelected let the toggle handle its item first.
     */
    public boolean getDrawerToggleOptionsItemSelected(MenuItem item) {
    	boolean findItem = false;
    	if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
    		findItem = true;
    	}		
    	return findItem;
    }
    
    /**
     * Needs homeDrawerLayout bound, so it must be called after setContentView.
     */
    public void setActionBarDrawerToggle() {
    	drawerToggle = new ActionBarDrawerToggle(
                this,                  /* Host Activity */
                homeDrawerLayout,      /* Drawer Layout object */
                R.drawable.ic_drawer,  /* Drawer Img */
                R.string.drawer_open,  /* "Apri" per accessibilita' */
                R.string.drawer_close  /* "Chiudi" per accessibilita' */
            ) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Refreshing on each opening keeps the counters and module states current
                    // while the activity stays in front.
                    updateNavigationDrawer(NavigationDrawerActivity.this);
                }
            };

        // Registers the toggle to receive the drawer's open, close and slide events.
        homeDrawerLayout.setDrawerListener(drawerToggle);
    }
    
    /**
     * Each launcher starts its screen and then closes the drawer so it is not left open behind the
     * new screen.
     */
    public void openVirITeXplorer(View view) {
    	startActivity(new Intent(getApplicationContext(), ScanActivity.class));
    	homeDrawerLayout.closeDrawer(drawerLayout);
    }

    public void openPrivacyAdvisor(View view) {
    	Intent i = new Intent(getApplicationContext(), PrivacyAdvisorActivity.class);
    	startActivity(i);
    	homeDrawerLayout.closeDrawer(drawerLayout);
    }

    public void openAppManager(View view) {
    	Intent i = new Intent(getApplicationContext(), AppManagerActivity.class);
    	startActivity(i);
    	homeDrawerLayout.closeDrawer(drawerLayout);
    }
    
    /**
     * Logged-out users get UpgradeActivity instead of the module; openAccountLogin,
     * openFileMonitor, openSMSMonitor and openWebFilter follow the same rule.
     */
    public void openNetworkMonitor(View view) {
    	// If user isn't logged
    	if (!UserLicense.isLogged(this)) {
    		startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
    	} else {
        	startActivity(new Intent(getApplicationContext(), NetworkMonitorActivity.class));
    	}
    	homeDrawerLayout.closeDrawer(drawerLayout);
    }
    
    public void openAccountLogin(View view) {
        if (!UserLicense.isLogged(this)) {
        	startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
    	} else {
    		startActivity(new Intent(getApplicationContext(), AccountActivity.class));
    	}
        homeDrawerLayout.closeDrawer(drawerLayout);
    }
    
    public void openAppMonitor(View view) {
    	// App Monitor is available to every user
    	startActivity(new Intent(getApplicationContext(), AppMonitorActivity.class));
    	homeDrawerLayout.closeDrawer(drawerLayout);
    }
    
    public void openFileMonitor(View view) {
    	// If user isn't logged
    	if (!UserLicense.isLogged(this)) {
    		startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
    	} else {
    		startActivity(new Intent(getApplicationContext(), FileMonitorActivity.class));
    	}
    	homeDrawerLayout.closeDrawer(drawerLayout);
    }

    public void openSMSMonitor(View view) {
    	// If user isn't logged
    	if (!UserLicense.isLogged(this)) {
    		startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
    	} else {
    		startActivity(new Intent(getApplicationContext(), SMSMonitorActivity.class));
    	}
    	homeDrawerLayout.closeDrawer(drawerLayout);
    }
    
    public void openWebFilter(View view) {
    	// If user isn't logged
    	if (!UserLicense.isLogged(this)) {
    		startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
    	} else {
        	startActivity(new Intent(getApplicationContext(), WebFilterActivity.class));
        }
        homeDrawerLayout.closeDrawer(drawerLayout);
    }
    
}
