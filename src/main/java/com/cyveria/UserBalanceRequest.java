/*
 * Fetches the user's reward balance, caches a successful response and its time in prefs, and
 * passes the response body to notifyBalance, or null on failure.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

class UserBalanceRequest extends BaseRequest {

	UserBalanceRequest(Context c) {
		super(c, SdkTypes.RequestType.GetUserBalance);
		postData = buildParams();
	}

	// Key identifying a request of this type
	protected static String getKey() {
		// Concatenating null appends the text "null" to the class name.
		return UserBalanceRequest.class.getName() + null;
	}

	private JSONObject buildParams() {
		JSONObject paramObj = new JSONObject();
		try {
			paramObj.put("userkey", prefs.getUserKey());
			// org.json removes a key when put with a null value, so campaignid is absent from the
			// body.
			paramObj.put("campaignid", null);
		} catch (Exception e) {
		}
		return paramObj;
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager callback) {
		callback.notifyBalance(null);
	}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager callback) {
		boolean responseBool = false;
		String responseMsg = null;
		if (resp.body != null) {
			// optBoolean and optString avoid exceptions: a missing success key counts as false and
			// nothing is cached.
			responseBool = resp.body.optBoolean("success");
			responseMsg = resp.body.optString("Message");
			if (responseBool) {
				prefs.saveString("user_balance_resp", resp.body.toString());
				prefs.saveLong("user_balance_date", System.currentTimeMillis());
			}
		}
		JSONObject responseJObj = resp.body;
		if (!TextUtils.isEmpty(responseMsg) && responseMsg.equalsIgnoreCase("Success")) {
			responseMsg = null;
		}
		// The body is passed on even when success is false; it is null only if the response had no
		// body.
		callback.notifyBalance(responseJObj);
	}

	@Override
	public String toString() {
		return this.getClass().getName() + postData.optString("campaignid");
	}
}
