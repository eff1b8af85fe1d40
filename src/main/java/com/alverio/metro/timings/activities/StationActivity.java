/*
 * Station detail screen driven by tabListener with tab indices 0 to 7. Each index picks a fragment
 * and a toolbar title, and every fragment receives the station from the launching intent under
 * "station". Index 0 reuses the single StationFragment created in onCreate, which also holds
 * tabListener so it can report tab choices. The other indices build a new fragment on every
 * switch. Back from any tab other than 0 returns to tab 0 instead of leaving.
 */
package com.alverio.metro.timings.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.fragments.FeederBusFragment;
import com.alverio.metro.timings.fragments.GatesFragment;
import com.alverio.metro.timings.fragments.ParkingFragment;
import com.alverio.metro.timings.fragments.PlacesFragment;
import com.alverio.metro.timings.fragments.StationContactFragment;
import com.alverio.metro.timings.fragments.StationFragment;
import com.alverio.metro.timings.fragments.TrainTimingsFragment;
import com.alverio.metro.timings.listeners.IntListener;
import com.alverio.metro.timings.models.Station;

public class StationActivity extends ReferralActivity
{
    Toolbar toolbar;

    /**
     * Records the last index passed to onCount, and onBackPressed reads it. An index outside 0 to
     * 7 is still recorded even though it changes nothing on screen.
     */
    int selectedTab = 0;
    /*tab selected listener*/
    IntListener tabListener = new IntListener()
    {
        @Override
        public void onCount(int count)
        {
            Fragment fragment = null;
            selectedTab = count;
            Bundle bundle = new Bundle();
            // Indices 4 and 5 share FeederBusFragment; index 5 adds is_dtc=true, which switches it
            // to the DTC table and header.
            switch(count)
            {
                case 0:
                    toolbar.setTitle(station.name);
                    fragment = stationFragment;
                    break;
                case 1:
                    fragment = new TrainTimingsFragment();
                    toolbar.setTitle("Train Timings");
                    break;
                case 2:
                    fragment = new GatesFragment();
                    toolbar.setTitle("Gates Info");
                    break;
                case 3:
                    fragment = new ParkingFragment();
                    toolbar.setTitle("Parking Info");
                    break;
                case 4:
                    fragment = new FeederBusFragment();
                    toolbar.setTitle("Feeder Bus Info");
                    break;
                case 5:
                    fragment = new FeederBusFragment();
                    bundle.putBoolean("is_dtc", true);
                    toolbar.setTitle("DTC Bus Info");
                    break;
                case 6:
                    fragment = new StationContactFragment();
                    toolbar.setTitle("Station Contact");
                    break;
                case 7:
                    fragment = new PlacesFragment();
                    toolbar.setTitle("Places");
                    break;
            }

            // An unknown index leaves fragment null, so the current fragment and toolbar title
            // stay as they were.
            if(fragment != null)
            {
                bundle.putSerializable("station", station);
                fragment.setArguments(bundle);

                // replace is used without addToBackStack, so Back never pops fragments;
                // onBackPressed handles the return to tab 0 itself.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.fragment_container, fragment);
                fragmentTransaction.commit();
            }
        }
    };

    StationFragment stationFragment;
    Station station;

    @Override
    public void onBackPressed()
    {
        if(selectedTab != 0)
        {
            tabListener.onCount(0);
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station);

        //for toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Must be read before onCount(0), which calls station.name for the title and passes
        // station to the fragment.
        station = (Station) getIntent().getSerializableExtra("station");

        // The listener is attached before the fragment is first shown, so tab taps from it always
        // reach onCount.
        stationFragment = new StationFragment();
        stationFragment.listener = tabListener;
        // The title set by onCount(0) before setSupportActionBar is kept over the activity's label.
        tabListener.onCount(0);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
