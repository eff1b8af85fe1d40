/*
 * Draws a route on a map: onCreateView reads the StationLine passed under "result" and starts the
 * embedded MapView. onMapReady runs once the map has loaded. It adds one marker per up station,
 * joins the stations with a blue line in list order, and moves the camera so that every station is
 * in view. Marker colours are read from uniqueLines as the loop goes, so the StationLine must come
 * with the two lists already matched to each other.
 */
package com.alverio.metro.timings.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationLine;

public final class RouteDetailMapFragment extends Fragment implements OnMapReadyCallback {
    StationLine result;
    private GoogleMap googleMap;

    @Override
    public final View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The fragment must be created with a Serializable StationLine under "result". onMapReady
        // reads this field, so it has to be set before getMapAsync is called below.
        this.result = (StationLine) getArguments().getSerializable("result");
        View layout = layoutInflater.inflate(R.layout.fragment_route_map, null);
        MapView mapView = (MapView) layout.findViewById(R.id.map_view);
        mapView.onCreate(bundle);
        // These are the only lifecycle calls this fragment passes on to the MapView, and the map
        // only starts drawing after it has received onCreate and onResume.
        mapView.onResume();
        try {
            // The maps library is initialised so that BitmapDescriptorFactory can be used in
            // onMapReady. If this fails, the error is only logged.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        mapView.getMapAsync(this);
        return layout;
    }

    @Override
    public final void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        PolylineOptions polyline = new PolylineOptions();
        polyline.width(5.0F);
        polyline.color(Color.BLUE);
        polyline.geodesic(true);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        int i = 0;
        for (Station station : this.result.upStations) {
            int markerIcon;
            LatLng latLng = new LatLng(station.latitude, station.longitude);
            MarkerOptions marker = new MarkerOptions();
            marker.position(latLng);
            marker.title(station.name);
            // The marker colour comes from uniqueLines at index i: "2" picks blue and any other
            // value picks red. i only moves on after a station that is also in downStations or is
            // the last up station, so uniqueLines needs an entry for every value i reaches.
            switch (this.result.uniqueLines.get(i)) {
                case "1":
                    markerIcon = R.drawable.map_marker_red;
                    break;
                case "2":
                    markerIcon = R.drawable.map_marker_blue;
                    break;
                default:
                    markerIcon = R.drawable.map_marker_red;
                    break;
            }
            marker.icon(BitmapDescriptorFactory.fromResource(markerIcon));
            this.googleMap.addMarker(marker);
            polyline.add(latLng);
            // Example: for up stations A, B and C, where only B is also a down station, A and B
            // both use uniqueLines[0]. i becomes 1 after B, C uses uniqueLines[1], and i ends at
            // 2.
            if (this.result.downStations.contains(station) || this.result.upStations.get(this.result.upStations.size() - 1).equals(station)) {
                i++;
            }
            builder.include(latLng);
        }
        this.googleMap.addPolyline(polyline);
        // build() needs at least one included point, so upStations must not be empty. A padding of
        // 0 fits the stations right up to the map edges.
        LatLngBounds bounds = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);
        this.googleMap.moveCamera(cameraUpdate);
    }
}
