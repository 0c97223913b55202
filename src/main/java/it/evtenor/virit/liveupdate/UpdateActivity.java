/*
 * Drives the screen where the user starts a manual signature update, watches its download progress
 * and switches automatic live update on or off. Views are held in static fields filled in
 * onCreate. onResume either resets the screen or, if UpdateService is running, shows progress and
 * registers a local broadcast receiver for MESSAGE_UPDATE. While the service downloads, the
 * receiver copies its static byte and progress counters into the views. Once downloading stops,
 * the receiver unregisters itself and, one second later, hides the progress area and turns the
 * button into a back button.
 */
package it.evtenor.virit.liveupdate;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.data.ReleaseInfo;
import it.evtenor.virit.data.UserLicense;
import it.evtenor.virit.signatures.DatVersionOnUpdate;
import it.evtenor.virit.ui.NavigationDrawerActivity;

public class UpdateActivity extends NavigationDrawerActivity {
	
	@SuppressWarnings("unused")
	private static final String TAG 						= "VirITLiveUpdate";
	
	/**
	 * Action of the intent filter; the receiver only gets local broadcasts sent with exactly this
	 * action.
	 */
	protected static final String MESSAGE_UPDATE = "it.evtenor.virit.VIRIT_MESSAGE_UPDATE";
	
	private static CheckBox liveUpdateCheckBox;
	private static TextView liveUpdateCurrentVersionTextView;
	private static TextView liveUpdateLastUpdateTextView;
	
	public static ProgressBar updateProgressBar;
	private static TextView updateBytesDownloadedTextView;
	private static Button updateButton;
	private static LinearLayout updateProgressLayout;
	
	/**
	 * Null whenever unregistered: registration creates one if needed and unregistering clears it,
	 * so the null checks elsewhere keep it from being unregistered twice.
	 */
	private static UpdateBroadcastReceiver resultReceiver;
	
	/**
	 * The byte label is only written once bytes are nonzero, so it stays blank until the first
	 * data arrives.
	 */
	private void updateUIProgress() {
		final int bytes = UpdateService.getUpdateBytesDownloaded();
		if (bytes != 0)
			updateBytesDownloadedTextView.setText(bytes + " Bytes");
		
		final int status = UpdateService.getUpdateProgressStatus();
		updateProgressBar.setProgress(status);
	}
	/**
	 * Returns the bar to an indeterminate spinner and clears the byte label; used before a new
	 * update starts and after one ends.
	 */
	private void resetUpdateProgress() {
		updateProgressBar.setIndeterminate(true);
		updateBytesDownloadedTextView.setText("");
	}
	
	//Broadcast Receiver
	private class UpdateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, Intent intent) {
			// Any broadcast received while the service is not downloading is taken as the end of
			// the update.
			if (!UpdateService.isDownloading()) {
				// The unregister call below sets resultReceiver to null, so the end-of-update
				// handling runs at most once per registration.
				if (resultReceiver != null) {
					unregisterLocalBroadcastReceiver();
					
					// A nonzero byte count means data was fetched, so the signature file is
					// reloaded and the version labels are refreshed; with zero bytes only the
					// controls are reset.
					if (UpdateService.getUpdateBytesDownloaded() != 0) {
						// Dashes stay on screen during the one-second delay, until
						// setCurrentVersion reads the new values.
						liveUpdateCurrentVersionTextView.setText("-");
						liveUpdateLastUpdateTextView.setText("-");
						
						final Handler handler = new Handler();
						// The Handler is bound to the thread running onReceive, and the runnable
						// runs there 1000 ms later.
						handler.postDelayed(new Runnable() { @Override public void run() {
							DatVersionOnUpdate.loadMalwareDatFileInMemory(context);
							
							setCurrentVersion();
							
							updateProgressLayout.setVisibility(View.GONE);
							resetUpdateProgress();
							
							updateButton.setText(R.string.viritexp_scan_button_post);
							updateButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// After an update, the same button leaves the screen instead
									// of starting another update.
									onBackPressed();
								}
							});
							
				        } }, 1000);
					} else {
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() { @Override public void run() {
							updateProgressLayout.setVisibility(View.GONE);
							resetUpdateProgress();
							
							updateButton.setText(R.string.viritexp_scan_button_post);
							updateButton.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									onBackPressed();
								}
							});
							
				        } }, 1000);
					}
					
					// The button is enabled at once, but its new label and action only arrive with
					// the delayed runnable, so a tap within that second still reaches updateNow.
					updateButton.setEnabled(true);
				}
			} else {
				// The first progress broadcast switches the bar from spinner to determinate mode,
				// starting at 0.
				if (updateProgressBar.isIndeterminate()) {
					updateProgressBar.setIndeterminate(false);
					updateProgressBar.setProgress(0);
					updateBytesDownloadedTextView.setText("");
				}
				
				updateUIProgress();
			}
		}
	}
	
	//Activity Methods
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.update);
        
        // Devices with SDK above 13 get an action bar logo that depends on whether the user is
        // logged in.
        if (Build.VERSION.SDK_INT > 13) {
        	if (!UserLicense.isLogged(this))
        		getActionBar().setLogo(R.drawable.ic_logo_lite);
        	else
        		getActionBar().setLogo(R.drawable.ic_logo_pro);
        }
        
        //Check Boxes
        liveUpdateCheckBox = (CheckBox) findViewById(R.id.liveUpdateCheckBox);
        liveUpdateCurrentVersionTextView = (TextView) findViewById(R.id.updateCurrentVersionTextView);
        liveUpdateLastUpdateTextView = (TextView) findViewById(R.id.updateLastUpdateTextView);
        
        //Scan Interface
        updateButton = (Button) findViewById(R.id.updateButton);
		updateProgressLayout = (LinearLayout) findViewById(R.id.updateProgressLayout);
        updateProgressBar = (ProgressBar) findViewById(R.id.updateProgressBar);
        updateBytesDownloadedTextView = (TextView) findViewById(R.id.updateBytesDownloadedTextView);
        
        // Created here, but only registered in onResume or updateNow.
        resultReceiver = new UpdateBroadcastReceiver(); //init the broadcast receiver
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	setCurrentVersion();
    	loadCheckBoxes();
    	
    	//Update progress
        if (!UpdateService.isRunning()) { 
        	//If update is not running reset the UI to default
        	updateButton.setEnabled(true);
        	// Not running: the button is re-enabled and progress is hidden. Running: progress is
        	// shown, the receiver listens again and the button stays disabled.
        	updateProgressLayout.setVisibility(View.GONE);
        } else { 
        	//If is running show the progress layout
        	updateProgressLayout.setVisibility(View.VISIBLE);
        	
        	//register the local broadcast receiver
        	registerLocalBroadcastReceiver();
        	
        	updateButton.setEnabled(false);
        	
        	// Current progress is applied at once instead of waiting for the next broadcast.
        	if (UpdateService.isDownloading())
        		updateUIProgress();
        	//don't need to modify any other UI, this will do it the broadcast receiver
        }
    }
    
    @Override
    protected void onPause() {
    	// Broadcasts sent while paused are missed; onResume re-registers and reads the service
    	// state again.
    	if (resultReceiver != null)
    		unregisterLocalBroadcastReceiver();
    	
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    //Custom Activity Methods
    private void setCurrentVersion() {
    	liveUpdateCurrentVersionTextView.setText(ReleaseInfo.getCompleteVersion(this));
    	liveUpdateLastUpdateTextView.setText(ReleaseInfo.getReadableReleasedDate(this));
    }
    /**
     * Only ever unchecks; when the service is enabled, the box keeps whatever state it already
     * had.
     */
    private void loadCheckBoxes() {
    	if (!UpdateService.isEnabled(this))
        	liveUpdateCheckBox.setChecked(false);
    }
    
    //OnClick methods
    public void updateNow(View view) {
    	// The button is disabled before the running check, so if an update is already running it
    	// stays disabled and nothing else happens.
    	if (view.getId() == R.id.updateButton) {
    		updateButton.setEnabled(false);
    		
    		if (!UpdateService.isRunning()) {
    			resetUpdateProgress();
				
    			updateProgressLayout.setVisibility(View.VISIBLE);
    			
    			registerLocalBroadcastReceiver();
    			
    			Intent mServiceIntent = new Intent(this, UpdateService.class);
				mServiceIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
				// EXTRA_UPDATE_AUTO set to false marks this run as started by the user.
				mServiceIntent.putExtra(UpdateService.EXTRA_UPDATE_AUTO, false);
				startService(mServiceIntent);
    		}
    	}
    }
    public void enableLiveUpdate(View view) {
    	switch (view.getId()) {
    		// A tap on either the checkbox or its surrounding layout flips the enabled state, and
    		// the box is set explicitly to match.
    		case R.id.liveUpdateCheckBox:
    		case R.id.liveUpdateLayout:
    			if (UpdateService.isEnabled(this)) {
    				liveUpdateCheckBox.setChecked(false);
    				UpdateService.disable(this);
    			} else {
    				liveUpdateCheckBox.setChecked(true);
    				UpdateService.enable(this);
    			}
    			break;
    	}
    }
    
    //Custom Methods
    private void registerLocalBroadcastReceiver() {
		final IntentFilter mFilter = new IntentFilter(UpdateActivity.MESSAGE_UPDATE);
		// onReceive nulls the field when it unregisters, so a fresh receiver is built for the next
		// registration.
		if (resultReceiver == null)
			resultReceiver = new UpdateBroadcastReceiver();
		LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, mFilter);
	}
	private void unregisterLocalBroadcastReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
		resultReceiver = null;
	}
}
