/*
 * Declares what an ad manager offers: sizing cover images, loading, checking load state, counting
 * ads and giving its placement id.
 */
package com.android.aserver.base;

/**
 * Loads native ads for an app's placement.
 */
public interface NativeAdsManagerBase {

	Object getObject();

	void requestAdsCoverImageSize(int w, int h);

	int getUniqueNativeAdCount();

	boolean isLoaded();

	void disableAutoRefresh();

	void loadAds();

	String getPlacementId();

	int getCount();
}
