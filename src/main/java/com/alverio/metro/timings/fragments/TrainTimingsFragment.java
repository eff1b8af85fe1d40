/*
 * Shows a station's first and last train times in two tables. onCreateView inflates the layout,
 * reads the Station from the fragment arguments, keeps both tables in fields and titles the two
 * headers. onActivityCreated runs afterwards and reads those fields, so that order matters. It
 * loads two TrainTime lists for the station code and adds one row per entry to the matching table,
 * pairing the time with "Towards" and the terminal station's name from the repository.
 */
package com.alverio.metro.timings.fragments;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.TrainTime;

import java.util.ArrayList;

/**
 * This class represents the Train timings layout
 */
public final class TrainTimingsFragment extends Fragment {

	Station station;
	TableLayout firstTrainsTable;
	TableLayout lastTrainsTable;
	StationRepository stationNames;

	@Override
	public final View onCreateView(final LayoutInflater inflater,
			final ViewGroup parent, final Bundle savedInstanceState) {
		// Inflated with no parent, so the fragment framework attaches the returned view itself.
		final View v = inflater.inflate(R.layout.fragment_stn_train_timings,
				null);
		// Precondition: whoever creates this fragment must put a Station under the key "station"
		// in its arguments.
		station = (Station) getArguments().getSerializable("station");
		firstTrainsTable = (TableLayout) v
				.findViewById(R.id.table_first_trains);
		lastTrainsTable = (TableLayout) v.findViewById(R.id.table_last_trains);
		((TextView) v.findViewById(R.id.first_header)
				.findViewById(R.id.tv_header_title))
				.setText("First Train Timings");
		((TextView) v.findViewById(R.id.second_header)
				.findViewById(R.id.tv_header_title))
				.setText("Last Train Timings");
		return v;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		stationNames = StationRepository.getInstance(getActivity());
		// The list fetched with flag 1 fills the first-trains table and the list fetched with flag
		// 0 fills the last-trains table, as the loop below shows.
		ArrayList<TrainTime> firstTrains = DatabaseHelper
				.getInstance(getActivity()).getTrainTimings(station.code, 1);
		ArrayList<TrainTime> lastTrains = DatabaseHelper
				.getInstance(getActivity()).getTrainTimings(station.code, 0);

		// Converts 5dp into pixels for this screen, so a density of 2.0 gives 10 px, with the int
		// cast dropping any fraction.
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
						.getDisplayMetrics());
		// Pass 0 handles the first-train list and pass 1 the last-train list, and the same index
		// picks the target table further down.
		for (int i = 0; i < 2; i++) {
			ArrayList<TrainTime> trainsList = (i == 0) ? firstTrains
					: lastTrains;
			// An empty list adds no rows, so that table keeps only what the layout already holds.
			if (trainsList.size() <= 0) {
				continue;
			}
			int size = trainsList.size();
			for (int j = 0; j < size; j++) {
				TrainTime train = trainsList.get(j);
				TableRow row = new TableRow(getActivity());
				TextView textTrain = new TextView(getActivity());
				TextView textTowards = new TextView(getActivity());
				textTrain.setTextColor(Color.parseColor("#3a3a3a"));
				textTrain.setTypeface(Typeface.DEFAULT_BOLD);
				// The time column only wraps its text, while the destination column takes the rest
				// of the row width.
				TableRow.LayoutParams trainLayout = new TableRow.LayoutParams(
						TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
				TableRow.LayoutParams towardsLayout = new TableRow.LayoutParams(
						TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);
				textTrain.setLayoutParams(trainLayout);
				textTowards.setLayoutParams(towardsLayout);
				row.addView(textTrain);
				row.addView(textTowards);
				textTrain.setText(train.time);
				// Resolves the terminal code to a station name, so "Towards X" names the train's
				// end station.
				textTowards
						.setText("Towards " + stationNames.getStation(train.terminalCode).name);
				textTrain.setPadding(padding, padding, padding, padding);
				textTowards.setPadding(padding, padding, padding, padding);
				if (i == 0) {
					firstTrainsTable.addView(row);
				} else {
					lastTrainsTable.addView(row);
				}

			}
		}
	}
}
