package com.cyveria;

import android.content.Context;

import com.cyveria.SdkTypes.RequestType;

import org.json.JSONObject;

/**
 * A null storedId means a fresh request. A non-null one means it was rebuilt from stored failed
 * requests, and that changes the failure and success handling in subclasses.
 */
abstract class BaseRequest {
    RequestType type;
    JSONObject postData;
    protected Context context;
    protected AppUtils deviceInfo;
    protected UserPreferences prefs;
    protected Integer storedId = null;

    BaseRequest(Context context, RequestType type) {
        this.context = context;
        this.type = type;
        postData = new JSONObject();
        deviceInfo = AppUtils.getInstance(context);
        prefs = UserPreferences.getInstance(context);
    }

    /**
     * The given postData is kept as is, even when null. Subclasses build their own when they get
     * null.
     */
    BaseRequest(Context context, RequestType type, JSONObject postData) {
        this.context = context;
        this.type = type;
        this.postData = postData;
        deviceInfo = AppUtils.getInstance(context);
        prefs = UserPreferences.getInstance(context);
    }

    final void setStoredId(int storedId) {
        this.storedId = storedId;
    }

    boolean retriesServerErrors() {
        return false;
    }

    abstract void onFailure(int statusCode, String message, ViralityManager callback);

    abstract void onSuccess(ServerResponse serverResponse, ViralityManager callback);

    /**
     * Appends the type's endpoint and then the app key to the base URL (its scheme and host
     * replaced when the referral.server.url property is set).
     */
    String getUrl() {
        return AppUtils.serverUrl("https://sdk.referrals.example/sdk/v2_0" + type.endpoint + "/" + deviceInfo.getAppKey());
    }

    boolean isGetRequest() {
        return false;
    }

    /**
     * Never goes below 0 and does nothing for a fresh request.
     */
    final void decrementStoredId() {
        if (storedId != null && storedId > 0) {
            storedId--;
        }
    }
}
