package com.alverio.metro.timings.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.fragments.RouteDetailFragment;
import com.alverio.metro.timings.fragments.RouteDetailMapFragment;
import com.alverio.metro.timings.models.StationLine;

import java.util.ArrayList;

/**
 * Two tabs, Route and Google Map, each backed by a fragment that gets the same "result" bundle.
 */
public class RouteDetailActivity extends ReferralActivity {

    StationLine route;

    TabLayout tabLayout;

    ArrayList<Fragment> fragments;

    /**
     * Stays -1 until the first selection, so there is no previous fragment to hide.
     */
    int selectedTab = -1;

    TabLayout.OnTabSelectedListener tabListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(final TabLayout.Tab tab) {
            final Fragment previousFragment;

            if (selectedTab >= 0) {
                previousFragment = fragments.get(selectedTab);
            } else {
                previousFragment = null;
            }

            // fragments is indexed by position, and selectedTab stores that same value, so the tab
            // order and the list order must match.
            final Fragment fragment = fragments.get(tab.getPosition());
            final FragmentTransaction fragmentTransaction;

            final FragmentManager fragmentManager = RouteDetailActivity.this.getSupportFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();

            // The previous tab's fragment is hidden. A fragment already in the getFragments() list
            // is shown, so add(fragment) runs at most once per fragment.
            if (previousFragment != null) {
                fragmentTransaction.hide(previousFragment);
            }

            // getFragments() can return null, which is handled the same as not containing the fragment.
            if (fragmentManager.getFragments() != null && fragmentManager.getFragments().contains(fragment)) {
                fragmentTransaction.show(fragment);
            } else {
                fragmentTransaction.add(R.id.fragment_container, fragment);
            }

            fragmentTransaction.disallowAddToBackStack();
            fragmentTransaction.commit();

            selectedTab = tab.getPosition();
        }

        @Override
        public void onTabUnselected(final TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(final TabLayout.Tab tab) {
        }
    };

    @Override
    protected void onCreate(final Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);

        setContentView(R.layout.activity_route_detail);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Route Detail");
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // "result" must hold a StationLine. It is passed unchanged to both fragments.
        route = (StationLine) getIntent().getSerializableExtra("result");

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Route"));
        tabLayout.addTab(tabLayout.newTab().setText("Google Map"));

        fragments = new ArrayList<>();
        final Fragment fragment1, fragment2;
        final Bundle data = new Bundle();

        data.putSerializable("result", route);

        fragment1 = new RouteDetailFragment();
        fragment1.setArguments(data);

        fragment2 = new RouteDetailMapFragment();
        fragment2.setArguments(data);

        fragments.add(fragment1);
        fragments.add(fragment2);

        // After recreation the fragment manager brings back the fragments it had. They are
        // removed, so that only the new instances above are added and shown.
        if (saveInstanceState != null) {
            final FragmentTransaction restoredTransaction = getSupportFragmentManager().beginTransaction();
            for (Fragment restored : getSupportFragmentManager().getFragments()) {
                restoredTransaction.remove(restored);
            }
            restoredTransaction.commitNow();
        }

        tabLayout.setOnTabSelectedListener(tabListener);
        // Calls the listener for tab 0 directly so the first fragment is shown at start.
        tabListener.onTabSelected(tabLayout.getTabAt(0));

        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }
}
