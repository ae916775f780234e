/*
 * A plain holder with public mutable fields, filled by MainAdResponse and read by SplashAdView.
 */
package com.android.aserver.task.bean;

/**
 * One native ad: what AdWebActivity's extras take.
 */
public class NativeAdInfo {

	public String title;
	public String body;
	/** the landing page: a web address, or HTML text */
	public String url;
}
