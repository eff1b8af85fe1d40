/*
 * Reads and writes the SDK's user data in one private SharedPreferences file through a lazily
 * created singleton. Writes go through saveString, saveLong and saveBoolean. Each returns at once
 * while ViralityManager.resetting is true; otherwise it applies asynchronously. removePref ignores
 * that flag. Per-campaign and per-channel values use keys made of a prefix plus the campaign id or
 * the lowercased channel name.
 */
package com.cyveria;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyveria.SdkTypes.ShareChannel;

/**
 * Wraps the "cyveria_user_details" preferences. Everything goes through one shared editor.
 */
public final class UserPreferences {
    private static UserPreferences instance;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;

    private UserPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE limits the file to this app's user id.
        prefs = context.getSharedPreferences("cyveria_user_details", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    /**
     * Only the first caller's context is kept; later contexts are ignored.
     */
    protected static UserPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new UserPreferences(context);
        }

        return instance;
    }

    final void saveString(String key, String value) {
        // The text "null", in any letter case, is skipped, as is every write while resetting. A
        // real null goes to putString, which Android treats as a remove.
        if ((value != null && value.equalsIgnoreCase("null")) || ViralityManager.resetting) {
            return;
        }
        editor.putString(key, value);
        // apply writes in the background and reports no error.
        editor.apply();
    }

    final void saveLong(String key, long value) {
        if (ViralityManager.resetting) {
            return;
        }
        editor.putLong(key, value);
        editor.apply();
    }

    public final void saveBoolean(String key, boolean value) {
        if (ViralityManager.resetting) {
            return;
        }
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * Unlike the save methods, removal ignores the resetting flag.
     */
    private void removePref(String key) {
        editor.remove(key);
        editor.apply();
    }

    protected final String getUserKey() {
        return prefs.getString("user_key", null);
    }

    protected final boolean isCampaignReady() {
        return prefs.getBoolean("is_campaign_ready", false);
    }

    protected final String getImagePath(ShareChannel channel) {
        // Example: WhatsApp reads image_path_whatsapp.
        return prefs.getString("image_path_" + channel.name().toLowerCase(), null);
    }

    protected final void setImagePath(ShareChannel channel, String imagePath) {
        saveString("image_path_" + channel.name().toLowerCase(), imagePath);
    }

    protected final boolean isExistingUser() {
        // Defaults to false when the key was never stored.
        return prefs.getBoolean("is_existing_user", false);
    }

    protected final void clearPopupLastShown(String campaignId) {
        removePref("popup_last_shown_date_" + campaignId);
    }

    protected final void clearPopupShownCount(String campaignId) {
        removePref("popup_shown_count_" + campaignId);
    }

    protected final void setAppCampaign(String campaignId, String jsonResult) {
        saveString("app_campaign_" + campaignId, jsonResult);
    }

    protected final String getAdvertisingId() {
        return prefs.getString("advertising_id", null);
    }

    protected final String getAppUserInfo() {
        return prefs.getString("app_user_info", null);
    }

    protected final String getAppCampaign(String campaignId) {
        return prefs.getString("app_campaign_" + campaignId, null);
    }

    protected final String getReferrerKey() {
        return prefs.getString("referrer_key", null);
    }

    protected final String getReferrerCode() {
        return prefs.getString("referrer_ref_code", null);
    }

    protected final String getXVersion() {
        return prefs.getString("x_version_key", null);
    }

    /**
     * The flag is keyed by campaign id, so each campaign is tracked on its own.
     */
    protected final void markImagesForRefresh(String campaignId) {
        saveBoolean("should_refresh_images_" + campaignId, true);
    }

    protected final void clearAppCampaign(String campaignId) {
        removePref("app_campaign_" + campaignId);
    }

    protected final String getExistingUserByUser() {
        return prefs.getString("is_existing_user_by_user", null);
    }

    protected final String getCheckAttributionResponse() {
        return prefs.getString("check_attribution_response", null);
    }

    protected final void clearImageRefresh(String campaignId) {
        removePref("should_refresh_images_" + campaignId);
    }

    protected final String getAttributionSetting() {
        return prefs.getString("attribution_setting", null);
    }

    protected final boolean isAttributionConfirmed() {
        return prefs.getBoolean("is_attribution_confirmed", false);
    }

    protected final String getRewardType() {
        return prefs.getString("reward_type", null);
    }

    /**
     * The stored JSON array that RequestQueue.loadFailedRequests replays; null when nothing was
     * stored.
     */
    protected final String getFailedRequests() {
        return prefs.getString("failed_requests", null);
    }

    protected final String getCampaignsList() {
        return prefs.getString("campaigns_list", null);
    }

    /**
     * True when a campaign list is stored; "[]" counts as none.
     */
    protected final boolean hasCampaigns() {
        String campaignsList = getCampaignsList();
        return campaignsList != null && !campaignsList.equals("[]");
    }

    /**
     * The last product attribution answer, saved by AppUtils.saveAttributionResponse.
     */
    protected final String getProductReferrer() {
        return prefs.getString("product_referrer", null);
    }

    protected final String getRemindLaterCampaigns() {
        return prefs.getString("remind_later_campaigns", null);
    }

    protected final String getPsAttributionList() {
        return prefs.getString("ps_attribution_list", null);
    }

    protected final boolean isWhiteLabel() {
        return prefs.getBoolean("is_white_label", false);
    }

    protected final boolean isSdkDisabled() {
        return prefs.getBoolean("is_sdk_disabled", false);
    }
}
