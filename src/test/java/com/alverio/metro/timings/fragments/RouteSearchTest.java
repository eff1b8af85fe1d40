/*
 * Exercises the Search Route screen of MainActivity through its widgets: picking stations from
 * autocomplete suggestions, swapping, clearing, validation messages and the search history. Each
 * test starts from TestApp.reset() and a freshly launched MainActivity. The helpers type into a
 * field, force its dropdown open, select the suggestion whose text matches and commit it, idling
 * the main looper after every action so the screen's updates land before the assertions. A
 * successful search is checked through the intent MainActivity starts, whose Station extras sit
 * under "from_stn_id" and "to_stn_id".
 */
package com.alverio.metro.timings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.TestApp;
import com.alverio.metro.timings.activities.MainActivity;
import com.alverio.metro.timings.activities.SearchResultActivity;
import com.alverio.metro.timings.activities.SplashActivity;
import com.alverio.metro.timings.models.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


/** Route search (job 2) on the Search Route screen that SplashActivity -> MainActivity opens. */
@RunWith(RobolectricTestRunner.class)
public class RouteSearchTest {
    /**
     * Kept so the history test can pause and resume the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    @Before
    public void launch() throws Exception {
        // The helpers are singletons: each test starts from the shipped database.
        TestApp.reset();
        controller = TestApp.launchMain();
        main = controller.get();
    }

    /**
     * Runs every task queued on the main looper, so work posted by a click or a text change has
     * finished before the next step.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the station's name and taps it in the suggestions. */
    void pick(int inputId, String name) {
        AutoCompleteTextView input = (AutoCompleteTextView) main.findViewById(inputId);
        input.requestFocus();
        input.setText(name);
        idle();
        // Robolectric reports the window as GONE, so the widget does not open its dropdown itself.
        input.showDropDown();
        idle();
        ListAdapter suggestions = input.getAdapter();
        // If several suggestions equal the name the last match is selected; if none does, no
        // selection is set and performCompletion still runs.
        for (int i = 0; i < suggestions.getCount(); i++) {
            if (suggestions.getItem(i).toString().equals(name)) {
                input.setListSelection(i);
            }
        }
        // performCompletion commits the selected suggestion the way a tap would; the tests count
        // only text committed this way as a chosen station.
        input.performCompletion();
        idle();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Both fields are cleared first because a picked field is disabled, then both stations are
     * picked and the search is started.
     */
    void search(String from, String to) {
        click(R.id.btn_cancel_from);
        click(R.id.btn_cancel_to);
        pick(R.id.auto_from_stn, from);
        pick(R.id.auto_to_stn, to);
        click(R.id.btn_search);
    }

    @Test
    public void pickSwapClearAndSearchOpensAllRoutes() throws Exception {
        pick(R.id.auto_from_stn, "Miyapur");
        pick(R.id.auto_to_stn, "Nagole");
        // After a pick the field is locked, and swap is enabled once both fields hold stations;
        // clearing one field disables swap again.
        assertFalse(main.findViewById(R.id.auto_from_stn).isEnabled());
        assertTrue(main.findViewById(R.id.btn_swap).isEnabled());

        click(R.id.btn_swap);
        assertEquals("Nagole", text(R.id.auto_from_stn));
        assertEquals("Miyapur", text(R.id.auto_to_stn));

        click(R.id.btn_cancel_from);
        assertEquals("", text(R.id.auto_from_stn));
        assertEquals(View.GONE, main.findViewById(R.id.btn_cancel_from).getVisibility());
        assertFalse(main.findViewById(R.id.btn_swap).isEnabled());

        pick(R.id.auto_from_stn, "Ameerpet");
        click(R.id.btn_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Ameerpet", ((Station) intent.getSerializableExtra("from_stn_id")).name);
        assertEquals("Miyapur", ((Station) intent.getSerializableExtra("to_stn_id")).name);
    }

    @Test
    public void badInputShowsItsErrorAndSearchesNothing() throws Exception {
        // The checks come in this order: an empty source gets an error on the source field, a
        // destination typed but not picked gets one on the destination field, and identical
        // stations give a toast. After all three, no activity has been started.
        click(R.id.btn_search);
        assertEquals("Enter Source", ((TextView) main.findViewById(R.id.auto_from_stn)).getError().toString());

        // Typed text that was not picked from the suggestions does not count.
        pick(R.id.auto_from_stn, "Miyapur");
        ((TextView) main.findViewById(R.id.auto_to_stn)).setText("Nowhere");
        click(R.id.btn_search);
        assertEquals("Enter Destination", ((TextView) main.findViewById(R.id.auto_to_stn)).getError().toString());

        pick(R.id.auto_to_stn, "Miyapur");
        click(R.id.btn_search);
        assertEquals("Select different stations", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void historyKeepsLastThreeSearchesNewestFirst() throws Exception {
        // Five searches with one repeat. The repeat of an entry already kept does not move it, so
        // after four searches the list is LB Nagar, Nagole, Miyapur, and the fifth pushes out
        // Miyapur>Ameerpet, the oldest.
        search("Miyapur", "Ameerpet");
        search("Nagole", "Raidurg");
        search("LB Nagar", "Uppal");
        search("Miyapur", "Ameerpet"); // already kept: stays where it is
        search("Kukatpally", "Paradise");
        // The pause and resume cycle is what refreshes the history list and the pre-filled fields
        // checked below.
        controller.pause().resume();
        idle();

        ListView history = (ListView) main.findViewById(R.id.lv_history);
        assertEquals(View.VISIBLE, main.findViewById(R.id.history_layout).getVisibility());
        assertEquals(3, history.getAdapter().getCount());
        String[] expected = {"Kukatpally>Paradise", "LB Nagar>Uppal", "Nagole>Raidurg"};
        for (int i = 0; i < 3; i++) {
            // Rows are built straight from the adapter, so their text is checked without laying
            // out the ListView.
            View row = history.getAdapter().getView(i, null, history);
            assertEquals(expected[i], ((TextView) row.findViewById(R.id.tv_source)).getText() + ">"
                    + ((TextView) row.findViewById(R.id.tv_dest)).getText());
        }
        // The newest search is pre-filled, and a tap on a kept search opens it again.
        assertEquals("Kukatpally", text(R.id.auto_from_stn));
        assertEquals("Paradise", text(R.id.auto_to_stn));
        // Position 2 is the oldest kept entry, Nagole>Raidurg, so Raidurg comes back as the
        // destination of the started intent.
        history.performItemClick(null, 2, 2);
        assertEquals("Raidurg", ((Station) shadowOf(main).getNextStartedActivity().getSerializableExtra("to_stn_id")).name);
    }
}
