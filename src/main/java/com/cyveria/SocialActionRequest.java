/*
 * Records a social share action and queues a failed first attempt for retry unless the status is
 * 400 or 103. A stored copy is removed once it succeeds.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class SocialActionRequest extends BaseRequest {

	SocialActionRequest(Context c, JSONObject data) {
		super(c, SdkTypes.RequestType.RecordSocialActions, data);
	}

	// Key identifying a request of this type for the given share
	protected static String getKey(String socialActionId, String campaignId, String shortcode, String shareMessage) {
		// Built like toString from the class name and four share values. For example, ids 7 and 3,
		// shortcode ab and message hi give the class name followed by 73abhi.
		return SocialActionRequest.class.getName() + socialActionId + campaignId + shortcode + shareMessage;
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager listener) {
		if (storedId == null && (statusCode < 0 || statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != 103)) {
			listener.saveFailedRequest(type, postData);
		}
	}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager listener) {
		if (storedId != null) {
			AppUtils.removeFailedRequest(prefs, storedId);
			listener.refreshQueuedRequests();
		}
	}

	@Override
	public String toString() {
		return this.getClass().getName() + postData.optString("socialActionId") + postData.optString("campaignid") +
				postData.optString("shortcode") + postData.optString("shareMessage");
	}

}
