/*
 * Robolectric tests that open StationActivity for one station of the bundled database and check
 * its overview fragment and each tab reached from it. Each test resets shared state first, then
 * builds the activity through open, which reads the Station from the repository and passes it
 * under the "station" extra. Row clicks go through tap, which drains the main looper so the
 * fragment transaction has landed before shown reads the fragment back from fragment_container.
 * cells flattens a table into strings in row order, so one assertEquals checks a whole table. Some
 * tests edit the database through db before opening, so the next screen built reflects those
 * edits.
 */
package com.alverio.metro.timings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.TestApp;
import com.alverio.metro.timings.fragments.FeederBusFragment;
import com.alverio.metro.timings.fragments.GatesFragment;
import com.alverio.metro.timings.fragments.ParkingFragment;
import com.alverio.metro.timings.fragments.PlacesFragment;
import com.alverio.metro.timings.fragments.StationContactFragment;
import com.alverio.metro.timings.fragments.StationFragment;
import com.alverio.metro.timings.fragments.TrainTimingsFragment;
import com.alverio.metro.timings.models.Place;
import com.alverio.metro.timings.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Station details (job 6) on the shipped hyd_metro.sqlite: Ameerpet is "11", Kukatpally "4", JNTU College "2". */
@RunWith(RobolectricTestRunner.class)
public class StationScreenTest
{
    /**
     * Application context, refreshed before every test and used by open and db to reach the
     * repository and database helpers.
     */
    Context context;

    /**
     * Runs before every test; the reset comes before anything reads the helpers, so no test sees
     * rows another test inserted or deleted.
     */
    @Before
    public void freshDatabase() throws Exception
    {
        // Each test starts from the shipped database: the helpers are singletons.
        TestApp.reset();
        context = RuntimeEnvironment.getApplication();
    }

    // Opened as NearestStationsFragment / RouteDetailFragment do: the Station under "station".
    StationActivity open(String code)
    {
        // The station comes from the repository rather than being built by hand, so it carries the
        // same fields the app itself would pass.
        Station station = StationRepository.getInstance(context).getStation(code);
        Intent intent = new Intent(context, StationActivity.class).putExtra("station", station);
        // setup() drives the activity through create, start and resume, so the first fragment is
        // attached before the test reads it.
        return Robolectric.buildActivity(StationActivity.class, intent).setup().get();
    }

    SQLiteDatabase db()
    {
        // Same helper the app reads, so inserts and deletes made here show on the next screen
        // built; lineInfoBranches therefore reopens the activity after each edit.
        return DatabaseHelper.getInstance(context).getWritableDatabase();
    }

    static void idle()
    {
        // Runs queued main-thread work, such as pending fragment transactions, so the checks that
        // follow see the screen as it is after a click or back press.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Fragment shown(StationActivity activity)
    {
        // The fragment in the container changes after every tab switch, so callers ask again
        // rather than keep an earlier reference.
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static String text(View root, int id)
    {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens a tab by clicking its overview row; returns the tab's view. */
    static View tap(StationActivity activity, int rowId)
    {
        // The click goes to the row in whichever fragment is shown; if its handler switches
        // nothing, as for a station without parking, the view returned is still the overview's.
        shown(activity).getView().findViewById(rowId).performClick();
        idle();
        // Read after idle, so this is the view of the fragment the click brought in.
        return shown(activity).getView();
    }

    static List<String> cells(ViewGroup table)
    {
        List<String> cells = new ArrayList<>();
        // Example: a header row with two cells followed by two rows of two cells yields one flat
        // list of six strings.
        for(int r = 0; r < table.getChildCount(); r++)
        {
            View row = table.getChildAt(r);
            // A child that is not a TableRow is read as a single TextView, such as the one message
            // line an empty gates table holds; a child of any other type would throw
            // ClassCastException.
            if(!(row instanceof TableRow)) { cells.add(((TextView) row).getText().toString()); continue; }
            for(int c = 0; c < ((TableRow) row).getChildCount(); c++)
                cells.add(((TextView) ((TableRow) row).getChildAt(c)).getText().toString());
        }
        // A table with no children gives an empty list.
        return cells;
    }

    @Test
    public void ameerpetOverviewShowsJunction()
    {
        StationActivity activity = open("11");
        View view = shown(activity).getView();
        assertTrue(shown(activity) instanceof StationFragment);
        assertEquals("Ameerpet", activity.toolbar.getTitle().toString());
        assertEquals("Ameerpet", text(view, R.id.tv_stn_name));
        assertEquals("Junction of Red and Blue line.", text(view, R.id.tv_line_info));
        // getCreatedFromResId compares the resource the drawable was loaded from, so the icon is
        // checked without comparing pixels.
        assertEquals(R.drawable.ic_junction, shadowOf(((android.widget.ImageView) view.findViewById(R.id.iv_line_color)).getDrawable()).getCreatedFromResId());
        // A junction shows its text on one line, so the second line-info view is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.tv_line_info_2).getVisibility());
    }

    @Test
    public void trainTimingsTabListsFirstAndLastTrainsThenBackReturns()
    {
        StationActivity activity = open("11");
        View tab = tap(activity, R.id.tv_train_timings);
        assertTrue(shown(activity) instanceof TrainTimingsFragment);
        assertEquals("Train Timings", activity.toolbar.getTitle().toString());
        // Cells alternate time and direction, one pair per row; Ameerpet lies on two lines, so
        // there are four directions.
        assertEquals(Arrays.asList("06:19:36 AM", "Towards LB Nagar", "06:28:08 AM", "Towards Miyapur",
                "06:27:56 AM", "Towards Raidurg", "06:15:24 AM", "Towards Nagole"),
                cells((TableLayout) tab.findViewById(R.id.table_first_trains)));
        assertEquals(Arrays.asList("11:19:36 PM", "Towards LB Nagar", "11:28:08 PM", "Towards Miyapur",
                "11:27:56 PM", "Towards Raidurg", "11:15:24 PM", "Towards Nagole"),
                cells((TableLayout) tab.findViewById(R.id.table_last_trains)));
        // The lookup is scoped to second_header so it reads that header's title.
        assertEquals("Last Train Timings", text(tab.findViewById(R.id.second_header), R.id.tv_header_title));

        // The first back press pops the tab and restores the overview with its title and line
        // info; the second, with no tab left, finishes the activity.
        activity.onBackPressed();
        idle();
        assertTrue(shown(activity) instanceof StationFragment);
        assertEquals("Ameerpet", activity.toolbar.getTitle().toString());
        assertEquals("Junction of Red and Blue line.", text(shown(activity).getView(), R.id.tv_line_info));
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gatesTabListsGates()
    {
        StationActivity activity = open("11");
        View tab = tap(activity, R.id.tv_gates);
        assertTrue(shown(activity) instanceof GatesFragment);
        assertEquals("Gates Info", text(tab, R.id.tv_header_title));
        assertEquals(Arrays.asList("GATE\nNUMBER", "TOWARDS", "A", "Ameerpet X Roads, Metro Mall",
                "B", "Satyam Theatre Road", "C", "Begumpet Road", "D", "Parking Area"),
                cells((TableLayout) tab.findViewById(R.id.table_layout)));
    }

    @Test
    public void parkingTabOpensOnlyWhereParkingIs()
    {
        StationActivity activity = open("11");
        // Ameerpet has parking, so the not-available note is hidden.
        assertEquals(View.GONE, shown(activity).getView().findViewById(R.id.tv_parking_na).getVisibility());
        View tab = tap(activity, R.id.layout_parking);
        assertTrue(shown(activity) instanceof ParkingFragment);
        assertEquals("Parking Info", text(tab, R.id.tv_header_title));

        // JNTU College has isParking 0: the row says so and a tap stays on the overview.
        StationActivity noParking = open("2");
        assertEquals(View.VISIBLE, shown(noParking).getView().findViewById(R.id.tv_parking_na).getVisibility());
        // The returned view is ignored; only the fragment type matters here.
        tap(noParking, R.id.layout_parking);
        assertTrue(shown(noParking) instanceof StationFragment);
    }

    @Test
    public void feederBusTabListsRoutes()
    {
        // The overview's feeder bus row opens tab 4; no row maps to the DTC tab 5.
        StationActivity activity = open("11");
        tap(activity, R.id.tv_feeder_bus);
        View tab = shown(activity).getView();
        assertTrue(shown(activity) instanceof FeederBusFragment);
        assertEquals("Feeder Bus Route", text(tab, R.id.tv_header_title));
        assertEquals(Arrays.asList("ROUTE\nNUMBER", "FROM", "TO", "F-30", "Ameerpet Metro", "Yousufguda Check Post",
                "F-31", "Ameerpet Metro", "Sanath Nagar"), cells((TableLayout) tab.findViewById(R.id.table_layout)));

        // onCount takes a tab number; 4 is the feeder tab reached above and 5 brings the DTC tab,
        // whose table has the same three header cells.
        activity.tabListener.onCount(5);
        idle();
        tab = shown(activity).getView();
        assertEquals("DTC Bus Info", text(tab, R.id.tv_header_title));
        assertEquals(Arrays.asList("ROUTE\nNUMBER", "FROM", "TO", "10H", "Secunderabad", "Kondapur",
                "127K", "Kondapur", "Koti"), cells((TableLayout) tab.findViewById(R.id.table_layout)));
    }

    @Test
    public void contactTabShowsNumbers()
    {
        StationActivity activity = open("4");
        View tab = tap(activity, R.id.tv_contact);
        assertTrue(shown(activity) instanceof StationContactFragment);
        assertEquals("Station Contact", activity.toolbar.getTitle().toString());
        assertEquals("9100040222", text(tab, R.id.tv_mobile_no));
        assertEquals("040-23303149", text(tab, R.id.tv_land_line));
    }

    @Test
    public void placesTabListsPlacesNearestTheStationFirst()
    {
        StationActivity activity = open("11");
        View tab = tap(activity, R.id.tv_places);
        assertTrue(shown(activity) instanceof PlacesFragment);
        ListView list = (ListView) tab.findViewById(R.id.lv_places);
        // Every listed place gets an adapter row.
        assertEquals(12, list.getAdapter().getCount());
        // KBR Park is the attraction closest to Ameerpet.
        assertEquals("KBR Park", ((Place) list.getAdapter().getItem(0)).name);
    }

    @Test
    public void lineInfoBranches()
    {
        // One line: the line's two end stations, with the arrow between them.
        View view = shown(open("4")).getView();
        // Station 4's line info reads Miyapur on the first view and LB Nagar on the second.
        assertEquals("Miyapur", text(view, R.id.tv_line_info));
        assertEquals("LB Nagar", text(view, R.id.tv_line_info_2));
        assertEquals(View.VISIBLE, view.findViewById(R.id.iv_doubly_arrow).getVisibility());
        assertEquals(R.drawable.train_red, shadowOf(((android.widget.ImageView) view.findViewById(R.id.iv_line_color)).getDrawable()).getCreatedFromResId());

        // Two lines without being an interchange: a diversion station of its first line.
        ContentValues row = new ContentValues();
        row.put("_id", "4");
        row.put("id_line", "2");
        // A second Stations_Lines row gives station 4 two lines; reopening builds a new overview
        // that reads the edited table.
        db().insert("Stations_Lines", null, row);
        view = shown(open("4")).getView();
        assertEquals("Diversion station for Red line.", text(view, R.id.tv_line_info));
        assertEquals(View.GONE, view.findViewById(R.id.tv_line_info_2).getVisibility());

        // A terminal is a junction only when two lines start at it; else it shows as its lines do.
        Station terminal = StationRepository.getInstance(context).getStation("4");
        // The flag is set on the object the repository returns; open fetches the station from the
        // repository again, and the test expects the next screen to see it.
        terminal.isTerminal = true;
        // With the flag set but no line yet starting there, the text stays the diversion message.
        assertEquals("Diversion station for Red line.", text(shown(open("4")).getView(), R.id.tv_line_info));
        for(String id : new String[]{"3", "4"})
        {
            ContentValues line = new ContentValues();
            line.put("_id", id);
            line.put("SPOINT", "4");
            // Each inserted MetroLines row has SPOINT 4, so two lines start at station 4, which
            // the next check expects to turn it into a junction.
            db().insert("MetroLines", null, line);
        }
        assertEquals("Junction of Red and Blue line.", text(shown(open("4")).getView(), R.id.tv_line_info));
        StationRepository.getInstance(context).getStation("3").isTerminal = true;
        // Station 3 flagged as terminal is expected to keep the end-station layout, with LB Nagar
        // on the second view.
        assertEquals("LB Nagar", text(shown(open("3")).getView(), R.id.tv_line_info_2));

        // No line at all: the layout's empty line info stays.
        db().delete("Stations_Lines", "_id=?", new String[]{"2"});
        view = shown(open("2")).getView();
        assertEquals("", text(view, R.id.tv_line_info));
        // With no line there is no icon, so the image view holds no drawable.
        assertNull(((android.widget.ImageView) view.findViewById(R.id.iv_line_color)).getDrawable());
    }

    @Test
    public void emptyTablesShowNoRows()
    {
        // Ameerpet's gates, feeder bus and timings rows are removed before the activity opens, so
        // every tab is built from empty data.
        for(String table : new String[]{"GatesInfo", "FeederBus", "TrainTimings"})
            db().delete(table, "station_id=?", new String[]{"11"});
        StationActivity activity = open("11");

        View tab = tap(activity, R.id.tv_gates);
        // The gates tab shows one message cell when it has no rows.
        assertEquals(Arrays.asList("Information not available"), cells((TableLayout) tab.findViewById(R.id.table_layout)));

        activity.tabListener.onCount(4);
        idle();
        // The feeder tab, by contrast, adds no children at all when empty.
        assertEquals(0, ((TableLayout) shown(activity).getView().findViewById(R.id.table_layout)).getChildCount());

        // Back first returns to the overview, which holds the timings row to tap.
        activity.onBackPressed();
        idle();
        tab = tap(activity, R.id.tv_train_timings);
        // Both timing tables stay empty, with no message row.
        assertEquals(0, ((TableLayout) tab.findViewById(R.id.table_first_trains)).getChildCount());
        assertEquals(0, ((TableLayout) tab.findViewById(R.id.table_last_trains)).getChildCount());
    }
}
