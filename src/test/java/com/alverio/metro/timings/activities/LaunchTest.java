/*
 * Checks the app's start under Robolectric with one ReferralServer running for the whole class.
 * The splash, after 2000 ms of looper time, opens MainActivity on Search Route and finishes
 * itself. From there the drawer's About and two backs lead back to Search Route and then out. A
 * back press during the splash must open nothing. A MasterTable with no rows makes the splash show
 * an error whose OK closes it. After each test TestApp.reset forgets the data helpers, so the next
 * test starts from the shipped database.
 */
package com.alverio.metro.timings.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.alverio.metro.timings.DatabaseHelper;
import com.alverio.metro.timings.R;
import com.alverio.metro.timings.TestApp;
import com.alverio.metro.timings.fragments.AboutFragment;
import com.alverio.metro.timings.fragments.SearchFragment;
import com.cyveria.server.ReferralServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private static ReferralServer server;

    /**
     * The server starts once for the class, and its url goes into the system property before any
     * activity is built.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ReferralServer().start(0);
        System.setProperty("referral.server.url", server.url());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("referral.server.url");
    }

    @After
    public void forgetData() {
        // Without this, the MasterTable rows deleted in one test would stay gone for the tests
        // after it.
        TestApp.reset();
    }

    private static SplashActivity splashPassed() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the paused main looper by 2000 ms so the splash's delayed step runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        return splash;
    }

    @Test
    public void splashOpensSearchScreenAndBackWalksToIt() {
        SplashActivity splash = splashPassed();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // MainActivity is built from the very intent the splash started, so it sees the splash's
        // extras.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("Search Route", toolbar.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Search Route") instanceof SearchFragment);

        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.about, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("About", toolbar.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("About") instanceof AboutFragment);

        // The first back pops About and brings back Search Route; the second, with nothing left to
        // pop, finishes the activity.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Search Route", toolbar.getTitle().toString());
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("Search Route") instanceof SearchFragment);
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backDuringTheSplashOpensNothing() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.get().onBackPressed();
        // The splash is destroyed before its delay has passed; the 2000 ms idle that follows then
        // shows that nothing still pending starts an activity.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void noStationShowsErrorAndOkCloses() {
        // The rows are deleted before the splash is built, so the splash finds no station when it
        // reads the database.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL("DELETE FROM MasterTable");
        SplashActivity splash = splashPassed();
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to load data.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Tapping OK closes the dialog, and after the looper runs the splash must be finishing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
    }
}
