/*
 * Lists attractions from DatabaseHelper sorted by distance from either a station passed in the
 * arguments or the device's location, with a category spinner and a name search in the menu.
 * onActivityCreated takes one of four paths: an info view when there are no places, distances from
 * the given station, live location updates, or a permission request whose callback starts updates.
 * updateDistances sorts allPlaces in place and copies it into displayedPlaces, which the adapter
 * shows. The category listener narrows displayedPlaces, and the search narrows displayedPlaces
 * further into filteredPlaces. Taps open PlaceDetailActivity.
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.LocationHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.activities.PlaceDetailActivity;
import com.alverio.metro.timings.activities.ReferralActivity;
import com.alverio.metro.timings.adapters.SearchResultAdapter;
import com.alverio.metro.timings.listeners.LocationListener;
import com.alverio.metro.timings.models.Place;
import com.alverio.metro.timings.models.Station;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class PlacesFragment extends Fragment implements View.OnClickListener {

    ProgressBar progressBar;

    /**
     * allPlaces is the full set, nearest first; displayedPlaces is the current category subset the
     * adapter is built on; filteredPlaces is the search subset, created on the first query and
     * reused after that.
     */
    ArrayList<Place> allPlaces, filteredPlaces, displayedPlaces;

    ListView placeList;
    SearchResultAdapter adapter;
    LocationHelper locationHelper;

    /**
     * Only accepted fixes are stored here, so the 100 threshold is measured from the last accepted
     * fix.
     */
    Location lastLocation;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_places, null);

        placeList = (ListView) rootView.findViewById(R.id.lv_places);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

        rootView.findViewById(R.id.rate_us_layout).setOnClickListener(this);
        rootView.findViewById(R.id.invite_friends_layout).setOnClickListener(this);

        return rootView;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Starts updates whether or not the permissions were granted.
        startLocationUpdates();
    }

    AdapterView.OnItemSelectedListener categorySelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Assumes the selected row view is a TextView, as the simple_spinner_item layout
            // gives, and recolors it white on each selection.
            TextView tv = (TextView) view;
            tv.setTextColor(Color.WHITE);

            // Selections made before the adapter exists are ignored, so displayedPlaces stays as
            // updateDistances left it.
            if (adapter != null) {
                displayedPlaces.clear();
                // Position 0 shows all places; any other position takes the string at the same
                // index of R.array.categories and keeps places whose category equals it exactly,
                // with case counting, so position 2 uses the third string.
                if (position == 0) {
                    displayedPlaces.addAll(allPlaces);
                } else {
                    String category = getResources().getStringArray(R.array.categories)[position];
                    for (Place p : allPlaces) {
                        if (p.category.equals(category))
                            displayedPlaces.add(p);
                    }
                }

                // Replaces the adapter's items with the category subset; a query already typed is
                // not applied again until the text changes.
                adapter.setItems(displayedPlaces);
            }
        }
    };

    /**
     * Sends the Place at the tapped position of adapter.items, which after a search is the
     * filtered list.
     */
    AdapterView.OnItemClickListener placeClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
            intent.putExtra("place", (Place) adapter.items.get(position));
            startActivity(intent);
        }
    };

    /**
     * Sets each place's distance, sorts allPlaces nearest first and resets displayedPlaces to all
     * places, dropping any category filter while the spinner keeps showing its last choice.
     */
    private void updateDistances(double currentLatitude, double currentLongitude)
    {
        for (Place place : allPlaces) {
            // A 0 in either coordinate counts as no position and sets every distance to 0: (17.4,
            // 0.0) gives all zeros, and the stable sort then keeps the current order.
            place.distance = (currentLatitude != 0 && currentLongitude != 0) ?
                    CommonUtils.distanceMeters(place.latitude, place.longitude, currentLatitude, currentLongitude) : 0;
        }

        Collections.sort(allPlaces, new Comparator() {
            @Override
            public final int compare(Object lhs, Object rhs) {
                double distance1 = ((Place) lhs).distance;
                double distance2 = ((Place) rhs).distance;

                return distance1 < distance2 ? -1 : distance1 > distance2 ? 1 : 0;
            }
        });

        displayedPlaces.clear();
        displayedPlaces.addAll(allPlaces);
    }

    /**
     * Creates a new LocationHelper on each call, replacing any earlier one.
     */
    private void startLocationUpdates() {
        locationHelper = new LocationHelper(getActivity());
        locationHelper.requestLocation(new LocationListener() {
            @Override
            public final void onLocation(Location location) {
                progressBar.setVisibility(View.GONE);

                // Staying at 0 when the location is null makes updateDistances treat it as no
                // position.
                double currentLatitude = 0, currentLongitude = 0;

                // Don't update if there is no significant change in Location
                if (location != null) {
                    if (lastLocation != null) {
                        double diff = CommonUtils.distanceMeters(lastLocation.getLatitude(), lastLocation.getLongitude(),
                                location.getLatitude(), location.getLongitude());

                        // A fix closer than 100 (as measured by distanceMeters) to the last
                        // accepted one is dropped. The progress bar is already hidden at this
                        // point.
                        if (diff < 100.0) {
                            return;
                        }
                    }

                    lastLocation = location;
                    currentLatitude = location.getLatitude();
                    currentLongitude = location.getLongitude();
                }

                updateDistances(currentLatitude, currentLongitude);

                // Each accepted fix builds a new adapter on displayedPlaces, showing every place
                // with no search applied.
                adapter = new SearchResultAdapter(getActivity(), displayedPlaces);
                placeList.setAdapter(adapter);
            }
        });
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        placeList.setOnItemClickListener(placeClickListener);

        // Distances here are still unset; they are filled only by updateDistances.
        allPlaces = DatabaseHelper.getInstance(getActivity()).getAttractions();
        displayedPlaces = new ArrayList<>();
        // Null arguments or a missing "station" key give null, which leads to the location paths
        // below.
        Station station = getArguments() != null ? (Station) getArguments().getSerializable("station") : null;

        // With no places, the progress bar is hidden and an info view is added to placeList's
        // parent, which must be a ViewGroup; CENTER_IN_PARENT takes effect only if that parent is
        // a RelativeLayout.
        if (allPlaces.size() == 0) {
            progressBar.setVisibility(View.GONE);
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.addRule(RelativeLayout.CENTER_IN_PARENT);
            ((ViewGroup) placeList.getParent()).addView(CommonUtils.createInfoView(getActivity()), llp);
        }
        else if (station != null) {
            // Measures from the given station and never starts location updates, so locationHelper
            // stays null.
            progressBar.setVisibility(View.GONE);
            updateDistances(station.latitude, station.longitude);

            adapter = new SearchResultAdapter(getActivity(), displayedPlaces);
            placeList.setAdapter(adapter);
        }
        else if (CommonUtils.hasPermission(getActivity(), "android.permission.ACCESS_COARSE_LOCATION")
                && CommonUtils.hasPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION")) {
            startLocationUpdates();
        }
        else {
            requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"}, 101);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.places_menu, menu);
        // Declared final so the expand listener below can hide and show it.
        final MenuItem spinnerItem = menu.findItem(R.id.spinner);
        Spinner spinner = (Spinner) MenuItemCompat.getActionView(spinnerItem);
        spinner.setBackgroundResource(R.drawable.spinner_metro);

        // The spinner rows come from R.array.categories, the same array onItemSelected indexes, so
        // positions line up.
        ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.categories,
                android.R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(categorySelectedListener);

        final MenuItem searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.abc_textfield_search_default_mtrl_alpha);
        ((ImageView) searchView.findViewById(R.id.search_close_btn)).setImageResource(R.drawable.ic_action_search_cross);

        SearchView.SearchAutoComplete searchText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(Color.WHITE);
        searchText.setHintTextColor(getResources().getColor(R.color.transparent_white));
        searchText.setHint("Search a place");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public final boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public final boolean onQueryTextChange(String query) {
                // Searches within displayedPlaces, so results stay inside the chosen category and
                // keep its order.
                if (adapter != null) {
                    if (filteredPlaces == null)
                        filteredPlaces = new ArrayList<>();
                    else
                        filteredPlaces.clear();

                    for (Place place : displayedPlaces) {
                        // Case-insensitive substring match on the place name; an empty query
                        // matches every displayed place.
                        if (place.name.toLowerCase().contains(query.toLowerCase()))
                            filteredPlaces.add(place);
                    }

                    adapter.setItems(filteredPlaces);
                }
                return false;
            }
        });

        // Hide the category spinner while the search view is expanded
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public final boolean onMenuItemActionExpand(MenuItem item) {
                spinnerItem.setVisible(false);
                // Returning true lets the search view expand; the collapse handler likewise
                // returns true and shows the spinner again.
                return true;
            }

            @Override
            public final boolean onMenuItemActionCollapse(MenuItem item) {
                spinnerItem.setVisible(true);
                return true;
            }
        });
    }


    @Override
    public final void onDestroy()
    {
        super.onDestroy();
        // Null when distances came from a station or updates never started.
        if (locationHelper != null)
            locationHelper.stopLocationUpdates();
    }

    @Override
    public final void onClick(View v) {
        // Casts the host to ReferralActivity, so the fragment must be hosted by one or a click
        // throws ClassCastException.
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
