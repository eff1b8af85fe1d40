/*
 * Adapts one StationLine to a list with a row per entry in upStations. Rows are reused through
 * StopViewHolder. The flag is picked by position and interchange membership, and the line icon
 * comes from the uniqueLines entry for the segment the stop falls in.
 */
package com.alverio.metro.timings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationLine;

/**
 * Lists every stop of one route in order. Stops found in downStations are drawn as interchanges,
 * and uniqueLines gives the line for each segment.
 */
public final class RouteStepAdapter extends BaseAdapter {

    LayoutInflater inflater;

    StationLine route;

    public RouteStepAdapter(final Context context, final StationLine route) {
        this.route = route;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return route.upStations.size();
    }

    @Override
    public final Object getItem(final int position) {
        return route.upStations.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, View view, final ViewGroup parent) {
        final StopViewHolder h;
        final Station station = route.upStations.get(position);

        // Parts that never change are hidden only when the row is first inflated. Reused rows keep
        // those settings.
        if (view == null) {
            view = inflater.inflate(R.layout.item_stn_info, null);

            h = new StopViewHolder();

            h.terminalFlag = (ImageView) view.findViewById(R.id.iv_terminal_flag);
            h.lineColor = (ImageView) view.findViewById(R.id.iv_from_line_color);
            h.stationName = (TextView) view.findViewById(R.id.tv_stn_name);

            view.findViewById(R.id.iv_arrow).setVisibility(View.GONE);
            view.findViewById(R.id.iv_to_line_color).setVisibility(View.GONE);
            view.findViewById(R.id.tv_towards).setVisibility(View.GONE);

            view.setTag(h);
        } else {
            h = (StopViewHolder) view.getTag();
        }

        // contains and the indexOf below compare by Station's equals.
        final boolean isJn = route.downStations.contains(station);
        final boolean isDestination = position == route.upStations.size() - 1;

        // Precedence is first stop, then last stop, then interchange. A one-station route gets the
        // green marker.
        if (position == 0) {
            h.terminalFlag.setVisibility(View.VISIBLE);
            h.terminalFlag.setImageResource(R.drawable.marker_green);
        } else if (isDestination) {
            h.terminalFlag.setVisibility(View.VISIBLE);
            h.terminalFlag.setImageResource(R.drawable.marker_red);
        } else if (isJn) {
            h.terminalFlag.setVisibility(View.VISIBLE);
            h.terminalFlag.setImageResource(R.drawable.ic_junction);
        } else {
            // The image is reset before hiding, so a reused row never carries a stale junction or
            // red icon.
            h.terminalFlag.setImageResource(R.drawable.marker_green);
            h.terminalFlag.setVisibility(View.INVISIBLE);
        }

        // Find the line segment this stop belongs to: the first interchange after it, else the last line
        int fromIndex = 0;
        // Example: upStations A to F, C at index 2 and E at index 4 as downStations, and
        // uniqueLines L0, L1, L2. B (1) gets L0, C (2) gets L1, and F (5) reaches the last
        // interchange and gets L2. With no downStations the loop is skipped and index 0 is used.
        for (int i = 0; i < route.downStations.size(); i++) {
            if (position < route.upStations.indexOf(route.downStations.get(i))) {
                fromIndex = i;
                break;
            } else if (i == route.downStations.size() - 1) {
                fromIndex = route.uniqueLines.size() - 1;
                break;
            }
        }

        // uniqueLines must have an entry at fromIndex. When downStations is empty that is entry 0.
        h.lineColor.setImageResource(CommonUtils.getTrainIcon(route.uniqueLines.get(fromIndex)));

        h.stationName.setText(station.name);

        // The padding is in raw pixels, not dp, and it is set again on every bind.
        view.setPadding(20, 20, 20, 20);

        return view;
    }

    final class StopViewHolder {

        ImageView terminalFlag, lineColor;

        TextView stationName;
    }
}
