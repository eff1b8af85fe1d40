/*
 * Asks the server to redeem from the pool with the given id for the stored user key, and reports
 * the outcome through notifyStatus.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class PoolRedeemRequest extends BaseRequest {

    PoolRedeemRequest(Context context, String poolId) {
        super(context, SdkTypes.RequestType.RedeemFromPool);
        postData = buildParams(poolId);
    }

    private JSONObject buildParams(String poolId) {
        JSONObject paramObj = new JSONObject();
        try {
            paramObj.put("userkey", prefs.getUserKey());
            paramObj.put("poolId", poolId);
        } catch (Exception e) {
        }
        return paramObj;
    }

    @Override
    public final void onFailure(int statusCode, String result, ViralityManager callback) {
        // With no server message, the text comes from ErrorMessages for the status code.
        callback.notifyStatus(false, result == null? ErrorMessages.getErrorMessage(statusCode) : result);
    }

    @Override
    public final void onSuccess(ServerResponse resp, ViralityManager callback) {
        boolean responseBool = false;
        // This default survives only if reading success throws. Once success is read, optString
        // replaces it, with an empty string if Message is missing.
        String responseMsg = "Exception while parsing response data.";
        try {
            responseBool = resp.body.getBoolean("success");
            responseMsg = resp.body.optString("Message");
        } catch (Exception e) {
        }
        // A successful redeem clears the cached balance response.
        if (responseBool) {
            prefs.saveString("user_balance_resp", null);
        }
        // Both an empty message and "Success" become null, so the listener gets text only for
        // other server messages.
        if (TextUtils.isEmpty(responseMsg) || responseMsg.equalsIgnoreCase("Success")) {
            responseMsg = null;
        }
        callback.notifyStatus(responseBool, responseMsg);
    }

}
