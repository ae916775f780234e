/*
 * A plain pair of strings handed to NativeAdsManagerImpl.setAdParam. Nothing here checks them, so
 * null or empty ids pass through unchanged.
 */
package com.android.aserver.task.bean;

/**
 * The ids that an app gives for a load of ads: its app id and the ad's placement id.
 */
public class AdBaseParamterBean {

	private String mAppId;
	private String mPlacementId;

	public AdBaseParamterBean(String appId, String placementId) {
		mAppId = appId;
		mPlacementId = placementId;
	}

	public String getAppId() {
		return mAppId;
	}

	public String getPlacementId() {
		return mPlacementId;
	}
}
