/*
 * Sends a referrer code with the user key and user agent, then reports the outcome through
 * ViralityManager.notifyReferral. Fresh requests that fail are stored for retry under the same
 * status rule as the click-id request. On success, a stored replay is removed and user info is
 * saved unless deviceInfo reports an existing user.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyveria.SdkTypes.RequestType;

import java.net.HttpURLConnection;

import org.json.JSONObject;

class ReferrerCodeRequest extends BaseRequest {

    ReferrerCodeRequest(Context context, String referrerCode, JSONObject postData) {
        super(context, RequestType.SetReferrerCode, postData);
        // Replays pass their stored body and a null code, so buildPostData runs only for fresh
        // requests.
        if (postData == null) {
            this.postData = buildPostData(referrerCode);
        }
    }

    /**
     * Gives the same string that toString returns for a request whose body holds this code.
     */
    protected static String keyFor(String referrerCode) {
        return ReferrerCodeRequest.class.getName() + referrerCode;
    }

    private JSONObject buildPostData(String referrerCode) {
        JSONObject postData = new JSONObject();
        try {
            postData.put("userkey", prefs.getUserKey());
            postData.put("ReferrerCode", referrerCode);
            postData.put("UserAgent", AppUtils.getUserAgent());
        } catch (Exception ignored) {
        }
        return postData;
    }

    @Override
    public final void onFailure(int statusCode, String message, ViralityManager callback) {
        if (storedId == null && (statusCode < 0 || (statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != 103))) {
            callback.saveFailedRequest(type, postData);
        }
        // The listener hears of every failure, stored or not; a null message is replaced by
        // ErrorMessages.getErrorMessage for the status code.
        callback.notifyReferral(false, message == null ? ErrorMessages.getErrorMessage(statusCode) : message);
    }

    @Override
    public final void onSuccess(ServerResponse serverResponse, ViralityManager callback) {
        if (storedId != null) {
            AppUtils.removeFailedRequest(prefs, storedId);
            callback.refreshQueuedRequests();
        }
        String strMessage = null;
        boolean success = false;
        try {
            JSONObject response = serverResponse.body;
            if (response != null) {
                success = response.getBoolean("success");
                strMessage = response.optString("Message");
                if (success) {
                    if (!deviceInfo.isExistingUser())
                        AppUtils.saveUserInfo(prefs, response);
                    else
                        Log.i("ReferralSDK", "Existing user and App got updated");
                }
            }
        } catch (Exception ex) {
            strMessage = "Exception while parsing response data.";
        }
        // An empty message or "Success" is reported as null, so only other server text or the
        // parse-error text reaches the listener. For example, {success:true, Message:"Success"}
        // gives (true, null), and a null body gives (false, null).
        callback.notifyReferral(success, TextUtils.isEmpty(strMessage) || strMessage.equalsIgnoreCase("Success") ? null : strMessage);
    }

    public String toString() {
        return this.getClass().getName() + postData.optString("ReferrerCode");
    }
}
