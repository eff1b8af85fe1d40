/*
 * Drives each public call of ViralityManager against a local ReferralServer and checks both the
 * callback results and what the server recorded. setUp starts the server on a free port, points
 * the SDK at it through the referral.server.url property and creates a manager for device-a;
 * tearDown waits for the SDK to go quiet, clears its singletons and stops the server. The helpers
 * store each callback's result in an AtomicReference and poll the main looper until it is set, and
 * device() simulates a restart or another phone by changing ANDROID_ID and dropping the
 * singletons.
 */
package com.cyveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.alverio.metro.timings.TestApp;
import com.cyveria.SdkTypes.CampaignType;
import com.cyveria.server.ReferralServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Each public call of ViralityManager against the referral server stand-in on 127.0.0.1. WhatsApp
 * is the one share app on the device. Device switches stand for the SDK on other phones.
 */
@RunWith(RobolectricTestRunner.class)
public class ViralityManagerTest {
    private ReferralServer server;
    private Application app;
    private ViralityManager vm;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and url() carries that port to the SDK.
        server = new ReferralServer().start(0);
        System.setProperty("referral.server.url", server.url());
        app = RuntimeEnvironment.getApplication();
        TestApp.installShareApp("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
        vm = device("device-a", true);
    }

    @After
    public void tearDown() throws Exception {
        // Settling first means no request is still running when the singletons are dropped and the
        // server stops.
        settle(vm);
        resetSdk();
        server.stop();
        System.clearProperty("referral.server.url");
    }

    @Test
    public void initialisationRegistersTheDeviceAndUpdateUserSendsTheProfile() throws Exception {
        JSONObject session = init(vm);
        ReferralServer.User user = server.userByDevice("device-a");
        // The session's userKey, the key stored in preferences and the server's key for device-a
        // must all agree.
        assertEquals(user.key, session.getString("userKey"));
        assertEquals(user.key, vm.prefs.getUserKey());
        Session profile = new Session();
        profile.userName = "Asha Rao";
        profile.email = "asha@example.com";
        // updateUser gives no callback here, so waitFor polls until the server's user shows the
        // new name.
        vm.updateUser(profile);
        waitFor(() -> "Asha Rao".equals(user.name));
        assertEquals("asha@example.com", user.email);
    }

    @Test
    public void getCampaignsGivesTheCampaignWithItsShareTargets() throws Exception {
        init(vm);
        Campaign campaign = campaign(vm);
        assertEquals(ReferralServer.CAMPAIGN_ID, campaign.campaignId);
        assertEquals(server.userByDevice("device-a").code, campaign.referralCode);
        assertEquals(7, campaign.socialActions.size()); // six actions, Mail also as GMail
        // Only one share app is installed, so there is exactly one share target.
        assertEquals(1, campaign.shareTargets.size());
        assertEquals("com.whatsapp", campaign.shareTargets.get(0).packageName);
    }

    @Test
    public void attributeUserAnswersForAReferredDeviceAndAnUnknownOne() throws Exception {
        init(vm);
        String code = server.userByDevice("device-a").code;
        // device-b opens device-a's link before it is ever registered. attributeUser on that
        // device then reports device-a's code and a welcome message built from it, while device-c,
        // which has no click, reports no referrer.
        server.linkOpened(code, "device-b");
        JSONObject referred = attribution(device("device-b", true));
        assertTrue(referred.getBoolean("hasReferrer"));
        assertEquals(code, referred.getString("referrerCode"));
        assertEquals("Your friend " + code + " has invited you to the Hyderabad Metro app!", referred.getString("welcomeMessage"));
        assertFalse(attribution(device("device-c", true)).getBoolean("hasReferrer"));
    }

    @Test
    public void applyReferralCodeRefusesAnUnknownCodeAndAcceptsAnotherUsersCode() throws Exception {
        init(vm);
        String code = server.userByDevice("device-a").code;
        ViralityManager friend = device("device-b", true);
        init(friend);
        // referral() returns {ok, info, error}. An unknown code gives false with an error message,
        // and device-a's code is accepted, with the server linking device-b's user to device-a's.
        Object[] refused = referral(friend, "NOSUCH1");
        assertEquals(false, refused[0]);
        assertEquals("Invalid referral code.", refused[2]);
        Object[] accepted = referral(friend, code);
        assertEquals(true, accepted[0]);
        assertTrue(((JSONObject) accepted[1]).getBoolean("isReferrerConfirmed"));
        assertSame(server.userByDevice("device-a"), server.userByDevice("device-b").referrer);
    }

    @Test
    public void verifyReferralCodeSetsTheCustomCode() throws Exception {
        init(vm);
        campaign(vm);
        AtomicReference<Boolean> valid = new AtomicReference<>();
        // The accepted code replaces the user's code on the server, and the campaign's short code
        // then becomes that code with a suffix.
        vm.verifyReferralCode("METRO7", valid::set);
        assertTrue(result(valid));
        assertEquals("METRO7", server.userByDevice("device-a").code);
        assertEquals("METRO7-WM", campaign(vm).shortCode);
    }

    @Test
    public void aReferredFriendsSignupShowsInTheReferrersBalance() throws Exception {
        referredFriendSignsUp();
        AtomicReference<JSONObject> balance = new AtomicReference<>();
        vm.getUserBalance(balance::set);
        // After the friend's Signup conversion, device-a's available balance equals the server's
        // referrer reward.
        assertEquals(ReferralServer.REFERRER_REWARD, result(balance).getJSONObject("userbalance").getInt("available"));
    }

    @Test
    public void rewardCallsReturnTheUsersData() throws Exception {
        String code = referredFriendSignsUp().code;
        AtomicReference<JSONObject> config = new AtomicReference<>();
        // The calls chain: the config's first pool id is joined, the coupon list then holds that
        // pool, trackEvent returns friends with the signed-up friend converted, and the terms
        // start with the referrer's code.
        vm.fetchConfig(config::set);
        String poolId = result(config).getJSONArray("pools").getJSONObject(0).getString("poolId");
        AtomicReference<Object[]> joined = new AtomicReference<>();
        vm.joinPool(poolId, (ok, info) -> joined.set(new Object[]{ok, info}));
        assertEquals(true, result(joined)[0]);
        AtomicReference<Object[]> coupons = new AtomicReference<>();
        vm.fetchReferrals((ok, list) -> coupons.set(new Object[]{ok, list}));
        assertEquals(poolId, ((JSONArray) result(coupons)[1]).getJSONObject(0).getString("poolId"));
        AtomicReference<JSONObject> friends = new AtomicReference<>();
        vm.trackEvent(1, 10, friends::set);
        assertTrue(result(friends).getJSONArray("friends").getJSONObject(0).getBoolean("converted"));
        AtomicReference<String> terms = new AtomicReference<>();
        vm.fetchUserDetails(ReferralServer.CAMPAIGN_ID, terms::set);
        assertTrue(result(terms).startsWith("Share your code " + code + "."));
    }

    @Test
    public void shareAndTrackCopyRecordTheShares() throws Exception {
        init(vm);
        Campaign campaign = campaign(vm);
        // Three shares in order, through the share target, the copied link and an SMS invite; the
        // server records each one with its channel as a prefix.
        vm.share(campaign.shareTargets.get(0));
        vm.trackCopy();
        vm.share(null, new ArrayList<>(Collections.singletonList("9848012345")), null);
        ReferralServer.User user = server.userByDevice("device-a");
        waitFor(() -> user.shares.size() == 3);
        assertTrue(user.shares.get(0).startsWith("WhatsApp: ") && user.shares.get(0).contains(campaign.shortUrl + "/2"));
        assertTrue(user.shares.get(1).startsWith("CustomLink: ") && user.shares.get(1).contains(campaign.referralCode));
        assertTrue(user.shares.get(2).startsWith("InviteContacts: "));
        assertEquals("sms:9848012345", shadowOf(app).getNextStartedActivity().getDataString()); // latest first
        assertEquals("com.whatsapp", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void aRequestThatFailedWhileTheServerWasDownIsReplayedAfterRegistration() throws Exception {
        // The port is kept so the restarted server answers at the URL the SDK already holds.
        int port = server.port();
        server.stop();
        AtomicReference<Boolean> down = new AtomicReference<>();
        // With the server down, initialisation reports failure and both growth events are stored
        // as failed requests; waitFor watches for the second one.
        vm.startInitialization((valid, info) -> down.set(valid));
        vm.trackGrowthEvent("MetroCardRecharge", CampaignType.Word_of_Mouth);
        vm.trackGrowthEvent("ParkingPaid", CampaignType.Word_of_Mouth);
        assertFalse(result(down));
        waitFor(() -> vm.prefs.getFailedRequests() != null && vm.prefs.getFailedRequests().contains("ParkingPaid"));
        server.start(port);
        // Once the server is back and initialisation succeeds, the stored requests are replayed:
        // device-a gets two conversions and the stored list ends empty.
        assertNotNull(init(vm));
        waitFor(() -> server.userByDevice("device-a") != null && server.userByDevice("device-a").conversions.size() == 2);
        settle(vm);
        assertEquals("[]", vm.prefs.getFailedRequests());
        // The same install started again sends nothing twice.
        vm = device("device-a", false);
        assertNotNull(init(vm));
        assertEquals("[MetroCardRecharge, ParkingPaid]", server.userByDevice("device-a").conversions.toString());
    }

    @Test
    public void anInstallReferrerAttributesTheUserAndProductAttributionRecordsItsClick() throws Exception {
        init(vm);
        ReferralServer.User referrer = server.userByDevice("device-a");
        vm = device("device-b", true);
        init(vm);
        String clickId = server.linkOpened(referrer.code, "device-b"); // the install referrer arrives after the first launch
        // The referrer string arrives URL-encoded; storing it on the already registered device-b
        // makes the server attribute it to device-a's user.
        ViralityManager.storeReferrer(app, URLEncoder.encode("referrer_key=" + clickId + "&referral_code=" + referrer.code + "&click_id=" + clickId, "UTF-8"));
        waitFor(() -> server.userByDevice("device-b").referrer == referrer);
        settle(vm);
        JSONObject attributed = attribution(vm);
        assertTrue(attributed.getBoolean("isReferrerConfirmed"));
        assertEquals(referrer.code, attributed.getString("referrerCode"));
        // trackProductAttribution stores the click in preferences as JSON, carrying the click id
        // from the install referrer.
        vm.trackProductAttribution(null);
        waitFor(() -> vm.prefs.getProductReferrer() != null);
        assertEquals(clickId, new JSONObject(vm.prefs.getProductReferrer()).getString("clickId"));
    }

    @Test
    public void shakingTheDeviceRegistersItForDebugging() throws Exception {
        // Shake detection is switched on in the application metadata before init, and an
        // accelerometer is added so the SDK has a sensor to listen to.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean(AppUtils.META_SHAKE, true);
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        init(vm);
        // Seven samples alternate between +15 and -15 on every axis, 150 ms apart, so the readings
        // change direction each time; the SDK answers by flagging the device for debug on the
        // server and showing a toast.
        for (int i = 0; i < 7; i++) { // back and forth, a sample every 150 ms
            float g = i % 2 == 0 ? 15f : -15f;
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{g, g, g}).build());
            Thread.sleep(150);
        }
        waitFor(() -> server.userByDevice("device-a").debug);
        waitFor(() -> "Your device started in debug mode.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aTwitterShareAttachesTheImageSetForTwitterThroughTheFileProvider() throws Exception {
        TestApp.installShareApp("com.twitter.android", "com.twitter.composer.ComposerActivity", "Twitter");
        File image = new File(app.getFilesDir(), "metro_share.png");
        // The file's content is not checked; only its path and the resulting content URI are.
        Files.write(image.toPath(), new byte[]{1});
        vm.setTwitterImagePath(image.getPath());
        assertEquals(image.getPath(), vm.getTwitterImagePath());
        init(vm);
        Campaign campaign = campaign(vm);
        for (ShareTarget target : campaign.shareTargets) if ("com.twitter.android".equals(target.packageName)) vm.share(target);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("image/*", sent.getType());
        // The image is attached as a content URI under the app's ".provider" authority and its
        // files path, with read permission granted to the receiving app.
        assertEquals("content://" + app.getPackageName() + ".provider/files/metro_share.png", String.valueOf(sent.getParcelableExtra(Intent.EXTRA_STREAM)));
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ReferralServer.User user = server.userByDevice("device-a");
        waitFor(() -> user.shares.size() == 1);
        assertTrue(user.shares.get(0).startsWith("Twitter: ") && user.shares.get(0).contains(campaign.shortUrl + "/6"));
    }

    // Rules the calls rest on.

    @Test
    public void aChangedApiKeyWipesTheStoredStateSoTheDeviceRegistersAgain() throws Exception {
        // Two starts with the same preferences register only once; changing the API key in the
        // metadata makes the next start register again, so the count becomes 2.
        init(vm);
        vm = device("device-a", false);
        init(vm);
        assertEquals(1, server.hits("register"));
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putString(AppUtils.META_API_KEY, "another-api-key");
        vm = device("device-a", false);
        init(vm);
        assertEquals(2, server.hits("register"));
    }

    @Test
    public void theSdkDisabledAnswerFailsLaterCallsWithoutSendingThem() throws Exception {
        // With the campaign inactive, init returns null and the disabled flag is stored. A second
        // init makes no further ri call, and fetchReferrals fails through its callback without
        // reaching getusercoupons.
        server.setCampaignActive(false);
        assertNull(init(vm));
        assertTrue(vm.prefs.isSdkDisabled());
        assertNull(init(vm));
        assertEquals(1, server.hits("ri"));
        AtomicReference<Object[]> coupons = new AtomicReference<>();
        vm.fetchReferrals((ok, list) -> coupons.set(new Object[]{ok, list}));
        assertEquals(false, result(coupons)[0]);
        assertEquals(0, server.hits("getusercoupons"));
    }

    @Test
    public void serverErrorsAreRetriedTwiceExceptForPostsThatDoNotAskForIt() throws Exception {
        // After two 503 answers and then success, ri is hit three times: once plus two retries.
        // getusercoupons is not retried after one 503, so it has one hit and a false result.
        server.failNext(2, 503);
        assertNotNull(init(vm));
        assertEquals(3, server.hits("ri"));
        server.failNext(1, 503);
        AtomicReference<Object[]> coupons = new AtomicReference<>();
        vm.fetchReferrals((ok, list) -> coupons.set(new Object[]{ok, list}));
        assertEquals(false, result(coupons)[0]);
        assertEquals(1, server.hits("getusercoupons"));
    }

    /** A registers; B opens A's link, installs, registers and signs up; back on A. Returns A. */
    private ReferralServer.User referredFriendSignsUp() throws Exception {
        init(vm);
        ReferralServer.User referrer = server.userByDevice("device-a");
        server.linkOpened(referrer.code, "device-b");
        ViralityManager friend = device("device-b", true);
        init(friend);
        friend.trackGrowthEvent("Signup", CampaignType.Word_of_Mouth);
        waitFor(() -> server.userByDevice("device-b").conversions.contains("Signup"));
        settle(friend);
        vm = device("device-a", true);
        init(vm);
        return referrer;
    }

    /** The app started anew on the device with that ANDROID_ID; wipe: a fresh install. */
    private ViralityManager device(String androidId, boolean wipe) throws Exception {
        // Clearing the SDK's preferences file makes the next getInstance act as a fresh install;
        // without a wipe the stored user key and the failed requests survive.
        if (wipe) app.getSharedPreferences("cyveria_user_details", 0).edit().clear().commit();
        resetSdk();
        // ANDROID_ID is how the server tells the devices apart in these tests.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return ViralityManager.getInstance(app);
    }

    /** Drops the SDK's singletons (they outlive a test's application otherwise). */
    private static void resetSdk() throws Exception {
        // Every static field whose type is its own class is set to null, which drops the cached
        // instance of each of the four classes; the two static flags on ViralityManager are reset
        // below.
        for (Class<?> type : new Class<?>[]{ViralityManager.class, UserPreferences.class, AppUtils.class, RequestQueue.class}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ViralityManager.resetting = ViralityManager.hasClickId = false;
    }

    /** The session info of a successful initialisation, or null; waits until the SDK is idle. */
    private static JSONObject init(ViralityManager manager) throws Exception {
        AtomicReference<Object[]> init = new AtomicReference<>();
        // Waits for the callback, then settles so that requests started by initialisation do not
        // overlap the next step.
        manager.startInitialization((valid, info) -> init.set(new Object[]{valid, info}));
        Object[] outcome = result(init);
        settle(manager);
        // outcome[0] is the success flag; a failed start yields null, which tests check with
        // assertNull.
        return (Boolean) outcome[0] ? (JSONObject) outcome[1] : null;
    }

    private static Campaign campaign(ViralityManager manager) throws Exception {
        AtomicReference<ArrayList<Campaign>> campaigns = new AtomicReference<>();
        manager.getCampaigns(CampaignType.Word_of_Mouth, (list, refresh) -> campaigns.set(list));
        return result(campaigns).get(0);
    }

    private static JSONObject attribution(ViralityManager manager) throws Exception {
        AtomicReference<JSONObject> attribution = new AtomicReference<>();
        manager.attributeUser(null, attribution::set);
        return result(attribution);
    }

    private static Object[] referral(ViralityManager manager, String code) throws Exception {
        AtomicReference<Object[]> referral = new AtomicReference<>();
        manager.applyReferralCode(code, (ok, info, error) -> referral.set(new Object[]{ok, info, error}));
        return result(referral);
    }

    /** Runs the main looper, where the SDK delivers its results, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each wait fails with "timed out" after 30 seconds. Between checks the main looper is
        // idled and the thread sleeps 10 ms so work on other threads can progress.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static <T> T result(AtomicReference<T> value) throws InterruptedException {
        // A callback that delivers null can never satisfy this wait and times out.
        waitFor(() -> value.get() != null);
        return value.get();
    }

    /** Waits until no request has been running for half a second (follow-up requests included). */
    private static void settle(ViralityManager manager) throws InterruptedException {
        int[] quiet = {0};
        // quiet counts consecutive checks with no runningRequest and goes back to zero when one
        // appears; more than 50 in a row is needed, at least about half a second at 10 ms per
        // check.
        waitFor(() -> (quiet[0] = manager.runningRequest == null ? quiet[0] + 1 : 0) > 50);
    }
}
