/*
 * Registers the device as a user. The constructor builds the body from a fresh random user key,
 * device and OS details, the stored referrer code and key, and optional Session fields, copying
 * the user-facing Session fields into userInfo. On success the server's user key, referrer code,
 * session and userInfo are stored, the manager is marked initialized and pending work resumes. On
 * failure every listener on the manager gets an empty or false result. retriesServerErrors returns
 * true.
 */
package com.cyveria;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

import org.json.JSONObject;

class RegisterRequest extends BaseRequest {

	private Session session;
	/**
	 * Filled by buildParams, and stored with saveUserInfo only after the server returns a user
	 * key.
	 */
	JSONObject userInfo = new JSONObject();

	RegisterRequest(Context c, Session session) {
		super(c, SdkTypes.RequestType.Register);
		this.session = session;
		postData = buildParams();
	}

	private JSONObject buildParams() {
		JSONObject paramObj = new JSONObject();
		JSONObject unqJson = new JSONObject();
		JSONObject locJson = new JSONObject();
		JSONObject devJson = new JSONObject();

		try {
			// A random UUID with its four dashes removed gives 32 hex characters. The server's
			// userKey, not this one, is what gets stored.
			paramObj.put("userkey", UUID.randomUUID().toString().replaceAll("-", ""));
			unqJson.put("deviceId", deviceInfo.getDeviceId());
			devJson.put("DeviceModel", AppUtils.getDeviceName());
			devJson.put("OSVersion", AppUtils.getOsVersion());
			devJson.put("DeviceOSName", AppUtils.getOsName());
			paramObj.put("UserAgent", AppUtils.getUserAgent());
			// The stored referrer code is the default; a non-empty Session referrer code replaces
			// it below.
			paramObj.put("ReferrerCode", prefs.getReferrerCode());
			if (session != null) {
				if (!TextUtils.isEmpty(session.email)) {
					prefs.saveString("user_email", session.email);
					unqJson.put("EmailId", session.email);
					userInfo.put("EmailId", session.email);
				}
				unqJson.put("name", session.userName);
				userInfo.put("AppUserName", session.userName);
				paramObj.put("storeid", session.userIdInStore);
				userInfo.put("UserIdInstore", session.userIdInStore);
				// isExistingUser is sent only while no is_existing_user_by_user marker is stored,
				// and sending it stores the marker.
				if (session.isExistingUser && prefs.getExistingUserByUser() == null) {
					paramObj.put("isExistingUser", session.isExistingUser);
					userInfo.put("isExistingUser", session.isExistingUser);
					prefs.saveString("is_existing_user_by_user", "true");
				}
				if (!TextUtils.isEmpty(session.referrerCode)) {
					paramObj.put("ReferrerCode", session.referrerCode);
				}
				paramObj.put("pushDeviceToken", session.pushDeviceToken);
				userInfo.put("pushDeviceToken", session.pushDeviceToken);
				if (!TextUtils.isEmpty(session.phone)) {
					locJson.put("Phone", session.phone);
					userInfo.put("Phone", session.phone);
				}
				if (!TextUtils.isEmpty(session.city)) {
					locJson.put("city", session.city);
					userInfo.put("city", session.city);
				}
				if (!TextUtils.isEmpty(session.state)) {
					locJson.put("state", session.state);
					userInfo.put("state", session.state);
				}
				if (!TextUtils.isEmpty(session.country)) {
					locJson.put("country", session.country);
					userInfo.put("country", session.country);
				}
			}
			if (!TextUtils.isEmpty(prefs.getReferrerKey())) {
				paramObj.put("ReferrerKey", prefs.getReferrerKey());
			}
			paramObj.put("isAppUpdate", String.valueOf(deviceInfo.isAppUpdate()));
			if (unqJson.length() > 0) paramObj.put("unqkey", deviceInfo.encode(unqJson.toString()));
			// Each group is encoded and sent only if it has at least one entry. locJson is empty
			// without a Session, or when phone, city, state and country are all empty, and then
			// keylid is left out.
			if (locJson.length() > 0) paramObj.put("keylid", deviceInfo.encode(locJson.toString()));
			if (devJson.length() > 0) paramObj.put("keydid", deviceInfo.encode(devJson.toString()));
		} catch (Exception e) {
		}
		return paramObj;
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager callback) {
		// The raw result goes to notifyRequestError before a null result is replaced by the
		// ErrorMessages text for the status.
		if (!callback.dispatching) callback.notifyRequestError(statusCode, result);
		if (result == null) result = ErrorMessages.getErrorMessage(statusCode);
		// Registration failure answers every waiting callback on the manager with a false or null
		// result, and also drops any pendingRequest.
		callback.notifyInitResult(false, null);
		callback.notifyAttribution(null);
		callback.resumePendingEvent();
		callback.deliverCampaigns();
		callback.notifyReferral(false, result);
		callback.clearPendingAction();
		callback.clearPendingListener();
		callback.notifyString(null);
		callback.notifyBoolean(false);
		callback.notifyBalance(null);
		callback.notifyArray(false, null);
		if (callback.pendingRequest != null) callback.pendingRequest = null;
		callback.notifyConfig(null);
		callback.notifyStatus(false, result);
		callback.clearDataListener();
		callback.recordProductAttribution();
		callback.notifyDataResult(null);
	}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager callback) {
		String responseMsg = null;
		try {
			JSONObject jObj = resp.body;
			responseMsg = resp.body.optString("Message");
			String userKey = jObj.getString("userKey");
			String refCode = jObj.getString("referrerCode");
			// An empty userKey or the text "null" skips all storing, yet init is still reported as
			// successful below.
			if (!TextUtils.isEmpty(userKey) && !userKey.equals("null")) {
				prefs.saveString("user_key", userKey);
				// The server's referrer code is kept only if none is stored yet, so an existing
				// code is not overwritten.
				if (!TextUtils.isEmpty(refCode) && !refCode.equals("null") && TextUtils.isEmpty(prefs.getReferrerCode())) {
					prefs.saveString("referrer_ref_code", refCode);
				}
				AppUtils.saveSession(prefs, jObj);
				AppUtils.saveUserInfo(prefs, userInfo);
				// The key and session are saved and initialized is set before pending events
				// resume and the failed requests are loaded.
				callback.initialized = true;
				callback.resumePendingEvent();
				// A referrer that exists but is not yet confirmed triggers checkProductReferral.
				if (!jObj.getBoolean("isReferrerConfirmed") && jObj.getBoolean("hasReferrer")) {
					callback.checkProductReferral();
				}
				callback.loadFailedRequests();
				callback.fetchCampaigns();
			}
			// Marks the body passed to notifyInitResult as a new session.
			resp.body.put("isNewSession", true);
		} catch (Exception e) {
			// getString or getBoolean throws on a missing key. If no user key is stored by then,
			// the full failure path runs with status -102, and init is reported false again.
			if (TextUtils.isEmpty(prefs.getUserKey())) {
				onFailure(-102, null, callback);
			}
			if (!TextUtils.isEmpty(responseMsg) && responseMsg.equalsIgnoreCase("success")) {
				responseMsg = null;
			}
			callback.notifyInitResult(false, null);
			return;
		}
		JSONObject responseJObj = resp.body;
		if (!TextUtils.isEmpty(responseMsg) && responseMsg.equalsIgnoreCase("success")) {
			responseMsg = null;
		}
		callback.notifyInitResult(true, responseJObj);
	}

	@Override
	final boolean retriesServerErrors() {
		return true;
	}

}
