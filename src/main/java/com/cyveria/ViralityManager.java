/*
 * Runs the client side of a referral and sharing service through one lazily created shared
 * instance that holds campaign data, one-shot result listeners and a queue of server requests.
 * Public calls check their input and keep the caller's listener. Unless an equal request is
 * already queued or running, they add a request through dispatch and then call
 * processRequestQueue, which starts at most one RequestTask at a time. When a task ends, the
 * request's onSuccess or onFailure receives the instance and the next queued request is started;
 * the notify methods each hand a result to their listener once and then drop it. Campaigns are
 * rebuilt from stored JSON and matched against installed apps that accept a text share, and
 * shareWithTarget turns a chosen target into a share intent and then reports the share. Session
 * setup starts in startInitialization; processRequestQueue re-runs it only after that call has set
 * awaitingInit.
 */
package com.cyveria;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.cyveria.SdkTypes.CampaignType;
import com.cyveria.SdkTypes.RequestType;
import com.cyveria.SdkTypes.ShareChannel;

import java.io.File;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViralityManager {
    /**
     * Preference key holding the API key seen at the last session start; initSession compares the
     * current key with it to decide whether all stored state must be wiped.
     */
    private static final String KEY_STORED_API_KEY = "api_key";
    /**
     * Created on first use by createInstance and handed to every request's onSuccess and
     * onFailure, so requests act on this same shared state.
     */
    private static ViralityManager myInstance;
    /**
     * Created lazily by getThreadPool; sendUserStats and sendDevProfile build their requests on
     * it, off the UI thread.
     */
    private static ExecutorService sExecutorService;

    /** Request currently being sent */
    protected com.cyveria.BaseRequest runningRequest;
    protected String statsId;
    /**
     * Read by resumePendingEvent and set back to false when the API key changes.
     */
    protected boolean initialized = false;
    /**
     * Campaign type filter for the next deliverCampaigns call; null means every campaign, and
     * deliverCampaigns resets it to null after serving a listener.
     */
    CampaignType growthHack;
    /**
     * Short code used by recordProductAttribution; it is cleared there once the attribution is
     * saved and on an API key change.
     */
    String campaignShortCode;
    /**
     * Filled only by loadCampaigns and emptied on an API key change; share, trackSocialShare and
     * deliverCampaigns look campaigns up here, so before loading they find nothing.
     */
    protected ArrayList<Campaign> campaigns = new ArrayList<>();
    /**
     * Set when initSession queues the INIT campaign request and cleared by notifyInitResult; while
     * it is true initSession does nothing, so a second start cannot queue a second INIT request.
     */
    protected boolean launchInProgress = false;
    /**
     * hasClickId: the stored referrer carried a click id.
     * resetting: stored state is being wiped after the API key changed.
     */
    static boolean hasClickId, resetting;
    ApiRequest pendingRequest;
    /** Set while every queued request is being failed. */
    boolean dispatching;
    /** Set once startInitialization() has been called. */
    boolean awaitingInit;
    /**
     * Recreated together with the instance in createInstance; its cache maps a custom action name
     * to JSON settings (pkg_name, cls_name, is_custom_impl, icon_id) that getShareTargets reads.
     */
    static ConfigState actionRegistry;
    private Session pendingSession;
    /**
     * Timestamp of the last built event, used by buildEventParams to keep back-to-back tskey
     * values apart.
     */
    private long lastTimestamp;
    private com.cyveria.AppUtils utils;
    private com.cyveria.RequestQueue requestQueue;
    private com.cyveria.HttpRequestExecutor networkClient;
    private Marker pendingAction;
    private MarkerKind dataListener;
    private StatusCallback statusListener;
    private InitCallback initListener;
    private ReferralCallback referralListener;
    private BalanceListener balanceListener;
    private CampaignsCallback campaignsListener;
    private ArrayCallback arrayListener;
    private StringCallback stringListener;
    private AttributionCallback attributionListener;
    private BooleanCallback boolListener;
    private ProductMarker productListener;
    private AttributionMarker recordListener;
    private ClearListener pendingListener;
    private ConfigCallback configListener;
    private JsonCallback jsonListener;
    private Context appContext;
    public com.cyveria.UserPreferences prefs;

    /**
     * Keeps only the application context, so the long-lived instance does not hold on to an
     * Activity; reached only through createInstance.
     */
    private ViralityManager(Context context) {
        appContext = context.getApplicationContext();
        utils = com.cyveria.AppUtils.getInstance(appContext);
        prefs = UserPreferences.getInstance(appContext);
        requestQueue = com.cyveria.RequestQueue.getInstance(appContext);
        networkClient = new HttpRequestExecutor(appContext);
    }

    /**
     * Returns the displayOrder of the matching action, or 1000 when nothing matches so the target
     * sorts after the configured ones. With a package name, it matches the ShareChannel name of
     * that package. Without one, it matches a custom action whose actionName equals customActionId
     * ignoring case. Any exception thrown during the lookup also yields 1000.
     */
    private static int getSocialActionOrder(List<SocialActionInfo> socialActionInfoList, String packageName, String customActionId) {
        int socialPosition = 1000;
        try {
            if (packageName != null) {
                // The Messages package is looked up as the Messaging channel, so both messaging
                // apps take the Messaging action's display order.
                if (packageName.equals(ShareChannel.Messages.packageName)) {
                    packageName = ShareChannel.Messaging.packageName;
                }
            }
            for (int i = 0; i < socialActionInfoList.size(); i++) {
                SocialActionInfo socialActionInfo = socialActionInfoList.get(i);
                if (packageName != null) {
                    ShareChannel shareChannel = ShareChannel.fromPackageName(packageName);
                    if (socialActionInfo.actionName.equalsIgnoreCase(shareChannel.name())) {
                        return socialActionInfoList.get(i).displayOrder;
                    }
                } else if (customActionId != null && socialActionInfo.isCustom && socialActionInfo.actionName.equalsIgnoreCase(customActionId))
                    return socialActionInfo.displayOrder;
            }
        } catch (Exception ignored) {
        }
        return socialPosition;
    }

    private Uri buildFileUri(String path, String fileProvider) {
        Uri uri = null;
        try {
            File packagePath = new File(path);
            Class<?> cls = Class.forName("android.support.v4.content.FileProvider");
            Method m = cls.getMethod("getUriForFile", Context.class, String.class, File.class);
            uri = (Uri) m.invoke(null, appContext, fileProvider, packagePath);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return uri;
    }

    /**
     * Returns the shared manager, creating it on first use.
     *
     * @param context Context of your application
     */
    public static ViralityManager getInstance(Context context) {
        return createInstance(context);
    }

    /**
     * Builds one SocialActionInfo for each JSON element; every listed key is read with getString
     * or getInt, which throw when a key is absent. socialActions is assigned only after the whole
     * array parsed, so any failure leaves that field as it was and still returns the campaign.
     */
    private static Campaign parseSocialActions(Campaign currentCampaign, JSONArray jsonArray, String shortCode, String baseUrl) {
        ArrayList<SocialActionInfo> actionInfoList = new ArrayList<>();
        try {
            JSONObject jsonObject;
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                SocialActionInfo socialInfo = new SocialActionInfo();
                socialInfo.actionId = jsonObject.getString("socialActionId");
                socialInfo.shareMessage = com.cyveria.AppUtils.decode(jsonObject.getString("shareMessage"));
                socialInfo.actionName = jsonObject.getString("socialActionName");
                socialInfo.displayName = jsonObject.getString("displayName");
                socialInfo.shareTitle = com.cyveria.AppUtils.decode(jsonObject.getString("shareTitle"));
                socialInfo.imageUrl = jsonObject.getString("shareImageUrl");
                socialInfo.displayOrder = Integer.parseInt(jsonObject.getString("displayOrder"));
                // The share link is baseUrl, then the short code, a slash and the action id; with
                // short code abc and action id 7, the link ends in abc/7.
                socialInfo.shareUrl = baseUrl + shortCode + "/" + socialInfo.actionId;
                socialInfo.messageType = jsonObject.getInt("shareMessageType");

                // The text null and No-Image.png are both treated as no image, so later code can
                // test imageUrl with isEmpty alone.
                if (socialInfo.imageUrl == null || socialInfo.imageUrl.equals("null") || socialInfo.imageUrl.equals("No-Image.png"))
                    socialInfo.imageUrl = null;
                // Action ids above 1000 are custom actions
                if (!TextUtils.isEmpty(socialInfo.actionId) && Integer.parseInt(socialInfo.actionId) > 1000) {
                    socialInfo.isCustom = true;
                }
                actionInfoList.add(socialInfo);

                // Adding GMail as separate action for Mail if available
                if (socialInfo.actionName.equalsIgnoreCase(ShareChannel.Mail.toString())) {
                    SocialActionInfo gmailAction = new SocialActionInfo();
                    gmailAction.actionName = gmailAction.displayName = ShareChannel.GMail.toString();
                    gmailAction.actionId = socialInfo.actionId;
                    gmailAction.shareMessage = socialInfo.shareMessage;
                    gmailAction.shareTitle = socialInfo.shareTitle;
                    gmailAction.imageUrl = socialInfo.imageUrl;
                    gmailAction.displayOrder = socialInfo.displayOrder;
                    gmailAction.shareUrl = socialInfo.shareUrl;
                    gmailAction.messageType = socialInfo.messageType;
                    actionInfoList.add(gmailAction);
                }

                // hasCustomLink later lets getShareTargets offer apps beyond the configured
                // channels.
                if (socialInfo.actionName.equalsIgnoreCase(ShareChannel.CustomLink.toString())) {
                    if (socialInfo.actionId != null) {
                        currentCampaign.hasCustomLink = true;
                    }
                }
            }
            currentCampaign.socialActions = actionInfoList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentCampaign;
    }

    /**
     * Finds the campaign of the given type.
     *
     * @param type  {@link com.cyveria.SdkTypes.CampaignType}
     * @param hacks Collection of {@link Campaign}
     * @return {@link Campaign} for the given params
     */
    public static Campaign findCampaignByHack(CampaignType type, ArrayList<Campaign> hacks) {
        return com.cyveria.AppUtils.findCampaign(type, hacks);
    }

    /**
     * Copies the five known targeting rules into string fields of the campaign, matching names
     * ignoring case and ignoring unknown names. An exception stops the loop but keeps the fields
     * already set.
     */
    private static Campaign parseTargeting(JSONArray jsonArray, Campaign campaign) {
        JSONObject jsonObject;
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                String targetName = jsonObject.getString("targetName");
                String targetValue = jsonObject.getString("targetValue");
                if (targetName.equalsIgnoreCase("Days_After_launch"))
                    campaign.daysAfterLaunch = targetValue;
                if (targetName.equalsIgnoreCase("Number_of_Launches"))
                    campaign.launchCount = targetValue;
                if (targetName.equalsIgnoreCase("For_Every_NDays"))
                    campaign.everyNDays = targetValue;
                if (targetName.equalsIgnoreCase("On_RemindMeLater"))
                    campaign.remindMeLater = targetValue;
                if (targetName.equalsIgnoreCase("Show_Campaign_For"))
                    campaign.showCampaignFor = targetValue;
            }
        } catch (Exception ignored) {
        }
        return campaign;
    }

    /**
     * Returns the id of the first custom action whose name equals actionName ignoring case, or
     * null when actionName is null or nothing matches.
     */
    private static String findCustomActionId(List<SocialActionInfo> socialActionInfoList, String actionName) {
        try {
            SocialActionInfo socialActionInfo;
            for (int i = 0; i < socialActionInfoList.size(); i++) {
                socialActionInfo = socialActionInfoList.get(i);
                if (actionName != null) {
                    if (socialActionInfo.isCustom) {
                        if (socialActionInfo.actionName.equalsIgnoreCase(actionName)) {
                            return socialActionInfo.actionId;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Lists every activity that accepts a text/plain ACTION_SEND and turns the wanted ones into
     * ShareTargets with the given tint color. Channels configured in the campaign form
     * socialPackageList, and every other ShareChannel package forms nonSocialPackage. Each
     * activity is first tried against the custom registry and otherwise against the channel rules.
     * An exception outside the inner try blocks ends the method and returns what was collected so
     * far, unsorted.
     */
    private ArrayList<ShareTarget> getShareTargets(List<SocialActionInfo> socActionList, int color, boolean hasCustomLink) {
        ArrayList<ShareTarget> targets = new ArrayList<>();
        try {
            PackageManager pManager = appContext.getPackageManager();
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            List<ResolveInfo> resInfo = pManager.queryIntentActivities(shareIntent, 0);
            String fbPackage = ShareChannel.Facebook.packageName;

            List<String> socialPackageList = new ArrayList<String>();
            try {
                for (int i = 0; i < socActionList.size(); i++) {
                    SocialActionInfo socialActionInfo = socActionList.get(i);
                    // A custom action whose registry entry has is_custom_impl becomes a target
                    // with the registry icon and no package or class, so it does not depend on any
                    // installed app.
                    if (socialActionInfo.isCustom) {
                        for (Map.Entry<String, JSONObject> entry : actionRegistry.cache.entrySet()) {
                            JSONObject p = entry.getValue();
                            String actionName = entry.getKey();
                            if (actionName.equalsIgnoreCase(socialActionInfo.actionName)) {
                                if (p.optBoolean("is_custom_impl")) {
                                    targets.add(new ShareTarget(p.optInt("icon_id"), socialActionInfo.actionName, null, null, socialActionInfo.actionId, socialActionInfo.displayOrder, color, true));
                                    break;
                                }
                            }
                        }
                    } else {
                        ShareChannel shareChannel = ShareChannel.fromName(socialActionInfo.actionName);
                        socialPackageList.add(shareChannel.packageName);
                        // When a separate messages app is installed, the Messaging action also
                        // admits its package, so both apps can be offered.
                        if (socialActionInfo.actionName.equals("Messaging") && com.cyveria.AppUtils.hasMessagesApp(pManager)) {
                            socialPackageList.add(ShareChannel.Messages.packageName);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Known channels the campaign did not configure; they are held back even when a custom
            // link opens the list to other apps.
            List<String> nonSocialPackage = new ArrayList<String>();
            for (ShareChannel shareChannel : ShareChannel.values()) {
                if (!socialPackageList.contains(shareChannel.packageName)) {
                    nonSocialPackage.add(shareChannel.packageName);
                }
            }

            for (ResolveInfo info : resInfo) {
                String packageName = info.activityInfo.packageName;
                String className = info.activityInfo.name;
                CharSequence label = info.loadLabel(pManager);
                int iconId = info.getIconResource();

                boolean foundCustom = false;
                // A registry entry matches when it names a package, is not custom-implemented, is
                // listed in the campaign, has this package and either no class or this class, and
                // the package is not an unconfigured known channel. The first match wins and skips
                // the channel rules below, so the activity is not added twice.
                if (!socialPackageList.contains(packageName)) {
                    for (Map.Entry<String, JSONObject> entry : actionRegistry.cache.entrySet()) {
                        JSONObject customChannel = entry.getValue();
                        if (!customChannel.optString("pkg_name").equals("")) {
                            String customPackageName = customChannel.optString("pkg_name");
                            String customClassName = customChannel.optString("cls_name");
                            if (!customChannel.optBoolean("is_custom_impl")) {
                                if (com.cyveria.AppUtils.containsAction(socActionList, entry.getKey())) {
                                    if (customPackageName.equals(packageName)) {
                                        if (customClassName.equals("") || customClassName.equalsIgnoreCase(className)) {
                                            if (!nonSocialPackage.contains(packageName)) {
                                                targets.add(new ShareTarget(iconId, label.toString(), packageName, className, findCustomActionId(socActionList, entry.getKey()), getSocialActionOrder(socActionList, null, entry.getKey()), color, true));
                                                foundCustom = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (foundCustom) {
                    continue;
                }
                // When findPackage gives a label, only the activity with that label (ignoring
                // case) is taken, so an app with several share activities adds just one.
                String requiredLabel = com.cyveria.SdkTypes.findPackage(socActionList, packageName);
                // With a custom link, any app that is not an unconfigured known channel is
                // admitted, and unconfigured apps get order 1000. Without it, only configured
                // channels pass; for example, an unknown note-taking app is listed only when
                // hasCustomLink is true.
                if (hasCustomLink ? !nonSocialPackage.contains(packageName) : socialPackageList.contains(packageName)) {
                    if (requiredLabel == null || requiredLabel.equalsIgnoreCase(label.toString())) {
                        targets.add(new ShareTarget(iconId, label.toString(), packageName, className, null, socialPackageList.contains(packageName) ? getSocialActionOrder(socActionList, packageName, null) : 1000, color, false));
                    }
                }

                // The App Invites target reuses the Facebook activity's icon and class and is
                // added only when the campaign configured the AppInvite channel and AppUtils
                // reports it available.
                if (fbPackage.equals(packageName)) {
                    if (socialPackageList.contains(ShareChannel.AppInvite.packageName)) {
                        if (com.cyveria.AppUtils.isAppInviteAvailable()) {
                            targets.add(new ShareTarget(iconId, "App Invites", ShareChannel.AppInvite.packageName, className, null, socialPackageList.contains(packageName) ? getSocialActionOrder(socActionList, packageName, null) : 1000, color, false));
                        }
                    }
                }
            }
            try {
                if (socialPackageList.contains(ShareChannel.Instagram.packageName)) {
                    Intent shareInstagram = new Intent(android.content.Intent.ACTION_SEND);
                    shareInstagram.setType("image/*");
                    shareInstagram.setPackage(ShareChannel.Instagram.packageName);
                    resInfo = pManager.queryIntentActivities(shareInstagram, 0);
                    ResolveInfo info = resInfo.get(0);
                    String packageName = info.activityInfo.packageName;
                    String className = info.activityInfo.name;
                    CharSequence label = info.loadLabel(pManager);
                    int iconId = info.getIconResource();
                    targets.add(new ShareTarget(iconId, label.toString(), packageName, className, null, getSocialActionOrder(socActionList, packageName, null), color, false));
                }
            } catch (Exception ignored) {
            }
            // Sorted ascending by displayOrder.
            Collections.sort(targets, new Comparator<ShareTarget>() {
                @Override
                public int compare(ShareTarget first, ShareTarget second) {
                    return Integer.compare(first.displayOrder, second.displayOrder);
                }
            });
        } catch (Exception ignored) {
        }
        return targets;
    }

    /**
     * The message is encoded with AppUtils.encode, the same encoding trackSocialShare uses for its
     * duplicate key, so the key and the body agree.
     */
    private JSONObject buildShareRequest(String actionId, String campaignId, String shortCode, String msg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userkey", prefs.getUserKey());
            jsonObject.put("socialActionId", actionId);
            jsonObject.put("campaignid", campaignId);
            jsonObject.put("shortcode", shortCode);
            jsonObject.put("shareMessage", com.cyveria.AppUtils.encode(msg));
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    /**
     * shareMessageType is sent as 1 when isTextMessage is true and as 2 otherwise; shareWithTarget
     * passes the campaign's hasRewards flag here.
     */
    private JSONObject buildAttributionParams(String referrer, String campaignId, String socialActionId, String popupMessage, boolean isTextMessage) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userkey", prefs.getUserKey());
            jsonObject.put("referrerCode", referrer);
            jsonObject.put("campaignId", campaignId);
            jsonObject.put("socialActionId", socialActionId);
            jsonObject.put("shareMessage", popupMessage);
            jsonObject.put("shareMessageType", isTextMessage ? 1 : 2);
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    /**
     * Creates the instance if needed, then saves the referrer key and the referral code parsed
     * from the referrer string. Each is saved only when non-empty, so an earlier value survives a
     * referrer that lacks it. A click id only sets the static hasClickId flag, which
     * buildClickParams reads later. With a null context and no instance yet, the first prefs
     * access fails inside the try and nothing is stored.
     */
    public static void storeReferrer(Context context, String referrerInfo) {
        try {
            createInstance(context);
            String referrerKey = AppUtils.parseReferrer(referrerInfo, true);
            if (!TextUtils.isEmpty(referrerKey)) {
                myInstance.prefs.saveString("referrer_key", referrerKey);
            }

            String referralCode = AppUtils.parseReferrer(referrerInfo, false);
            if (!TextUtils.isEmpty(referralCode)) {
                myInstance.prefs.saveString("referrer_ref_code", referralCode);
            }
            if (!TextUtils.isEmpty(AppUtils.parseClickId(referrerInfo))) {
                hasClickId = true;
            }
            // A user who is already registered gets the product referral check at once; otherwise
            // nothing is queued here.
            if (myInstance.prefs.getUserKey() != null)
                myInstance.checkProductReferral();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one ShareTarget into an intent, starts it from the application context and then
     * reports the share for the campaign type. The copy pseudo-target starts no intent but is
     * still reported. Any exception, including a campaign without social actions reaching get(0),
     * is printed and ends the share without a report.
     */
    private void shareWithTarget(Campaign campaign, ShareTarget target, boolean hasRewards, ArrayList<String> smsList, ArrayList<String> emailList) {
        try {
            String shareWithApp = target.packageName;
            // Copy and contact invites get no explicit component, so the system resolves the
            // intent from its action and data instead.
            boolean isContacts = target.packageName.equals("copyclicked") || target.channelName.equalsIgnoreCase("InviteContacts");

            ComponentName comp = null;
            if (!isContacts)
                comp = new ComponentName(shareWithApp, target.className);

            Intent intent = new Intent();
            intent.setComponent(comp);
            intent.setAction(Intent.ACTION_SEND);
            // The activity is started from the application context, not an Activity, so Android
            // requires FLAG_ACTIVITY_NEW_TASK.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("text/plain");

            ShareChannel shareChannel = ShareChannel.fromPackageName(shareWithApp);
            String shareMessage = null;
            SocialActionInfo socialActionInfo = new SocialActionInfo();
            if (target.isCustom) {
                socialActionInfo = com.cyveria.AppUtils.findCustomAction(campaign.socialActions, target.actionId, hasRewards);
            } else if (shareChannel != null) {
                socialActionInfo = com.cyveria.AppUtils.findAction(campaign.socialActions, shareChannel.toString());
            }

            String actionName, actionId, shortUrl;
            // A custom target or a known channel with a found action uses that action's id and
            // link. Anything else falls back to the first action's texts, the CustomLink action id
            // and the campaign's plain short link.
            if ((shareChannel != null || target.isCustom) && socialActionInfo != null) {
                actionName = shareChannel != null ? shareChannel.toString() : target.channelName;
                actionId = socialActionInfo.actionId;
                shortUrl = socialActionInfo.shareUrl;
            } else {
                actionName = com.cyveria.AppUtils.findActionName(campaign.shareTargets, shareWithApp);
                socialActionInfo = campaign.socialActions.get(0);
                actionId = com.cyveria.AppUtils.findActionId(campaign.socialActions, ShareChannel.CustomLink);
                shortUrl = campaign.shortUrl;
            }
            if (campaign.growthHack == CampaignType.Product_Sharing) {
                // For product sharing the product id is appended to every occurrence of the short
                // code; with short code abc, product 42 and action 7, a link ending in abc/7
                // becomes one ending in abc-42/7.
                shortUrl = shortUrl.replace(campaign.shortCode, campaign.shortCode + "-" + ProductState.productId);

            }
            if (shareWithApp.equals(com.cyveria.SdkTypes.ShareChannel.AppInvite.packageName)) {
                com.cyveria.AppUtils.sendAppInvite(shortUrl, socialActionInfo.imageUrl, (Activity) appContext);
            } else {
                // When the message holds SHARE_URL, that placeholder becomes the link and
                // SHARE_CODE becomes the referral code, each padded with spaces; otherwise the
                // link is appended after a space. One pass then turns each double space into one,
                // so Try SHARE_URL now ends as Try, the link and now, single-spaced.
                if (socialActionInfo.shareMessage != null && socialActionInfo.shareMessage.contains("SHARE_URL")) {
                    shareMessage = socialActionInfo.shareMessage.replaceAll("SHARE_URL", " " + shortUrl + " ");
                    shareMessage = shareMessage.replaceAll("SHARE_CODE", " " + campaign.referralCode + " ");
                } else {
                    shareMessage = socialActionInfo.shareMessage + " " + shortUrl;
                }
                shareMessage = shareMessage.replaceAll("  ", " ");

                if (shareWithApp.equalsIgnoreCase(ShareChannel.InviteContacts.packageName)) {
                    // Numbers go into one sms: Uri, joined with a semicolon and space, or a comma
                    // and space on one manufacturer's devices.
                    if (smsList != null && smsList.size() > 0) {
                        String mobileDelimiter = "; ";
                        if (android.os.Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
                            mobileDelimiter = ", ";
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("sms:" + TextUtils.join(mobileDelimiter, smsList)));
                        intent.putExtra("sms_body", shareMessage);
                    }
                    // When both lists are given, the mailto data set here replaces the sms data
                    // set above, so the intent opens a mail app; the sms_body extra stays
                    // attached.
                    if (emailList != null && emailList.size() > 0) {
                        String emailDelimiter = ":";
                        intent.setAction(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        // EXTRA_EMAIL expects a String array, so the addresses are joined with a
                        // colon and split again into one.
                        intent.putExtra(Intent.EXTRA_EMAIL, TextUtils.join(emailDelimiter, emailList).split(emailDelimiter));
                        intent.putExtra(Intent.EXTRA_SUBJECT, socialActionInfo.shareTitle);
                        intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    }
                    appContext.startActivity(intent);
                } else if (!shareWithApp.equals("copyclicked")) {
                    intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                    // Mail and GMail shares also carry the title as subject and use the
                    // message/rfc822 type.
                    if (actionName.equalsIgnoreCase(ShareChannel.Mail.name()) || actionName.equalsIgnoreCase(ShareChannel.GMail.name())) {
                        intent.putExtra(Intent.EXTRA_SUBJECT, socialActionInfo.shareTitle);
                        intent.setType("message/rfc822");
                    }

                    if (!TextUtils.isEmpty(socialActionInfo.imageUrl)) {
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // This is needed for FileProvider to work with Intents
                        String provider = appContext.getApplicationContext().getPackageName() + ".provider";
                        if (actionName.equalsIgnoreCase(ShareChannel.Instagram.name())) {
                            intent.setType("image/*");
                            Uri imageUri = buildFileUri(prefs.getImagePath(ShareChannel.Instagram), provider);
                            intent.putExtra(Intent.EXTRA_STREAM, imageUri == null ? Uri.parse("file://" + prefs.getImagePath(ShareChannel.Instagram)) : imageUri);
                        }
                        if (actionName.equalsIgnoreCase(ShareChannel.Pinterest.name())) {
                            intent.setType("image/*");
                            Uri imageUri = buildFileUri(prefs.getImagePath(ShareChannel.Pinterest), provider);
                            intent.putExtra(Intent.EXTRA_STREAM, imageUri == null ? Uri.parse("file://" + prefs.getImagePath(ShareChannel.Pinterest)) : imageUri);
                        }
                        String twitterShare = prefs.getImagePath(ShareChannel.Twitter);
                        if (actionName.equalsIgnoreCase(ShareChannel.Twitter.name()) && !TextUtils.isEmpty(twitterShare)) {
                            intent.setType("image/*");
                            Uri imageUri = buildFileUri(twitterShare, provider);
                            intent.putExtra(Intent.EXTRA_STREAM, imageUri == null ? Uri.parse("file://" + twitterShare) : imageUri);
                        }
                    }
                    appContext.startActivity(intent);
                }
            }

            // Word of Mouth shares are reported through trackSocialShare and product shares
            // through a ProductShareRequest; other campaign types are not reported.
            switch (campaign.growthHack) {
                case Word_of_Mouth:
                    trackSocialShare(actionId, campaign.growthHack, campaign.shortCode, shareMessage);
                    break;
                case Product_Sharing:
                    dispatch(new com.cyveria.ProductShareRequest(appContext, buildAttributionParams(campaign.referralCode, campaign.campaignId, actionId, shareMessage, hasRewards)));
                    processRequestQueue();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only queues the request; nothing is sent until processRequestQueue runs. While the SDK is
     * disabled, each request fails at once with code 103, unless it is an RI request and
     * canSendRegistration allows it. A null request is ignored.
     */
    private void dispatch(BaseRequest baseRequest) {
        if (baseRequest == null)
            return;

        if (prefs.isSdkDisabled() && (!baseRequest.type.equals(RequestType.RI) || !com.cyveria.AppUtils.canSendRegistration(prefs))) {
            baseRequest.onFailure(103, null, myInstance);
        } else
            requestQueue.add(baseRequest);
    }

    @SuppressWarnings({"unchecked"})
    private boolean isRequestPending(Class clazz, String key) {
        return requestQueue.containsRequest(clazz, key) || (runningRequest != null && runningRequest.toString().equals(key));
    }

    /**
     * Creates the instance only for a non-null context and only once; later calls return the
     * existing instance whatever context they pass. actionRegistry is created along with it, so
     * getShareTargets finds a registry.
     */
    private static ViralityManager createInstance(Context context) {
        if (context != null && myInstance == null)
            synchronized (ViralityManager.class) {
                actionRegistry = new ConfigState();
                myInstance = new ViralityManager(context);
            }
        return myInstance;
    }

    /**
     * Builds the event body; putting null through org.json removes the key, so the transaction and
     * extraInfo keys are absent from the result. tskey is the current time, moved up by one when
     * the previous event got the same millisecond: two events at 5000 get 5000 and 5001.
     */
    private JSONObject buildEventParams(String eventName, CampaignType campaignType) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userkey", prefs.getUserKey());
            jsonObject.put("growthHack", campaignType != null ? campaignType.name() : null);
            jsonObject.put("eventName", eventName);
            jsonObject.put("transactionValue", null);
            jsonObject.put("transactionUnit", null);
            jsonObject.put("extraInfo", null);
            long ts = System.currentTimeMillis();
            if (lastTimestamp == ts) {
                ts++;
            }
            lastTimestamp = ts;
            jsonObject.put("tskey", ts);
            eventName.equalsIgnoreCase("Install");
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    /**
     * Make the session initialization ready to accept API calls after it's done.
     *
     * @param flush Flag to indicate if request queue needs to be flushed soon after api call.
     */
    private void initSession(boolean flush) {
        if (TextUtils.isEmpty(utils.getApiKey())) {
            notifyInitResult(false, null);
        } else if (!launchInProgress) {
            String store = prefs.prefs.getString(KEY_STORED_API_KEY, null);
            final String current = utils.getApiKey();
            if (TextUtils.isEmpty(store)) {
                prefs.saveString(KEY_STORED_API_KEY, current);
            } else if (!current.equalsIgnoreCase(store)) {
                // API key changed: wipe all state kept for the previous key
                Session keep = pendingSession;
                // resetting stops processRequestQueue from starting requests while the queue and
                // preferences are cleared.
                resetting = true;
                requestQueue.clear();
                pendingSession = null;
                hasClickId = false;
                awaitingInit = false;
                launchInProgress = false;
                initialized = false;
                runningRequest = null;
                statsId = null;
                growthHack = null;
                campaignShortCode = null;
                lastTimestamp = 0;
                campaigns.clear();
                // The editor is cleared and committed under its own lock, and resetting is lowered
                // inside it. Every stored value, including the saved API key, the first launch
                // date and the launch count, is removed, so the launch count starts again at 1
                // below.
                synchronized (prefs.editor) {
                    prefs.editor.clear();
                    prefs.editor.commit();
                    resetting = false;
                }
                prefs.saveString(KEY_STORED_API_KEY, current);
                pendingSession = keep;
            }
            // Marked before dispatch so that a nested initSession call from processRequestQueue
            // returns without queuing a second INIT request.
            launchInProgress = true;
            dispatch(new CampaignRequest(appContext, CampaignRequest.AttributionStage.INIT, null));
            if (flush)
                processRequestQueue();

            // Saving First Launch Date if not set
            if (prefs.prefs.getString("first_launch_date", null) == null) {
                prefs.saveString("first_launch_date", com.cyveria.AppUtils.formatDate(new Date()));
            }
            // The launch count is raised by one on each session start, for example from 4 to 5,
            // but not written while resetting is set.
            int launch_count = prefs.prefs.getInt("launch_count", 0) + 1;
            if (!resetting) {
                prefs.editor.putInt("launch_count", launch_count);
                prefs.editor.apply();
            }

            // Starting Shake Detector if not already started
            if (utils.isShakeEnabled()) {
                if (!ShakeDetector.isRunning()) {
                    ShakeDetector.start(appContext);
                }
            }
        }
    }

    /**
     * The click id is sent when one is given or the stored referrer carried one; a given id wins,
     * otherwise the stored referrer key is sent as the click id.
     */
    private JSONObject buildClickParams(String clickId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userkey", prefs.getUserKey());
            if (clickId != null || hasClickId) {
                jsonObject.put("clickid", clickId != null ? clickId : prefs.getReferrerKey());
            }
            jsonObject.put("useragent", com.cyveria.AppUtils.getUserAgent());
        } catch (Exception ignored) {
        }
        return jsonObject;
    }

    /**
     * A cached pool starts threads as needed and reuses idle ones, which suits the short one-off
     * jobs queued here.
     */
    protected static ExecutorService getThreadPool() {
        if (sExecutorService == null) {
            sExecutorService = Executors.newCachedThreadPool();
        }
        return sExecutorService;
    }

    /**
     * Method call for processing the next request in queue if available.
     */
    private void processRequestQueue() {
        if (requestQueue.size() > 0 && runningRequest == null && !resetting) {
            if (prefs.getUserKey() == null && awaitingInit && !launchInProgress) {
                if (!(requestQueue.getFirst() instanceof CampaignRequest) &&
                        !(requestQueue.getFirst() instanceof AttributionRequest)) {
                    initSession(false);
                }
            }
            // The queue is asked to prioritize a CampaignRequest first and otherwise a
            // RegisterRequest, so campaign and registration work is sent before other requests.
            if (!(requestQueue.getFirst() instanceof CampaignRequest) &&
                    requestQueue.containsType(CampaignRequest.class)) {
                requestQueue.prioritize(CampaignRequest.class);
            } else if (!(requestQueue.getFirst() instanceof CampaignRequest) && !(requestQueue.getFirst() instanceof RegisterRequest) &&
                    requestQueue.containsType(RegisterRequest.class)) {
                requestQueue.prioritize(RegisterRequest.class);
            }
            BaseRequest currentRequest = requestQueue.getFirst();
            if (currentRequest != null && runningRequest == null) {
                // runningRequest is set before the task starts, so further calls do nothing until
                // onPostExecute clears it.
                runningRequest = currentRequest;
                RequestTask requestTask = new RequestTask(currentRequest);
                requestTask.execute();
                try {
                    // The head is removed right after the task starts; onPostExecute runs on the
                    // UI thread later, so it always finds the request already out of the queue.
                    requestQueue.requests.remove(0);
                } catch (UnsupportedOperationException | IndexOutOfBoundsException ignored) {
                }
            } else {
                // When the head is null, a null entry is removed so the next call can reach a real
                // request.
                if (requestQueue.requests.contains(null)) {
                    requestQueue.requests.remove(null);
                }
            }
        }
    }

    /**
     * Queues the install registration for the pending session.
     */
    protected final void trackInstall() {
        dispatch(new com.cyveria.RegisterRequest(appContext, pendingSession));
    }

    /**
     * Fetches all user referral events and user payment history with pagination from the server.
     *
     * @param page      Page offset.
     * @param dataLimit Page limit.
     */
    public final void trackEvent(int page, int dataLimit, JsonCallback jsonListener) {
        // The listener is replaced even when an equal request is pending, so the result of that
        // request reaches the most recent caller and the earlier listener is never called; the
        // other fetch methods below behave the same way.
        this.jsonListener = jsonListener;
        if (isRequestPending(com.cyveria.FriendsRequest.class, FriendsRequest.getCacheKey(page, dataLimit)))
            return;
        dispatch(new com.cyveria.FriendsRequest(appContext, page, dataLimit));

        processRequestQueue();
    }

    /**
     * Fails every request still queued with the given status and then empties the queue; the
     * running request is not touched. dispatching lets RequestTask skip calling this again for
     * another -100 response while this loop runs.
     */
    protected final void notifyRequestError(int statusCode, String message) {
        dispatching = true;
        ViralityManager instance = ViralityManager.myInstance;
        for (int i = 0; i < requestQueue.requests.size(); i++) {
            requestQueue.requests.get(i).onFailure(statusCode, message, instance);
        }
        requestQueue.clear();
        dispatching = false;
    }

    /**
     * Starts the SDK session.
     *
     * @param initListener Callback for initialization result.
     */
    public final void startInitialization(InitCallback initListener) {
        this.initListener = initListener;
        pendingSession = null;
        resetting = false;
        awaitingInit = true;
        initSession(true);
    }

    /**
     * Fetches the configuration from the server.
     *
     * @param configListener Callback for fetching configuration from server.
     */
    public final void fetchConfig(ConfigCallback configListener) {
        // A second call while a config request is queued or running only replaces the listener.
        this.configListener = configListener;
        if (isRequestPending(com.cyveria.CouponPoolsRequest.class, CouponPoolsRequest.getCacheKey()))
            return;
        dispatch(new com.cyveria.CouponPoolsRequest(appContext));

        processRequestQueue();
    }

    /**
     * Returns the user balance, from a cached response younger than three minutes if there is one.
     *
     * @param balanceListener Callback for the balance.
     */
    public final void getUserBalance(BalanceListener balanceListener) {
        this.balanceListener = balanceListener;
        String cached = prefs.prefs.getString("user_balance_resp", null);
        // A stored balance younger than 180000 ms (three minutes) is answered at once: saved at
        // time t, a call at t+120000 uses it, while one at t+200000 sends a new request. Stored
        // text that does not parse reaches the listener as null.
        if (!TextUtils.isEmpty(cached) && System.currentTimeMillis() - prefs.prefs.getLong("user_balance_date", 0L) < 180000L) {
            JSONObject balance = null;
            try {
                balance = new JSONObject(cached);
            } catch (Exception ignored) {
            }
            notifyBalance(balance);
        } else if (!isRequestPending(com.cyveria.UserBalanceRequest.class, UserBalanceRequest.getKey())) {
            dispatch(new com.cyveria.UserBalanceRequest(appContext));
            processRequestQueue();
        }
    }

    /**
     * Fetches the coupons of the current user.
     *
     * @param callback Callback for coupons
     */
    public final void fetchReferrals(ArrayCallback callback) {
        // Coupons are fetched at most once at a time; the request's class name is its duplicate
        // key.
        arrayListener = callback;
        if (isRequestPending(com.cyveria.UserCouponsRequest.class, UserCouponsRequest.class.getName()))
            return;
        dispatch(new com.cyveria.UserCouponsRequest(appContext));

        processRequestQueue();
    }

    /**
     * Returns the campaigns, from the cache when they were checked recently, otherwise from the server.
     *
     * @param campaignType      Type of campaign wanted, or null for all.
     * @param campaignsListener Callback for the campaigns.
     */
    public final void getCampaigns(CampaignType campaignType, CampaignsCallback campaignsListener) {
        // Serves the listener at once from memory or stored data, then refreshes from the server
        // unless the stored campaigns were checked within one halfHourMillis interval and shake is
        // disabled. Elapsed time divided by that interval is 0 only when less than one interval
        // has passed. For example, 10 minutes against a 30-minute interval gives 0 and no fetch,
        // while 45 minutes gives 1 and a fetch. Once the listener has been served, the later
        // deliverCampaigns calls do nothing.
        growthHack = campaignType;
        this.campaignsListener = campaignsListener;
        if (campaigns.size() > 0) {
            deliverCampaigns();
        } else if (prefs.hasCampaigns()) {
            loadCampaigns();
        }
        if (prefs.hasCampaigns() && !utils.isShakeEnabled()) {
            long lastChecked = prefs.prefs.getLong("last_campaign_checked_date", 0L);
            boolean checkedRecently;
            if (lastChecked != 0L) {
                long interval = SdkTypes.halfHourMillis;
                checkedRecently = (com.cyveria.AppUtils.now() - lastChecked) / interval <= 0L;
            } else {
                checkedRecently = false;
            }
            if (checkedRecently) {
                deliverCampaigns();
                return;
            }
        }
        fetchCampaigns();
    }

    /**
     * Stores a request that could not be sent so it can be retried later.
     */
    protected final void saveFailedRequest(RequestType requestType, JSONObject postData) {
        try {
            JSONObject failedRequest = new JSONObject();
            failedRequest.put("request_type", requestType.toString());
            failedRequest.put("post_data", postData);
            String saved = prefs.getFailedRequests();
            if (saved == null) {
                prefs.saveString("failed_requests", new JSONArray().put(failedRequest.put("id", 0)).toString());
            } else {
                JSONArray failedRequests = new JSONArray(saved);
                prefs.saveString("failed_requests", failedRequests.put(failedRequest.put("id", failedRequests.length())).toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares only the Word of Mouth campaign, and only after campaigns have been loaded; otherwise
     * nothing happens.
     */
    public final void share(ShareTarget shareTarget) {
        Campaign campaign = com.cyveria.AppUtils.findCampaign(CampaignType.Word_of_Mouth, campaigns);
        if (campaign != null) {
            shareWithTarget(campaign, shareTarget, campaign.hasRewards, null, null);
        }
    }

    /**
     * Shares the Word of Mouth campaign; without a target but with phone numbers or e-mails,
     * the message goes to those contacts.
     */
    public final void share(ShareTarget shareTarget, ArrayList<String> smsList, ArrayList<String> emailList) {
        Campaign campaign = com.cyveria.AppUtils.findCampaign(CampaignType.Word_of_Mouth, campaigns);
        // With no target but at least one phone number or address, an InviteContacts pseudo-target
        // is made so shareWithTarget builds an sms or mail intent.
        ShareTarget target = shareTarget == null && (smsList != null && smsList.size() > 0 || emailList != null && emailList.size() > 0)
                ? new ShareTarget(0, "InviteContacts", "com.android.contacts", null, null, 0, 0, false) : shareTarget;
        if (campaign != null) {
            shareWithTarget(campaign, target, campaign.hasRewards, smsList, emailList);
        }
    }

    public final void updateUser(Session session) {
        // Any stored pending action is dropped first; only a session that AppUtils accepts as
        // valid is sent.
        pendingAction = null;
        if (com.cyveria.AppUtils.isValidUser(session, prefs)) {
            dispatch(new com.cyveria.UserInfoRequest(appContext, session));
            processRequestQueue();
        } else {
            clearPendingAction();
        }
    }

    /**
     * Queues the attribution without processing the queue; it goes out with the next
     * processRequestQueue call.
     */
    protected final void sendAttribution(String referrerKey) {
        dispatch(new com.cyveria.AttributionRequest(appContext, referrerKey));
    }

    public final void fetchUserDetails(String key, StringCallback stringListener) {
        this.stringListener = stringListener;
        // An empty key is answered with null at once, without a request.
        if (TextUtils.isEmpty(key)) {
            notifyString(null);
        } else if (!isRequestPending(com.cyveria.GetCampaignTermsRequest.class, GetCampaignTermsRequest.withCampaignTag(key))) {
            dispatch(new com.cyveria.GetCampaignTermsRequest(appContext, key));
            processRequestQueue();
        }
    }

    /**
     * Attributes the user to a referrer, or returns the stored attribution details.
     *
     * @param referrerKey         Referrer to attribute the user to.
     * @param attributionListener Callback for the attribution details.
     */
    public final void attributeUser(String referrerKey, AttributionCallback attributionListener) {
        this.attributionListener = attributionListener;
        // Before registration, a new attribution runs as the ATTRIBUTION stage of a campaign
        // request when AppUtils allows it and none is pending; otherwise the stored response is
        // returned, or null when it is absent or unreadable. After registration the stored
        // referrer details are returned.
        if (prefs.getUserKey() == null) {
            if (utils.shouldAttribute(referrerKey, prefs) && !isRequestPending(com.cyveria.AttributionRequest.class, AttributionRequest.keyFor(referrerKey))) {
                dispatch(new CampaignRequest(appContext, CampaignRequest.AttributionStage.ATTRIBUTION, referrerKey));
                processRequestQueue();
            } else {
                try {
                    notifyAttribution(new JSONObject(prefs.getCheckAttributionResponse()));
                } catch (Exception e) {
                    notifyAttribution(null);
                }
            }
        } else {
            notifyAttribution(buildReferrerInfo());
        }
    }

    /**
     * Get the Pool Coupon Code & Status when user taps on Popup by referral pools
     *
     * @param statusListener Callback for data result.
     */
    public final void joinPool(String poolId, StatusCallback statusListener) {
        this.statusListener = statusListener;
        // An empty pool id fails at once with a message; pool requests are not checked for
        // duplicates, so each call queues one.
        if (TextUtils.isEmpty(poolId))
            notifyStatus(false, "Pool Id not given.");
        else {
            dispatch(new com.cyveria.PoolRedeemRequest(appContext, poolId));
            processRequestQueue();
        }
    }

    /**
     * Checks a custom referral code of up to ten letters and digits with the server.
     *
     * @param referralCode Code to check.
     * @param boolListener Callback for result.
     */
    public final void verifyReferralCode(String referralCode, BooleanCallback boolListener) {
        this.boolListener = boolListener;
        // Only 1 to 10 letters or digits pass: AB12 is sent to the server, while AB-12 or an empty
        // code gets false at once.
        if (TextUtils.isEmpty(referralCode))
            notifyBoolean(false);
        else if (!referralCode.matches("[A-Za-z0-9]{1,10}"))
            notifyBoolean(false);
        else if (!isRequestPending(com.cyveria.CustomReferralCodeRequest.class, CustomReferralCodeRequest.withCustomTag(referralCode))) {
            dispatch(new com.cyveria.CustomReferralCodeRequest(appContext, referralCode));
            processRequestQueue();
        }
    }

    /**
     * Applies a referral code entered by the user.
     *
     * @param referralCode     Referral Code entered by the user
     * @param referralListener Callback for result.
     */
    public final void applyReferralCode(String referralCode, ReferralCallback referralListener) {
        this.referralListener = referralListener;
        // The code must start with 1 to 10 letters or digits, optionally followed by hyphen-joined
        // groups, so ABC-12-x passes but eleven letters with no hyphen fail. It is refused when
        // the attribution setting is 0 or the user is already attributed. An equal pending request
        // only replaces the listener and returns.
        if (TextUtils.isEmpty(referralCode))
            notifyReferral(false, "Failed to apply Referral Code. Referral Code is empty.");
        else if (!referralCode.matches("^[A-Za-z0-9]{1,10}(-[A-Za-z0-9]+)*"))
            notifyReferral(false, "Invalid Referral Code. Referral Code can contain characters from a-z, A-Z, 0-9 or - only.");
        else if ((!TextUtils.isEmpty(prefs.getAttributionSetting()) && prefs.getAttributionSetting().equals("0")) || prefs.isAttributionConfirmed())
            notifyReferral(false, "Failed to apply Referral Code : " + (prefs.isAttributionConfirmed() ? "User already attributed." : "Attribution setting is Only Referral Link."));
        else if (isRequestPending(com.cyveria.ReferrerCodeRequest.class, ReferrerCodeRequest.keyFor(referralCode)))
            return;
        else {
            dispatch(new com.cyveria.ReferrerCodeRequest(appContext, referralCode, null));
            processRequestQueue();
        }
    }

    /**
     * To be fired when user completes some event like Signup, Login or Purchase.
     *
     * @param str Name of the event.
     */
    public final void trackGrowthEvent(String str, CampaignType campaignType) {
        // An empty event name sends nothing and drops the stored pending listener.
        if (TextUtils.isEmpty(str)) {
            clearPendingListener();
        } else {
            try {
                dispatch(new ConversionRequest(appContext, buildEventParams(str, campaignType)));
                processRequestQueue();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * The campaign id is null when no campaign of this type is loaded. The duplicate key uses the
     * same encoded message as buildShareRequest, so an identical share already queued is not sent
     * twice.
     */
    public final void trackSocialShare(String actionId, CampaignType campaignType, String shortCode, String shareMessage) {
        try {
            Campaign campaign = com.cyveria.AppUtils.findCampaign(campaignType, campaigns);
            String campaignId;
            if (campaign != null) {
                campaignId = campaign.campaignId;
            } else {
                campaignId = null;
            }
            if (!isRequestPending(com.cyveria.SocialActionRequest.class, SocialActionRequest.getKey(actionId, campaignId, shortCode, com.cyveria.AppUtils.encode(shareMessage)))) {
                dispatch(new com.cyveria.SocialActionRequest(appContext, buildShareRequest(actionId, campaignId, shortCode, shareMessage)));
                processRequestQueue();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Each notify method calls its listener at most once and then drops it, so a listener receives
     * one result per call that set it.
     */
    protected final void notifyAttribution(JSONObject attributionInfo) {
        if (attributionListener != null) {
            attributionListener.onAttribution(attributionInfo);
            attributionListener = null;
        }
    }

    protected final void notifyBoolean(boolean valid) {
        if (boolListener != null) {
            boolListener.onBoolean(valid);
            boolListener = null;
        }
    }

    protected final void notifyReferral(boolean isSuccess, String errorInfo) {
        if (referralListener != null) {
            referralListener.onReferral(isSuccess, buildReferrerInfo(), errorInfo);
            referralListener = null;
        }
    }

    protected final void notifyArray(boolean isSuccess, JSONArray couponsInfo) {
        if (arrayListener != null) {
            arrayListener.onArray(isSuccess, couponsInfo);
            arrayListener = null;
        }
    }

    protected final void notifyInitResult(boolean valid, JSONObject sessionInfo) {
        // Cleared even when no listener is waiting, so initSession can run again after this
        // result.
        launchInProgress = false;
        if (initListener != null) {
            initListener.onInit(valid, sessionInfo);
            initListener = null;
        }
    }

    protected final void fetchCampaigns() {
        // Campaign list fetches are not repeated while one is queued or running.
        if (!isRequestPending(com.cyveria.CampaignListRequest.class, CampaignListRequest.class.getName())) {
            dispatch(new com.cyveria.CampaignListRequest(appContext));
            processRequestQueue();
        }
    }

    public final void trackProductAttribution(String clickId) {
        // Without a stored product referrer, the PRODUCT_ATTRIBUTION stage of a campaign request
        // runs first; otherwise the click id is sent directly.
        if (TextUtils.isEmpty(prefs.getProductReferrer())) {
            dispatch(new CampaignRequest(appContext, CampaignRequest.AttributionStage.PRODUCT_ATTRIBUTION, null));
            processRequestQueue();
        } else {
            fetchProductAttribution(clickId);
        }
    }

    /**
     * Sends the product attribution request for the click id and processes the queue.
     */
    protected final void fetchProductAttribution(String clickId) {
        dispatch(new com.cyveria.ProductAttributionRequest(appContext, buildClickParams(clickId)));
        processRequestQueue();
    }

    protected final void notifyBalance(JSONObject userBalanceInfo) {
        if (balanceListener != null) {
            balanceListener.onBalance(userBalanceInfo);
            balanceListener = null;
        }
    }

    protected final void notifyStatus(boolean isSuccess, String statusInfo) {
        if (statusListener != null) {
            statusListener.onStatus(isSuccess, statusInfo);
            statusListener = null;
        }
    }

    protected final void sendUserStats() {
        // Runs at most once a day (dayMillis) and only when no stats request is pending. The
        // queue is processed on the UI thread because AsyncTask must be started there.
        if (System.currentTimeMillis() - prefs.prefs.getLong("last_user_stats_time", 0L) > SdkTypes.dayMillis
                && !isRequestPending(com.cyveria.StatsRequest.class, StatsRequest.class.getName())) {
            getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    StatsRequest statsRequest = new StatsRequest(appContext);
                    dispatch(statsRequest);
                    com.cyveria.AppUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            processRequestQueue();
                        }
                    });
                }
            });
        }
    }

    public final void setCustomLinkImagePath(String path) {
        prefs.setImagePath(ShareChannel.CustomLink, path);
    }

    protected final void notifyConfig(JSONObject config) {
        if (configListener != null) {
            configListener.onConfig(config);
            configListener = null;
        }
    }

    /**
     * Skipped once attribution is confirmed; a click id request is queued only when a referrer key
     * is stored.
     */
    protected final void checkProductReferral() {
        if (prefs.isAttributionConfirmed())
            return;
        String key = prefs.getReferrerKey();
        if (key != null) {
            dispatch(new com.cyveria.ClickIdRequest(appContext, null));
            processRequestQueue();
        }
    }

    public final void setInstagramImagePath(String path) {
        prefs.setImagePath(ShareChannel.Instagram, path);
    }

    protected final void notifyDataResult(JSONObject data) {
        if (jsonListener != null) {
            if (jsonListener != null) {
                jsonListener.onResult(data);
                jsonListener = null;
            }
        }
    }

    protected final void sendDevProfile() {
        // Follows the same pattern as sendUserStats: AppUtils decides whether it is due, the
        // request is built on the pool and the queue is processed on the UI thread.
        if (utils.shouldFetchDevProfile(prefs)) {
            if (!isRequestPending(com.cyveria.DevProfileRequest.class, DevProfileRequest.class.getName())) {
                getThreadPool().execute(new Runnable() {
                    @Override
                    public void run() {
                        dispatch(new com.cyveria.DevProfileRequest(appContext));
                        com.cyveria.AppUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                processRequestQueue();
                            }
                        });
                    }
                });
            }
        }
    }

    public final void setPinterestImagePath(String path) {
        prefs.setImagePath(ShareChannel.Pinterest, path);
    }

    protected final void registerDebugDevice() {

        // Debug registrations are not checked for duplicates; each call queues and processes one.
        dispatch(new DebugRegisterRequest(appContext));
        processRequestQueue();
    }

    public final void setTwitterImagePath(String path) {
        prefs.setImagePath(ShareChannel.Twitter, path);
    }

    /**
     * Only queued requests move their stored id down by one, after the running one's entry was
     * removed. The running one is left as it is.
     */
    protected final void refreshQueuedRequests() {
        // Stored failed requests carry ids equal to their array positions, so after the first
        // entry is removed, queued ids 1 and 2 become 0 and 1 and match their new positions.
        for (int i = 0; i < requestQueue.size(); i++) {
            requestQueue.getRequest(i).decrementStoredId();
        }
    }

    protected final void notifyString(String valueInfo) {
        if (stringListener != null) {
            stringListener.onString(valueInfo);
            stringListener = null;
        }
    }

    /**
     * Collects the stored referrer and reward details of the current user.
     *
     * @return the details, or null if they could not be built
     */
    protected final JSONObject buildReferrerInfo() {
        JSONObject referrerInfo;
        try {
            referrerInfo = new JSONObject();
            String referrerName = prefs.prefs.getString("referrer_name", null);
            referrerInfo.put("userKey", prefs.getUserKey());
            referrerInfo.put("referrerName", referrerName == null ? prefs.getReferrerCode() : referrerName);
            referrerInfo.put("referrerCode", prefs.getReferrerCode());
            referrerInfo.put("hasReferrer", prefs.prefs.getBoolean("is_referred_user", false));
            referrerInfo.put("isExistingUser", prefs.isExistingUser());
            referrerInfo.put("growthhack", prefs.prefs.getString("growth_hack_type", null));
            referrerInfo.put("friendReward", prefs.prefs.getString("friend_reward", null));
            referrerInfo.put("friendRewardUnit", prefs.prefs.getString("friend_reward_unit", null));
            referrerInfo.put("profileImage", prefs.prefs.getString("referrer_image_url", null));
            referrerInfo.put("rewardType", prefs.getRewardType());
            referrerInfo.put("userEmail", prefs.prefs.getString("user_email", null));
            referrerInfo.put("offerTitleColor", prefs.prefs.getString("offer_title_color", null));
            referrerInfo.put("offerDescriptionColor", prefs.prefs.getString("offer_desc_color", null));
            referrerInfo.put("campaignBGColor", prefs.prefs.getString("campaign_bg_color", null));
            int rewardType;
            if (!TextUtils.isEmpty(prefs.getRewardType())) {
                rewardType = Integer.parseInt(prefs.getRewardType());
            } else {
                rewardType = 0;
            }
            String rewardEvent = prefs.prefs.getString("friend_reward_event", null);
            if (!TextUtils.isEmpty(rewardEvent) && rewardEvent.equalsIgnoreCase("Install") && (rewardType == 2 || rewardType == 3)) {
                referrerInfo.put("isRewardExists", true);
            } else {
                referrerInfo.put("isRewardExists", false);
            }
            // An absent reward event is reported as None rather than null.
            referrerInfo.put("friendRewardEvent", rewardEvent == null ? "None" : rewardEvent);
            referrerInfo.put("friendIncentiveDesc", prefs.prefs.getString("friend_incentive_desc", null));
            String welcomeMessage = prefs.prefs.getString("welcome_message", null);
            if (welcomeMessage != null) {
                referrerInfo.put("welcomeMessage", welcomeMessage);
            } else {
                referrerInfo.put("welcomeMessage",
                        "Your friend " + referrerInfo.optString("referrerName") + " has invited you to explore this app!");
            }
            referrerInfo.put("attributionSetting", prefs.getAttributionSetting());
            referrerInfo.put("isReferrerConfirmed", prefs.isAttributionConfirmed());
        } catch (Exception e) {
            referrerInfo = null;
        }
        return referrerInfo;
    }

    public final boolean isUserRegistered() {
        // Registration is judged only by a non-empty stored user key.
        return !TextUtils.isEmpty(prefs.getUserKey());
    }

    public final synchronized boolean isExistingUser() {
        return prefs.isExistingUser();
    }

    /**
     * Rebuilds the campaign list from the stored campaign data and hands it to the waiting listener.
     */
    protected final void loadCampaigns() {
        try {
            String campaignsJson = prefs.getCampaignsList();
            JSONArray jsonArray = new JSONArray(campaignsJson);
            campaigns.clear();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject campaignItem = jsonArray.getJSONObject(i);
                Campaign campaign = new Campaign();
                String details = prefs.getAppCampaign(campaignItem.getString("campaignId"));
                JSONObject jsonObject = new JSONObject(details);
                campaign.campaignId = jsonObject.getString("campaignId");
                campaign.campaignName = com.cyveria.AppUtils.decode(jsonObject.getString("campaignName"));
                campaign.growthHack = com.cyveria.AppUtils.toCampaignType(campaignItem.getString("growthHackType"));
                String campaignImage = jsonObject.getString("campaignImage");
                campaign.campaignImage = !TextUtils.isEmpty(campaignImage) && !campaignImage.equalsIgnoreCase("No-Image.png")
                        ? jsonObject.getString("resourcepath") + "/campaignimages/" + campaignImage : "";
                campaign.offerTitle = com.cyveria.AppUtils.decode(jsonObject.getString("offerTitle"));
                campaign.offerDescription = com.cyveria.AppUtils.decode(jsonObject.getString("offerDescription"));
                campaign.offerTitleColor = jsonObject.getString("offerTitleColor");
                campaign.offerDescriptionColor = jsonObject.getString("offerDescriptionColor");
                campaign.launchMessage = com.cyveria.AppUtils.decode(jsonObject.getString("launchMessage"));
                campaign.launchIconId = Integer.parseInt(jsonObject.getString("launchIconId"));
                campaign.launchBgColor = jsonObject.getString("launchBGColor");
                campaign.launchMessageColor = jsonObject.getString("launchMsgColor");
                campaign.launchButtonBgColor = jsonObject.getString("launchButtonBGColor");
                campaign.launchButtonText = com.cyveria.AppUtils.decode(jsonObject.getString("launchButtonText"));
                campaign.launchButtonTextColor = jsonObject.getString("launchButtonTextColor");
                campaign.userWillChoose = !TextUtils.isEmpty(jsonObject.getString("userWillChoose"))
                        ? Boolean.parseBoolean(jsonObject.getString("userWillChoose")) : false;
                campaign.campaignBgColor = jsonObject.getString("campaignBGColor");
                campaign.customDomain = jsonObject.getString("customDomain");
                campaign.remindButtonText = com.cyveria.AppUtils.decode(jsonObject.getString("remindButtonText"));
                campaign.enableMini = jsonObject.getString("enableMini").equalsIgnoreCase("True");
                campaign.enablePopup = jsonObject.getString("enablePopup").equalsIgnoreCase("True");
                campaign.lastModifiedDate = jsonObject.getString("lastModifiedDate");
                campaign.shortCode = jsonObject.getString("shortCode");
                campaign.referralCode = jsonObject.getString("referralCode");
                String rewardType = jsonObject.getString("rewardType");
                // A campaign has rewards when its reward type is present and not 0.
                campaign.hasRewards = !TextUtils.isEmpty(rewardType) && !rewardType.equals("0");
                String customDomain = campaign.customDomain;
                String baseUrl;
                if (TextUtils.isEmpty(customDomain)) {
                    baseUrl = "http://r.referral.example/";
                } else {
                    // Keep only scheme and host of the custom domain
                    baseUrl = customDomain.trim();
                    if (!baseUrl.startsWith("http")) {
                        baseUrl = "http://" + baseUrl;
                    }
                    if (baseUrl.length() > 9 && baseUrl.indexOf("/", 8) != -1) {
                        baseUrl = baseUrl.substring(0, baseUrl.indexOf("/", 8)) + "/";
                    } else if (!baseUrl.endsWith("/")) {
                        baseUrl = baseUrl + "/";
                    }
                }
                campaign.shortUrl = baseUrl + campaign.shortCode;
                Campaign parsed = parseSocialActions(campaign, com.cyveria.AppUtils.getJsonArray(jsonObject, "socialActions"), campaign.shortCode, baseUrl);
                if (jsonObject.get("campaignUserTargettingDetails") != null) {
                    parsed = parseTargeting(com.cyveria.AppUtils.getJsonArray(jsonObject, "campaignUserTargettingDetails"), parsed);
                }
                // shareTargets follows hasCustomLink and may include other apps, while
                // allShareTargets always holds only configured channels. The tint is the offer
                // description color, or -1 when it is empty or null; a color Color.parseColor
                // cannot read ends this campaign's parse.
                parsed.shareTargets = getShareTargets(parsed.socialActions, !TextUtils.isEmpty(parsed.offerDescriptionColor) && !parsed.offerDescriptionColor.equals("null") ? Color.parseColor(parsed.offerDescriptionColor) : -1, parsed.hasCustomLink);
                parsed.allShareTargets = getShareTargets(parsed.socialActions, !TextUtils.isEmpty(parsed.offerDescriptionColor) && !parsed.offerDescriptionColor.equals("null") ? Color.parseColor(parsed.offerDescriptionColor) : -1, false);
                // An empty target list marks the campaign so the UI can show the copy-and-share
                // message instead.
                if (parsed.shareTargets.size() == 0) {
                    parsed.noShareApps = true;
                    parsed.noShareAppsMessage = "You don't have any apps to share this message. \nPlease copy this message and share in any social medias.";
                }
                campaigns.add(parsed);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        deliverCampaigns();
    }

    public final void trackCopy() {
        // The copy pseudo-target starts no intent but still goes through shareWithTarget, so the
        // copy is reported as a Word of Mouth share.
        share(new ShareTarget(0, "Copy", "copyclicked", null, null, 0, 0, false), null, null);
    }

    protected final void loadFailedRequests() {
        requestQueue.loadFailedRequests(appContext);
    }

    public final String getCustomLinkImagePath() {
        return prefs.getImagePath(ShareChannel.CustomLink);
    }

    public final String getInstagramImagePath() {
        return prefs.getImagePath(ShareChannel.Instagram);
    }

    public final String getPinterestImagePath() {
        return prefs.getImagePath(ShareChannel.Pinterest);
    }

    public final String getTwitterImagePath() {
        return prefs.getImagePath(ShareChannel.Twitter);
    }

    protected final void resumePendingEvent() {
        // The product listener is dropped once initialization has completed or no launch is in
        // progress.
        if (productListener != null && (initialized || !launchInProgress)) {
            buildReferrerInfo();
            productListener = null;
        }
    }

    protected final void recordProductAttribution() {
        // Saves the product attribution for campaignShortCode only while a record listener is set
        // and the network client is not handling a RecordProductAttribution request; afterwards
        // the listener and the short code are cleared.
        if (recordListener != null && (networkClient.requestType == null || !networkClient.requestType.equals(RequestType.RecordProductAttribution))) {
            com.cyveria.AppUtils.saveProductAttribution(prefs, campaignShortCode);
            recordListener = null;
            campaignShortCode = null;
        }
    }

    /**
     * Gives the waiting listener either all campaigns or only the one matching growthHack. For
     * all, the listener receives the manager's own list object, not a copy. The image-refresh flag
     * of the Word of Mouth campaign is read and then cleared, so it is reported true at most once.
     * Without a listener nothing happens and the filter stays set.
     */
    protected final void deliverCampaigns() {
        boolean shouldRefresh = false;
        if (campaignsListener != null) {
            ArrayList<Campaign> campaignsList = new ArrayList<>();
            if (growthHack == null) {
                campaignsList = campaigns;
            } else {
                Campaign campaign = com.cyveria.AppUtils.findCampaign(growthHack, campaigns);
                if (campaign != null) {
                    campaignsList.add(campaign);
                }
            }
            Campaign wordOfMouth = com.cyveria.AppUtils.findCampaign(CampaignType.Word_of_Mouth, campaignsList);
            if (wordOfMouth != null) {
                shouldRefresh = prefs.prefs.getBoolean("should_refresh_images_" + wordOfMouth.campaignId, false);
                prefs.clearImageRefresh(wordOfMouth.campaignId);
            }
            campaignsListener.onCampaigns(campaignsList, shouldRefresh);
            campaignsListener = null;
            growthHack = null;
        }
    }

    protected final void clearPendingAction() {
        if (pendingAction != null) {
            pendingAction = null;
        }
    }

    protected final void clearPendingListener() {
        if (pendingListener != null) {
            pendingListener = null;
        }
    }

    protected final void clearDataListener() {
        if (dataListener != null) {
            dataListener = null;
        }
    }

    public interface MarkerKind {
    }

    public interface JsonCallback {
        /**
         * Called with the page of referral data fetched from the server.
         *
         * @param requestData Data returned by the server, or null
         */
        void onResult(JSONObject requestData);
    }

    public interface StatusCallback {
        /**
         * Pool ID validation and Coupon Visibility status will be obtained in this function
         *
         * @param isSuccess  Boolean value whether the request was successful with server or not.
         * @param statusInfo Status information to access whether pool and coupon is valid.
         */
        void onStatus(boolean isSuccess, String statusInfo);
    }

    public interface ConfigCallback {
        /**
         * Called with the configuration fetched from the server.
         *
         * @param configInfo Configuration returned by the server.
         */
        void onConfig(JSONObject configInfo);
    }

    public interface ApiRequest {
    }

    public interface ArrayCallback {
        /**
         * When SDK Fetches coupon details of current user, this method will be called.
         *
         * @param isSuccess   Boolean value whether the request was successful with server or not.
         * @param couponsInfo Coupon Details of the user.
         */
        void onArray(boolean isSuccess, JSONArray couponsInfo);
    }

    public interface BalanceListener {
        /**
         * User Balance Information will be returned
         *
         * @param userBalanceInfo User balance details.
         */
        void onBalance(JSONObject userBalanceInfo);
    }

    public interface BooleanCallback {
        /**
         * On Successful Verification, true will be returned, otherwise false.
         *
         * @param valid If true, it is a valid referral code.
         */
        void onBoolean(boolean valid);
    }

    public interface StringCallback {
        /**
         * User basic details will be passed in here.
         *
         * @param valueInfo User details that is fetched by querying server.
         */
        void onString(String valueInfo);
    }

    public interface CampaignsCallback {
        /**
         * When SDK Fetches Campaign List, this method will be called.
         *
         * @param campaignsList Campaigns that match the request.
         * @param shouldRefresh True if Images need to be downloaded again, otherwise false.
         */
        void onCampaigns(ArrayList<Campaign> campaignsList, boolean shouldRefresh);
    }

    public interface ClearListener {
    }

    public interface Marker {
    }

    public interface ReferralCallback {
        /**
         * Success / Failure result of applying referral code with details of the current logged in user will be returned
         *
         * @param isSuccess Boolean value whether the request was successful with server or not.
         * @param userInfo  Current logged in user information.
         * @param errorInfo Error Message to determine failure reason.
         */
        void onReferral(boolean isSuccess, JSONObject userInfo, String errorInfo);
    }

    public interface AttributionMarker {
    }

    public interface ProductMarker {
    }

    public interface InitCallback {
        /**
         * Called when initialization has finished.
         *
         * @param valid       True if initialization succeeded, otherwise false.
         * @param sessionInfo Session Information, or null.
         */
        void onInit(boolean valid, JSONObject sessionInfo);
    }

    public interface AttributionCallback {
        /**
         * Called with the attribution details of the current user.
         *
         * @param attributionInfo Attribution Details, or null
         */
        void onAttribution(JSONObject attributionInfo);
    }

    /**
     * Sends one queued request off the main thread and reports the response back on it.
     */
    private final class RequestTask extends AsyncTask {
        BaseRequest request;

        private RequestTask(BaseRequest request) {
            this.request = request;
        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // The formatted text is built here but is not passed on.
            String str = String.format(" Starting %s execution.", request.type.name());

            ServerResponse response;
            // GET requests and the POST ones go through different send paths of the same client.
            // Both start at retry count 0.
            if (request.isGetRequest()) {
                // Runs on a background thread and returns the client's ServerResponse, which may
                // be null.
                response = networkClient.sendWithRetry(request, 0);
            } else {
                response = networkClient.sendPostWithRetry(request, 0);
            }

            return response;
        }

        @Override
        protected void onPostExecute(Object object) {
            ServerResponse response = (ServerResponse) object;
            super.onPostExecute(response);
            if (response != null) {
                if (response.body != null) {
                    String str = String.format(" Response for %s. Status Code : %s. Response Data %s", request.type.name(), response.statusCode, response.body.toString());
                }
                if (response.statusCode == HttpURLConnection.HTTP_OK) {
                    request.onSuccess(response, myInstance);
                } else {
                    request.onFailure(response.statusCode, response.message, myInstance);
                    if (response.statusCode == -100 && !dispatching)
                        notifyRequestError(-100, null);
                }
            } else {
                request.onFailure(0, null, myInstance);
            }
            // Cleared only after the callbacks, so a processRequestQueue call made from inside
            // them finds a running request and starts nothing; the call below then starts the next
            // queued request.
            runningRequest = null;
            processRequestQueue();
        }
    }
}
