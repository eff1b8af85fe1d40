/*
 * Runs the main screen around a navigation drawer. Each drawer item sets the static currentIndex
 * and the tag currentTitle, then selectFragment swaps the matching fragment into
 * fragment_container unless a fragment with that tag is already there. Back closes the drawer,
 * then returns to index 0, and only then leaves. onCreate also starts GcmRegistrationIntentService
 * and, when referralManager is present and does not report an existing user, asks it for
 * attribution data that can open WelcomeScreenActivity. Results for request code 104 go to the
 * fragment being shown.
 */
package com.alverio.metro.timings.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.cyveria.appviralityui.activities.WelcomeScreenActivity;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.fragments.AboutFragment;
import com.alverio.metro.timings.fragments.NearestStationsFragment;
import com.alverio.metro.timings.fragments.PlacesFragment;
import com.alverio.metro.timings.fragments.RouteMapFragment;
import com.alverio.metro.timings.fragments.SearchFragment;
import com.alverio.metro.timings.fragments.ShareAppFragment;
import com.alverio.metro.timings.fragments.SocialFragment;
import com.alverio.metro.timings.gcm.GcmRegistrationIntentService;

import org.json.JSONObject;

public class MainActivity extends ReferralActivity {

    /**
     * Created in onCreate. selectFragment posts its fragment swap through this handler, so the
     * replace runs on a later turn of the main message loop, not inside the drawer callback.
     */
    Handler handler;

    DrawerLayout drawerLayout;
    /**
     * Filled from R.array.drawer_titles. Entry i is both the toolbar title and the fragment tag
     * for index i, so the array needs an entry for every index the listener can set, up to 7.
     */
    String[] drawerTitles;
    ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;
    String currentTitle;
    Toolbar toolbar;

    /**
     * Static, so the value outlives a recreated activity in the same process. onCreate reads it
     * back when there is saved state.
     */
    static int currentIndex = 0;

    /**
     * Callers set currentIndex and currentTitle first. The menu check and the title change happen
     * at once. The fragment swap is posted only when no fragment carries the tag currentTitle, and
     * the drawer closes in both cases.
     */
    final void selectFragment() {

        // currentIndex is used here as a menu position, so the order of items in the
        // NavigationView menu must match the indices the listener assigns.
        navigationView.getMenu().getItem(currentIndex).setChecked(true);
        toolbar.setTitle(drawerTitles[currentIndex]);

        if (getSupportFragmentManager().findFragmentByTag(currentTitle) == null) {
            final Runnable runnable = new Runnable() {

                @Override
                public final void run() {
                    final Fragment fragment;

                    // currentIndex is read when the runnable runs, not when it is posted. Index 5,
                    // and any other value without a case, falls to the default and shows
                    // SearchFragment.
                    switch (currentIndex) {
                        case 0:
                            fragment = new SearchFragment();
                            break;

                        case 1:
                            fragment = new NearestStationsFragment();
                            break;

                        case 2:
                            fragment = new RouteMapFragment();
                            break;

                        case 3:
                            fragment = new PlacesFragment();
                            break;

                        case 4:

                            fragment = new ShareAppFragment();
                            fragment.setArguments(new Bundle());
                            break;

                        case 6:
                            fragment = new SocialFragment();
                            break;

                        case 7:
                            fragment = new AboutFragment();
                            break;

                        default:
                            fragment = new SearchFragment();
                            break;
                    }
                    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

                    // No back-stack entry is made. onBackPressed handles the return to index 0
                    // itself.
                    fragmentTransaction.disallowAddToBackStack();
                    // The tag currentTitle is what the check in selectFragment and the lookup in
                    // onActivityResult search by.
                    fragmentTransaction.replace(R.id.fragment_container, fragment, currentTitle);

                    fragmentTransaction.commit();
                }
            };

            handler.post(runnable);

            drawerLayout.closeDrawers();
        } else {
            drawerLayout.closeDrawers();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 104:
                // The fragment that asked for the result is the one shown, found under
                // currentTitle.
                getSupportFragmentManager().findFragmentByTag(currentTitle).onActivityResult(requestCode, resultCode, data);
                break;

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise any screen other than index 0 goes back to the
        // search screen, and only at index 0 does Back reach the default handling. For example, on
        // About (index 7) the first Back shows Search and the second one exits.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (currentIndex != 0) {
            currentIndex = 0;
            currentTitle = drawerTitles[currentIndex];
            selectFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Search Route");
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        navigationView = (NavigationView) findViewById(R.id.nav_view);
        // On open and on close the options menu is invalidated, so onCreateOptionsMenu runs again
        // and hides btn_sort again.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(final View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(final View drawerView) {
                super.onDrawerClosed(drawerView);
                invalidateOptionsMenu();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState();

        drawerTitles = getResources().getStringArray(R.array.drawer_titles);

        handler = new Handler();

        // Each item maps to a fixed index. Share and rate-us leave currentIndex unchanged and
        // return false, so that item is not checked and no fragment is swapped.
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public final boolean onNavigationItemSelected(final MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.search_route:
                        currentIndex = 0;
                        break;

                    case R.id.nearest_stations:
                        currentIndex = 1;
                        break;

                    case R.id.metro_route_map:
                        currentIndex = 2;
                        break;

                    case R.id.places:
                        currentIndex = 3;
                        break;

                    case R.id.share_app:
                        inviteFriends();
                        drawerLayout.closeDrawers();
                        return false;

                    case R.id.rate_us:
                        showRateUsDialog();
                        drawerLayout.closeDrawers();
                        return false;

                    case R.id.about:
                        currentIndex = 7;
                        break;

                    case R.id.news:
                        currentIndex = 6;
                        break;

                    default:
                        currentIndex = 0;
                        break;
                }

                // The title is read after the switch, so it always matches the index just chosen.
                currentTitle = drawerTitles[currentIndex];
                selectFragment();
                menuItem.setChecked(true);

                return true;
            }
        });

        // After recreation the restored fragment keeps its tag, so currentTitle is taken from the
        // kept currentIndex.
        if (savedInstanceState == null) {
            // A fresh start resets the static index, which can still hold a value left by an
            // earlier instance in the same process.
            currentIndex = 0;
            currentTitle = drawerTitles[currentIndex];
            selectFragment();
        } else {
            currentTitle = drawerTitles[currentIndex];
        }

        {
            // The registration service is started on every onCreate, including after recreation.
            final Intent gcmIntent = new Intent(this, GcmRegistrationIntentService.class);
            startService(gcmIntent);
        }

        // The welcome flow is skipped when referralManager is null or its isExistingUser() returns true.
        if (referralManager != null && !referralManager.isExistingUser()) {
            referralManager.attributeUser(null, new com.cyveria.ViralityManager.AttributionCallback() {

                @Override
                public final void onAttribution(final JSONObject attributionData) {
                    // A null attribution result is ignored, and the flag below is not saved.
                    if (attributionData != null) {
                        final String attributionSetting = attributionData.optString("attributionSetting");
                        final boolean isExistingUser = attributionData.optBoolean("isExistingUser");
                        final boolean hasReferrer = attributionData.optBoolean("hasReferrer");
                        // True only for a user not marked as existing, and then when
                        // attributionSetting is not "0" or a referrer is present. For example,
                        // isExistingUser false, setting "0" and hasReferrer true gives true. The
                        // same values with hasReferrer false give false.
                        final boolean showWelcomeScreen = !isExistingUser &&
                                (!attributionSetting.equalsIgnoreCase("0") || hasReferrer);

                        if (showWelcomeScreen) {
                            final Intent goWelcomeScreenIntent = new Intent(MainActivity.this, WelcomeScreenActivity.class);
                            goWelcomeScreenIntent.putExtra("referrer_details", attributionData.toString());
                            startActivity(goWelcomeScreenIntent);

                            // The flag is saved only on the path that starts the welcome screen.
                            referralManager.prefs.saveBoolean("is_existing_user", true);
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The result of findItem is used without a null check, so the menu filled by
        // super.onCreateOptionsMenu must contain btn_sort.
        menu.findItem(R.id.btn_sort).setVisible(false);
        return true;
    }
}
