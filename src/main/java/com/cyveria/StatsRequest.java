/*
 * Sends app user statistics. The constructor gathers the user key, screen size, a UTC timestamp,
 * SDK version, encoded device, OS, app, network and masked IP details, and the advertising id when
 * autoSend is on. A success records last_user_stats_time; failures are ignored. getUrl is
 * overridden to point at a stats host.
 */
package com.cyveria;

import android.content.Context;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

class StatsRequest extends BaseRequest {

	StatsRequest(Context c) {
		super(c, SdkTypes.RequestType.RecordAppUserStats);
		postData = buildParams();
	}

	private JSONObject buildParams() {
		JSONObject paramObj = new JSONObject();
		JSONObject uDls = new JSONObject();
		try {
			// The shared AppUtils.dateFormat is set to UTC before formatting, so recordeddatetime
			// is in UTC whatever the device zone. The zone change stays on that shared formatter
			// afterwards.
			AppUtils.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			String recordedDate = AppUtils.dateFormat.format(new Date());
			paramObj.put("userkey", prefs.getUserKey());
			uDls.put("devicename", AppUtils.getDeviceName());
			uDls.put("osversion", AppUtils.getOsVersion());
			uDls.put("applicationversion", deviceInfo.getAppVersion());
			paramObj.put("devicewidth", deviceInfo.getDeviceWidth());
			paramObj.put("deviceheight", deviceInfo.getDeviceHeight());
			uDls.put("networktype", deviceInfo.getNetworkType());
			paramObj.put("recordeddatetime", recordedDate);
			uDls.put("maskedipaddress", AppUtils.getMaskedIpAddress());
			paramObj.put("sdkversion", "V2.0.10");
			if (ViralityManager.actionRegistry.autoSend) {
				// Fetched only when nothing is stored, then stored for reuse by later requests.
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
	public final void onFailure(int statusCode, String result, ViralityManager listener) {}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager listener) {
		prefs.saveLong("last_user_stats_time", System.currentTimeMillis());
	}

	@Override
	public final String getUrl() {
		return AppUtils.serverUrl("https://stats.referralsdk.example/sdk/v2_0" + type.endpoint + "/" + deviceInfo.getAppKey());
	}

	@Override
	public String toString() {
		return this.getClass().getName();
	}
}
