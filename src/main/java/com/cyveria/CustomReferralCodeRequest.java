/*
 * Asks the server to set a custom referral code for the user, with the stored user key and the
 * code as post data built at construction. On a success response it rewrites every stored
 * campaign's referral code and short code in preferences and patches the manager's in-memory
 * campaign list to match. It then reports the outcome through the manager's notifyBoolean.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class CustomReferralCodeRequest extends BaseRequest
{
	String referralCode;

	CustomReferralCodeRequest(Context context, String code)
	{
		super(context, SdkTypes.RequestType.CustomizeReferralCode);
		referralCode = code;
		postData = buildCustomParams();
	}

	/**
	 * Produces the same string as toString() for a request built with this code, so a tag can be
	 * matched against a queued request.
	 */
	protected static String withCustomTag(String tag)
	{
		return CustomReferralCodeRequest.class.getName() + tag;
	}

	private JSONObject buildCustomParams()
	{
		JSONObject params = new JSONObject();
		try
		{
			// If an exception is thrown here, params keeps whatever fields were put before it and
			// is still returned.
			params.put("userkey", prefs.getUserKey());
			params.put("customUrlTag", referralCode);
		}
		catch(Exception e)
		{

		}
		return  params;
	}

	@Override
	public final void onFailure(int errorCode, String errorMsg, ViralityManager callback)
	{
		// Any failure reports false, whatever the error code.
		callback.notifyBoolean(false);
	}

	@Override
	public final void onSuccess(ServerResponse response, ViralityManager callback)
	{
		boolean isSuccess = false;
		String message = null;
		try
		{
			// getBoolean throws if "success" is missing or not boolean; the catch then leaves
			// isSuccess false.
			isSuccess = response.body.getBoolean("success");
			message = response.body.optString("Message");
			if(isSuccess)
			{
				// Update campaigns with new referral codes
                String jsonArray = prefs.getCampaignsList();
                JSONArray campaignJsonArray = new JSONArray(jsonArray);

                JSONObject campaignObject;
                for (int i=0;i<campaignJsonArray.length();i++)
                {
                    campaignObject = campaignJsonArray.getJSONObject(i);
                    String campaignId = campaignObject.getString("campaignId");
                    String jsonCampaign = prefs.getAppCampaign(campaignId);
                    JSONObject campaign = new JSONObject(jsonCampaign);

                    String oldShortcode = campaign.getString("shortCode");
                    // Keeps the part after the last dash. For example, "abc-XYZ" gives "XYZ" and
                    // then "mycode-XYZ". A short code with no dash is kept whole, because
                    // lastIndexOf returns -1.
                    String code = oldShortcode.substring(oldShortcode.lastIndexOf("-") + 1);
                    code = referralCode + "-" + code;
                    campaign.put("referralCode", referralCode);
                    campaign.put("shortCode", code);
                    prefs.setAppCampaign(campaignId, campaign.toString());

                    // Entry i of callback.campaigns is paired with entry i of the stored list. The
                    // URL keeps everything up to and including its last "/", so "a/b/old" becomes
                    // "a/b/" plus the new code.
                    String url = callback.campaigns.get(i).shortUrl.substring(0, callback.campaigns.get(i).shortUrl.lastIndexOf("/") + 1);
                    callback.campaigns.get(i).referralCode = referralCode;
                    callback.campaigns.get(i).shortCode = code;
                    callback.campaigns.get(i).shortUrl = url + code;
                }
			}
		}
		catch(Exception e) {}


		if (!TextUtils.isEmpty(message))
		{
			message.equalsIgnoreCase("Success");
		}
        // An exception inside the loop stops the remaining updates, but isSuccess was already set,
        // so true is still reported.
        callback.notifyBoolean(isSuccess);
	}

	@Override
	public String toString()
	{
		return getClass().getName() + postData.optString("customUrlTag");
	}
}
