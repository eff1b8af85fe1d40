/*
 * Fetches the terms for one campaign, posting the stored user key and the campaign id. On success
 * the "Message" string is run through AppUtils.decode and handed to notifyString; on failure null
 * is handed over instead.
 */
package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

class GetCampaignTermsRequest extends BaseRequest
{
	GetCampaignTermsRequest(Context context, String campaignId)
	{
		super(context, SdkTypes.RequestType.GetCampaignTerms);
		postData = buildCampaignParams(campaignId);
	}

    /**
     * Equals toString() for a request built with the same campaign id.
     */
    protected static String withCampaignTag(String campaignId)
    {
        return GetCampaignTermsRequest.class.getName() + campaignId;
    }

	private JSONObject buildCampaignParams(String campaignId)
	{
		JSONObject params = new JSONObject();
		try
		{
			params.put("userkey", prefs.getUserKey());
            params.put("campaignid", campaignId);
		}
		catch(Exception e)
		{

		}
		return  params;
	}

	@Override
	public final void onFailure(int errorCode, String errorMsg, ViralityManager callback)
	{
		callback.notifyString(null);
	}

	@Override
	public final void onSuccess(ServerResponse response, ViralityManager callback)
	{
		try
		{
			String terms = response.body.getString("Message");
			callback.notifyString(AppUtils.decode(terms));
		} catch (Exception e)
		{
			// Also covers a null body or a missing "Message", which throw here.
			callback.notifyString(null);
		}
	}

	@Override
	public String toString()
	{
		return getClass().getName() + postData.optString("campaignid");
	}
}
