package com.cyveria;

import com.cyveria.SdkTypes.CampaignType;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One campaign as ViralityManager builds it from the stored campaign details. Serializable, because
 * the app passes lists of campaigns as an intent extra.
 */
public class Campaign implements Serializable {
    public String campaignId, campaignName, campaignImage, offerTitle, offerDescription, offerTitleColor,
            offerDescriptionColor, launchMessage, launchBgColor, launchMessageColor, launchButtonBgColor,
            launchButtonText, launchButtonTextColor, campaignBgColor, customDomain, remindButtonText,
            lastModifiedDate, shortCode, referralCode, shortUrl, noShareAppsMessage;
    public CampaignType growthHack;
    public int launchIconId;
    public boolean userWillChoose, enableMini, enablePopup, hasRewards, hasCustomLink, noShareApps;
    /** Targeting values, kept as the strings the server sent. */
    public String daysAfterLaunch, launchCount, everyNDays, remindMeLater, showCampaignFor;
    public ArrayList<SocialActionInfo> socialActions = new ArrayList<>();
    public ArrayList<ShareTarget> shareTargets = new ArrayList<>();
    public ArrayList<ShareTarget> allShareTargets = new ArrayList<>();
}
