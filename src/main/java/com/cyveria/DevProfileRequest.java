/*
 * Builds a device profile once at construction: user key, SDK version, screen size and encoded app
 * and OS details. Extra fields are added depending on three flags on
 * ViralityManager.actionRegistry. A success stores the sent body under dev_profile; failures are
 * ignored.
 */
package com.cyveria;

import android.content.Context;
import android.os.Build;

import java.io.File;

import org.json.JSONObject;

class DevProfileRequest extends BaseRequest {

	DevProfileRequest(Context context) {
		super(context, SdkTypes.RequestType.RecordDevProfile);
		postData = buildParams();
	}

	private JSONObject buildParams() {
		JSONObject paramObj = new JSONObject();
		JSONObject uDls = new JSONObject();
		// Any exception ends the build early, and the fields put before it are still sent.
		try {
			paramObj.put("userkey", prefs.getUserKey());
			paramObj.put("sdkversion", "V2.0.10");
			paramObj.put("devicewidth", deviceInfo.getDeviceWidth());
			paramObj.put("deviceheight", deviceInfo.getDeviceHeight());
			uDls.put("appversion", deviceInfo.getAppVersion());
			uDls.put("osversion", AppUtils.getOsVersion());
			uDls.put("devicename", AppUtils.getDeviceName());
			if (ViralityManager.actionRegistry.isRegistered) {
				paramObj.put("edc", deviceInfo.getEdc());
			}
			if (ViralityManager.actionRegistry.isAttributed) {
				// rdc is five digits, one per check in this order: test-keys build tags,
				// Superuser.apk present, hasRootBinary, hasRootApp, debuggable. For example, a
				// build where only the debuggable check is true gives 00001.
				boolean buildTags = Build.TAGS != null && Build.TAGS.contains("test-keys");
				boolean superUserFile = new File("/system/app/Superuser.apk").exists();
				boolean hasRootBinary = AppUtils.hasRootBinary();
				boolean hasRootApp = AppUtils.hasRootApp();
				boolean debuggable = deviceInfo.isDebuggable();
				paramObj.put("rdc", "" + (buildTags?1:0) + (superUserFile?1:0)
						+ (hasRootBinary?1:0) + (hasRootApp?1:0) + (debuggable?1:0));
			}
			if (ViralityManager.actionRegistry.autoSend) {
				// The advertising id is fetched only when none is stored, and the fetched value is
				// then stored for later requests.
				String advId = prefs.getAdvertisingId();
				if (advId == null) {
					advId = deviceInfo.fetchAdvertisingId();
					prefs.saveString("advertising_id", advId);
				}
				paramObj.put("advid", advId);
			}
			if (uDls.length() > 0) {
				paramObj.put("udls", deviceInfo.encode(uDls.toString()));
			}
		} catch (Exception e) {
		}
		return paramObj;
	}

	@Override
	final void onFailure(int statusCode, String result, ViralityManager listener) {}

	@Override
	final void onSuccess(ServerResponse resp, ViralityManager listener) {
		try {
			boolean success = resp.body.getBoolean("success");
			if (success) {
				prefs.saveString("dev_profile", postData.toString());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}

}
