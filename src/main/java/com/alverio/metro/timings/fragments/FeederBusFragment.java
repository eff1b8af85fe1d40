/*
 * Shows a station's bus routes as a three-column table of route number, origin and destination.
 * onCreateView reads the station and is_dtc arguments and sets the header title. onActivityCreated
 * then loads the rows: from the DtcInfo table queried directly when is_dtc is set, otherwise
 * through getFeederBuses. It appends one header row followed by one row per bus. An empty list
 * adds no rows at all.
 */
package com.alverio.metro.timings.fragments;

import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.LineInfo;
import com.alverio.metro.timings.models.Station;

import java.util.ArrayList;

public final class FeederBusFragment extends Fragment
{
    TableLayout tableLayout;
    Station station;
    boolean isDtc;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        // getBoolean yields false when the key is absent, so feeder mode is the default;
        // StationActivity's index 4 passes no is_dtc.
        isDtc = getArguments().getBoolean("is_dtc");
        View view = inflater.inflate(R.layout.fragment_stn_feeder_bus, null);
        station = (Station) getArguments().getSerializable("station");
        tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
        TextView headerTitle = (TextView) view.findViewById(R.id.tv_header_title);
        headerTitle.setText(isDtc ? "DTC Bus Info" : "Feeder Bus Route");
        return view;
    }

    // fills the table from the database
    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ArrayList<LineInfo> feederBuses;
        if(isDtc)
        {
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(getActivity());
            String stationCode = station.code;
            databaseHelper.mDb = DatabaseHelper.instance.getWritableDatabase();
            feederBuses = new ArrayList<>();
            // Selects every column of the DtcInfo rows whose station_id equals the station code,
            // with the code bound as a query argument.
            Cursor cursor = databaseHelper.mDb.query("DtcInfo", null, "station_id=?",
                    new String[]{stationCode}, null, null, null);
            // moveToFirst is false on an empty result, which leaves the list empty; the cursor is
            // closed in either case.
            if(cursor.moveToFirst())
            {
                do
                {
                    // LineInfo is reused for bus rows. code holds the route number and name the
                    // origin, matching how the table reads them.
                    LineInfo busInfo = new LineInfo();
                    busInfo.code = cursor.getString(cursor.getColumnIndex("dtc_bus_routeno"));
                    busInfo.name = cursor.getString(cursor.getColumnIndex("originating_from"));
                    busInfo.destination = cursor.getString(cursor.getColumnIndex("destination"));
                    feederBuses.add(busInfo);
                }
                while(cursor.moveToNext());
            }
            cursor.close();
        }
        else
        {
            feederBuses = DatabaseHelper.getInstance(getActivity()).getFeederBuses(station.code);
        }

        TextView numberText, placeText, destinationText;
        TableRow row;
        TableRow.LayoutParams headerParams, dataParams;

        // Converts 15dp and 5dp to pixels for the current screen density. At density 2.0 that
        // gives 30 px and 10 px, and the int cast truncates any fraction.
        int sidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());

        // With no buses even the header is skipped, so the table stays blank; GatesFragment shows
        // an info view in the same case.
        if(feederBuses.size() > 0)
        {
            // Starting at -1 makes the first pass build the header row, so n buses produce n+1
            // rows.
            for(int i = -1; i < feederBuses.size(); i++)
            {
                row = new TableRow(getActivity());

                numberText = new TextView(getActivity());
                placeText = new TextView(getActivity());
                destinationText = new TextView(getActivity());

                // The number column is bold and uses the header text colour in data rows as well
                // as the header.
                numberText.setTextColor(getResources().getColor(R.color.table_header_text));

                numberText.setGravity(Gravity.CENTER);
                placeText.setGravity(Gravity.CENTER_VERTICAL);
                destinationText.setGravity(Gravity.CENTER_VERTICAL);

                numberText.setTypeface(Typeface.DEFAULT_BOLD);

                headerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT);
                // Width 0 with weight 1 splits the leftover width equally between the from and to
                // columns; both TextViews share this one params object.
                dataParams = new TableRow.LayoutParams(0,
                        TableRow.LayoutParams.MATCH_PARENT, 1.0f);

                // for first column header
                numberText.setLayoutParams(headerParams);
                placeText.setLayoutParams(dataParams);
                destinationText.setLayoutParams(dataParams);

                row.addView(numberText);
                row.addView(placeText);
                row.addView(destinationText);

                // The header row makes all three cells bold, header-coloured and grey, with 5dp
                // vertical padding instead of the 15dp used in data rows.
                if(i == -1)
                {
                    numberText.setText("ROUTE\nNUMBER");
                    placeText.setText("FROM");
                    destinationText.setText("TO");

                    placeText.setTypeface(Typeface.DEFAULT_BOLD);
                    destinationText.setTypeface(Typeface.DEFAULT_BOLD);

                    placeText.setTextColor(getResources().getColor(R.color.table_header_text));
                    destinationText.setTextColor(getResources().getColor(R.color.table_header_text));

                    numberText.setPadding(sidePadding, topPadding, sidePadding, topPadding);
                    placeText.setPadding(sidePadding, topPadding, sidePadding, topPadding);
                    destinationText.setPadding(sidePadding, topPadding, sidePadding, topPadding);

                    numberText.setBackgroundResource(R.drawable.table_cell_grey_bg);
                    placeText.setBackgroundResource(R.drawable.table_cell_grey_bg);
                    destinationText.setBackgroundResource(R.drawable.table_cell_grey_bg);
                }
                else
                {
                    numberText.setText(feederBuses.get(i).code);
                    placeText.setText(feederBuses.get(i).name);
                    destinationText.setText(feederBuses.get(i).destination);

                    numberText.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
                    placeText.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
                    destinationText.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);

                    // The middle cell is always a plain cell. The outer two get rounded bottom
                    // corners only on the last data row; with 3 buses that is i == 2.
                    placeText.setBackgroundResource(R.drawable.table_cell);

                    // for last row
                    if(i == feederBuses.size() - 1)
                    {
                        numberText.setBackgroundResource(R.drawable.table_cell_l_b_rounded);
                        destinationText.setBackgroundResource(R.drawable.table_cell_r_b_rounded);
                    }
                    else
                    {
                        numberText.setBackgroundResource(R.drawable.table_cell);
                        destinationText.setBackgroundResource(R.drawable.table_cell);
                    }
                }
                tableLayout.addView(row);
            }
        }
    }
}
