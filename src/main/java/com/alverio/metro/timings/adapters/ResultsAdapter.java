/*
 * Builds one row per StationLine route. The row shows run time, fare, stop count and interchange
 * count, then a vertical list of stop rows: the source, each interchange with its from-line and
 * to-line icons, and the destination. The stop rows are built from upStations, downStations,
 * uniqueLines and directions, which must agree in size.
 */
package com.alverio.metro.timings.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.StationLine;

import java.util.ArrayList;

public final class ResultsAdapter extends BaseAdapter {

    Context context;

    LayoutInflater inflater;

    ArrayList<StationLine> routes;

    public ResultsAdapter(final Context context, final ArrayList<StationLine> routes) {
        this.context = context;
        this.routes = routes;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getCount() {
        return routes.size();
    }

    @Override
    public final Object getItem(final int position) {
        return routes.get(position);
    }

    @Override
    public final long getItemId(final int position) {
        return position;
    }

    @Override
    public final View getView(final int position, final View view, final ViewGroup parent) {
        final StationLine route = routes.get(position);
        // A fresh row is inflated each time, so routeInfo starts empty and the stop rows are never
        // added twice.
        final View v = inflater.inflate(R.layout.item_routes, null);

        final TextView runTimeView = (TextView) v.findViewById(R.id.tv_run_time);
        final TextView fareView = (TextView) v.findViewById(R.id.tv_fare);
        final TextView stopsView = (TextView) v.findViewById(R.id.tv_stops);
        final TextView switchesView = (TextView) v.findViewById(R.id.tv_switches);
        final LinearLayout routeInfo = (LinearLayout) v.findViewById(R.id.route_info);

        // Integer division drops the remainder. For example, 610 shows as "10".
        runTimeView.setText(route.runTime / 60 + "");
        fareView.setText(route.fare);
        // The starting station is not counted as a stop. For example, 6 upStations show "5".
        stopsView.setText((route.upStations.size() - 1) + "");
        // The interchange count is just the number of downStations.
        switchesView.setText(route.downStations.size() + "");

        // Builds downStations.size() + 2 rows. With 2 interchanges, i = 0 is the source, i = 1 and
        // 2 are interchanges, and i = 3 is the destination.
        for (int i = 0; i < route.downStations.size() + 2; i++) {

            final String startLine, endLine;
            final String startStn;
            int t;
            String dateTime = "";

            // 0: source station, 1: destination station, 2: interchange
            t = i == 0 ? 0 : i == route.downStations.size() + 1 ? 1 : 2;

            switch (t) {
                case 0:
                    // The source row uses the first line for both icons.
                    startLine = endLine = route.uniqueLines.get(0);
                    startStn = route.upStations.get(0).name;
                    // directions is read at index i for the source and each interchange, so it needs
                    // at least downStations.size() + 1 entries. The destination reads none.
                    dateTime = route.directions.get(i);
                    break;

                case 1:
                    // The destination row uses the last line and the last station in upStations.
                    startLine = endLine = route.uniqueLines.get(route.uniqueLines.size() - 1);
                    startStn = route.upStations.get(route.upStations.size() - 1).name;
                    break;

                case 2:
                    // At row i the change is from line i-1 to line i at interchange i-1, so
                    // uniqueLines needs downStations.size() + 1 entries.
                    startLine = route.uniqueLines.get(i - 1);
                    endLine = route.uniqueLines.get(i);
                    startStn = route.downStations.get(i - 1).name;
                    dateTime = route.directions.get(i);
                    break;

                default:
                    startLine = endLine = startStn = "";
                    break;
            }

            // A stop row is inflated per iteration and added to routeInfo at the end of the loop.
            final View vMain = inflater.inflate(R.layout.item_stn_info, null);
            final ImageView iv_terminal_flag = (ImageView) vMain.findViewById(R.id.iv_terminal_flag);
            final ImageView iv_from_line_color = (ImageView) vMain.findViewById(R.id.iv_from_line_color);
            final ImageView iv_arrow = (ImageView) vMain.findViewById(R.id.iv_arrow);
            final ImageView iv_to_line_color = (ImageView) vMain.findViewById(R.id.iv_to_line_color);
            final TextView tv_stn_name = (TextView) vMain.findViewById(R.id.tv_stn_name);
            final TextView tv_towards = (TextView) vMain.findViewById(R.id.tv_towards);

            // The first icon always shows startLine, whatever the row type.
            iv_from_line_color.setImageResource(CommonUtils.getTrainIcon(startLine));
            tv_stn_name.setText(startStn);
            tv_towards.setText(dateTime);

            switch (t) {
                case 0:
                    // The source hides the arrow and the second icon. Its terminal flag keeps
                    // whatever the layout sets.
                    iv_arrow.setVisibility(View.GONE);
                    iv_to_line_color.setVisibility(View.GONE);
                    break;
                case 1:
                    iv_arrow.setVisibility(View.GONE);
                    iv_to_line_color.setVisibility(View.GONE);
                    tv_towards.setVisibility(View.INVISIBLE);
                    // The destination also hides its direction text, using INVISIBLE so the text
                    // keeps its space, and shows the red marker.
                    iv_terminal_flag.setImageResource(R.drawable.marker_red);
                    break;
                case 2:
                    // An interchange hides the flag but keeps its space, and shows the line being
                    // changed to.
                    iv_terminal_flag.setVisibility(View.INVISIBLE);
                    iv_to_line_color.setImageResource(CommonUtils.getTrainIcon(endLine));
                    break;
                default:
                    break;
            }

            routeInfo.addView(vMain);
        }

        return v;
    }
}
