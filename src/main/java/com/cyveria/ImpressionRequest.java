/*
 * Records an impression or click and saves a failed first attempt for retry. For impressions, it
 * keeps the statsId from the response on the manager.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ImpressionRequest extends BaseRequest {

	ImpressionRequest(Context c, JSONObject data) {
		super(c, SdkTypes.RequestType.RecordImpressionsClicks, data);
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager listener) {
		// Saved unless the status is 400 or 103, and only when this is not already a stored retry.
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
		try {
			// The statsId is read only for impressions. A missing flag or id leaves statsId
			// unchanged.
			if (resp.body != null && postData.getBoolean("impression")) {
				listener.statsId = resp.body.getString("statsId");
			}
		} catch (Exception e) {
		}
	}

}
