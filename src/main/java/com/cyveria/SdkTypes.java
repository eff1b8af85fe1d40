/*
 * Groups SDK-wide constants: two time spans in milliseconds and the ShareChannel enum, which ties
 * channel names to Android package names. It also holds the public CampaignType enum and
 * RequestType, whose endpoint path BaseRequest.getUrl appends to the server URL. findPackage joins
 * the two lookups by turning a package name into a channel name and finding the SocialActionInfo
 * with that action name.
 */
package com.cyveria;

import java.util.List;

public final class SdkTypes {

    static long halfHourMillis, dayMillis;

    static {
        // 30 * 60 * 1000 = 1,800,000 ms; the day span is 24 * 3600 * 1000 = 86,400,000 ms, and the
        // L suffix makes each product a long.
        halfHourMillis = 30 * 60 * 1000L;
        dayMillis = 24 * 3600 * 1000L;
    }

    enum ShareChannel {
        CustomLink("CustomLink"),
        Facebook("com.facebook.katana"),
        Twitter("com.twitter.android"),
        WhatsApp("com.whatsapp"),
        Messages("com.google.android.apps.messaging"),
        Messaging("com.android.mms"),
        Mail("com.android.email"),
        Instagram("com.instagram.android"),
        WeChat("com.tencent.mm"),
        GooglePlus("com.google.android.apps.plus"),
        GMail("com.google.android.gm"),
        Pinterest("com.pinterest"),
        HangOuts("com.google.android.talk"),
        Messenger("com.facebook.orca"),
        Line("jp.naver.line.android"),
        AppInvite("com.facebook.invite"),
        InviteContacts("com.android.contacts");
        String packageName;

        ShareChannel(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Matches the constant name ignoring case, so "whatsapp" gives WhatsApp and an unknown
         * name gives null. The argument must be non-null, because nothing catches the exception
         * from calling equalsIgnoreCase on null.
         */
        static ShareChannel fromName(String shareChannel) {
            for (ShareChannel channel : ShareChannel.values()) {
                if (shareChannel.equalsIgnoreCase(channel.name())) {
                    return channel;
                }
            }
            return null;
        }

        /**
         * Unlike fromName, a null argument is caught and gives null; "com.whatsapp" gives
         * WhatsApp.
         */
        static ShareChannel fromPackageName(String packageName) {
            try {
                for (ShareChannel channel : ShareChannel.values()) {
                    if (packageName.equalsIgnoreCase(channel.packageName)) {
                        return channel;
                    }
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /**
     * An unknown package makes fromPackageName return null, so .name() throws and the catch
     * returns null. Otherwise the first SocialActionInfo whose actionName equals the channel name,
     * ignoring case, supplies the result.
     */
    protected static String findPackage(List<SocialActionInfo> socialActions, String packageName) {
        try {
            String channelName = ShareChannel.fromPackageName(packageName).name();
            for (SocialActionInfo info : socialActions) {
                if (info.actionName.equalsIgnoreCase(channelName)) {
                    return info.packageName;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public enum CampaignType {
        Word_of_Mouth,
        Loyalty_Program,
        Product_Sharing
    }

    /**
     * RequestQueue.createRequest turns stored request_type strings back into constants with
     * valueOf, so renaming a constant stops stored requests of that type from being replayed.
     */
    enum RequestType {
        RI("/RI"),
        CheckForAttribution("/checkforattribution"),
        Register("/register"),
        SetClickId("/setclickid"),
        SaveConversionEvent("/saveconversionevent"),
        GetCampaign("/getcampaign"),
        GetCampaignTerms("/campaignterms"),
        SetReferrerCode("/setreferrercode"),
        UpdateAppUserInfo("/updateappuserinfo"),
        DebugRegister("/debugregister"),
        RecordAppUserStats("/recordappuserstats"),
        RecordSocialActions("/recordsocialactions"),
        RecordImpressionsClicks("/recordimpressionsclicks"),
        CustomizeReferralCode("/customizereferralcode"),
        GetUserBalance("/getuserbalance"),
        GetUserCoupons("/getusercoupons"),
        GetUserRewards("/getuserrewards"),
        GetCouponPools("/getcouponpools"),
        RedeemFromPool("/redeemrewards"),
        RecordDevProfile("/recorddevprofile"),
        RequestGetFriends("/getfriendslist"),
        RecordProductShares("/recordproductshares"),
        RecordProductAttribution("/recordproductattribution");
        String endpoint = "";

        RequestType(String endpoint) {
            this.endpoint = endpoint;
        }

    }
}
