package com.cyveria;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.cyveria.SdkTypes.CampaignType;
import com.cyveria.SdkTypes.ShareChannel;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device and app details, keys from the app's manifest meta-data, and the helpers the requests
 * share: the wire encoding, campaign and action lookups, the failed-request store, time helpers,
 * referrer parsing and the saves of the user details the SDK reads back.
 */
public final class AppUtils {
    /** Manifest meta-data names of the keys. */
    static final String META_API_KEY = "com.cyveria.ApiKey", META_APP_KEY = "com.cyveria.AppKey",
            META_CLIENT_KEY = "com.cyveria.ClientKey", META_SHAKE = "com.cyveria.EnableShake";
    /** System property that, when set, replaces the scheme and host of the coded server URLs. */
    static final String SERVER_URL_PROPERTY = "referral.server.url";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static AppUtils instance;

    /** Shared formatter of the SDK's dates, e.g. "2024-01-31 18:05:09". */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private final Context context;

    private AppUtils(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    static synchronized AppUtils getInstance(Context context) {
        if (instance == null) {
            instance = new AppUtils(context);
        }
        return instance;
    }

//==============================================================================================
//  Keys and settings
//==============================================================================================

    /** The app's manifest meta-data, read on each use; empty when there is none. */
    private Bundle metaData() {
        Bundle data = null;
        try {
            data = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (Exception ignored) {
        }
        return data != null ? data : new Bundle();
    }

    final String getApiKey() {
        return metaData().getString(META_API_KEY);
    }

    final String getAppKey() {
        return metaData().getString(META_APP_KEY);
    }

    final String getClientKey() {
        return metaData().getString(META_CLIENT_KEY);
    }

    /** Debug mode: the shake gesture registers this device for debugging. */
    final boolean isShakeEnabled() {
        return metaData().getBoolean(META_SHAKE, false);
    }

    /**
     * Replaces the scheme and host of a coded server URL with the referral.server.url property,
     * keeping the path, e.g. "https://sdk.x/sdk/v2_0/register/k" with "http://127.0.0.1:8123"
     * gives "http://127.0.0.1:8123/sdk/v2_0/register/k". Unset, the URL stands.
     */
    static String serverUrl(String url) {
        String server = System.getProperty(SERVER_URL_PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
    }

//==============================================================================================
//  Wire encoding
//==============================================================================================

    /** Base64 (no line breaks) of the UTF-8 text; null stays null. */
    static String encode(String text) {
        return text == null ? null : Base64.encodeToString(text.getBytes(UTF8), Base64.NO_WRAP);
    }

    /** Reverses encode. */
    static String decode(String text) {
        return text == null ? null : new String(Base64.decode(text, Base64.NO_WRAP), UTF8);
    }

    static JSONArray getJsonArray(JSONObject object, String name) {
        return object.optJSONArray(name) != null ? object.optJSONArray(name) : new JSONArray();
    }

    static void log(String tag, String message) {
        Log.d(tag, message);
    }

//==============================================================================================
//  Device and app
//==============================================================================================

    final String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    static String getDeviceModel() {
        return Build.MODEL;
    }

    static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getOsName() {
        return "Android";
    }

    static String getUserAgent() {
        return System.getProperty("http.agent");
    }

    final int getDeviceWidth() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels;
    }

    final int getDeviceHeight() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.heightPixels;
    }

    final String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /** True when the app was updated after it was first installed. */
    final boolean isAppUpdate() {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.lastUpdateTime != info.firstInstallTime;
        } catch (Exception e) {
            return false;
        }
    }

    final boolean isDebuggable() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    final boolean isExistingUser() {
        return UserPreferences.getInstance(context).isExistingUser();
    }

    private NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    final boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /** The active network's type name, e.g. "WIFI" or "MOBILE", or null when offline. */
    final String getNetworkType() {
        NetworkInfo info = activeNetwork();
        return info == null ? null : info.getTypeName();
    }

    /** The first non-loopback IPv4 address with its last part masked, e.g. "10.0.2.x". */
    static String getMaskedIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        String ip = address.getHostAddress();
                        return ip.substring(0, ip.lastIndexOf('.') + 1) + "x";
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * The advertising id from Google Play services, when its client library answers; otherwise
     * null: there is no id.
     */
    final String fetchAdvertisingId() {
        try {
            Class<?> client = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Three 0/1 digits of emulator signs: generic fingerprint, emulator hardware, SDK model. */
    final String getEdc() {
        boolean generic = Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic");
        boolean hardware = "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE);
        boolean model = Build.MODEL != null && (Build.MODEL.contains("sdk") || Build.MODEL.contains("Emulator"));
        return "" + (generic ? 1 : 0) + (hardware ? 1 : 0) + (model ? 1 : 0);
    }

    static boolean hasRootBinary() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    static boolean hasRootApp() {
        return new File("/system/app/SuperSU.apk").exists() || new File("/system/app/Magisk.apk").exists();
    }

    static boolean hasMessagesApp(PackageManager pm) {
        try {
            pm.getPackageInfo(ShareChannel.Messages.packageName, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Facebook App Invites need the Facebook SDK in the app. */
    static boolean isAppInviteAvailable() {
        try {
            Class<?> dialog = Class.forName("com.facebook.share.widget.AppInviteDialog");
            return (Boolean) dialog.getMethod("canShow").invoke(null);
        } catch (Throwable e) {
            return false;
        }
    }

    static void sendAppInvite(String appLinkUrl, String previewImageUrl, Activity activity) {
        try {
            Class<?> builderClass = Class.forName("com.facebook.share.model.AppInviteContent$Builder");
            Object builder = builderClass.newInstance();
            builderClass.getMethod("setApplinkUrl", String.class).invoke(builder, appLinkUrl);
            if (previewImageUrl != null) {
                builderClass.getMethod("setPreviewImageUrl", String.class).invoke(builder, previewImageUrl);
            }
            Object content = builderClass.getMethod("build").invoke(builder);
            Class<?> dialog = Class.forName("com.facebook.share.widget.AppInviteDialog");
            dialog.getMethod("show", Activity.class, content.getClass()).invoke(null, activity, content);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    static void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

//==============================================================================================
//  Checks
//==============================================================================================

    /** A new attribution round is sent for a given referrer key, or when none was answered yet. */
    final boolean shouldAttribute(String referrerKey, UserPreferences prefs) {
        return !TextUtils.isEmpty(referrerKey) || prefs.getCheckAttributionResponse() == null;
    }

    /** The device profile is sent until one was recorded. */
    final boolean shouldFetchDevProfile(UserPreferences prefs) {
        return prefs.prefs.getString("dev_profile", null) == null;
    }

    /** A disabled SDK may try registering again once a day has passed since it was disabled. */
    static boolean canSendRegistration(UserPreferences prefs) {
        return System.currentTimeMillis() - prefs.prefs.getLong("sdk_disable_date", 0L) > SdkTypes.dayMillis;
    }

    /** A profile update needs a session and a registered user. */
    static boolean isValidUser(Session session, UserPreferences prefs) {
        return session != null && !TextUtils.isEmpty(prefs.getUserKey());
    }

//==============================================================================================
//  Campaign and action lookups
//==============================================================================================

    static Campaign findCampaign(CampaignType type, List<Campaign> campaigns) {
        if (type == null || campaigns == null) {
            return null;
        }
        for (Campaign campaign : campaigns) {
            if (campaign != null && type == campaign.growthHack) {
                return campaign;
            }
        }
        return null;
    }

    /** The CampaignType of that name, or null for an unknown one. */
    static CampaignType toCampaignType(String name) {
        for (CampaignType type : CampaignType.values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }

    static SocialActionInfo findAction(List<SocialActionInfo> actions, String actionName) {
        for (SocialActionInfo action : actions) {
            if (action.actionName != null && action.actionName.equalsIgnoreCase(actionName)) {
                return action;
            }
        }
        return null;
    }

    static boolean containsAction(List<SocialActionInfo> actions, String actionName) {
        return findAction(actions, actionName) != null;
    }

    /** The custom action with that id (a custom share target carries it as its actionId). */
    static SocialActionInfo findCustomAction(List<SocialActionInfo> actions, String actionId, boolean hasRewards) {
        for (SocialActionInfo action : actions) {
            if (action.isCustom && action.actionId != null && action.actionId.equals(actionId)) {
                return action;
            }
        }
        return null;
    }

    static String findActionId(List<SocialActionInfo> actions, ShareChannel channel) {
        SocialActionInfo action = findAction(actions, channel.name());
        return action == null ? null : action.actionId;
    }

    /** The channel name of the target for that package, or the package name itself. */
    static String findActionName(List<ShareTarget> targets, String packageName) {
        for (ShareTarget target : targets) {
            if (packageName.equals(target.packageName)) {
                return target.channelName;
            }
        }
        return packageName;
    }

//==============================================================================================
//  Failed requests, time and referrer
//==============================================================================================

    /**
     * Removes the stored failed request with that id. The kept ones are numbered by position again,
     * as saveFailedRequest numbers them, to match the queued replays that refreshQueuedRequests
     * moves down by one.
     */
    static void removeFailedRequest(UserPreferences prefs, int id) {
        try {
            JSONArray failed = new JSONArray(prefs.getFailedRequests());
            JSONArray kept = new JSONArray();
            boolean removed = false;
            for (int i = 0; i < failed.length(); i++) {
                JSONObject request = failed.getJSONObject(i);
                if (!removed && request.optInt("id", -1) == id) {
                    removed = true;
                } else {
                    kept.put(request.put("id", kept.length()));
                }
            }
            prefs.saveString("failed_requests", kept.toString());
        } catch (Exception ignored) {
        }
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static String formatDate(Date date) {
        return dateFormat.format(date);
    }

    static String currentTimestamp() {
        return formatDate(new Date());
    }

    /** Millis of a date written by formatDate; a malformed one throws. */
    static long parseTime(String date) throws java.text.ParseException {
        return dateFormat.parse(date).getTime();
    }

    /**
     * Install referrers are query strings (URL-encoded or not), e.g.
     * "referrer_key=K1&referral_code=BOB12&click_id=C9". Returns the referrer key (true) or the
     * referral code (false), or null.
     */
    static String parseReferrer(String referrer, boolean referrerKey) {
        return referrerParam(referrer, referrerKey ? "referrer_key" : "referral_code");
    }

    static String parseClickId(String referrer) {
        return referrerParam(referrer, "click_id");
    }

    private static String referrerParam(String referrer, String name) {
        if (referrer == null) {
            return null;
        }
        try {
            for (String pair : URLDecoder.decode(referrer, "UTF-8").split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    return pair.substring(eq + 1);
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

//==============================================================================================
//  Saved user details
//==============================================================================================

    /**
     * Stores the referrer, reward and campaign-colour details an answer carries, under the keys
     * ViralityManager.buildReferrerInfo reads (field names as it reports them). Absent fields keep
     * their stored values.
     */
    static void saveSession(UserPreferences prefs, JSONObject details) {
        String[][] strings = {{"referrerName", "referrer_name"}, {"growthhack", "growth_hack_type"},
                {"friendReward", "friend_reward"}, {"friendRewardUnit", "friend_reward_unit"},
                {"profileImage", "referrer_image_url"}, {"rewardType", "reward_type"},
                {"userEmail", "user_email"}, {"offerTitleColor", "offer_title_color"},
                {"offerDescriptionColor", "offer_desc_color"}, {"campaignBGColor", "campaign_bg_color"},
                {"friendRewardEvent", "friend_reward_event"}, {"friendIncentiveDesc", "friend_incentive_desc"},
                {"welcomeMessage", "welcome_message"}, {"attributionSetting", "attribution_setting"}};
        for (String[] field : strings) {
            if (details.has(field[0]) && !details.isNull(field[0])) {
                prefs.saveString(field[1], details.optString(field[0]));
            }
        }
        String[][] flags = {{"hasReferrer", "is_referred_user"}, {"isReferrerConfirmed", "is_attribution_confirmed"},
                {"isExistingUser", "is_existing_user"}};
        for (String[] field : flags) {
            if (details.has(field[0])) {
                prefs.saveBoolean(field[1], details.optBoolean(field[0]));
            }
        }
    }

    /**
     * Stores user details: merged into the "app_user_info" object, and the referrer details among
     * them through saveSession.
     */
    static void saveUserInfo(UserPreferences prefs, JSONObject userInfo) {
        mergeAppUserInfo(prefs, userInfo);
        saveSession(prefs, userInfo);
    }

    /** Keeps the profile the server accepted in "app_user_info". */
    final void saveProfile(JSONObject profile, UserPreferences prefs) {
        mergeAppUserInfo(prefs, profile);
    }

    private static void mergeAppUserInfo(UserPreferences prefs, JSONObject fields) {
        try {
            String stored = prefs.getAppUserInfo();
            JSONObject info = stored == null ? new JSONObject() : new JSONObject(stored);
            Iterator<String> keys = fields.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                info.put(key, fields.get(key));
            }
            prefs.saveString("app_user_info", info.toString());
        } catch (Exception ignored) {
        }
    }

    /** Keeps the last product attribution answer; UserPreferences.getProductReferrer reads it. */
    final void saveAttributionResponse(UserPreferences prefs, JSONObject response) {
        prefs.saveString("product_referrer", response.toString());
    }

    /** Adds a product-sharing short code to the "ps_attribution_list" array, once. */
    static void saveProductAttribution(UserPreferences prefs, String shortCode) {
        if (shortCode == null) {
            return;
        }
        try {
            String stored = prefs.getPsAttributionList();
            JSONArray list = stored == null ? new JSONArray() : new JSONArray(stored);
            for (int i = 0; i < list.length(); i++) {
                if (shortCode.equals(list.optString(i))) {
                    return;
                }
            }
            prefs.saveString("ps_attribution_list", list.put(shortCode).toString());
        } catch (Exception ignored) {
        }
    }
}
