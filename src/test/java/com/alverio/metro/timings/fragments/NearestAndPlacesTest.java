/*
 * Robolectric tests for the nearest stations and places lists, driven by a faked LocationManager.
 * setUp resets app state, grants both location permissions, enables the network provider and
 * plants a last-known fix at MG_BUS, so screens opened from the drawer sort by distance from that
 * point unless a test changes providers, permissions or the fix before opening. openDrawerItem
 * keeps the ActivityController in a field so a test can recreate the activity later. row builds
 * list rows straight from the adapter, and assertNearestFirst checks that the adapter's items
 * never decrease in distance, whether they are places or station distances.
 */
package com.alverio.metro.timings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alverio.metro.timings.CommonUtils;
import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.TestApp;
import com.alverio.metro.timings.activities.MainActivity;
import com.alverio.metro.timings.activities.PlaceDetailActivity;
import com.alverio.metro.timings.activities.StationActivity;
import com.alverio.metro.timings.adapters.SearchResultAdapter;
import com.alverio.metro.timings.models.Place;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationDistance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.List;

/** Jobs 5 (nearest stations) and 8 (places), driven from the drawer and the station screen. */
@RunWith(RobolectricTestRunner.class)
public class NearestAndPlacesTest {

    /**
     * Latitude then longitude; the planted fix, and the base that the 44 m simulated fix shifts
     * from. The stations test expects MG Bus Station at 0.0 Kms from it.
     */
    static final double[] MG_BUS = {17.3781, 78.4855};

    Application app;
    /**
     * Shadow of the system LocationManager; tests switch providers, plant fixes and read
     * registered listeners through it.
     */
    ShadowLocationManager location;
    /**
     * Kept from the last openDrawerItem so the recreate test can rebuild the same activity.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Set before any activity is built; tearDown clears it so it does not carry over to later
        // tests in the same JVM.
        System.setProperty("robolectric.useRealSpinnerSelection", "true"); // the spinner hands over its row view
        TestApp.reset();
        app = RuntimeEnvironment.getApplication();
        // Granted by default so the nearest screen skips its permission request; the permission
        // test denies them again before opening.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The fix is planted before any screen opens, so the first list is already sorted from
        // MG_BUS.
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(MG_BUS[0], MG_BUS[1]));
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    MainActivity openDrawerItem(int itemId) {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        idle();
        return activity;
    }

    static View row(ListView list, int position) {
        // A null convertView makes the adapter inflate a fresh row each time, so the row reflects
        // the adapter's current, possibly filtered, data.
        return list.getAdapter().getView(position, null, list);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static <T extends View> T action(Activity activity, int itemId) {
        // Unchecked cast to the caller's type; a wrong type surfaces as ClassCastException at the
        // call site.
        return (T) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(itemId).getActionView();
    }

    static boolean sameArt(Activity activity, Drawable shown, int resId) {
        // Drawables loaded from the same resource share one constant state, so icon art is
        // compared without comparing pixels.
        return ContextCompat.getDrawable(activity, resId).getConstantState() == shown.getConstantState();
    }

    static void assertNearestFirst(List<?> items) {
        for (int i = 1; i < items.size(); i++) {
            Object a = items.get(i - 1), b = items.get(i);
            // Any item that is not a Place is cast to StationDistance, so one helper serves both
            // lists.
            double da = a instanceof Place ? ((Place) a).distance : ((StationDistance) a).distance;
            double db = b instanceof Place ? ((Place) b).distance : ((StationDistance) b).distance;
            // Equal distances are allowed; an empty or one-item list passes with no comparison.
            assertTrue(da <= db);
        }
    }

    @Test
    public void nearestStationsListsStationsByDistanceSearchesAndOpensOne() {
        MainActivity activity = openDrawerItem(R.id.nearest_stations);
        ListView list = activity.findViewById(R.id.lv_stations);
        SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();

        // One row per station in the repository.
        assertEquals(StationRepository.getInstance(activity).stations.size(), adapter.getCount());
        assertNearestFirst(adapter.items);
        View first = row(list, 0);
        assertEquals("MG Bus Station", text(first, R.id.tv_place_name));
        // The fix sits on MG Bus Station, hence 0.0; the next station is 0.76 Kms away.
        assertEquals("0.0 Kms", text(first, R.id.tv_distance));
        assertEquals("0.76 Kms", text(row(list, 1), R.id.tv_distance));
        ImageView icon = first.findViewById(R.id.iv_stn);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertTrue(sameArt(activity, icon.getDrawable(), R.drawable.train_red));
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());

        SearchView search = action(activity, R.id.search);
        search.setQuery("AMEER", false);
        // The uppercase query still matches Ameerpet, which alone remains in the list.
        assertEquals(1, list.getAdapter().getCount());
        View ameerpet = row(list, 0);
        assertTrue(sameArt(activity, ((ImageView) ameerpet.findViewById(R.id.iv_stn)).getDrawable(), R.drawable.ic_junction));

        // The click starts StationActivity with the Station under "station", as
        // StationScreenTest's open does.
        list.performItemClick(ameerpet, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Ameerpet", ((Station) opened.getSerializableExtra("station")).name);
    }

    @Test
    public void nearestStationsOffersLocationSettingsWhenNoProviderIsOn() {
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = openDrawerItem(R.id.nearest_stations);

        // With both providers off the screen asks the user to enable location.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.enable_loc_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No fix yet: every station at 0 Kms, in repository order.
        ListView list = activity.findViewById(R.id.lv_stations);
        assertEquals("Miyapur", text(row(list, 0), R.id.tv_place_name));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The positive button opens the location source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // The same request code is passed by hand in the recreate test below.
        assertEquals(104, settings.requestCode);

        // The user turns location on and comes back: the list is built from the fix.
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // receiveResult hands the settings result back to the activity, and once the network
        // provider is on the list is rebuilt from the planted fix.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        idle();
        assertEquals("MG Bus Station", text(row(list, 0), R.id.tv_place_name));
    }

    @Test
    public void settingsResultReachesTheListAfterTheActivityIsRecreated() {
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openDrawerItem(R.id.nearest_stations);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Recreated while the settings screen is open; the result comes back to the new instance.
        MainActivity activity = controller.recreate().get();
        // Drained so the new instance has finished setting up its fragment before the result
        // arrives.
        idle();
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The result is delivered straight to the new instance with code 104.
        shadowOf(activity).callOnActivityResult(104, Activity.RESULT_OK, null);
        idle();
        assertEquals("MG Bus Station", text(row((ListView) activity.findViewById(R.id.lv_stations), 0), R.id.tv_place_name));
    }

    @Test
    public void nearestStationsAsksForLocationPermissionFirst() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = openDrawerItem(R.id.nearest_stations);
        ListView list = activity.findViewById(R.id.lv_stations);
        // No adapter is set until permission is granted.
        assertNull(list.getAdapter());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The low 16 bits hold the code the requester passed; the support library can add a
        // fragment index in the upper bits when a fragment asks.
        assertEquals(100, asked.requestCode & 0xffff);
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Once granted, the list is built from the planted fix.
        assertEquals("MG Bus Station", text(row(list, 0), R.id.tv_place_name));
    }

    @Test
    public void placesListByDistanceFilterByCategoryAndNameAndOpenDetail() {
        MainActivity activity = openDrawerItem(R.id.places);
        ListView list = activity.findViewById(R.id.lv_places);
        SearchResultAdapter adapter = (SearchResultAdapter) list.getAdapter();

        // One row per attraction in the database.
        assertEquals(DatabaseHelper.getInstance(activity).getAttractions().size(), adapter.getCount());
        assertNearestFirst(adapter.items);
        View first = row(list, 0);
        assertEquals("Salar Jung Museum", text(first, R.id.tv_place_name));
        assertEquals("Museums", text(first, R.id.tv_category));
        assertEquals("MG Bus Station", text(first, R.id.tv_nearest_metro));
        assertTrue(text(first, R.id.tv_distance).endsWith(" Kms"));
        // A rounded drawable holding a bitmap shows the place image was loaded.
        assertNotNull(((RoundedBitmapDrawable) ((ImageView) first.findViewById(R.id.iv_place)).getDrawable()).getBitmap());

        Spinner categories = action(activity, R.id.spinner);
        categories.setSelection(2); // Parks
        idle();
        // Five parks remain, all in the Parks category and still nearest first.
        assertEquals(5, adapter.getCount());
        for (Object p : adapter.items) assertEquals("Parks", ((Place) p).category);
        assertNearestFirst(adapter.items);

        SearchView search = action(activity, R.id.search);
        search.setQuery("park", false); // narrows within Parks
        assertEquals(3, adapter.getCount());
        Place tapped = (Place) adapter.items.get(0);
        // The nearest of the three filtered matches comes first.
        assertEquals("Lumbini Park", tapped.name);

        list.performItemClick(row(list, 0), 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), opened.getComponent().getClassName());

        // Built from the captured intent so the detail screen gets the same extras the list sent.
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, opened).setup().get();
        assertEquals("Lumbini Park", ((Toolbar) detail.findViewById(R.id.toolbar)).getTitle().toString());
        assertNotNull(((RoundedBitmapDrawable) ((ImageView) detail.findViewById(R.id.iv_place)).getDrawable()).getBitmap());
        assertEquals("Lumbini Park", text(detail.getWindow().getDecorView(), R.id.tv_place_name));
        assertEquals(tapped.info, text(detail.getWindow().getDecorView(), R.id.tv_place_info));
        assertEquals("Nearest Metro Station : Lakdi-ka-pul", text(detail.getWindow().getDecorView(), R.id.tv_nearest_metro));
        // The detail screen states the nearest metro station and its distance to the place, not
        // the distance from the device.
        assertEquals("Distance from Nearest Metro : 1.1 Km", text(detail.getWindow().getDecorView(), R.id.tv_distance_nearest_metro));
        assertEquals("Address : " + tapped.address, text(detail.getWindow().getDecorView(), R.id.tv_address));
    }

    @Test
    public void stationPlacesTabUsesTheStationAsOrigin() {
        // Found by name; if no station has that name it stays null.
        Station lakdiKaPul = null;
        for (Station s : StationRepository.getInstance(app).stations)
            if (s.name.equals("Lakdi-ka-pul")) lakdiKaPul = s;
        // The device is far away at Miyapur; the station, not the device, is the origin.
        location.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(17.4968, 78.3733));
        StationActivity activity = Robolectric.buildActivity(StationActivity.class,
                new Intent(app, StationActivity.class).putExtra("station", lakdiKaPul)).setup().get();
        activity.findViewById(R.id.tv_places).performClick();
        idle();

        ListView list = activity.findViewById(R.id.lv_places);
        Place first = (Place) ((SearchResultAdapter) list.getAdapter()).items.get(0);
        // Birla Mandir is the attraction nearest Lakdi-ka-pul.
        assertEquals("Birla Mandir", first.name);
        // The distance equals CommonUtils.distanceMeters from the station's coordinates, within
        // 0.001, which shows the Miyapur fix was not used.
        assertEquals(CommonUtils.distanceMeters(first.latitude, first.longitude, lakdiKaPul.latitude, lakdiKaPul.longitude), first.distance, 0.001);
        // No location listener is left registered by the station's places tab.
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void fixWithin100mIsIgnoredAndAFartherFixResorts() {
        MainActivity activity = openDrawerItem(R.id.nearest_stations);
        ListView stations = activity.findViewById(R.id.lv_stations);
        Object before = stations.getAdapter();
        location.simulateLocation(fix(MG_BUS[0] + 0.0004, MG_BUS[1])); // about 44 m north
        idle();
        // assertSame shows the adapter was not replaced, so a move of about 44 m did not rebuild
        // the list.
        assertSame(before, stations.getAdapter());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.places, 0);
        idle();
        ListView places = activity.findViewById(R.id.lv_places);
        assertEquals("Salar Jung Museum", ((Place) ((SearchResultAdapter) places.getAdapter()).items.get(0)).name);
        location.simulateLocation(fix(17.4489, 78.3822)); // HITEC City
        idle();
        // A fix far from MG_BUS re-sorts the places list, so Shilparamam comes first.
        assertEquals("Shilparamam", ((Place) ((SearchResultAdapter) places.getAdapter()).items.get(0)).name);
    }

    @Test
    public void noPlacesShowsTheInfoViewAndAsksNoLocation() {
        // Deletes every attraction before the places screen opens.
        DatabaseHelper.getInstance(app).getWritableDatabase().delete("Attractions", null, null);
        MainActivity activity = openDrawerItem(R.id.places);

        ListView list = activity.findViewById(R.id.lv_places);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        ViewGroup parent = (ViewGroup) list.getParent();
        // The info view is taken as the last child of the list's parent.
        TextView info = (TextView) parent.getChildAt(parent.getChildCount() - 1);
        assertEquals("Information not available", info.getText().toString());
        // With nothing to sort, no location listener is registered.
        assertTrue(location.getLocationUpdateListeners().isEmpty());
    }
}
