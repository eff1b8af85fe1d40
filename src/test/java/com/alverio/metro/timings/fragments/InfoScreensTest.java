/*
 * Robolectric tests for the information screens reached from MainActivity's navigation drawer,
 * plus the share fragment, which no drawer item opens. openFromDrawer starts the app through
 * TestApp.launchMain, fires a drawer menu item and drains the main looper so the new screen and
 * toolbar title are in place before the test reads any view. Started intents come from the shadow
 * activity's queue and dialogs from ShadowDialog's latest dialog, so each check sees what the
 * screen asked the system to do without another app running.
 */
package com.alverio.metro.timings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.TextView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.TestApp;
import com.alverio.metro.timings.ZoomableImageView;
import com.alverio.metro.timings.ZoomableImageViewTest;
import com.alverio.metro.timings.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** The drawer's route map, news, about and rate us items, and the share-app screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    /** Launches the app from the splash screen and picks a drawer item; checks the screen's title. */
    private static MainActivity openFromDrawer(int itemId, String title) {
        // A title of null skips the toolbar check, as the rate us item does.
        MainActivity activity = TestApp.launchMain().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Draining the looper lets the transaction started by the menu action commit before views
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        if (title != null) {
            assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        }
        return activity;
    }

    @Test
    public void routeMapShowsTheMapImageAndZoomsOnPinch() {
        MainActivity activity = openFromDrawer(R.id.metro_route_map, "Metro Route Map");
        ZoomableImageView map = (ZoomableImageView) activity.findViewById(R.id.iv_zoomable);
        // The cast requires a BitmapDrawable, and a non-null bitmap shows the map image was
        // loaded.
        assertNotNull(((BitmapDrawable) map.getDrawable()).getBitmap());

        ZoomableImageViewTest.pinch(map, 200, 400);
        // Any scale above 1 after the gesture counts as zoomed in.
        assertTrue(map.getScale() > 1f);
    }

    @Test
    public void newsLoadsFacebookThenTwitterOnItsTab() {
        MainActivity activity = openFromDrawer(R.id.news, "News");
        WebView webView = (WebView) activity.findViewById(R.id.web_view);
        // getLastLoadedUrl records the URL handed to the WebView without any network access.
        assertEquals("https://www.facebook.com/hmrlgov/", shadowOf(webView).getLastLoadedUrl());

        activity.findViewById(R.id.layout_twitter).performClick();
        // The tab click loads its URL at once, so no looper idle is needed before the check.
        assertEquals("https://twitter.com/hmrgov", shadowOf(webView).getLastLoadedUrl());
        // Selection moves between the two tab layouts, so exactly one shows as selected.
        assertTrue(activity.findViewById(R.id.layout_twitter).isSelected());
        assertFalse(activity.findViewById(R.id.layout_facebook).isSelected());
    }

    @Test
    public void aboutRowsOpenTermsMailAndWebsite() {
        MainActivity activity = openFromDrawer(R.id.about, "About");

        activity.findViewById(R.id.tv_tnc).performClick();
        // The latest dialog is the terms dialog the click has just shown.
        AlertDialog terms = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tnc_text),
                ((TextView) terms.findViewById(android.R.id.message)).getText().toString());
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dismissal by an AlertDialog button goes through the main thread's queue, so the looper
        // is drained before isShowing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(terms.isShowing());

        activity.findViewById(R.id.tv_mail).performClick();
        // getNextStartedActivity takes the intent off the queue, so the next call returns the
        // website intent and not this one.
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());

        activity.findViewById(R.id.tv_visit_website).performClick();
        assertEquals("http://www.transit-app.example/", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateUsOpensTheStorePageOrClosesOnLater() {
        // Rate us shows a dialog, so no title is checked.
        MainActivity activity = openFromDrawer(R.id.rate_us, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.rate_us_layout).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("market://details?id=com.alverio.metro.timings",
                shadowOf(activity).getNextStartedActivity().getDataString());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.rate_us, 0);
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_remind_later).performClick();
        assertFalse(dialog.isShowing());
        // The queue was emptied by the earlier read, so null means remind-later started nothing.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    /** No drawer item opens ShareAppFragment (Share App runs the invite flow), so a plain activity hosts it. */
    @Test
    public void shareAppInviteSendsTheStoreLinkAsPlainText() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment at once, so its button can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ShareAppFragment()).commitNow();

        host.findViewById(R.id.btn_invite_friends).performClick();
        Intent send = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // Only the end of the text is checked, so any wording before the store link may change.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("https://play.google.com/store/apps/details?id=com.alverio.metro.timings"));
    }
}
