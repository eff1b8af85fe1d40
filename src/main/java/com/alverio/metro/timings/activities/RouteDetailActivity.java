package com.alverio.metro.timings.activities;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.h;
import android.support.v4.app.m;
import android.support.v4.app.s;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.fragments.RouteDetailFragment;
import com.alverio.metro.timings.fragments.RouteMapFragment2;
import com.alverio.metro.timings.models.StationLine;

import java.util.ArrayList;

/**
 * Two tabs, Route and Google Map, each backed by a fragment that gets the same "result" bundle.
 */
public class RouteDetailActivity extends ReferralActivity {

    StationLine route;

    TabLayout tabLayout;

    ArrayList<h> fragments;

    /**
     * Stays -1 until the first selection, so there is no previous fragment to pass to d().
     */
    int selectedTab = -1;

    TabLayout.b tabListener = new TabLayout.b() {
        @Override
        public void a(final TabLayout.e tab) {
            final h cFragment;

            if (selectedTab >= 0) {
                cFragment = fragments.get(selectedTab);
            } else {
                cFragment = null;
            }

            // fragments is indexed by tab.e, and selectedTab stores that same value, so the tab
            // order and the list order must match.
            final h fragment = fragments.get(tab.e);
            final s fragmentTransaction;

            final m fragmentManager = RouteDetailActivity.this.d();
            fragmentTransaction = fragmentManager.a();

            // The previous tab's fragment goes through d(). A fragment already in the c() list
            // takes the e() branch, so a(fragment) runs at most once per fragment.
            if (cFragment != null) {
                fragmentTransaction.d(cFragment);
            }

            // c() can return null, which is handled the same as not containing the fragment.
            if (fragmentManager.c() != null && fragmentManager.c().contains(fragment)) {
                fragmentTransaction.e(fragment);
            } else {
                fragmentTransaction.a(fragment);
            }

            fragmentTransaction.b();
            fragmentTransaction.d();

            selectedTab = tab.e;
        }
    };

    @Override
    protected void onCreate(final Bundle saveInstanceState) {

        super.onCreate(saveInstanceState);

        setContentView(R.layout.activity_route_detail);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Route Detail");
        a(toolbar);

        e().a().a(true);

        // "result" must hold a StationLine. It is passed unchanged to both fragments.
        route = (StationLine) getIntent().getSerializableExtra("result");

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.a(tabLayout.a().a("Route"));
        tabLayout.a(tabLayout.a().a("Google Map"));

        fragments = new ArrayList<>();
        final h fragment1, fragment2;
        final Bundle data = new Bundle();

        data.putSerializable("result", route);

        fragment1 = new RouteDetailFragment();
        fragment1.e(data);

        fragment2 = new RouteMapFragment2();
        fragment2.e(data);

        fragments.add(fragment1);
        fragments.add(fragment2);

        tabLayout.setOnTabSelectedListener(tabListener);
        // Calls the listener for tab 0 directly so the first fragment is shown at start.
        tabListener.a(tabLayout.a(0));

        findViewById(R.id.fragment_container).setVisibility(View.VISIBLE);
    }
}
