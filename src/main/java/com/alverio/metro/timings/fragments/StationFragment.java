/*
 * Shows one station's name, how it sits on the lines, and a set of tappable detail entries.
 * onCreateView reads the Station argument, finds the views and wires the clicks. onActivityCreated
 * runs after that: it fills in the name and picks a junction, diversion or single-line display
 * based on the lines the database reports for the station. Taps become fixed numeric positions
 * that are passed to an IntListener, which the host sets on the public field.
 */
package com.alverio.metro.timings.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.listeners.IntListener;
import com.alverio.metro.timings.models.Station;

import java.util.ArrayList;

/**
 * Shows a station's details and the lines it is on.
 */
public final class StationFragment extends Fragment implements View.OnClickListener {
    /**
     * If this is left null, taps are ignored. onClick never passes -1 to it.
     */
    public IntListener listener;
    TextView nameView;
    ImageView lineColorView;
    TextView lineInfoView;
    TextView lineInfoView2;
    ImageView arrowView;

    Station station;
    DatabaseHelper lineDatabase;
    StationRepository stationRepo;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_station, null);

        nameView = (TextView) view.findViewById(R.id.tv_stn_name);
        lineColorView = (ImageView) view.findViewById(R.id.iv_line_color);
        lineInfoView = (TextView) view.findViewById(R.id.tv_line_info);
        lineInfoView2 = (TextView) view.findViewById(R.id.tv_line_info_2);
        arrowView = (ImageView) view.findViewById(R.id.iv_doubly_arrow);

        // Expects a Station stored under "station". Both this method and onActivityCreated() read it.
        station = (Station) getArguments().getSerializable("station");

        // Without parking, the "not available" label is shown and the parking row gets no click
        // handler, so position 3 is only ever sent for stations that have parking.
        if (!station.hasParking) {
            view.findViewById(R.id.tv_parking_na).setVisibility(View.VISIBLE);
            view.findViewById(R.id.layout_parking).setOnClickListener(null);
        } else {
            view.findViewById(R.id.layout_parking).setOnClickListener(this);
        }
        view.findViewById(R.id.tv_train_timings).setOnClickListener(this);
        view.findViewById(R.id.tv_gates).setOnClickListener(this);
        view.findViewById(R.id.tv_feeder_bus).setOnClickListener(this);
        view.findViewById(R.id.tv_contact).setOnClickListener(this);
        view.findViewById(R.id.tv_places).setOnClickListener(this);

        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        stationRepo = StationRepository.getInstance(getActivity());
        lineDatabase = DatabaseHelper.getInstance(getActivity());

        nameView.setText(station.name);

        ArrayList<String> stationLines = lineDatabase.getLinesForStation(station.code);
        // An empty line list leaves only the name filled in.
        if (stationLines.size() > 0) {
            boolean isJunction = station.isInterchange;
            // The interchange flag alone is enough to make a junction; the query below runs only
            // for terminals that are not flagged as interchanges.
            if (!isJunction && station.isTerminal) {
                // A terminal station is shown as a junction only when two or more lines start at it
                lineDatabase.mDb = DatabaseHelper.instance.getWritableDatabase();
                // The GROUP BY and HAVING are carried inside the selection string. The query
                // returns one row exactly when two or more MetroLines rows have this code as
                // SPOINT. For example, two rows starting at the station give a count of 2 and one
                // result row, while a single row gives no result.
                Cursor cursor = lineDatabase.mDb.query("MetroLines", new String[]{"SPOINT"},
                        "SPOINT=? group by SPOINT having count(SPOINT) >= 2", new String[]{station.code}, null, null, null);
                boolean startsSeveralLines = cursor.moveToFirst();
                cursor.close();
                isJunction = startsSeveralLines;
            }
            if (isJunction) {
                // Interchange station
                lineColorView.setImageResource(R.drawable.ic_junction);
                // The text names the first two entries of stationLines, so a junction is expected
                // to have at least two lines.
                String junctionText = "Junction of " + CommonUtils.getLineName(stationLines.get(0))
                        + " and " + CommonUtils.getLineName(stationLines.get(1)) + " line.";
                lineInfoView.setText(junctionText);
            } else {
                lineColorView.setImageResource(CommonUtils.getTrainIcon(stationLines.get(0)));
                // A station that is not a junction but lies on more than one line is shown as a
                // diversion, named after its first line only.
                if (stationLines.size() > 1) {
                    // Diverging station
                    String divertText = "Diversion station for " + CommonUtils.getLineName(stationLines.get(0)) + " line.";
                    lineInfoView.setText(divertText);
                } else {
                    // Station on a single line: show the two end stations of that line
                    lineInfoView2.setVisibility(View.VISIBLE);
                    arrowView.setVisibility(View.VISIBLE);
                    String upStation;
                    // getLineEndpoints is expected to return the line's two end station codes, at
                    // index 0 and index 1.
                    upStation = stationRepo.getStation(lineDatabase.getLineEndpoints(stationLines.get(0)).get(0)).name;
                    // Example: for a one-line station, the name of the end station at index 0 goes
                    // in the first text view and the one at index 1 goes in the second, and the
                    // arrow is made visible as well.
                    lineInfoView.setText(upStation);
                    String downStation;
                    downStation = stationRepo.getStation(lineDatabase.getLineEndpoints(stationLines.get(0)).get(1)).name;
                    lineInfoView2.setText(downStation);
                }
            }
        }
    }

    @Override
    public final void onClick(View view) {
        // The numbers are fixed codes that whatever handles onCount must understand. A view with
        // no mapping keeps -1, and nothing is sent for it.
        int position = -1;
        switch (view.getId()) {
            case R.id.layout_parking:
                position = 3;
                break;
            case R.id.tv_train_timings:
                position = 1;
                break;
            case R.id.tv_gates:
                position = 2;
                break;
            case R.id.tv_feeder_bus:
                position = 4;
                break;
            case R.id.tv_contact:
                position = 6;
                break;
            case R.id.tv_places:
                position = 7;
                break;
        }

        if (listener != null && position != -1)
            listener.onCount(position);
    }

}
