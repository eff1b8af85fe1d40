/*
 * Sends a conversion event and saves a failed first attempt for a later retry. On success it
 * removes a replayed copy from the stored failed requests, clears the cached balance response and
 * releases the pending listener. retriesServerErrors returns true.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConversionRequest extends BaseRequest {

	ConversionRequest(Context c, JSONObject data) {
		super(c, SdkTypes.RequestType.SaveConversionEvent, data);
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager callback) {
		// Only a first attempt (storedId null) is saved, and only when the status is neither 400
		// nor 103. For example, 500 is saved, while 400 and 103 are dropped.
		if (storedId == null && (statusCode < 0 || statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != 103)) {
			callback.saveFailedRequest(type, postData);
		}
		callback.clearPendingListener();
	}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager callback) {
		// A replayed request is deleted from storage and the queue refreshed before the response
		// is parsed.
		if (storedId != null) {
			AppUtils.removeFailedRequest(prefs, storedId);
			callback.refreshQueuedRequests();
		}
		JSONObject responseJObj = resp.body;
		boolean responseBool = false;
		String responseMsg = null;
		try {
			responseBool = responseJObj.getBoolean("success");
			responseMsg = responseJObj.optString("Message");
			JSONArray jArray = responseJObj.getJSONArray("conversions");
			for (int i = 0; i < jArray.length(); i++) {
				JSONObject object = jArray.getJSONObject(i);
				if (object.has("friend") && !object.get("friend").equals(null)) {
					if (!object.getJSONObject("friend").get("rewarddtlid").equals(null)) {
						break;
					}
				}
				if (object.has("user") && !object.get("user").equals(null)) {
					if (!object.getJSONObject("user").get("rewarddtlid").equals(null)) {
						break;
					}
				}
			}
			if (postData.has("eventName") && postData.getString("eventName").equalsIgnoreCase("SignUp")) {
				if (!TextUtils.isEmpty(responseMsg) && responseMsg.equalsIgnoreCase("Success")) {
					responseMsg = null;
				}
				callback.clearPendingListener();
			}
		} catch (Exception e) {
		}
		// A successful conversion clears the user_balance_resp value that UserBalanceRequest
		// caches.
		if (responseBool) {
			prefs.saveString("user_balance_resp", null);
		}
		if (!TextUtils.isEmpty(responseMsg) && responseMsg.equalsIgnoreCase("Success")) {
			responseMsg = null;
		}
		// Runs whether or not parsing threw, so the pending listener is released on every success.
		callback.clearPendingListener();
	}

	@Override
	final boolean retriesServerErrors() {
		return true;
	}

}
