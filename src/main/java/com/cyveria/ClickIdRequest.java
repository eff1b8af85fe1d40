/*
 * Sends the stored user key and referrer key to the click-id endpoint. A fresh request that fails
 * is handed to ViralityManager.saveFailedRequest for a later retry. A stored replay that succeeds
 * is removed from the failed list and the queue is refreshed. When the body has success true, the
 * body goes to AppUtils.saveUserInfo.
 */
package com.cyveria;

import android.content.Context;

import com.cyveria.SdkTypes.RequestType;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickIdRequest extends BaseRequest {
    ClickIdRequest(Context context, JSONObject postData) {
        super(context, RequestType.SetClickId, postData);
        // A null postData means a fresh request; replays from RequestQueue pass their stored body.
        if (postData == null) {
            this.postData = buildClickData();
        }
    }

    private JSONObject buildClickData() {
        JSONObject postData = new JSONObject();
        try {
            postData.put("userkey", prefs.getUserKey());
            postData.put("ReferrerKey", prefs.getReferrerKey());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return postData;
    }

    @Override
    public final void onFailure(int statusCode, String message, ViralityManager callback) {
        // Stores only fresh requests, and only for a negative code or a code other than 400 and
        // 103. For example, 500 or -1 is stored and 400 is not.
        if (storedId == null && (statusCode < 0 || (statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != 103))) {
            callback.saveFailedRequest(type, postData);
        }
    }

    @Override
    public final void onSuccess(ServerResponse serverResponse, ViralityManager callback) {
        // Cleanup of the stored copy runs before the body is read, so it happens even when the
        // body is null or unreadable.
        if (storedId != null) {
            AppUtils.removeFailedRequest(prefs, storedId);
            callback.refreshQueuedRequests();
        }
        try {
            JSONObject response = serverResponse.body;
            if (response == null) {
                return;
            }
            // getBoolean throws when success is missing or not a boolean; the catch only prints
            // the trace.
            if (response.getBoolean("success")) {
                AppUtils.saveUserInfo(prefs, serverResponse.body);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
