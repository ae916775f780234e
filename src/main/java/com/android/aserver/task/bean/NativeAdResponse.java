/*
 * Copies a MainAdResponse's ads into its own list and sets count from the size of that list.
 */
package com.android.aserver.task.bean;

import java.util.ArrayList;

/**
 * The ads of one load, as NativeAdsManagerImpl gives them back.
 */
public class NativeAdResponse {

	public int count;
	public ArrayList<NativeAdInfo> nativeAdInfos = new ArrayList<>();

	/**
	 * Appends rather than replaces: a second call doubles the list. count always matches the size
	 * after the latest call.
	 */
	public void transFromMainAdResponse(MainAdResponse resp) {
		nativeAdInfos.addAll(resp.ads);
		count = nativeAdInfos.size();
	}
}
