/*
 * Holds one parsed log event for LogEventAdapter: the module's icon and name, a timestamp, a
 * message and a threat text that is empty when there is none. The query methods compare these
 * fields with string resources to pick row colours.
 */
package it.evtenor.virit.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import it.evtenor.virit.R;

public class LogEvent {
	
	private Drawable icon;
	private String name;
	private String timestamp;
	private String message;
	private String threat;

	public LogEvent(Drawable icon, String name, String timestamp, String message, String threat) {
		super();
		this.icon = icon;
		this.name = name;
		this.timestamp = timestamp;
		this.message = message;
		this.threat = threat;
	}

	public Drawable getIcon() {
		return icon;
	}

	public String getName() {
		return name;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public String getMessage() {
		return message;
	}
	
	public boolean isModuleDisabledMessage(Context context) {
		return message.contains(context.getString(R.string.virit_log_module_disabled));
	}

	public String getThreat() {
		return threat;
	}

	public boolean isThreat() {
		return !threat.equals("");
	}

	/**
	 * True for any non-empty threat except one reading "<exp threats label> 0" on the viritexp
	 * module; so viritexp with that label and " 0" gives false, the same label with " 2" gives
	 * true, and any other module with a threat gives true.
	 */
	public boolean isMalicious(Context context) {
		if (!isThreat()) {
			return false;
		} else {
			if (!name.equals(context.getString(R.string.viritexp)) ||
				!threat.equals(context.getString(R.string.virit_log_exp_threats) + " 0")) {
				return true;
			}

			return false;
		}
	}
}
