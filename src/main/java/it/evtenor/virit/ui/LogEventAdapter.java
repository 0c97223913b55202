/*
 * Builds one list row per LogEvent, binding icon, name, timestamp, message and threat into views
 * found once and cached in a ViewHolder tag. Message colour follows the module-disabled check, and
 * the threat line is hidden, green-style or red-style by LogEvent.isThreat and isMalicious.
 * ArrayAdapter keeps the list given to the constructor, so LogActivity's edits to that list appear
 * after notifyDataSetChanged.
 */
package it.evtenor.virit.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.evtenor.virit.R;

import java.util.List;

public class LogEventAdapter extends ArrayAdapter<LogEvent> {

	private LayoutInflater inflater;
	private static ColorStateList baseColor;
	
	public LogEventAdapter(Context context, int resource, List<LogEvent> objects) {
		super(context, resource, objects);
	}

	/**
	 * clear and addAll act on the list passed to the constructor, so with LogActivity they also
	 * change logEventsList; null data leaves it empty.
	 */
	public void setData(List<LogEvent> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// A new row is inflated and its child views looked up once; a recycled row gets its
		// ViewHolder back from the tag.
		if (convertView == null) {
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.log_event, null);
			
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.eventIconImageView);
			holder.name = (TextView) convertView.findViewById(R.id.eventNameTextView);
			holder.timestamp = (TextView) convertView.findViewById(R.id.eventTimestampTextView);
			holder.message = (TextView) convertView.findViewById(R.id.eventMessageTextView);
			holder.threat = (TextView) convertView.findViewById(R.id.eventThreatTextView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		LogEvent entry = getItem(position);
		holder.icon.setImageDrawable(entry.getIcon());
		holder.name.setText(entry.getName());
		holder.timestamp.setText(entry.getTimestamp());
		holder.message.setText(entry.getMessage());
		
		holder.threat.setText(entry.getThreat());
		
		if (baseColor == null) {
			baseColor = holder.message.getTextColors();
		}

		// Message color format
		if (entry.isModuleDisabledMessage(getContext())) {
			holder.message.setTextColor(getContext().getResources().getColor(R.color.warnings));
		} else {
			holder.message.setTextColor(Color.LTGRAY);
		}
		// Avoid text to be view as disabled in listview
		try {
			holder.name.setTextColor(Color.WHITE);
			holder.timestamp.setTextColor(Color.LTGRAY);
		} catch (Throwable e) {
			Log.d("VirIT LOG", "Error color setting");
		}
				
		// Threat color format
		if (!entry.isThreat()) {
			holder.threat.setVisibility(View.GONE);
		} else {
			holder.threat.setVisibility(View.VISIBLE);
			
			if (!entry.isMalicious(getContext())) {
				holder.threat.setTextColor(getContext().getResources().getColor(R.color.nothreat));
			} else {
				holder.threat.setTextColor(getContext().getResources().getColor(R.color.threats));
			}
		}

		return convertView;
	}
	
	static class ViewHolder {
		  ImageView icon;
		  TextView name;
		  TextView timestamp;
		  TextView message;
		  TextView threat;
	}
}
