/*
 * Builds and handles the GetCampaign request, which brings the locally cached campaign list in
 * line with the server's. The constructor puts the user key, the cached campaign list and the
 * remind-later campaign ids into postData. onSuccess matches the server's currentCampaigns and
 * campaignData against the campaigns loaded in the ViralityManager and marks campaigns whose
 * images changed for refresh. It also prunes expired remind-later entries and clears data for
 * campaigns the server no longer lists. The prefs store carries state between runs, chiefly
 * "campaigns_list", which the next request both sends and compares against.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import com.cyveria.SdkTypes.RequestType;
import com.cyveria.SdkTypes.ShareChannel;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CampaignListRequest extends BaseRequest {
    CampaignListRequest(final Context context) {
        super(context, RequestType.GetCampaign);
        // postData is built once here, so the user key and cached lists are read when the request
        // object is created.
        postData = buildUserState();
    }

    /**
     * Deletes the saved share image of each of the four channels (CustomLink, Instagram,
     * Pinterest, Twitter) whose stored path contains cid as a substring, then clears that
     * channel's stored path. The path is reset only when the file existed. An exception on one
     * channel is swallowed and the loop moves to the next channel.
     */
    private void clearCampaignImages(final String cid) {
        // Delete campaign images of the deleted campaigns
        for (int imgUrlIndex = 0; imgUrlIndex <= 3; imgUrlIndex++) {
            ShareChannel shareChannelKey = null;
            String imgPath = null;
            switch (imgUrlIndex) {
                case 0:
                    imgPath = prefs.getImagePath(ShareChannel.CustomLink);
                    shareChannelKey = ShareChannel.CustomLink;
                    break;
                case 1:
                    imgPath = prefs.getImagePath(ShareChannel.Instagram);
                    shareChannelKey = ShareChannel.Instagram;
                    break;
                case 2:
                    imgPath = prefs.getImagePath(ShareChannel.Pinterest);
                    shareChannelKey = ShareChannel.Pinterest;
                    break;
                case 3:
                    imgPath = prefs.getImagePath(ShareChannel.Twitter);
                    shareChannelKey = ShareChannel.Twitter;
                    break;
            }
            // A null path means no image is stored for that channel, so it is skipped.
            if (imgPath != null && imgPath.contains(cid)) {
                try {
                    final File imgFile = new File(imgPath);
                    if (imgFile.exists()) {
                        imgFile.delete();
                        if (shareChannelKey != null) {
                            prefs.setImagePath(shareChannelKey, null);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Parses cache, the JSON array last saved as "campaigns_list". For each cached campaignId not
     * found in currentCampaigns, it deletes that campaign's images and clears its popup, campaign
     * and refresh preferences. It returns true if at least one campaign was removed. For example,
     * cached ids [A, B] against current ids [B] clear A and return true. Bad JSON or a missing
     * campaignId key throws JSONException to the caller.
     */
    private boolean removeStaleCampaigns(final String cache,
                                         final JSONArray currentCampaigns) throws JSONException {
        // Check if deleted campaigns present in cache, then clear them
        boolean hasDeletedCampaigns = false;
        final JSONArray cachedCampIds = new JSONArray(cache);
        for (int cacheIndex = 0; cacheIndex < cachedCampIds.length(); cacheIndex++) {
            final String campId = cachedCampIds
                    .getJSONObject(cacheIndex).getString("campaignId");
            // Each cached id counts as deleted until an exact, case-sensitive match is found in
            // the server list.
            boolean isDeleted = true;
            for (int apiCampIndex = 0; apiCampIndex < currentCampaigns
                    .length(); apiCampIndex++) {
                final String id = currentCampaigns
                        .getJSONObject(apiCampIndex).getString("campaignId");
                if (campId.equals(id)) {
                    isDeleted = false;
                    break;
                }
            }
            if (isDeleted) {
                clearCampaignImages(campId);
                prefs.clearPopupLastShown(campId);
                prefs.clearPopupShownCount(campId);
                prefs.clearAppCampaign(campId);
                prefs.clearImageRefresh(campId);
                hasDeletedCampaigns = true;
            }
        }
        return hasDeletedCampaigns;
    }

    /**
     * The body holds "userkey", the cached campaign array as "currentcampaigns" when a list is
     * cached, and "remindlatercampaigns". Any exception stops filling at that point, and the
     * partly filled object is still returned. For example, a non-numeric remind-later id leaves
     * only userkey and currentcampaigns.
     */
    private JSONObject buildUserState() {
        final JSONObject requestData = new JSONObject();
        try {
            requestData.put("userkey", prefs.getUserKey());
            final String prevCampaigns = prefs.getCampaignsList();
            if (prevCampaigns != null) {
                requestData.put("currentcampaigns", new JSONArray(prevCampaigns));
            }
            requestData.put("remindlatercampaigns", getRemindLaterCampaigns());
        } catch (Exception ignore) {
        }
        return requestData;
    }

    /**
     * Reads the remind-later preference, a ":"-separated list of "id&days&time" entries. It
     * collects the leading id of each entry whose id parses to a positive int, so "12&3&t:0&5&t"
     * yields ["12"]. It returns null when nothing is stored. A non-integer id throws
     * NumberFormatException to the caller.
     */
    private JSONArray getRemindLaterCampaigns() {
        JSONArray userrmlater = new JSONArray();
        String remindLaterCampaigns = prefs.getRemindLaterCampaigns();
        if (remindLaterCampaigns != null) {
            String prefixes[] = remindLaterCampaigns.split(":");
            for (int i = 0; i < prefixes.length; i++) {
                String[] campData = prefixes[i].split("&");
                if (campData[0] != null) {
                    if (Integer.parseInt(campData[0]) > 0) {
                        userrmlater.put(campData[0]);
                    }
                }
            }
        } else {
            userrmlater = null;
        }
        return userrmlater;
    }

    @Override
    public final void onSuccess(final ServerResponse response,
                                final ViralityManager manager) {
        // The check time is stamped before any parsing, so it is recorded even when the body is
        // null or later handling throws.
        prefs.saveLong("last_campaign_checked_date",
                AppUtils.now());
        String responseMessage = null;
        try {
            final JSONObject responseBody = response.body;
            if (responseBody != null) {
                responseMessage = responseBody.optString("Message");
                final JSONArray currentCampaigns =
                        responseBody.getJSONArray("currentCampaigns");
                final String cache = prefs.getCampaignsList();
                // A non-empty list refreshes the cache, while an empty list sends control to the
                // else branch, which wipes everything cached.
                if (currentCampaigns.length() > 0) {
                    boolean saveCampaignJson = false;
                    // Details, validation and remind-later pruning run only when campaignData has
                    // entries. Otherwise, or when it is missing, saveCampaignJson stays false unless
                    // stale campaigns are found below.
                    if (responseBody.optJSONArray("campaignData") != null && responseBody.optJSONArray("campaignData").length() > 0) {
                        //If campaign data response from server contains data
                        final JSONArray campaigns =
                                responseBody.getJSONArray("campaignData");
                        // For each current campaign, its details are looked up in campaignData by
                        // campaignId. A campaign with no matching details entry is left untouched.
                        for (int i = 0; i < currentCampaigns.length(); i++) {
                            final String cid = currentCampaigns
                                    .getJSONObject(i).getString("campaignId");
                            int index = -1;
                            if (campaigns != null) {
                                for (int j = 0; j < campaigns.length(); j++) {
                                    final String campId = campaigns
                                            .getJSONObject(j).getString("campaignId");
                                    if (cid.equals(campId)) {
                                        index = j;
                                        break;
                                    }
                                }
                            }
                            if (index != -1) {
                                final JSONObject activeCampaign
                                        = campaigns.getJSONObject(index);
                                // The server's details object is stored under the campaign id
                                // before any validation, so it is saved even when the campaign is
                                // then marked for refresh.
                                prefs.setAppCampaign(currentCampaigns.getJSONObject(i)
                                                .getString("campaignId"),
                                        activeCampaign.toString());
                                boolean hadImage = false;
                                boolean hasImage = false;
                                // The reference is the loaded campaign in manager.campaigns that
                                // has the same growthHackType, so matching here is by type, not by
                                // id.
                                final Campaign refCampaign =
                                        AppUtils.findCampaign(AppUtils.toCampaignType(currentCampaigns
                                                .getJSONObject(i)
                                                .getString("growthHackType")), manager.campaigns);
                                if (refCampaign != null) {
                                    hadImage = !refCampaign.campaignImage
                                            .equalsIgnoreCase("");
                                }
                                if (refCampaign != null) {
                                    hasImage = !activeCampaign
                                            .optString("campaignImage")
                                            .equalsIgnoreCase("");
                                }
                                boolean hasValidSocialActions = true;
                                // Social actions are checked only when a reference exists, both
                                // images are set or both are empty, and the old image string
                                // contains the new one. For example, old "x/c1.png" with new
                                // "c1.png" passes, and two empty strings pass because contains("")
                                // is true. Any other case marks the campaign's images for refresh.
                                if (refCampaign != null
                                        && hadImage == hasImage
                                        && refCampaign.campaignImage
                                        .contains(activeCampaign.optString("campaignImage"))) {
                                    final JSONArray visibleSocialActions =
                                            activeCampaign.getJSONArray("socialActions");
                                    for (int visibleSocialActionsIndex = 0;
                                         visibleSocialActionsIndex
                                                 < visibleSocialActions.length();
                                         visibleSocialActionsIndex++) {
                                        final String actionName =
                                                visibleSocialActions
                                                        .getJSONObject(visibleSocialActionsIndex)
                                                        .getString("socialActionName");
                                        // Only these four channel names are checked, and any other
                                        // socialActionName is ignored.
                                        switch (actionName) {
                                            case "Twitter":
                                            case "WhatsApp":
                                            case "Instagram":
                                            case "Pinterest":
                                                // Membership uses SocialActionInfo's equality
                                                // against a new instance built from the name alone.
                                                if (!refCampaign.socialActions.
                                                        contains(new SocialActionInfo(actionName))) {
                                                    hasValidSocialActions = false;
                                                    prefs.markImagesForRefresh(currentCampaigns
                                                            .getJSONObject(i).getString("campaignId"));
                                                    // This break leaves only the switch; the
                                                    // hasValidSocialActions check after the switch is
                                                    // what stops the outer loop.
                                                    break;
                                                } else {
                                                    // Finds the loaded action with the same name,
                                                    // ignoring case. If its imageUrl differs from the
                                                    // server's shareImageUrl, the campaign is marked for
                                                    // refresh.
                                                    for (final SocialActionInfo socialAction
                                                            : refCampaign.socialActions) {
                                                        if (socialAction.actionName
                                                                .equalsIgnoreCase(actionName)) {
                                                            final String imageUrl =
                                                                    visibleSocialActions
                                                                            .getJSONObject(visibleSocialActionsIndex)
                                                                            .getString("shareImageUrl");
                                                            if (!socialAction.imageUrl
                                                                    .equalsIgnoreCase(imageUrl)) {
                                                                prefs.markImagesForRefresh(currentCampaigns
                                                                        .getJSONObject(i).getString("campaignId"));
                                                                hasValidSocialActions = false;
                                                            }
                                                            break;
                                                        }
                                                    }
                                                    break;
                                                }
                                        }
                                        // Scanning stops at the first mismatch, because one
                                        // refresh mark covers the whole campaign.
                                        if (!hasValidSocialActions) {
                                            break;
                                        }
                                    }
                                } else {
                                    //Error in setting up campaign
                                    prefs.markImagesForRefresh(currentCampaigns
                                            .getJSONObject(i).getString("campaignId"));
                                }
                            }
                        }

                        try {
                            String remindLaterCampaigns = prefs.getRemindLaterCampaigns();
                            String updatedRemindLaterCampaigns = null;
                            if (remindLaterCampaigns != null) {
                                final String prefixes[] = remindLaterCampaigns.split(":");
                                // The array is sized to the entry count, so slots that are never
                                // filled stay null and match no token.
                                final String[] daysElapsedCampaigns = new String[prefixes.length];
                                int idx = 0;
                                for (final String prefix : prefixes) {
                                    final String[] tokens = prefix.split("&");
                                    final String numberOfDays = tokens[1];
                                    final long interval = AppUtils.parseTime(tokens[2]);
                                    // Integer division gives whole days elapsed. For an entry
                                    // "7&2&t" with 3 days elapsed, 3 > 2, so id 7 is collected for
                                    // removal. At exactly 2 days the entry is kept.
                                    final long daysElapsed = (AppUtils.now() - interval)
                                            / SdkTypes.dayMillis;
                                    if (daysElapsed > Integer.parseInt(numberOfDays)) {
                                        daysElapsedCampaigns[idx++] = tokens[0];
                                    }
                                }
                                // The second pass rebuilds the ":"-joined string from the entries
                                // whose id was not collected, keeping their text and order. If
                                // every entry expired, null is saved.
                                for (final String prefix : prefixes) {
                                    final String[] tokens = prefix.split("&");
                                    if (!Arrays.asList(daysElapsedCampaigns)
                                            .contains(tokens[0])) {
                                        if (updatedRemindLaterCampaigns == null) {
                                            updatedRemindLaterCampaigns = prefix;
                                        } else {
                                            updatedRemindLaterCampaigns += ":"
                                                    + prefix;
                                        }
                                    }
                                }
                                prefs.saveString("remind_later_campaigns",
                                        updatedRemindLaterCampaigns);
                            }
                            // saveCampaignJson is set whether pruning succeeds or throws, so the
                            // list is always rewritten once campaignData had entries.
                            saveCampaignJson = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            saveCampaignJson = true;
                        }
                    }
                    // Stale cleanup runs only when the cache is non-empty. It can also trigger a
                    // rewrite when campaignData was missing or empty.
                    if (cache != null && !cache.equals("[]")
                            && removeStaleCampaigns(cache, currentCampaigns)) {
                        saveCampaignJson = true;
                    }
                    // Stores true when the server's whiteLabel value equals "False", ignoring
                    // case. If the key is missing, getString throws into the outer catch, after
                    // stale cleanup has already run and before the list is saved.
                    prefs.saveBoolean("is_white_label",
                            responseBody.getString("whiteLabel").equalsIgnoreCase("False"));
                    if (saveCampaignJson) {
                        // The saved array is what the next request sends as "currentcampaigns" and
                        // what the next stale check compares against.
                        prefs.saveString("campaigns_list", currentCampaigns.toString());
                        manager.loadCampaigns();
                    }
                    // The ready flag is set even when nothing was rewritten.
                    prefs.saveBoolean("is_campaign_ready", true);
                } else {
                    prefs.saveBoolean("is_campaign_ready", false);
                    // Clears the cached list and each cached campaign's preferences. Image files
                    // are not touched in this branch.
                    if (cache != null && !cache.equals("[]")) {
                        prefs.saveString("campaigns_list", null);
                        final JSONArray cachedCampIds = new JSONArray(cache);
                        for (int cacheIndex = 0;
                             cacheIndex < cachedCampIds.length(); cacheIndex++) {
                            final String campId = cachedCampIds
                                    .getJSONObject(cacheIndex).getString("campaignId");
                            prefs.clearPopupLastShown(campId);
                            prefs.clearPopupShownCount(campId);
                            prefs.clearAppCampaign(campId);
                            prefs.clearImageRefresh(campId);
                        }
                    }
                    // The manager's in-memory list is emptied before delivery, so no campaigns are
                    // delivered.
                    manager.campaigns.clear();
                    if (!TextUtils.isEmpty(responseMessage)) {
                        responseMessage.equalsIgnoreCase("Success");
                    }
                    manager.deliverCampaigns();
                }
            }
            // This point is reached after any handling that did not throw, including a null body.
            manager.sendUserStats();
            manager.sendDevProfile();
        } catch (Exception e) {
            e.printStackTrace();
            if (!TextUtils.isEmpty(responseMessage)) {
                responseMessage.equalsIgnoreCase("Success");
            }
            manager.deliverCampaigns();
        }
    }

    @Override
    public final void onFailure(int statusCode, String errorMessage,
                                final ViralityManager manager) {
        // On failure, the manager delivers the campaigns it already holds, unchanged.
        manager.deliverCampaigns();
    }

    @Override
    final boolean retriesServerErrors() {
        return true;
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}
