/*
 * Feeds a list view with saved station pairs, one row per StationPair. Each row shows the names of
 * its from and to stations, and positions double as ids.
 */
package com.alverio.metro.timings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.StationPair;

import java.util.ArrayList;

public final class HistoryAdapter extends BaseAdapter {

    LayoutInflater inflater;

    ArrayList<StationPair> items;

    public HistoryAdapter(final Context context, final ArrayList<StationPair> items) {
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        // The id is just the position, so it changes whenever the list order changes.
        return position;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused.
        final View v = inflater.inflate(R.layout.history_item, null);
        final TextView sourceView = (TextView) v.findViewById(R.id.tv_source);
        final TextView destView = (TextView) v.findViewById(R.id.tv_dest);

        // Each pair must have non-null from and to stations, because their names are read
        // directly.
        sourceView.setText(items.get(position).from.name);
        destView.setText(items.get(position).to.name);

        return v;
    }
}
