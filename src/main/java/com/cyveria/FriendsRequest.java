/*
 * Requests one page of the user's friends, given a page index and page size. It passes the
 * response body, or null on failure, to ViralityManager.notifyDataResult.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import com.cyveria.SdkTypes.RequestType;

import org.json.JSONObject;

class FriendsRequest extends BaseRequest {
    FriendsRequest(final Context context, int pageIndex, int pageSize) {
        super(context, RequestType.RequestGetFriends);
        postData = buildRequestParams(pageIndex, pageSize);
    }

    protected static String getCacheKey(int pageIndex, int pageSize) {
        // The key is the class name followed by both numbers, so index 2 with size 20 gives
        // "com.cyveria.FriendsRequest220". toString builds the same text from postData.
        return FriendsRequest.class.getName() + pageIndex + pageSize;
    }

    /**
     * The body holds userkey, pageindex and pagesize. An exception keeps only the fields that were
     * put before it.
     */
    private JSONObject buildRequestParams(int pageIndex, int pageSize) {
        final JSONObject requestParams = new JSONObject();
        try {
            requestParams.put("userkey", prefs.getUserKey());
            requestParams.put("pageindex", pageIndex);
            requestParams.put("pagesize", pageSize);
        } catch (Exception ignore) {
        }
        return requestParams;
    }

    @Override
    public final void onSuccess(final ServerResponse response,
                                final ViralityManager manager) {
        String responseMessage = null;
        if (response.body != null) {
            responseMessage = response.body.optString("Message");
        }
        final JSONObject resultObject = response.body;
        if (!TextUtils.isEmpty(responseMessage)) {
            responseMessage.equalsIgnoreCase("Success");
        }
        // Forwards the body as received, which may be null, whatever its Message says.
        manager.notifyDataResult(resultObject);
    }

    @Override
    public final void onFailure(int statusCode, String errorMessage,
                                final ViralityManager manager) {
        manager.notifyDataResult(null);
    }

    @Override
    public String toString() {
        // optInt reads a missing field as 0.
        return getClass().getName() + postData.optInt("pageindex") + postData.optInt("pagesize");
    }
}
