package it.evtenor.virit.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * This class is used for showing a Toast message from a non-UI thread.
 * It runs on UI thread to make it possible
 *
 */

public class ToastMessage implements Runnable {
	
	private Context context;
	private String message;
	private int time; // 0 -> short, 1 -> long
	
	/**
	 * true selects Toast.LENGTH_LONG, false selects LENGTH_SHORT.
	 */
	public ToastMessage(Context context, String message, boolean time) {
		
		this.context = context;
		this.message = message;
		
		if (time == true) {
			this.time = Toast.LENGTH_LONG;
		} else {
			this.time = Toast.LENGTH_SHORT;
		}
		
	}

	@Override
	public void run() {
		Toast.makeText(context, message, time).show();
	}

}
