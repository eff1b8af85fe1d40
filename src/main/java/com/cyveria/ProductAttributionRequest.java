/*
 * Posts product attribution data and stores a successful response stamped with an attribution
 * date. It may chain a second attribution call when the server's clickId differs from the stored
 * referrer key. Whenever no follow-up starts, the data listener is cleared and
 * recordProductAttribution runs; failure does the same.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONObject;

final class ProductAttributionRequest extends BaseRequest {

    ProductAttributionRequest(Context c, JSONObject data) {
        super(c, SdkTypes.RequestType.RecordProductAttribution);
        postData = data;
    }

    @Override
    public final void onFailure(int statusCode, String result, ViralityManager listener) {
        listener.clearDataListener();
        listener.recordProductAttribution();
    }

    @Override
    public final void onSuccess(ServerResponse resp, ViralityManager listener) {
        boolean isFinished = true;
        if (storedId != null) {
            AppUtils.removeFailedRequest(prefs, storedId);
            listener.refreshQueuedRequests();
        }
        try {
            boolean isAttributed = resp.body.getBoolean("success");
            resp.body.put("attributionDate", AppUtils.currentTimestamp());
            if (isAttributed) {
                deviceInfo.saveAttributionResponse(prefs, resp.body);
            }
            // The clickId comparison happens only until prod_attr_check_done is set. A matching or
            // absent clickId sets it and resets hasClickId, so later responses skip the check.
            boolean done = prefs.prefs.getBoolean("prod_attr_check_done", false);
            if (!done) {
                // A follow-up fetch with the referrer key leaves isFinished false, so the listener
                // is not cleared here.
                if (ViralityManager.hasClickId && !TextUtils.isEmpty(prefs.getReferrerKey()) && !TextUtils.isEmpty(resp.body.optString("clickId")) &&
                        !resp.body.getString("clickId").equalsIgnoreCase(prefs.getReferrerKey())) {
                    isFinished = false;
                    listener.fetchProductAttribution(prefs.getReferrerKey());
                } else {
                    prefs.saveBoolean("prod_attr_check_done", true);
                    ViralityManager.hasClickId = false;
                }
            }
            // A request sent without a user key is saved for retry. This is skipped if a follow-up
            // started or the request is already a stored copy.
            if ((!postData.has("userkey") || TextUtils.isEmpty(postData.getString("userkey"))) &&
                    isFinished && storedId == null) {
                listener.saveFailedRequest(type, postData);
            }
        } catch (Exception e) {
        }
        if (isFinished) {
            listener.clearDataListener();
            listener.recordProductAttribution();
        }
    }

}
