/*
 * Binds PrivacyAdvisorItem rows to inflated list-row views. Recycled rows are reused through a
 * RecordHolder stored in each view's tag, so findViewById runs only when a row is first inflated.
 * Each row shows the item's icon, title and counter, with the counter coloured by the item's
 * warning flag.
 */
package it.evtenor.virit.advisor;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.evtenor.virit.R;

import java.util.ArrayList;

public class PrivacyAdvisorItemCustomAdapter extends ArrayAdapter<PrivacyAdvisorItem> {
    public static final String TAG = "VirITAppAnalyser";
    int layoutResourceId;
    ArrayList<PrivacyAdvisorItem> items = new ArrayList<>();

    /**
     * The context must be an Activity because getView casts it to get a layout inflater. The same
     * list is given to ArrayAdapter and kept here, so getView and the superclass read one list.
     */
    public PrivacyAdvisorItemCustomAdapter(Context context, int layoutResourceId, ArrayList<PrivacyAdvisorItem> items) {
        super(context, layoutResourceId, items);
        this.layoutResourceId = layoutResourceId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RecordHolder holder;
        // A null convertView means no recycled row is available, so a row is inflated and its
        // child views are looked up once and cached in the tag; a recycled row's tag already holds
        // its RecordHolder.
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            // attachToRoot is false because the ListView adds the returned row itself.
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new RecordHolder();
            holder.itemIcon = (ImageView) row.findViewById(R.id.itemIconImageView);
            holder.itemTitle = (TextView) row.findViewById(R.id.itemTitleTextView);
            holder.itemCounter = (TextView) row.findViewById(R.id.itemCounterTextView);
            row.setTag(holder);
        } else {
            holder = (RecordHolder) row.getTag();
        }

        PrivacyAdvisorItem item = items.get(position);
        if (item != null) {
            Resources resources = getContext().getResources();

            holder.itemIcon.setImageDrawable(item.getIcon());
            holder.itemTitle.setText(item.getTitle());
            holder.itemCounter.setText(Integer.toString(item.getCounter()));
            // The nothreat colour is used when the warning flag is false and the threats colour
            // when it is true. Both branches set a colour, so a recycled row never keeps the
            // previous row's colour.
            if (!item.isWarning()) {
                holder.itemCounter.setTextColor(resources.getColor(R.color.nothreat));
            } else {
                holder.itemCounter.setTextColor(resources.getColor(R.color.threats));
            }
        }

        return row;
    }

    /**
     * Caches the three child views of one row so that later binds skip the lookups.
     */
    static class RecordHolder {
        ImageView itemIcon;
        TextView itemTitle, itemCounter;
    }
}
