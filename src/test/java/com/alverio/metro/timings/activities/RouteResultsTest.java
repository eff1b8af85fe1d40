/*
 * Tests All Routes and Route Detail on the shipped database, reset before each test. The expected
 * values come from the database itself: fares from Fare, run times from RunTime's time text, and
 * stop lists from a breadth-first walk of Connections. So the checks follow the data rather than
 * fixed numbers. The tests also cover the sort menu, leaving out a route whose walk breaks, and
 * the private countdown rule, called through reflection under a time zone where it is about noon.
 */
package com.alverio.metro.timings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.StationRepository;
import com.alverio.metro.timings.TestApp;
import com.alverio.metro.timings.models.Station;
import com.alverio.metro.timings.models.StationLine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * All Routes (job 3) and Route Detail's Route tab (job 4) on the shipped hyd_metro.sqlite, opened with
 * the extras the search screen sends. Miyapur "1", Punjagutta "12", Ameerpet "11" (Red/Blue), Nagole "51".
 */
@RunWith(RobolectricTestRunner.class)
public class RouteResultsTest {
    Context context;

    @Before
    public void freshDatabase() throws Exception {
        // Runs before every test and there is no @After, so changes such as the Connections delete
        // are undone by the next test's reset.
        TestApp.reset();
        context = RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Station station(String code) {
        return StationRepository.getInstance(RuntimeEnvironment.getApplication()).getStation(code);
    }

    /** Opens All Routes as SearchFragment does and waits for the routes to be computed. */
    SearchResultActivity allRoutes(String from, String to) throws InterruptedException {
        Intent intent = new Intent(context, SearchResultActivity.class)
                .putExtra("from_stn_id", station(from)).putExtra("to_stn_id", station(to));
        SearchResultActivity activity = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
        // Polls up to 1000 times at 10 ms, about 10 s, idling the looper so the computed routes
        // get applied; a timeout doesn't fail here, but the later assertions do.
        for (int i = 0; i < 1000 && activity.findViewById(R.id.progress_bar).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            idle();
        }
        return activity;
    }

    /**
     * The query must return at least one row; moveToFirst is not checked, so an empty result would
     * fail at getString.
     */
    String dbString(String sql, String... args) {
        Cursor c = DatabaseHelper.getInstance(context).getWritableDatabase().rawQuery(sql, args);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    int runTimeSeconds(String from, String to) {
        // RunTime has one column per destination id, so the id is bracketed as a column name; a
        // value such as "00:25:00" gives 1500 seconds.
        return LocalTime.parse(dbString("select [" + to + "] from RunTime where station_id=?", from)).toSecondOfDay();
    }

    /** Station names along the Connections graph from one station to the other. */
    List<String> stopNames(String from, String to) {
        // Breadth-first, so each station's recorded predecessor lies on a path with the fewest
        // hops from the start; to must be reachable, or the walk back reaches null.
        SQLiteDatabase db = DatabaseHelper.getInstance(context).getWritableDatabase();
        Map<String, String> previous = new HashMap<>();
        ArrayDeque<String> queue = new ArrayDeque<>(Collections.singleton(from));
        while (!queue.isEmpty()) {
            String s = queue.poll();
            Cursor c = db.rawQuery("select connection from Connections where _id=?", new String[]{s});
            while (c.moveToNext()) {
                if (!previous.containsKey(c.getString(0))) {
                    previous.put(c.getString(0), s);
                    queue.add(c.getString(0));
                }
            }
            c.close();
        }
        LinkedList<String> names = new LinkedList<>();
        // Walking back from to and adding each name at the front gives the names in travel order;
        // the start station's name is added last.
        for (String s = to; !s.equals(from); s = previous.get(s)) {
            names.addFirst(station(s).name);
        }
        names.addFirst(station(from).name);
        return names;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static int imageRes(View row, int id) {
        // Gives the drawable resource the image was set from, so a line colour or marker can be
        // compared to an R.drawable id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void allRoutesShowsTheOneLineRouteWithCountdown() throws Exception {
        SearchResultActivity activity = allRoutes("1", "12");
        ListView routes = (ListView) activity.findViewById(R.id.routes_info);
        assertEquals(1, routes.getAdapter().getCount());

        View card = routes.getAdapter().getView(0, null, routes);
        assertEquals(dbString("select [12] from Fare where station_id=?", "1"), text(card, R.id.tv_fare));
        assertEquals(runTimeSeconds("1", "12") / 60 + "", text(card, R.id.tv_run_time));
        // The list includes both ends, so the stop count is one less than its size.
        assertEquals(stopNames("1", "12").size() - 1 + "", text(card, R.id.tv_stops));
        // Passing Ameerpet on the Red line is no change.
        assertEquals("0", text(card, R.id.tv_switches));
        LinearLayout rows = (LinearLayout) card.findViewById(R.id.route_info);
        // Two rows, start and destination, mean no change row is shown.
        assertEquals(2, rows.getChildCount());
        assertEquals("Miyapur", text(rows.getChildAt(0), R.id.tv_stn_name));
        assertEquals("Towards LB Nagar", text(rows.getChildAt(0), R.id.tv_towards));
        assertEquals("Punjagutta", text(rows.getChildAt(1), R.id.tv_stn_name));

        // The next-train countdown ticks from Miyapur's train timings.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.live_time_layout).getVisibility());
        // Polls up to 300 times at 10 ms until the countdown shows its first value.
        for (int i = 0; i < 300 && text(activity.getWindow().getDecorView(), R.id.tv_next_train_time).isEmpty(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Next metro for Punjagutta will come in :", text(activity.getWindow().getDecorView(), R.id.tv_next_train));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.tv_next_train_time).matches("\\d\\d:\\d\\d:\\d\\d"));
        activity.onPause();
    }

    @Test
    public void routeChangingAtAmeerpetAddsTheTransfer() throws Exception {
        SearchResultActivity activity = allRoutes("1", "51");
        assertEquals(1, activity.results.size());
        StationLine route = activity.results.get(0);
        assertEquals(Collections.singletonList(station("11")), route.downStations);
        assertEquals(Arrays.asList("1", "2"), route.uniqueLines);
        // Three minutes for the change plus each leg's run time; the fare is the whole trip's.
        assertEquals(180 + runTimeSeconds("1", "11") + runTimeSeconds("11", "51"), route.runTime);
        assertEquals(dbString("select [51] from Fare where station_id=?", "1"), route.fare);
        // upStations includes both ends, so it matches stopNames' full size rather than the hop
        // count.
        assertEquals(stopNames("1", "51").size(), route.upStations.size());

        ListView routes = (ListView) activity.findViewById(R.id.routes_info);
        LinearLayout rows = (LinearLayout) routes.getAdapter().getView(0, null, routes).findViewById(R.id.route_info);
        // Three rows: start, the Ameerpet change and the destination; the change row shows the red
        // line arriving and the blue line leaving.
        assertEquals(3, rows.getChildCount());
        assertEquals("Ameerpet", text(rows.getChildAt(1), R.id.tv_stn_name));
        assertEquals("Towards Nagole", text(rows.getChildAt(1), R.id.tv_towards));
        assertEquals(R.drawable.train_red, imageRes(rows.getChildAt(1), R.id.iv_from_line_color));
        assertEquals(R.drawable.train_blue, imageRes(rows.getChildAt(1), R.id.iv_to_line_color));
        activity.onPause();

        // Starting at the interchange itself, the route stays on the one line it needs.
        activity = allRoutes("11", "51");
        assertEquals(1, activity.results.size());
        assertEquals(0, activity.results.get(0).downStations.size());
        assertEquals(Collections.singletonList("2"), activity.results.get(0).uniqueLines);
        assertEquals(stopNames("11", "51").size(), activity.results.get(0).upStations.size());
        activity.onPause();
    }

    @Test
    public void routeDetailListsEveryStopAndOpensTheStation() throws Exception {
        SearchResultActivity results = allRoutes("1", "51");
        ListView routes = (ListView) results.findViewById(R.id.routes_info);
        routes.performItemClick(null, 0, 0);
        results.onPause();
        Intent detailIntent = shadowOf(results).getNextStartedActivity();

        ActivityController<RouteDetailActivity> controller = Robolectric.buildActivity(RouteDetailActivity.class, detailIntent).setup();
        RouteDetailActivity detail = controller.get();
        idle();
        ListView stops = (ListView) detail.findViewById(R.id.lv_route);
        List<String> expected = stopNames("1", "51");
        assertEquals(expected.size(), stops.getAdapter().getCount());
        for (int i = 0; i < expected.size(); i++) {
            assertEquals(expected.get(i), text(stops.getAdapter().getView(i, null, stops), R.id.tv_stn_name));
        }
        int ameerpet = expected.indexOf("Ameerpet");
        // The first stop gets the green marker, Ameerpet the junction icon and the last stop the
        // red marker; the stop after Ameerpet is drawn on the blue line.
        assertEquals(R.drawable.marker_green, imageRes(stops.getAdapter().getView(0, null, stops), R.id.iv_terminal_flag));
        assertEquals(R.drawable.ic_junction, imageRes(stops.getAdapter().getView(ameerpet, null, stops), R.id.iv_terminal_flag));
        assertEquals(R.drawable.marker_red, imageRes(stops.getAdapter().getView(expected.size() - 1, null, stops), R.id.iv_terminal_flag));
        assertEquals(R.drawable.train_red, imageRes(stops.getAdapter().getView(1, null, stops), R.id.iv_from_line_color));
        assertEquals(R.drawable.train_blue, imageRes(stops.getAdapter().getView(ameerpet + 1, null, stops), R.id.iv_from_line_color));

        // Tapping the Ameerpet row must open StationActivity with station "11" as its extra.
        stops.performItemClick(null, ameerpet, ameerpet);
        Intent stationIntent = shadowOf(detail).getNextStartedActivity();
        assertEquals(StationActivity.class.getName(), stationIntent.getComponent().getClassName());
        assertEquals(station("11"), stationIntent.getSerializableExtra("station"));

        // Recreated, e.g. on rotation, it shows the Route tab once, not over the restored one.
        assertEquals(1, controller.recreate().get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void aRouteThatCannotBeWalkedIsLeftOut() throws Exception {
        // JNTU College "2" loses its link to KPHB Colony "3", so the Red line walk from Miyapur
        // to Kukatpally "4" fails.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete("Connections",
                "_id IN (?, ?) AND connection IN (?, ?)", new String[]{"2", "3", "2", "3"});
        // With the broken link, no route from Miyapur to Kukatpally can be walked, so the list is
        // empty.
        assertEquals(0, ((ListView) allRoutes("1", "4").findViewById(R.id.routes_info)).getAdapter().getCount());
    }

    /**
     * Only the list sizes matter to the sort: stations copies of "1" stand for stops and changes
     * copies of "11" for switches.
     */
    static StationLine route(int seconds, int fare, int stations, int changes) {
        StationLine route = new StationLine();
        route.runTime = seconds;
        route.fare = String.valueOf(fare);
        route.upStations = new ArrayList<>(Collections.nCopies(stations, station("1")));
        route.downStations = new ArrayList<>(Collections.nCopies(changes, station("11")));
        return route;
    }

    @Test
    public void sortMenuOrdersByRunTimeFareStopsAndSwitches() throws Exception {
        SearchResultActivity activity = allRoutes("1", "51");
        activity.onPause();
        // Ascending: run time 1000, 1500, 2000 gives a, c, b; fare 10, 20, 30 gives b, c, a; stops
        // 3, 5, 9 gives c, a, b; switches 0, 1, 2 gives b, a, c.
        StationLine a = route(1000, 30, 5, 1), b = route(2000, 10, 9, 0), c = route(1500, 20, 3, 2);
        activity.results.clear();
        activity.results.addAll(Arrays.asList(a, b, c));

        activity.onMenuItemClick(new RoboMenuItem(R.id.action_run_time));
        assertEquals(Arrays.asList(a, c, b), activity.results);
        activity.onMenuItemClick(new RoboMenuItem(R.id.action_fare));
        assertEquals(Arrays.asList(b, c, a), activity.results);
        activity.onMenuItemClick(new RoboMenuItem(R.id.action_stops));
        assertEquals(Arrays.asList(c, a, b), activity.results);
        activity.onMenuItemClick(new RoboMenuItem(R.id.action_switches));
        assertEquals(Arrays.asList(b, a, c), activity.results);
        // The list shows the results in their new order.
        assertEquals(b, ((ListView) activity.findViewById(R.id.routes_info)).getAdapter().getItem(0));
    }

    @Test
    public void countdownWaitsForFirstTrainThenEveryEightMinutesThenNextDay() throws Exception {
        // The rule reads the clock: a zone where it is now about noon keeps the times below, from
        // 1000 s before now to 120 s after, on today's date.
        TimeZone saved = TimeZone.getDefault();
        // Seconds past UTC midnight, subtracted from 43200 and turned into minutes, give the
        // offset to local noon; at 03:00 UTC that is (43200 - 10800) / 60 = 540, so GMT+09:00.
        int offsetMinutes = Math.round((43200 - System.currentTimeMillis() / 1000 % 86400) / 60f);
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offsetMinutes < 0 ? "-" : "+",
                Math.abs(offsetMinutes) / 60, Math.abs(offsetMinutes) % 60)));
        try {
            countdownRule();
        } finally {
            // The default zone is restored even when the rule's checks fail.
            TimeZone.setDefault(saved);
        }
    }

    private void countdownRule() throws Exception {
        SearchResultActivity activity = allRoutes("1", "12");
        activity.onPause();
        // Called through reflection with the first and last train times as text.
        Method rule = SearchResultActivity.class.getDeclaredMethod("secondsUntilTrain", String.class, String.class);
        rule.setAccessible(true);
        Calendar now = Calendar.getInstance();

        // First train still to come: the wait is the time until it.
        assertNear(90, (long) rule.invoke(activity, at(now, 90), at(now, 120)));
        // Between first and last train: the next 8-minute step counted from the first train.
        assertNear(480 - 1000 % 480, (long) rule.invoke(activity, at(now, -1000), at(now, 120)));
        // After the last train: the first train of the next day.
        assertNear(86400 - 1000, (long) rule.invoke(activity, at(now, -1000), at(now, -60)));
    }

    /**
     * Shifts now by the given seconds and formats it in 12-hour time with AM or PM; at noon, -1000
     * gives 11:43:20 AM.
     */
    static String at(Calendar now, int seconds) {
        Calendar time = (Calendar) now.clone();
        time.add(Calendar.SECOND, seconds);
        return new SimpleDateFormat("hh:mm:ss a").format(time.getTime());
    }

    static void assertNear(long expected, long actual) {
        // The rule reads the clock itself, a second or two after the test did.
        assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= 2);
    }
}
