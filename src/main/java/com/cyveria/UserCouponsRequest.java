/*
 * Fetches the coupons for the stored user key and passes the success flag and the coupons array to
 * notifyArray.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

class UserCouponsRequest extends BaseRequest {

	UserCouponsRequest(Context c) {
		super(c, SdkTypes.RequestType.GetUserCoupons);
		postData = buildParams();
	}

	private JSONObject buildParams() {
		JSONObject paramObj = new JSONObject();
		try {
			paramObj.put("userkey", prefs.getUserKey());
		} catch (Exception e) {
		}
		return paramObj;
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager callback) {
		callback.notifyArray(false, null);
	}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager callback) {
		boolean responseBool = false;
		String responseMsg = null;
		try {
			responseBool = resp.body.getBoolean("success");
			responseMsg = resp.body.optString("Message");
			// A missing success or coupons key throws, and the listener then gets false and null
			// instead of a partial result.
			JSONArray responseJObj = resp.body.getJSONArray("coupons");
			if (!TextUtils.isEmpty(responseMsg) && responseMsg.equalsIgnoreCase("Success")) {
				responseMsg = null;
			}
			// A response with success false but a coupons array still passes that array along with
			// false.
			callback.notifyArray(responseBool, responseJObj);
		} catch (Exception e) {
			if (!TextUtils.isEmpty(responseMsg) && responseMsg.equalsIgnoreCase("Success")) {
				responseMsg = null;
			}
			callback.notifyArray(false, null);
		}
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}
}
