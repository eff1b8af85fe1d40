/*
 * Inflates the parking layout and sets its header title to "Parking Info".
 */
package com.alverio.metro.timings.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alverio.metro.timings.R;

public final class ParkingFragment extends android.support.v4.app.Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stn_parking, null);

        TextView tvTitle = (TextView) rootView.findViewById(R.id.tv_header_title);
        tvTitle.setText("Parking Info");

        return rootView;
    }
}
