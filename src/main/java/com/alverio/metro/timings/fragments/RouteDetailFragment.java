/*
 * Shows a route held in a StationLine: its run time, fare, the number of stops and the size of
 * downStations, above a step list built by RouteStepAdapter. Tapping a row opens StationActivity
 * for the upStations entry at that position.
 */
package com.alverio.metro.timings.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.activities.StationActivity;
import com.alverio.metro.timings.adapters.RouteStepAdapter;
import com.alverio.metro.timings.models.StationLine;

public final class RouteDetailFragment extends android.support.v4.app.Fragment {

    /**
     * Set in onCreateView and read by the click listener, so a click depends on the view having
     * been created first.
     */
    StationLine selectedRoute;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The arguments must be non-null and carry a StationLine under "result", or creating the view throws.
        selectedRoute = (StationLine) getArguments().getSerializable("result");
        // runTime/60 is integer division, so 150 shows as "2". tv_stops shows one less than the
        // number of upStations, so 5 entries show "4".
        View rootView = inflater.inflate(R.layout.fragment_route_detail, null);
        ((TextView)rootView.findViewById(R.id.tv_run_time)).setText(selectedRoute.runTime/60 + "");
        ((TextView)rootView.findViewById(R.id.tv_fare)).setText(selectedRoute.fare);
        ((TextView)rootView.findViewById(R.id.tv_stops)).setText((selectedRoute.upStations.size() - 1) + "");
        ((TextView)rootView.findViewById(R.id.tv_switches)).setText(selectedRoute.downStations.size() + "");

        ListView routeList = (ListView)rootView.findViewById(R.id.lv_route);
        // The step adapter gets the whole StationLine.
        routeList.setAdapter(new RouteStepAdapter(getActivity(), selectedRoute));
        routeList.setOnItemClickListener(stationClickListener);
        return rootView;
    }

    /**
     * The tapped position is used directly as an index into upStations, and the Station there is
     * sent as the "station" extra.
     */
    AdapterView.OnItemClickListener stationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), StationActivity.class);
            intent.putExtra("station", selectedRoute.upStations.get(position));
            startActivity(intent);
        }
    };
}
