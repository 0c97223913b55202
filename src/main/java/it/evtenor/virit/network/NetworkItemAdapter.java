/*
 * Binds NetworkItem rows to a list row layout, reusing recycled row views through a ViewHolder
 * kept in the view tag. A row whose app names are comma-separated shows an app count, with the
 * full names on a details line. A single name is shown as is. Traffic is printed in MB.
 */
package it.evtenor.virit.network;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.NetworkItem;

import java.text.DecimalFormat;
import java.util.List;

public class NetworkItemAdapter extends ArrayAdapter<NetworkItem>{
	
	static class ViewHolder{
		TextView appName;
		TextView appNetworkTraffic;
		TextView appDetails;
		ImageView appIcon;
	}
	
	private LayoutInflater inflater;
	
	/**
	 * Prints at least one integer digit and one or two decimals, so 3.456 becomes 3.46 and 2
	 * becomes 2.0.
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#####0.0#");
	
	public NetworkItemAdapter(Context context, int textViewResourceId, List<NetworkItem> itemList) {
		super(context, textViewResourceId, itemList);
	}
	
	public void setData(List<NetworkItem> items){
		// A null list leaves the adapter empty.
		clear();
		if (items != null) {
			addAll(items);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolder holder;
		// Only a new row view pays for inflation and the four lookups; a recycled one gets its
		// holder back from the tag.
		if (convertView == null){
			inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.networkmonitor_item, null);
			holder = new ViewHolder();
			holder.appName = (TextView) convertView.findViewById(R.id.itemAppNameTextView);
			holder.appNetworkTraffic = (TextView) convertView.findViewById(R.id.itemAppNetworkTrafficTextView);
			holder.appDetails = (TextView) convertView.findViewById(R.id.itemDetailsTextView);
			holder.appIcon = (ImageView) convertView.findViewById(R.id.itemAppIconImageView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}						
		NetworkItem item = getItem(position);
		String appNameList = item.getApps();
		if (appNameList.contains(",")){
			//Uso due o più app nello stesso uid
			//Mette uno spazio dopo ogni virgola; le virgole aggiunte danno il numero di app.
			String items = appNameList.replaceAll(",", ", ");
			// For "a,b,c" (5 chars) the spaced text "a, b, c" has 7, so 7 - 5 + 1 = 3 apps.
			int appCount = items.length() - appNameList.length() + 1;
			holder.appName.setText(appCount+" Apps");
			holder.appDetails.setVisibility(View.VISIBLE);
			holder.appDetails.setText(items);
		}else{				
			holder.appName.setText(item.getApps());
			// Visibility is set in both branches because a recycled row may come from a multi-app
			// item whose details were shown.
			holder.appDetails.setVisibility(View.GONE);
		}		
		holder.appNetworkTraffic.setText(decimalFormat.format(item.getNetworkTraffic()) +" MB");
		holder.appIcon.setImageDrawable(item.getIcon());
		return convertView;
	}
	
}
