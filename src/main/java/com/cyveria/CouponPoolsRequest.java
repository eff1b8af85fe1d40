/*
 * Requests the coupon pool configuration for the stored user key. It passes the response body, or
 * null on failure, to ViralityManager.notifyConfig.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import com.cyveria.SdkTypes.RequestType;

import org.json.JSONObject;

class CouponPoolsRequest extends BaseRequest {
    CouponPoolsRequest(final Context context) {
        super(context, RequestType.GetCouponPools);
        postData = buildRequestParams();
    }

    protected static String getCacheKey() {
        // Concatenating a null reference appends the text "null", so the key is the class name
        // followed by "null".
        return CouponPoolsRequest.class.getName() + null;
    }

    private JSONObject buildRequestParams() {
        final JSONObject requestData = new JSONObject();
        try {
            requestData.put("userkey", prefs.getUserKey());
            requestData.put("campaignid", null);
        } catch (Exception ignore) {
        }
        return requestData;
    }

    @Override
    public final void onSuccess(final ServerResponse response,
                                final ViralityManager manager) {
        String responseMessage = null;
        if (response.body != null) {
            responseMessage = response.body.optString("Message");
        }
        // The whole body is forwarded as received, possibly null, and the Message value does not
        // change what is passed.
        final JSONObject resultObject = response.body;
        if (!TextUtils.isEmpty(responseMessage)) {
            responseMessage.equalsIgnoreCase("Success");
        }
        manager.notifyConfig(resultObject);
    }

    @Override
    public final void onFailure(int statusCode, String errorMessage,
                                final ViralityManager manager) {
        // Listeners receive null on failure, the same value they get from a success response that
        // has no body.
        manager.notifyConfig(null);
    }

    @Override
    public String toString() {
        return getClass().getName() + postData.optString("campaignid");
    }
}
