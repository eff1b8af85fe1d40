/*
 * Inflates the route map layout and puts the metro_route_map drawable into a ZoomableImageView.
 */
package com.alverio.metro.timings.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.ZoomableImageView;

public final class RouteMapFragment extends android.support.v4.app.Fragment {

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_metro_route, null);

        ZoomableImageView zoomableImageView = (ZoomableImageView) rootView.findViewById(R.id.iv_zoomable);
        // The whole drawable is decoded into a new bitmap each time the view is created.
        zoomableImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.metro_route_map));

        return rootView;
    }
}
