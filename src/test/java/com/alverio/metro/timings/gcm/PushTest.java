/*
 * Checks the push flow end to end against a ReferralTestHost: the registration service that
 * MainActivity starts uploads its instance-ID token to the referral server, and
 * GcmCustomListenerService turns message extras into notifications. setUp registers one device
 * with the host and launches the main screen, and tearDown stops the host. Messages are built as
 * GCM receive intents from the app's own sender id, delivered by starting the listener service
 * directly, and read back from the shadow NotificationManager.
 */
package com.alverio.metro.timings.gcm;

import static com.alverio.metro.timings.ReferralTestHost.texts;
import static com.alverio.metro.timings.ReferralTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.ReferralTestHost;
import com.alverio.metro.timings.TestApp;
import com.alverio.metro.timings.activities.GcmActivity;
import com.alverio.metro.timings.activities.ReferralActivity;
import com.cyveria.appviralityui.activities.GrowthHackActivity;
import com.cyveria.server.ReferralServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Job 12: the push token reaches the referral server, and push messages become notifications. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ReferralTestHost host;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new ReferralTestHost();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The device is registered before the main screen launches; the token test later finds its
        // user by this device id.
        host.register(host.device("device-push", true));
        TestApp.launchMain();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theRegistrationServiceStartedByMainActivitySendsTheTokenToTheReferralServer() throws Exception {
        // The service is only recorded as started, not run; building it and calling handleIntent
        // runs its work on the test thread.
        Intent started = shadowOf(host.app).getNextStartedService();
        assertEquals(GcmRegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(GcmRegistrationIntentService.class, started).create().handleIntent();

        // Asking InstanceID with the same sender id and scope gives the token the service is
        // expected to have uploaded.
        String token = InstanceID.getInstance(host.app).getToken(host.app.getString(R.string.gcm_sender_id),
                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        ReferralServer.User user = host.server.userByDevice("device-push");
        // The upload completes asynchronously, so waitFor polls until the server's user carries
        // the token; exactly one updateappuserinfo call is expected.
        waitFor(() -> token.equals(user.pushToken));
        assertEquals(1, host.server.hits("updateappuserinfo"));
    }

    @Test
    public void aMessageBecomesANotificationWhoseTapOpensTheEarningsScreen() throws Exception {
        // Waits until ReferralActivity's static campaign list, read by reflection, has entries, so
        // the tap path below runs with campaigns loaded.
        waitFor(() -> ((List<?>) ReflectionHelpers.getStaticField(ReferralActivity.class, "campaignList")).size() > 0);
        Notification notification = deliver(new Intent().putExtra("title", "Metro rewards").putExtra("message", "Your friend joined"));
        assertEquals("Metro rewards", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Your friend joined", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Sending the PendingIntent records GcmActivity as started; building it shows that it
        // finishes at once and forwards to GrowthHackActivity with is_earnings set to true.
        notification.contentIntent.send();
        Intent tapped = shadowOf(host.app).getNextStartedActivity();
        assertEquals(GcmActivity.class.getName(), tapped.getComponent().getClassName());
        Activity gcm = Robolectric.buildActivity(GcmActivity.class, tapped).setup().get();
        assertTrue(gcm.isFinishing());
        Intent earnings = shadowOf(host.app).getNextStartedActivity();
        assertEquals(GrowthHackActivity.class.getName(), earnings.getComponent().getClassName());
        assertTrue(earnings.getBooleanExtra("is_earnings", false));

        Activity screen = Robolectric.buildActivity(GrowthHackActivity.class, earnings).setup().get();
        // The earnings text appears only after a server round trip, so the decor view's texts are
        // polled; a new user shows zero for every total.
        waitFor(() -> texts(screen.getWindow().getDecorView()).contains("Your earnings\ntotal: 0\nredeemed: 0\navailable: 0\nunit: Points"));
    }

    @Test
    public void noTitleTakesTheAppLabelADeeplinkOpensTheLinkAndNoMessagePostsNothing() throws Exception {
        Notification notification = deliver(new Intent().putExtra("message", "Trains every 5 minutes")
                .putExtra("deeplink", "https://example.com/metro/offers"));
        // Without a title the notification falls back to the app label, and with a deeplink a tap
        // opens an ACTION_VIEW intent on that URI.
        assertEquals("Hyderabad Metro", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notification.contentIntent.send();
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/metro/offers"), opened.getData());

        // Cleared first so the size check counts only what the next message posts: a message with
        // a title but no "message" extra posts nothing.
        notifications.cancelAll();
        Robolectric.buildService(GcmCustomListenerService.class, message(new Intent().putExtra("title", "Empty")))
                .create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).size());
    }

    /** A message from the app's sender, as GCM delivers it to the listener service. */
    private Intent message(Intent data) {
        // The receive action and a "from" equal to gcm_sender_id make the intent look like a GCM
        // delivery from the app's own sender.
        return data.setAction("com.google.android.c2dm.intent.RECEIVE").setClass(host.app, GcmCustomListenerService.class)
                .putExtra("from", host.app.getString(R.string.gcm_sender_id));
    }

    private Notification deliver(Intent data) {
        // startCommand runs the listener synchronously, and the notification is read back by id 0.
        Robolectric.buildService(GcmCustomListenerService.class, message(data)).create().startCommand(0, 1);
        return shadowOf(notifications).getNotification(0);
    }
}
