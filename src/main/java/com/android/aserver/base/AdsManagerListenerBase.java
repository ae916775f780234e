/*
 * Has two callbacks: one for a failed load, with its error, and one for the server's answer.
 */
package com.android.aserver.base;

/**
 * What an app is told of a load of ads, on the main thread.
 */
public interface AdsManagerListenerBase {

	void onAdError(AdErrorBase error);

	/** @param response the ad server's answer, decrypted, as JSON text */
	void onAdsLoaded(String response);
}
