/*
 * Runs the invite and welcome flows against a local ReferralServer. A ReferralTestHost is made for
 * each test: it installs WhatsApp as the only share app, and its device call resets the SDK
 * singletons so each call acts as the app starting on a device with that ANDROID_ID. Each test
 * starts the app with TestApp.launchMain. It then checks both what the server recorded (users,
 * conversions, shares, hits per request) and the intents the app started. The helpers answer
 * permission requests the way a user would, check that a rationale dialog is showing, and drain
 * started intents until one matches a class or an action.
 */
package com.alverio.metro.timings.activities;

import static com.alverio.metro.timings.ReferralTestHost.texts;
import static com.alverio.metro.timings.ReferralTestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.alverio.metro.timings.R;
import com.alverio.metro.timings.ReferralTestHost;
import com.alverio.metro.timings.TestApp;
import com.cyveria.Campaign;
import com.cyveria.ViralityManager;
import com.cyveria.appviralityui.activities.GrowthHackActivity;
import com.cyveria.appviralityui.activities.WelcomeScreenActivity;
import com.cyveria.server.ReferralServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** Jobs 10 (invite friends) and 11 (welcome for referred users) against the referral server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReferralFlowTest {
    private ReferralTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new ReferralTestHost();
        // The static campaign list is cleared so campaigns loaded in an earlier test don't carry
        // over.
        ReferralActivity.campaignList = new ArrayList<>();
    }

    @After
    public void tearDown() {
        // host.stop stops the server, clears the url property and resets the app's data helpers.
        host.stop();
    }

    @Test
    public void inviteAsksBothPermissionsThenRegistersAndOpensTheCampaignScreen() throws Exception {
        host.device("device-new", true);
        MainActivity main = TestApp.launchMain().get();
        // The invite asks for storage (request code 102) first and phone state (103) second; each
        // answer leads to the next step.
        shadowOf(main).clickMenuItem(R.id.btn_invite_friends);
        answer(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102, true);
        answer(main, Manifest.permission.READ_PHONE_STATE, 103, true);

        Intent growthHack = started(GrowthHackActivity.class);
        ReferralServer.User user = host.server.userByDevice("device-new");
        // An "install" conversion on the server proves the device got registered before the
        // campaign screen opened.
        assertTrue(user.conversions.contains("install"));
        // getBooleanExtra defaults to true here, so this passes only when the app put is_earnings
        // in explicitly as false.
        assertFalse(growthHack.getBooleanExtra("is_earnings", true));
        Campaign campaign = ((ArrayList<Campaign>) growthHack.getSerializableExtra("campaign_details")).get(0);
        assertEquals(ReferralServer.CAMPAIGN_ID, campaign.campaignId);

        Activity screen = Robolectric.buildActivity(GrowthHackActivity.class, growthHack).setup().get();
        assertTrue(texts(screen.getWindow().getDecorView()).contains("Invite friends, earn Points"));
        ReferralTestHost.withText(screen.getWindow().getDecorView(), "WhatsApp").performClick();
        // The share reaches the server asynchronously, so the test waits for it; the text must
        // name WhatsApp and carry the user's referral code.
        waitFor(() -> user.shares.size() == 1);
        assertTrue(user.shares.get(0).startsWith("WhatsApp: ") && user.shares.get(0).contains(user.code));
        assertEquals("com.whatsapp", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aRefusedPermissionShowsItsRationaleWhoseTryAgainAsksAgain() throws Exception {
        host.device("device-new", true);
        MainActivity main = TestApp.launchMain().get();
        main.inviteFriends();
        // Refusing storage shows its rationale; Try again closes it and asks again, a new request
        // distinct from the first.
        ShadowActivity.PermissionsRequest first = answer(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102, false);
        AlertDialog rationale = rationale(main, R.string.write_perm_info);
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ReferralTestHost.idle(0);
        assertFalse(rationale.isShowing());
        assertNotSame(first, answer(main, Manifest.permission.WRITE_EXTERNAL_STORAGE, 102, true));

        // Refusing phone state and then choosing the negative button ends the flow: the server
        // never sees a register call.
        answer(main, Manifest.permission.READ_PHONE_STATE, 103, false);
        rationale = rationale(main, R.string.phone_state_perm_info);
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ReferralTestHost.idle(0);
        assertFalse(rationale.isShowing());
        assertEquals(0, host.server.hits("register"));
    }

    @Test
    public void withNoCampaignInviteOpensThePlainShareText() throws Exception {
        // Registering fetches the campaigns as soon as the app handles the server's answer, so the
        // campaign ends once the install check is answered, while the main looper stands still.
        boolean[] registered = {false};
        host.device("device-old", true).startInitialization((valid, info) -> registered[0] = true);
        // Polls the server with plain sleeps and never idles the main looper, so the app can't
        // handle the answer yet; the wait gives up after 30 s.
        for (long end = System.currentTimeMillis() + 30000; host.server.hits("ri") == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        host.server.setCampaignActive(false);
        waitFor(() -> registered[0]);
        // With both permissions granted up front, the invite goes straight on with no permission
        // dialogs.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        MainActivity main = TestApp.launchMain().get();
        // Waits for the app to fetch campaigns, then idles 500 ms so the empty result is applied
        // before the invite is tapped.
        waitFor(() -> host.server.hits("getcampaign") > 0);
        ReferralTestHost.idle(500);
        shadowOf(main).clickMenuItem(R.id.btn_invite_friends);
        Intent share = started(Intent.ACTION_SEND);
        // With no campaign, the invite falls back to an ACTION_SEND whose text ends with the app's
        // Play Store link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://play.google.com/store/apps/details?id=com.alverio.metro.timings"));
    }

    @Test
    public void aReferredFirstStartOpensTheWelcomeScreenOnce() throws Exception {
        // The referrer registers first so the server gives it a code; linkOpened then records the
        // friend's device opening that code's link.
        host.register(host.device("device-referrer", true));
        String code = host.server.userByDevice("device-referrer").code;
        host.server.linkOpened(code, "device-friend");
        ViralityManager friend = host.device("device-friend", true);

        TestApp.launchMain();
        Intent welcome = started(WelcomeScreenActivity.class);
        Activity screen = Robolectric.buildActivity(WelcomeScreenActivity.class, welcome).setup().get();
        // The welcome screen's first two texts both name the referrer by its code.
        assertEquals("Invited by " + code, texts(screen.getWindow().getDecorView()).get(0));
        assertEquals("Your friend " + code + " has invited you to the Hyderabad Metro app!", texts(screen.getWindow().getDecorView()).get(1));
        assertTrue(friend.isExistingUser());

        // A second start without a wipe must not open the welcome again; the 1000 ms idle gives
        // any pending check time to finish.
        TestApp.launchMain();
        ReferralTestHost.idle(1000);
        assertEquals(null, next(WelcomeScreenActivity.class));
    }

    @Test
    public void theWelcomeRuleSkipsAKnownDeviceAndAFailedCheckButGreetsOtherNewUsers() throws Exception {
        // The same ANDROID_ID registered before and then wiped counts as a reinstall: one
        // attribution check runs and no welcome follows.
        host.register(host.device("device-known", true));
        host.device("device-known", true); // reinstalled
        TestApp.launchMain();
        waitFor(() -> host.server.hits("checkforattribution") == 1);
        ReferralTestHost.idle(1000);
        assertEquals(null, next(WelcomeScreenActivity.class));

        // With the server set by failNext(100, 500), the second device's check fails and no
        // welcome opens after 3000 ms.
        host.server.failNext(100, 500);
        host.device("device-offline", true);
        TestApp.launchMain();
        ReferralTestHost.idle(3000);
        assertEquals(null, next(WelcomeScreenActivity.class));

        host.server.failNext(0, 0);
        // A new unknown device, with failNext(0, 0) set, is welcomed with hasReferrer false and
        // becomes an existing user.
        ViralityManager other = host.device("device-other", true);
        TestApp.launchMain();
        Intent welcome = started(WelcomeScreenActivity.class);
        assertEquals(false, new org.json.JSONObject(welcome.getStringExtra("referrer_details")).getBoolean("hasReferrer"));
        assertTrue(other.isExistingUser());
    }

    @Test
    public void underAttributionSettingZeroAnUnreferredNewUserIsNotWelcomed() throws Exception {
        host.server.setAttributionSetting("0");
        host.device("device-unreferred", true);
        TestApp.launchMain();
        // The stored check_attribution_response shows the check has finished before the test looks
        // for a welcome.
        waitFor(() -> host.app.getSharedPreferences("cyveria_user_details", 0).contains("check_attribution_response"));
        ReferralTestHost.idle(1000);
        assertEquals(null, next(WelcomeScreenActivity.class));
    }

    /** Checks the pending request is for that permission and answers it as the user does. */
    private ShadowActivity.PermissionsRequest answer(Activity activity, String permission, int code, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        assertEquals(code, request.requestCode);
        if (grant) shadowOf(host.app).grantPermissions(permission);
        activity.onRequestPermissionsResult(code, new String[]{permission},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        return request;
    }

    private static AlertDialog rationale(Activity activity, int message) {
        // The latest dialog must be showing, and its message must match the given string resource.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    /** Waits for the app to start that activity (a class, or an action), skipping others. */
    private Intent started(Object type) {
        // A one-slot array lets the lambda hand out the intent it found.
        Intent[] found = {null};
        waitFor(() -> (found[0] = next(type)) != null);
        return found[0];
    }

    private Intent next(Object type) {
        // Pulls started intents in order and throws away any that don't match, so they can't be
        // found by a later call; null means the queue is empty.
        for (Intent intent; (intent = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            if (type.equals(intent.getAction()) || intent.getComponent() != null
                    && type instanceof Class && intent.getComponent().getClassName().equals(((Class<?>) type).getName())) {
                return intent;
            }
        }
        return null;
    }
}
