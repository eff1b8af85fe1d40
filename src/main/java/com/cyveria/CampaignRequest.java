/*
 * Checks whether the app has an active campaign before an init, attribution or product-attribution
 * step, and routes the answer to the ViralityManager passed in. The stage given at construction
 * picks the follow-up call on success. On a negative answer it records whether the server asked to
 * disable the SDK and notifies the listener for that stage. On failure it notifies all three
 * paths. It is sent as a GET to a URL ending in the app key.
 */
package com.cyveria;

import android.content.Context;

class CampaignRequest extends BaseRequest {

	/**
	 * Records which caller asked for the check; onSuccess switches on it to choose the next call.
	 */
	enum AttributionStage {
		INIT, ATTRIBUTION, PRODUCT_ATTRIBUTION
	}

	AttributionStage stage;
	/**
	 * Read only for the ATTRIBUTION stage, where it is passed to sendAttribution.
	 */
	String clickId;

	CampaignRequest(Context c, AttributionStage stage, String clickId) {
		super(c, SdkTypes.RequestType.RI);
		this.stage = stage;
		this.clickId = clickId;
	}

	@Override
	public final void onFailure(int statusCode, String result, ViralityManager callback) {
		// The request error is reported only when the manager is not dispatching; the three
		// notifications below run either way.
		if (!callback.dispatching) {
			callback.notifyRequestError(statusCode, result);
		}
		callback.notifyInitResult(false, null);
		callback.notifyAttribution(null);
		callback.clearDataListener();
	}

	@Override
	public final void onSuccess(ServerResponse resp, ViralityManager callback) {
		try {
			boolean isActionable = resp.body.getBoolean("success");
			if (!isActionable) {
				boolean shouldDisable = resp.body.getBoolean("disablesdk");
				prefs.saveBoolean("is_sdk_disabled", shouldDisable);
				// A disable time is stamped only when disabling; clearing the flag stores 0
				// instead.
				prefs.saveLong("sdk_disable_date", shouldDisable? System.currentTimeMillis() : 0);
				callback.notifyRequestError(0, "You have no active campaigns at this moment.");
				if (stage.equals(AttributionStage.INIT)) {
					callback.notifyInitResult(false, null);
				} else if (stage.equals(AttributionStage.ATTRIBUTION)) {
					callback.notifyAttribution(null);
				} else {
					callback.clearDataListener();
				}
			} else {
				if (prefs.isSdkDisabled()) {
					prefs.saveBoolean("is_sdk_disabled", false);
					prefs.saveLong("sdk_disable_date", 0);
				}
				switch (stage) {
				case INIT:
					// With no stored user key the install is tracked first. Otherwise init reports
					// success and then fetches campaigns, or sends stats and the device profile if
					// campaigns are already ready.
					if (prefs.getUserKey() == null) {
						callback.trackInstall();
					} else {
						callback.notifyInitResult(true, callback.buildReferrerInfo());
						if (!prefs.isCampaignReady()) {
							callback.fetchCampaigns();
						} else {
							callback.sendUserStats();
							callback.sendDevProfile();
						}
					}
					break;
				case ATTRIBUTION:
					callback.sendAttribution(clickId);
					break;
				case PRODUCT_ATTRIBUTION:
					callback.fetchProductAttribution(null);
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			// A missing success or disablesdk key lands here and is handled as a failure with
			// status 0.
			onFailure(0, e.getMessage(), callback);
		}
	}

	@Override
	public final String getUrl() {
		return AppUtils.serverUrl("https://ri.referralsdk.example/RI.svc/v2" + type.endpoint + "/" + deviceInfo.getAppKey());
	}

	@Override
	public final boolean isGetRequest() {
		return true;
	}

}
