/*
 * Shows every station from StationRepository sorted by distance from the device, with a name
 * search in the menu and taps opening StationActivity. onActivityCreated wraps each station in a
 * StationDistance in allStations, then starts location updates or asks for both location
 * permissions; the permission callback starts updates whatever the answer. Each accepted fix
 * recomputes distances in allStations, sorts them nearest first, copies them into nearbyStations
 * and installs a new adapter, which the search and click listeners then read. onDestroy stops
 * updates only if a LocationHelper was created.
 */
package com.alverio.metro.timings.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.LocationHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.activities.ReferralActivity;
import com.alverio.metro.timings.activities.StationActivity;
import com.alverio.metro.timings.adapters.SearchResultAdapter;
import com.alverio.metro.timings.listeners.LocationListener;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class NearestStationsFragment extends Fragment implements View.OnClickListener {

    /**
     * Hidden on the first location callback, whether or not that fix is used.
     */
    ProgressBar progressBar;

    ListView stationList;
    SearchResultAdapter adapter;
    LocationHelper locationHelper;

    /**
     * The last fix that was accepted, not the last one received; it is compared against each new
     * fix.
     */
    Location lastLocation;

    /**
     * allStations holds one entry per repository station and is re-sorted in place on each
     * accepted fix; nearbyStations is the sorted copy the adapter shows; filteredStations is
     * created on the first query and reused after that.
     */
    ArrayList<StationDistance> nearbyStations, allStations, filteredStations;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View rootView = inflater.inflate(R.layout.fragment_nearest_stations, null);

        stationList = (ListView) rootView.findViewById(R.id.lv_stations);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        rootView.findViewById(R.id.rate_us_layout).setOnClickListener(this);
        rootView.findViewById(R.id.invite_friends_layout).setOnClickListener(this);

        return rootView;
    }

    /**
     * Handles request code 104 only; updates restart only if the network or gps provider is now
     * on, and other codes are ignored.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode)
        {
            case 104:
                // Uses the locationManager of a locationHelper that an earlier
                // startLocationUpdates call must have created.
                if (locationHelper.locationManager.isProviderEnabled("network")
                        || locationHelper.locationManager.isProviderEnabled("gps"))
                    startLocationUpdates();

                break;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts updates whatever grantResults holds, so a denial still creates a LocationHelper.
        startLocationUpdates();
    }

    /**
     * Reads the tapped row from adapter.items and sends that entry's Station as the "station"
     * extra.
     */
    AdapterView.OnItemClickListener stationClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), StationActivity.class);
            intent.putExtra("station", ((StationDistance) adapter.items.get(position)).station);
            startActivity(intent);
        }
    };

    /**
     * Makes a new LocationHelper on each call, replacing any earlier one, so onDestroy stops only
     * the newest.
     */
    private void startLocationUpdates() {
        locationHelper = new LocationHelper(getActivity());
        locationHelper.requestLocation(new LocationListener() {
            @Override
            public final void onLocation(Location location) {
                progressBar.setVisibility(View.GONE);

                // Don't update if there is no significant change in Location
                if (location != null) {
                    if (lastLocation != null) {
                        double diff = CommonUtils.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                location.getLatitude(), location.getLongitude());

                        // A fix closer than 100 (as measured by distanceMeters) to the last
                        // accepted one is dropped. The first fix always passes because
                        // lastLocation is still null.
                        if (diff < 100.0) {
                            return;
                        }
                    }

                    // Because only accepted fixes are stored, slow drift still counts: with an
                    // accepted fix at A, a fix 60 from A is dropped, and a later one 120 from A is
                    // accepted.
                    lastLocation = location;
                }

                for (StationDistance s : allStations)
                {
                    // A null location sets every distance to 0.0; the sort is stable, so the
                    // current order of allStations is kept.
                    s.distance = location != null ? CommonUtils.distanceMeters(s.station.latitude, s.station.longitude, location.getLatitude(), location.getLongitude()) : 0.0d;
                }

                Collections.sort(allStations, new Comparator() {
                    @Override
                    public final int compare(Object lhs, Object rhs) {
                        double distance1 = ((StationDistance) lhs).distance;
                        double distance2 = ((StationDistance) rhs).distance;

                        // Ascending order, nearest first: 250.0 against 1200.0 gives -1.
                        return distance1 < distance2 ? -1 : distance1 > distance2 ? 1 : 0;
                    }
                });

                // The copy keeps search filtering from ever changing allStations.
                nearbyStations.clear();
                nearbyStations.addAll(allStations);
                // A new adapter shows the full sorted list, so any query typed earlier is not
                // applied again until the text changes.
                adapter = new SearchResultAdapter(getActivity(), nearbyStations);
                stationList.setAdapter(adapter);
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Each wrapper keeps its default distance until the first location callback.
        ArrayList<StationDistance> stationDistances = new ArrayList<>();
        for (Station station : StationRepository.getInstance(getActivity()).stations) {
            StationDistance stationDistance = new StationDistance();
            stationDistance.station = station;
            stationDistances.add(stationDistance);
        }

        allStations = stationDistances;
        // Must exist before any location callback, since onLocation clears it.
        nearbyStations = new ArrayList<>();
        stationList.setOnItemClickListener(stationClickListener);
        // Both permissions must already be granted; if either is missing, both are requested under
        // code 100.
        if (CommonUtils.hasPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION")
                && CommonUtils.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            startLocationUpdates();
        } else {
            requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 100);
        }

        // Without this call, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the activity's items first and reuses places_menu, hiding its category spinner,
        // which this screen does not use.
        menu.clear();
        inflater.inflate(R.menu.places_menu, menu);
        MenuItem spinnerItem = menu.findItem(R.id.spinner);
        spinnerItem.setVisible(false);

        MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        // Restyles the SearchView's inner plate, close button and text field by looking them up
        // through their support library ids.
        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_action_search_cross);

        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(Color.WHITE);
        searchText.setHintTextColor(getResources().getColor(R.color.transparent_white));
        searchText.setHint("Search a station");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView.
                return false;
            }

            @Override
            public final boolean onQueryTextChange(String query) {

                // Before the first accepted fix the adapter is null, so typing changes nothing.
                if (adapter != null) {
                    if (filteredStations == null)
                        filteredStations = new ArrayList<>();
                    else
                        filteredStations.clear();

                    // Case-insensitive substring match on the station name over nearbyStations, so
                    // results stay nearest first; "cen" matches "Central", and an empty query
                    // matches every station.
                    for (StationDistance stationDistance : nearbyStations) {
                        if (stationDistance.station.name.toLowerCase().contains(query.toLowerCase()))
                            filteredStations.add(stationDistance);
                    }

                    adapter.setItems(filteredStations);
                }
                return false;
            }
        });
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Null when startLocationUpdates never ran, for example while the permission request is
        // still open.
        if (locationHelper != null)
            locationHelper.stopLocationUpdates();
    }

    /**
     * Casts the host to ReferralActivity, so the fragment must be hosted by one or a click throws
     * ClassCastException.
     */
    @Override
    public final void onClick(View v) {
        switch (v.getId())
        {
            case R.id.rate_us_layout:
                ((ReferralActivity)getActivity()).showRateUsDialog();
                break;

            case R.id.invite_friends_layout:
                ((ReferralActivity)getActivity()).inviteFriends();
                break;
        }
    }
}
