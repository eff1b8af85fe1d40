/*
 * Stand-in for the referral service's HTTP API: the sdk., ri. and stats. hosts that the referral
 * SDK (com.cyveria) calls. It is not served here, so this small server on 127.0.0.1 answers the same
 * paths (/sdk/v2_0/<endpoint>/<appKey>, /RI.svc/v2/RI/<appKey>) from what it receives and a small
 * in-memory state: users (one per device id) with their keys and referral codes, one Word_of_Mouth
 * campaign with its share actions, who referred whom, conversions and the rewards they earn, reward
 * pools and the coupons redeemed from them. Point the SDK at it with the system property
 * referral.server.url = url(). Wire encoding as the SDK's: Base64 of the UTF-8 text for the encoded
 * fields (unqkey, keydid, keylid, keyuid, udls, shareMessage; welcomeMessage, campaign texts, terms).
 * Campaign rule: when a referred user converts with the event "Signup", the referrer earns 50 Points
 * and the friend 10.
 */
package com.cyveria.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Answers referral API requests on the loopback address from in-memory state. handle takes the
 * path segment after v2_0 or v2 as the endpoint and counts it in hits. Under the instance lock it
 * either spends one queued failNext failure or parses a POST body as JSON and passes it to answer,
 * where a null result gives 404 and any exception 500. The ri, register and attribution endpoints
 * work without a user, while every other endpoint needs a userkey that register returned.
 * linkOpened must come before register for a click to attribute the new user, and one counter,
 * seq, numbers click ids, reward ids, coupon codes and stats ids.
 */
public final class ReferralServer {
    public static final String CAMPAIGN_ID = "101", EVENT = "Signup", UNIT = "Points";
    public static final int REFERRER_REWARD = 50, FRIEND_REWARD = 10;
    /** Share actions of the campaign: id, name, display name, share image (Twitter only). */
    private static final String[][] ACTIONS = {{"1", "CustomLink", "Copy link"}, {"2", "WhatsApp", "WhatsApp"},
            {"3", "Messaging", "SMS"}, {"4", "Mail", "Email"}, {"5", "InviteContacts", "Contacts"},
            {"6", "Twitter", "Twitter", "metro_share.png"}};
    /** Reward pools: id, name, cost in Points. */
    private static final String[][] POOLS = {{"RECHARGE50", "Metro card recharge Rs 50", "50"}};

    /** One registered install, known by its device id. */
    public static final class User {
        public final String key, deviceId;
        public String name, email, phone, city, code, pushToken;
        public User referrer;
        public boolean rewarded, debug;
        public int earned, redeemed;
        public JSONObject device = new JSONObject();
        public final List<String> conversions = new ArrayList<>(), shares = new ArrayList<>();
        public final List<JSONObject> coupons = new ArrayList<>();

        User(String key, String deviceId) {
            this.key = key;
            this.deviceId = deviceId;
        }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    /** Share links opened before an install: click id and device id to the link owner. */
    private final Map<String, User> clicks = new HashMap<>(), deviceClicks = new HashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private boolean campaignActive = true;
    /** The app's attribution setting on the service: "1" welcomes every new user, "0" only referred ones. */
    private String attributionSetting = "1";
    private int failures, failStatus, seq;
    private HttpServer http;
    private int port;

    /** Starts (or restarts, keeping the state) on the port; 0 takes any free port. */
    public synchronized ReferralServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
        return this;
    }

    /** Stops outside the lock, so that a request being answered can finish. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = http;
            http = null;
        }
        if (running != null) running.stop(0);
    }

    public int port() {
        return port;
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /**
     * A friend opened referralCode's share link on this device; returns the click id, which the
     * install referrer carries (referrer key, click id). The service matches the install later.
     */
    public synchronized String linkOpened(String referralCode, String deviceId) {
        String clickId = "C" + (1000 + ++seq);
        clicks.put(clickId, byCode(referralCode));
        deviceClicks.put(deviceId, byCode(referralCode));
        return clickId;
    }

    /** An inactive campaign makes the RI check answer "no campaign, disable the SDK". */
    public synchronized void setCampaignActive(boolean active) {
        campaignActive = active;
    }

    public synchronized void setAttributionSetting(String setting) {
        attributionSetting = setting;
    }

    /** The next count requests answer with this HTTP status (an overloaded service). */
    public synchronized void failNext(int count, int status) {
        failures = count;
        failStatus = status;
    }

    public synchronized int hits(String endpoint) {
        return hits.containsKey(endpoint) ? hits.get(endpoint) : 0;
    }

    public synchronized User user(String key) {
        return users.get(key);
    }

    public synchronized User userByDevice(String deviceId) {
        for (User u : users.values()) if (u.deviceId.equals(deviceId)) return u;
        return null;
    }

    private User byCode(String code) {
        for (User u : users.values()) if (u.code.equalsIgnoreCase(code)) return u;
        return null;
    }

    private void handle(HttpExchange ex) throws IOException {
        List<String> parts = Arrays.asList(ex.getRequestURI().getPath().split("/"));
        int i = parts.indexOf("v2_0") >= 0 ? parts.indexOf("v2_0") : parts.indexOf("v2");
        String endpoint = i >= 0 && i + 1 < parts.size() ? parts.get(i + 1).toLowerCase() : "";
        int status = 200;
        String out;
        synchronized (this) {
            hits.merge(endpoint, 1, Integer::sum);
            try {
                if (failures > 0) {
                    failures--;
                    status = failStatus;
                    out = "{}";
                } else {
                    JSONObject in = "POST".equals(ex.getRequestMethod()) ? new JSONObject(read(ex.getRequestBody())) : new JSONObject();
                    JSONObject answer = answer(endpoint, in);
                    status = answer == null ? 404 : 200;
                    out = answer == null ? "{}" : answer.toString();
                }
            } catch (Exception e) {
                status = 500;
                out = "{}";
            }
        }
        byte[] body = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.getResponseHeaders().set("x-version-av1.1", "1.1");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private JSONObject answer(String endpoint, JSONObject in) throws JSONException {
        User u = users.get(in.optString("userkey"));
        switch (endpoint) {
            case "ri":
                return result(campaignActive, "You have no active campaigns at this moment.").put("disablesdk", !campaignActive);
            case "register": {
                JSONObject unq = decodeJson(in.optString("unqkey")), loc = decodeJson(in.optString("keylid"));
                String deviceId = unq.optString("deviceId");
                User user = userByDevice(deviceId);
                boolean existing = user != null || in.optBoolean("isExistingUser");
                if (user == null) {
                    user = new User(UUID.randomUUID().toString().replace("-", ""), deviceId);
                    user.name = unq.optString("name", null);
                    user.email = unq.optString("EmailId", null);
                    user.code = newCode(user.name);
                    user.referrer = referrerOf(in.optString("ReferrerKey"), deviceId, in.optString("ReferrerCode"));
                    users.put(user.key, user);
                }
                user.phone = loc.optString("Phone", user.phone);
                user.pushToken = in.optString("pushDeviceToken", user.pushToken);
                return referral(user.referrer).put("userKey", user.key).put("isExistingUser", existing)
                        .put("isReferrerConfirmed", user.referrer != null);
            }
            case "checkforattribution": {
                String deviceId = decodeJson(in.optString("unqkey")).optString("deviceId");
                User known = userByDevice(deviceId);
                User r = known != null ? known.referrer : referrerOf(in.optString("referrerKey"), deviceId, in.optString("referrerCode"));
                return referral(r).put("isExistingUser", known != null).put("welcomeMessage",
                        enc(r == null ? "" : "Your friend " + (r.name != null ? r.name : r.code) + " has invited you to the Hyderabad Metro app!"));
            }
            case "recordproductattribution": {
                User r = clicks.get(in.optString("clickid"));
                return r == null ? result(false, "Unknown click.") : referral(r).put("clickId", in.optString("clickid"));
            }
        }
        if (u == null) return result(false, "Unknown user key.");
        switch (endpoint) {
            case "setclickid":
            case "setreferrercode": {
                User r = endpoint.equals("setclickid") ? clicks.get(in.optString("ReferrerKey")) : byCode(in.optString("ReferrerCode"));
                String error = r == null ? "Invalid referral code." : r == u ? "Own referral code can't be applied."
                        : u.referrer != null ? "User already attributed." : null;
                if (error != null) return result(false, error);
                u.referrer = r;
                return referral(r).put("isReferrerConfirmed", true);
            }
            case "getcampaign":
                return result(true, null).put("whiteLabel", "True")
                        .put("currentCampaigns", new JSONArray(campaignActive ? "[{\"campaignId\":\"" + CAMPAIGN_ID + "\",\"growthHackType\":\"Word_of_Mouth\"}]" : "[]"))
                        .put("campaignData", new JSONArray().put(campaign(u)));
            case "campaignterms":
                return !CAMPAIGN_ID.equals(in.optString("campaignid")) ? new JSONObject().put("success", false)
                        : result(true, null).put("Message", enc("Share your code " + u.code + ". You earn " + REFERRER_REWARD + " " + UNIT
                        + " when a friend you invited signs up, and your friend earns " + FRIEND_REWARD + " " + UNIT + "."));
            case "customizereferralcode": {
                String tag = in.optString("customUrlTag");
                if (tag.isEmpty() || (byCode(tag) != null && byCode(tag) != u)) return result(false, "Referral code is taken.");
                u.code = tag;
                return result(true, null);
            }
            case "saveconversionevent": {
                String event = in.optString("eventName");
                u.conversions.add(event);
                JSONArray conversions = new JSONArray();
                if (u.referrer != null && !u.rewarded && EVENT.equalsIgnoreCase(event)) {
                    u.rewarded = true;
                    u.referrer.earned += REFERRER_REWARD;
                    u.earned += FRIEND_REWARD;
                    conversions.put(new JSONObject().put("user", reward(u.referrer, REFERRER_REWARD)).put("friend", reward(u, FRIEND_REWARD)));
                }
                return result(true, null).put("conversions", conversions);
            }
            case "getuserbalance":
                return result(true, null).put("userbalance", new JSONObject().put("total", u.earned).put("redeemed", u.redeemed)
                        .put("available", u.earned - u.redeemed).put("unit", UNIT));
            case "getcouponpools": {
                JSONArray pools = new JSONArray();
                for (String[] p : POOLS) pools.put(new JSONObject().put("poolId", p[0]).put("name", p[1]).put("cost", Integer.parseInt(p[2])).put("unit", UNIT));
                return result(true, null).put("pools", pools).put("available", u.earned - u.redeemed);
            }
            case "redeemrewards": {
                String[] pool = null;
                for (String[] p : POOLS) if (p[0].equals(in.optString("poolId"))) pool = p;
                if (pool == null) return result(false, "Invalid pool id.");
                int cost = Integer.parseInt(pool[2]);
                if (u.earned - u.redeemed < cost) return result(false, "Not enough balance to redeem.");
                u.redeemed += cost;
                u.coupons.add(new JSONObject().put("poolId", pool[0]).put("name", pool[1]).put("couponCode", "MTR" + (1000 + ++seq)).put("value", cost));
                return result(true, null);
            }
            case "getusercoupons":
                return result(true, null).put("coupons", new JSONArray(u.coupons));
            case "getfriendslist": {
                List<User> friends = new ArrayList<>();
                for (User f : users.values()) if (f.referrer == u) friends.add(f);
                int size = Math.max(in.optInt("pagesize"), 1), from = Math.max(in.optInt("pageindex") - 1, 0) * size;
                JSONArray page = new JSONArray();
                for (User f : friends.subList(Math.min(from, friends.size()), Math.min(from + size, friends.size())))
                    page.put(new JSONObject().put("name", f.name).put("email", f.email).put("converted", f.rewarded).put("reward", f.rewarded ? REFERRER_REWARD : 0));
                return result(true, null).put("friends", page).put("totalCount", friends.size());
            }
            case "recordsocialactions":
            case "recordproductshares": {
                String id = in.optString("socialActionId"), name = id;
                for (String[] a : ACTIONS) if (a[0].equals(id)) name = a[1];
                u.shares.add(name + ": " + (endpoint.equals("recordsocialactions") ? dec(in.optString("shareMessage")) : in.optString("shareMessage")));
                return result(true, null);
            }
            case "updateappuserinfo": {
                JSONObject uid = decodeJson(in.optString("keyuid")), loc = decodeJson(in.optString("keylid"));
                u.name = uid.has("AppUserName") ? dec(uid.getString("AppUserName")) : u.name;
                u.email = uid.optString("EmailId", u.email);
                u.phone = uid.optString("Phone", u.phone);
                u.city = loc.optString("city", u.city);
                u.pushToken = in.optString("pushDeviceToken", u.pushToken);
                return result(true, null);
            }
            case "recorddevprofile":
            case "recordappuserstats":
                u.device = decodeJson(in.optString("udls"));
                return result(true, null);
            case "debugregister":
                u.debug = true;
                return result(true, null);
            case "recordimpressionsclicks":
                return result(true, null).put("statsId", String.valueOf(++seq));
            default:
                return null;
        }
    }

    /** The referrer: owner of the clicked link (by click id, else by device), else owner of the code sent. */
    private User referrerOf(String clickId, String deviceId, String code) {
        return clicks.containsKey(clickId) ? clicks.get(clickId) : deviceClicks.containsKey(deviceId) ? deviceClicks.get(deviceId) : byCode(code);
    }

    private static JSONObject result(boolean success, String error) throws JSONException {
        return new JSONObject().put("success", success).put("Message", success ? "Success" : error);
    }

    /** The referral details of a user referred by r (none when r is null). */
    private JSONObject referral(User r) throws JSONException {
        return result(true, null).put("hasReferrer", r != null).put("isReferrerConfirmed", false)
                .put("referrerCode", r == null ? "" : r.code).put("referrerName", r == null ? "" : r.name != null ? r.name : r.code)
                .put("attributionSetting", attributionSetting).put("growthhack", "Word_of_Mouth").put("rewardType", "2")
                .put("friendReward", String.valueOf(FRIEND_REWARD)).put("friendRewardUnit", UNIT).put("friendRewardEvent", EVENT);
    }

    private JSONObject reward(User to, int amount) throws JSONException {
        return new JSONObject().put("rewarddtlid", ++seq).put("userkey", to.key).put("amount", amount).put("unit", UNIT);
    }

    /** The campaign's details for this user: share path = the user's code + "-WM". */
    private static JSONObject campaign(User u) throws JSONException {
        JSONArray actions = new JSONArray();
        for (String[] a : ACTIONS)
            actions.put(new JSONObject().put("socialActionId", a[0]).put("socialActionName", a[1]).put("displayName", a[2])
                    .put("displayOrder", a[0]).put("shareMessageType", 1).put("shareImageUrl", a.length > 3 ? a[3] : "No-Image.png")
                    .put("shareTitle", enc("Hyderabad Metro timings"))
                    .put("shareMessage", enc("Plan your metro rides with the Hyderabad Metro app. Use my code SHARE_CODE at SHARE_URL")));
        return new JSONObject().put("campaignId", CAMPAIGN_ID).put("campaignName", enc("Invite friends")).put("growthHackType", "Word_of_Mouth")
                .put("campaignImage", "No-Image.png").put("resourcepath", "").put("offerTitle", enc("Invite friends, earn Points"))
                .put("offerDescription", enc("You get " + REFERRER_REWARD + " " + UNIT + " for each friend who signs up."))
                .put("offerTitleColor", "#FFFFFF").put("offerDescriptionColor", "#EEEEEE").put("campaignBGColor", "#D32F2F")
                .put("launchMessage", enc("Invite your friends")).put("launchIconId", "1").put("launchBGColor", "#D32F2F")
                .put("launchMsgColor", "#FFFFFF").put("launchButtonBGColor", "#1976D2").put("launchButtonText", enc("Invite"))
                .put("launchButtonTextColor", "#FFFFFF").put("userWillChoose", "false").put("customDomain", "")
                .put("remindButtonText", enc("Remind me later")).put("enableMini", "False").put("enablePopup", "False")
                .put("lastModifiedDate", "2017-01-01 00:00:00").put("shortCode", u.code + "-WM").put("referralCode", u.code)
                .put("rewardType", "2").put("socialActions", actions).put("campaignUserTargettingDetails", new JSONArray());
    }

    /** Letters and digits of the name (at most 6, upper case) or "USER", then a number. */
    private String newCode(String name) {
        String base = name == null ? "" : name.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
        base = base.isEmpty() ? "USER" : base.substring(0, Math.min(6, base.length()));
        int n = users.size() + 1;
        while (byCode(base + n) != null) n++;
        return base + n;
    }

    static String enc(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Decodes Base64 text; text that is not Base64 is taken as it is. */
    static String dec(String text) {
        try {
            return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static JSONObject decodeJson(String text) {
        try {
            return new JSONObject(dec(text));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }
}
