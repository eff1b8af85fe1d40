package com.alverio.metro.timings.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationLine;

/**
 * Draws the stations of a StationLine as markers joined by one polyline, then points the camera at
 * bounds that hold every station.
 */
public final class RouteMapFragment2 extends Fragment implements OnMapReadyCallback {
    StationLine result;
    private GoogleMap googleMap;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Expects a StationLine stored under "result". Without one this method still returns a
        // view, but onMapReady fails once it reads the stations.
        this.result = (StationLine) this.q.getSerializable("result");
        View layout = layoutInflater.inflate(R.layout.fragment_route_map, null);
        MapView mapView = (MapView) layout.findViewById(R.id.map_view);
        mapView.a.a(bundle);
        // No map delegate means Google Play services is unavailable: show its message and a button to fix it
        if (mapView.a.a == null) {
            com.google.android.gms.common.c availability = com.google.android.gms.common.c.a();
            final Context context = mapView.getContext();
            int status = availability.a(context);
            String message = com.google.android.gms.common.internal.o.c(context, status);
            String buttonText = com.google.android.gms.common.internal.o.e(context, status);
            LinearLayout messageLayout = new LinearLayout(mapView.getContext());
            messageLayout.setOrientation(1);
            messageLayout.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            mapView.addView(messageLayout);
            TextView messageView = new TextView(mapView.getContext());
            messageView.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
            messageView.setText(message);
            messageLayout.addView(messageView);
            final Intent intent = availability.a(context, status, null);
            if (intent != null) {
                Button button = new Button(context);
                button.setId(android.R.id.button1);
                button.setLayoutParams(new FrameLayout.LayoutParams(-2, -2));
                button.setText(buttonText);
                messageLayout.addView(button);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        context.startActivity(intent);
                    }
                });
            }
        }
        mapView.a.a();
        // A failed initialization is only logged, and the map callback is still registered below.
        try {
            MapsInitializer.initialize(this.h().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Checked before the callback is queued, so a call from another thread throws instead of
        // reaching the map off the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("getMapAsync() must be called on the main thread");
        }
        // Deliver the map now if it is ready, otherwise queue this callback
        MapView.b mapDelegate = mapView.a;
        if (mapDelegate.a != null) {
            mapDelegate.a.a(this);
        } else {
            mapDelegate.e.add(this);
        }
        return layout;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        PolylineOptions a = new PolylineOptions();
        a.b = 5.0F;
        a.c = -16776961;
        a.f = true;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int i = 0;
        // Each up station adds one marker and one polyline vertex in list order, so the line is
        // drawn in the order of upStations.
        for (Station station : this.result.upStations) {
            int i2;
            LatLng latLng = new LatLng(station.latitude, station.longitude);
            MarkerOptions iVar = new MarkerOptions();
            iVar.a = latLng;
            iVar.b = station.name;
            // The marker colour comes from teluguNames at index i: "2" picks blue and any other
            // value picks red. i only moves on after a station that is also in downStations or is
            // the last up station, so teluguNames needs an entry for every value i reaches.
            switch ((String) this.result.teluguNames.get(i)) {
                case "1":
                    i2 = R.drawable.map_marker_red;
                    break;
                case "2":
                    i2 = R.drawable.map_marker_blue;
                    break;
                default:
                    i2 = R.drawable.map_marker_red;
                    break;
            }
            iVar.d = BitmapDescriptorFactory.fromResource(i2);
            this.googleMap.addMarker(iVar);
            a.a.add(latLng);
            if (this.result.downStations.contains(station) || ((Station) this.result.upStations.get(this.result.upStations.size() - 1)).equals(station)) {
                i++;
            }
            // Grow the bounds to include this point
            builder.a = Math.min(builder.a, latLng.latitude);
            builder.b = Math.max(builder.b, latLng.latitude);
            double longitude = latLng.longitude;
            if (Double.isNaN(builder.c)) {
                builder.c = longitude;
            } else {
                // A span whose start is greater than its end crosses the 180° meridian. Membership
                // is then "either side of it" rather than "between the two".
                boolean inLongitudeRange = builder.c <= builder.d
                        ? builder.c <= longitude && longitude <= builder.d
                        : builder.c <= longitude || longitude <= builder.d;
                if (inLongitudeRange) {
                    continue;
                }
                // Only one edge of the span moves. The continue skips the end-edge update below,
                // which runs only when the comparison picks the end edge.
                if (LatLngBounds.a(builder.c, longitude) < LatLngBounds.b(builder.d, longitude)) {
                    builder.c = longitude;
                    continue;
                }
            }
            builder.d = longitude;
        }
        this.googleMap.addPolyline(a);
        // Throws when upStations is empty, because no point has set the bounds yet.
        com.google.android.gms.common.internal.c.a(!Double.isNaN(builder.c), "no included points");
        LatLngBounds bounds = new LatLngBounds(new LatLng(builder.a, builder.c), new LatLng(builder.b, builder.d));
        CameraUpdate cameraUpdate = CameraUpdateFactory.a(bounds);
        try {
            // The remote failure is rethrown unchecked, so it is not swallowed here.
            this.googleMap.a.b(cameraUpdate.a);
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
    }
}
