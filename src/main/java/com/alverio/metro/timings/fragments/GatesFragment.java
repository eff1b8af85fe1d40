/*
 * Shows a station's gates as a two-column table of gate number and direction, led by one header
 * row. It reuses the feeder-bus layout, retitles it "Gates Info" and makes column 1 stretchable.
 * onActivityCreated loads gates through getGates after the view exists. An empty list shows the
 * CommonUtils info view instead of a table.
 */
package com.alverio.metro.timings.fragments;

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

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.CodeName;
import com.alverio.metro.timings.models.Station;

import java.util.ArrayList;

public final class GatesFragment extends Fragment
{
    TableLayout tableLayout;
    Station station;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_stn_feeder_bus, null);
        station = (Station) getArguments().getSerializable("station");
        tableLayout = (TableLayout) view.findViewById(R.id.table_layout);
        // Column 1, the direction text, stretches to take the width left over by the number
        // column.
        tableLayout.setColumnStretchable(1, true);

        TextView headerTitle = (TextView) view.findViewById(R.id.tv_header_title);
        headerTitle.setText("Gates Info");

        return view;
    }

    // fills the table from the database
    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ArrayList<CodeName> gates = DatabaseHelper.getInstance(getActivity()).getGates(station.code);

        TextView numberText, towardsText;
        TableRow row;
        TableRow.LayoutParams headerParams, dataParams;

        int sidePadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15,
                getResources().getDisplayMetrics());
        int topPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics());

        if(gates.size() > 0)
        {
            // Starting at -1 makes the first pass build the header row, so n gates produce n+1
            // rows.
            for(int i = -1; i < gates.size(); i++)
            {
                row = new TableRow(getActivity());

                numberText = new TextView(getActivity());
                towardsText = new TextView(getActivity());

                numberText.setTextColor(getResources().getColor(R.color.table_header_text));

                numberText.setGravity(Gravity.CENTER);
                towardsText.setGravity(Gravity.CENTER_VERTICAL);

                numberText.setTypeface(Typeface.DEFAULT_BOLD);

                headerParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.MATCH_PARENT);
                // Unlike the feeder table there is no weight here; the stretchable column 1 takes
                // up the spare width instead.
                dataParams = new TableRow.LayoutParams(0,
                        TableRow.LayoutParams.MATCH_PARENT);

                // for first column header
                numberText.setLayoutParams(headerParams);
                towardsText.setLayoutParams(dataParams);

                row.addView(numberText);
                row.addView(towardsText);

                // The header row sets both cells bold and header-coloured on a grey background,
                // with 5dp vertical padding.
                if(i == -1)
                {
                    numberText.setText("GATE\nNUMBER");
                    towardsText.setText("TOWARDS");

                    towardsText.setTypeface(Typeface.DEFAULT_BOLD);

                    towardsText.setTextColor(getResources().getColor(R.color.table_header_text));

                    numberText.setPadding(sidePadding, topPadding, sidePadding, topPadding);
                    towardsText.setPadding(sidePadding, topPadding, sidePadding, topPadding);

                    numberText.setBackgroundResource(R.drawable.table_cell_grey_bg);
                    towardsText.setBackgroundResource(R.drawable.table_cell_grey_bg);
                }
                else
                {
                    // Data rows use 15dp padding on all sides. Only the last row (i ==
                    // gates.size() - 1) gets rounded bottom corners; every earlier row uses plain
                    // cells.
                    numberText.setText(gates.get(i).code);
                    towardsText.setText(gates.get(i).name);

                    numberText.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);
                    towardsText.setPadding(sidePadding, sidePadding, sidePadding, sidePadding);

                    // for last row
                    if(i == gates.size() - 1)
                    {
                        numberText.setBackgroundResource(R.drawable.table_cell_l_b_rounded);
                        towardsText.setBackgroundResource(R.drawable.table_cell_r_b_rounded);
                    }
                    else
                    {
                        numberText.setBackgroundResource(R.drawable.table_cell);
                        towardsText.setBackgroundResource(R.drawable.table_cell);
                    }
                }
                tableLayout.addView(row);
            }
        }
        else
        {
            // With no gates, a single full-width row holding the CommonUtils info view replaces
            // the table.
            TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                    TableLayout.LayoutParams.WRAP_CONTENT);
            tableLayout.addView(CommonUtils.createInfoView(getActivity()), params);
        }
    }
}
