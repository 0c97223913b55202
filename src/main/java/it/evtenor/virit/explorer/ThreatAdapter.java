/*
 * Turns a list of Threat results into list rows showing a name, the malware name and an icon.
 * Recycled row views carry a ViewHolder as their tag, so child views are looked up only once per
 * inflated row. setData replaces the adapter's contents.
 */
package it.evtenor.virit.explorer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.Threat;

import java.util.List;

public class ThreatAdapter extends ArrayAdapter<Threat> {

    /**
     * Fetched lazily inside getView, the first time a row has to be inflated.
     */
    private LayoutInflater inflater;

    /**
     * Caches a row's child views so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        ImageView icon;
        TextView fileName;
        TextView malware;
    }

    public ThreatAdapter(Context context, int itemId, List<Threat> threatArrayList) {
        super(context, itemId, threatArrayList);
    }

    public void setData(List<Threat> threatArrayList) {
        // Clears and then re-adds the items; a null list leaves the adapter empty.
        clear();
        if (threatArrayList != null)
            addAll(threatArrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no row to recycle, so a new one is inflated and given
        // its holder.
        if (convertView == null) {
            inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.explorer_log_item, null);
            holder = new ViewHolder();
            holder.fileName = (TextView) convertView.findViewById(R.id.threatNameTextView);
            holder.malware = (TextView) convertView.findViewById(R.id.threatMalwareTextView);
            holder.icon = (ImageView) convertView.findViewById(R.id.threatIconImageView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Threat currentThreat = getItem(position);

        // Each row shows the threat's file, its malware name and its icon.
        holder.fileName.setText(currentThreat.getFile());
        holder.malware.setText(currentThreat.getMalware());
        holder.icon.setImageDrawable(currentThreat.getIcon());

        return convertView;
    }
}
