/*
 * Shows the mobile and landline numbers of the Station passed to it, under a fixed header.
 */
package com.alverio.metro.timings.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.Station;

/**
 * Shows the contact numbers of a station.
 */
public final class StationContactFragment extends Fragment {
    Station station;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stn_contact, null);
        // The fragment must be created with a Serializable Station under "station". Its two number
        // fields go straight into the text views, with no formatting and no check for empty
        // values.
        station = (Station) getArguments().getSerializable("station");

        ((TextView) view.findViewById(R.id.tv_header_title)).setText("Station Contact Number");
        ((TextView) view.findViewById(R.id.tv_mobile_no)).setText(station.mobileNumber);
        ((TextView) view.findViewById(R.id.tv_land_line)).setText(station.landlineNumber);

        return view;
    }
}
