/*
 * Sends the app user's profile to the user-info endpoint. The body is built from a Session, or
 * taken from a stored body on replay. buildProfileData saves some Session values to preferences,
 * puts plain fields into postData and encodes email, name and phone into keyuid. City, state and
 * country are encoded into keylid. On success a stored replay is removed and postData goes to
 * deviceInfo.saveProfile. Both outcomes end with ViralityManager.clearPendingAction.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import com.cyveria.SdkTypes.RequestType;

import java.net.HttpURLConnection;

import org.json.JSONObject;

final class UserInfoRequest extends BaseRequest {
    UserInfoRequest(Context context, Session session) {
        super(context, RequestType.UpdateAppUserInfo);
        postData = buildProfileData(session);
    }

    UserInfoRequest(Context context, JSONObject postData) {
        super(context, RequestType.UpdateAppUserInfo, postData);
    }

    /**
     * session must be non-null. Otherwise the first field access throws, the catch swallows it,
     * and the body holds only userkey.
     */
    private JSONObject buildProfileData(Session session) {
        JSONObject postData = new JSONObject();
        JSONObject userParamData = new JSONObject();
        JSONObject locationData = new JSONObject();
        try {
            postData.put("userkey", prefs.getUserKey());

            if (!TextUtils.isEmpty(session.email)) {
                // The email reaches preferences before sending, so it stays stored even if the
                // request fails.
                prefs.saveString("user_email", session.email);
                userParamData.put("EmailId", session.email);
            }
            if (!TextUtils.isEmpty(session.userName)) {
                userParamData.put("AppUserName", AppUtils.encode(session.userName));
            }
            // ProfileImage and UserIdInstore are put even when empty; a null value removes the key
            // under org.json rules.
            postData.put("ProfileImage", session.profileImage);

            postData.put("UserIdInstore", session.userIdInStore);

            if (!TextUtils.isEmpty(session.city))
                locationData.put("city", session.city);

            if (!TextUtils.isEmpty(session.state))
                locationData.put("state", session.state);

            if (!TextUtils.isEmpty(session.country))
                locationData.put("country", session.country);
            if (session.isExistingUser) {
                // The flag is written only when none is stored yet; later sessions keep the first
                // value.
                if (prefs.getExistingUserByUser() == null)
                    prefs.saveString("is_existing_user_by_user", "true");
                postData.put("isExistingUser", true);
            }
            if (!TextUtils.isEmpty(session.phone)) {
                userParamData.put("Phone", session.phone);
            }
            if (!TextUtils.isEmpty(session.pushDeviceToken)) {
                // The stored token is rewritten only when it differs; it is read straight from the
                // SharedPreferences field.
                if (!session.pushDeviceToken.equals(prefs.prefs.getString("push_reg_id", null))) {
                    prefs.saveString("push_reg_id", session.pushDeviceToken);
                }
                postData.put("pushDeviceToken", session.pushDeviceToken);
            }
            // Each encoded block is added only when one of its fields was set. For example, a
            // Session with only a city gives keylid but no keyuid.
            if (userParamData.length() > 0) {
                String encodedRequestData = deviceInfo.encode(userParamData.toString());
                postData.put("keyuid", encodedRequestData);
            }
            if (locationData.length() > 0) {
                String encodedLocationData = deviceInfo.encode(locationData.toString());
                postData.put("keylid", encodedLocationData);
            }
        } catch (Exception ignored) {
        }
        return postData;
    }

    @Override
    public final void onFailure(int statusCode, String message, ViralityManager callback) {
        // Fresh requests with a negative code, or any code other than 400 and 103, are saved for
        // retry.
        if (storedId == null && (statusCode < 0 || (statusCode != HttpURLConnection.HTTP_BAD_REQUEST && statusCode != 103))) {
            callback.saveFailedRequest(type, postData);
        }
        callback.clearPendingAction();
    }

    @Override
    public final void onSuccess(ServerResponse serverResponse, ViralityManager callback) {
        if (storedId != null) {
            AppUtils.removeFailedRequest(prefs, storedId);
            callback.refreshQueuedRequests();
        }
        String message = null;
        try {
            JSONObject response = serverResponse.body;
            // A null body throws here, so saveProfile is skipped; clearPendingAction still runs
            // below.
            message = response.optString("Message");
            boolean success = response.getBoolean("success");
            if (success) {
                // Receives the body that was sent, not the server response.
                deviceInfo.saveProfile(postData, prefs);
            }
        } catch (Exception ex) {
        }
        if (!TextUtils.isEmpty(message)) {
            message.equalsIgnoreCase("Success");
        }
        callback.clearPendingAction();
    }

    @Override
    final boolean retriesServerErrors() {
        return true;
    }
}
