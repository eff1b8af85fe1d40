/*
 * Records a product share and queues a failed first attempt for retry unless the status is 400 or
 * 103. A stored retry is removed once it succeeds.
 */
package com.cyveria;

import android.content.Context;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class ProductShareRequest extends BaseRequest {

	ProductShareRequest(Context c, JSONObject data) {
		super(c, SdkTypes.RequestType.RecordProductShares, data);
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager listener) {
		if (storedId == null && (statusCode < 0 || statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != 103)) {
			listener.saveFailedRequest(type, postData);
		}
	}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager listener) {
		// Success needs no response parsing; only a replayed copy is cleaned up.
		if (storedId != null) {
			AppUtils.removeFailedRequest(prefs, storedId);
			listener.refreshQueuedRequests();
		}
	}

}
