/*
 * Builds the attribution check body and handles the server's answer. The constructor fills
 * postData through buildAttributionData, which also copies each plain value into requestParams. On
 * success, onSuccess fills in a missing referrerCode, decodes welcomeMessage and stores both the
 * sent params and the response in preferences. It then passes the response to
 * ViralityManager.notifyAttribution. A failure or any parse error passes null instead.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import com.cyveria.SdkTypes.RequestType;

import org.json.JSONObject;

class AttributionRequest extends BaseRequest {
    /**
     * Unencoded copy of every value sent; it is created before the try, so it is non-null after
     * construction. It is saved under check_attribution_request only after a successful answer.
     */
    JSONObject requestParams;

    AttributionRequest(Context context, String referrerCode) {
        super(context, RequestType.CheckForAttribution);
        // Replaces the empty JSONObject the base constructor set.
        postData = buildAttributionData(referrerCode);
    }

    /**
     * Example: code "AB12" gives the class name followed by "AB12", the same string toString
     * returns when this request was built with that non-empty code.
     */
    protected static String keyFor(String referrerCode) {
        return AttributionRequest.class.getName() + referrerCode;
    }

    /**
     * deviceIdParams and deviceModelParams are serialized and passed through deviceInfo.encode
     * into unqkey and keydid. UserAgent, referrerKey and referrerCode go into postData unencoded.
     * An exception at any put stops the filling and returns what was put so far.
     */
    private JSONObject buildAttributionData(String referrerCode) {
        requestParams = new JSONObject();
        JSONObject postData = new JSONObject();
        JSONObject deviceIdParams = new JSONObject();
        JSONObject deviceModelParams = new JSONObject();
        try {
            String deviceId = deviceInfo.getDeviceId();
            deviceIdParams.put("deviceId", deviceId);
            requestParams.put("deviceId", deviceId);

            String deviceModel = AppUtils.getDeviceModel();
            deviceModelParams.put("DeviceModel", deviceModel);
            requestParams.put("DeviceModel", deviceModel);

            String osVersion = AppUtils.getOsVersion();
            deviceModelParams.put("OSVersion", osVersion);
            requestParams.put("OSVersion", osVersion);

            String deviceOsName = AppUtils.getOsName();
            deviceModelParams.put("DeviceOSName", deviceOsName);
            requestParams.put("DeviceOSName", deviceOsName);

            String ua = AppUtils.getUserAgent();
            postData.put("UserAgent", ua);
            requestParams.put("UserAgent", ua);

            String referrerKey = prefs.getReferrerKey();
            postData.put("referrerKey", referrerKey);
            requestParams.put("referrerKey", referrerKey);

            // An empty or null code falls back to the one stored under referrer_ref_code.
            if (TextUtils.isEmpty(referrerCode)) {
                referrerCode = prefs.getReferrerCode();
            }

            postData.put("referrerCode", referrerCode);
            requestParams.put("referrerCode", referrerCode);

            // JSONObject.put with a null value removes the key, so a null device id leaves this
            // object empty and unqkey is left out.
            if (deviceIdParams.length() > 0) {
                String encodedRequestData = deviceInfo.encode(deviceIdParams.toString());
                postData.put("unqkey", encodedRequestData);
            }
            if (deviceModelParams.length() > 0) {
                String encodedDeviceModel = deviceInfo.encode(deviceModelParams.toString());
                postData.put("keydid", encodedDeviceModel);
            }

        } catch (Exception ignored) {
        }
        return postData;
    }

    /**
     * Status and message are not passed on; the listener only learns there is no attribution
     * result.
     */
    @Override
    public final void onFailure(int statusCode, String message, ViralityManager callback) {
        callback.notifyAttribution(null);
    }

    @Override
    public final void onSuccess(ServerResponse serverResponse, ViralityManager callback) {
        String strMessage = null;
        try {
            JSONObject response = serverResponse.body;
            strMessage = response.optString("Message");
            if (prefs.isExistingUser()) {
                response.put("isExistingUser", true);
            }
            // optString gives "" for a missing key, so both a missing and an empty code are
            // replaced by the stored one.
            String referrerCode = response.optString("referrerCode");
            if (referrerCode.equals("")) {
                referrerCode = prefs.getReferrerCode();
                response.put("referrerCode", referrerCode);
            }
            String welcomeMessage = response.getString("welcomeMessage");
            String decodedMessage = AppUtils.decode(welcomeMessage);
            response.put("welcomeMessage", decodedMessage);
            // These saves come after welcomeMessage was decoded, so a failed parse keeps the
            // previously stored pair.
            prefs.saveString("check_attribution_request", requestParams.toString());
            prefs.saveString("check_attribution_response", response.toString());
            if (!TextUtils.isEmpty(strMessage)) {
                strMessage.equalsIgnoreCase("Success");
            }
            callback.notifyAttribution(response);
        } catch (Exception ex) {
            if (!TextUtils.isEmpty(strMessage)) {
                strMessage.equalsIgnoreCase("Success");
            }
            callback.notifyAttribution(null);
        }
    }

    @Override
    public String toString() {
        // Uses the referrerCode actually sent, which may be the stored fallback; an absent key
        // yields just the class name.
        return this.getClass().getName() + postData.optString("referrerCode");
    }
}
