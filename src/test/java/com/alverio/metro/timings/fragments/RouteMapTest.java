/*
 * Drives the route search into the route detail screen and checks what the map tab draws. The test
 * starts SearchResultActivity with two stations from the StationRepository singleton, polls the
 * main looper until the routes list has rows, taps the first row and replays the intent that tap
 * started into RouteDetailActivity. After selecting the second tab it captures the GoogleMap
 * through getMapAsync and compares the markers, the single polyline and the camera bounds with the
 * route's upStations list.
 */
package com.alverio.metro.timings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.activities.RouteDetailActivity;
import com.alverio.metro.timings.activities.SearchResultActivity;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationLine;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Route detail's Google Map tab, on the route SearchResultActivity opens from Miyapur to Nagole. */
@RunWith(RobolectricTestRunner.class)
public class RouteMapTest {

    @Test
    public void googleMapTabDrawsEveryStopOfARouteWithAnInterchange() throws Exception {
        // Stations are looked up by id string; the same repository lookup of id 11 is used later
        // to find the interchange in the route.
        StationRepository stations = StationRepository.getInstance(RuntimeEnvironment.getApplication());
        Intent search = new Intent(RuntimeEnvironment.getApplication(), SearchResultActivity.class)
                .putExtra("from_stn_id", stations.getStation("1"))
                .putExtra("to_stn_id", stations.getStation("51"));
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, search).setup().get();
        ListView list = (ListView) results.findViewById(R.id.routes_info);
        // The routes list fills asynchronously, so the loop sleeps 50 ms and runs queued
        // main-looper work until the adapter has a row. It gives up after 200 tries, about 10
        // seconds, and the test then goes on regardless.
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Tapping row 0 makes SearchResultActivity start the detail screen; the recorded intent
        // carries the chosen route under "result" and is reused unchanged to build
        // RouteDetailActivity.
        shadowOf(list).performItemClick(0);
        Intent detail = shadowOf(results).getNextStartedActivity();
        StationLine route = (StationLine) detail.getSerializableExtra("result");

        RouteDetailActivity activity = Robolectric.buildActivity(RouteDetailActivity.class, detail).setup().get();
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Idling lets the tab switch and the map fragment's setup run before the map view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the anonymous callback hand the map out; map[0] is read only
        // after the next idle, which the test relies on to deliver the callback.
        final GoogleMap[] map = new GoogleMap[1];
        ((MapView) activity.findViewById(R.id.map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        // Red line 1 from Miyapur up to the Ameerpet interchange, blue line 2 on to Nagole.
        List<Station> stops = route.upStations;
        // interchange is the position in upStations of station id 11; the following assertion pins
        // that this stop also belongs to the route's downStations.
        int interchange = stops.indexOf(stations.getStation("11"));
        assertTrue(route.downStations.contains(stops.get(interchange)));
        List<MarkerOptions> markers = map[0].getMarkers();
        List<PolylineOptions> polylines = map[0].getPolylines();
        // There is one marker per stop and one polyline through all of them, and the polyline has
        // a single fixed colour whatever line a stop belongs to.
        assertEquals(stops.size(), markers.size());
        assertEquals(1, polylines.size());
        assertEquals(0xff0000ff, polylines.get(0).getColor());
        for (int i = 0; i < stops.size(); i++) {
            Station stop = stops.get(i);
            assertEquals(stop.name, markers.get(i).getTitle());
            // Icons switch after the interchange: positions 0 up to and including interchange get
            // the red marker and later ones the blue one. With interchange at 10, stop 10 is red
            // and stop 11 is blue.
            assertEquals(i <= interchange ? R.drawable.map_marker_red : R.drawable.map_marker_blue,
                    markers.get(i).getIcon().getResourceId());
            LatLng point = polylines.get(0).getPoints().get(i);
            assertEquals(stop.latitude, point.latitude, 0);
            assertEquals(stop.longitude, point.longitude, 0);
            // Every polyline point must lie inside the camera bounds, so the camera has to frame
            // the whole route.
            assertTrue(map[0].getCameraBounds().contains(point));
        }
        // Checked after the loop so a polyline with extra trailing points also fails.
        assertEquals(stops.size(), polylines.get(0).getPoints().size());
    }
}
