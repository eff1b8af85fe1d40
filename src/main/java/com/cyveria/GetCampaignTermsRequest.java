package com.cyveria;

import android.content.Context;

import org.json.JSONObject;

/**
 * Fetches the terms text for one campaign.
 */
class GetCampaignTermsRequest extends ApiRequest
{
	GetCampaignTermsRequest(Context context, String campaignId)
	{
		super(context, ApiUrls.GetCampaignTerms);
		postData = buildCampaignParams(campaignId);
	}

    /**
     * Gives the same string as toString() for the same campaignId.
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
			params.put("userkey", localStore.getUserKey());
            params.put("campaignid", campaignId);
		}
		catch(Exception e)
		{

		}
		return  params;
	}

	@Override
	public final void onFailure(int errorCode, String errorMsg, RequestCallback callback)
	{
		callback.onStringResult(null);
	}

	@Override
	public final void onSuccess(ApiResponse response, RequestCallback callback)
	{
		try
		{
			// Terms arrive in "Message" and are decoded. A missing field or a decode failure
			// yields null, the same result as onFailure.
			String terms = response.body.getString("Message");
			callback.onStringResult(SdkUtils.decodeMessage(terms));
		} catch (Exception e)
		{
			callback.onStringResult(null);
		}
	}

	@Override
	public String toString()
	{
		return getClass().getName() + postData.optString("campaignid");
	}
}
