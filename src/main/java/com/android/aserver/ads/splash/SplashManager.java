/*
 * A lazily created singleton holding one Intent URI string. The setter stores the string as given,
 * and the getter parses it again on each call, so a malformed URI only shows up as a
 * URISyntaxException when it is read.
 */
package com.android.aserver.ads.splash;

import android.content.Intent;

import java.net.URISyntaxException;

/**
 * Keeps the intent that closing an ad's landing page starts: AdWebActivity's closeintent extra, an Intent URI.
 */
public class SplashManager {

	private static SplashManager sInstance = null;
	private String mAdDetailCloseIntent = null;

	public static SplashManager getInstance() {
		if (sInstance == null) {
			sInstance = new SplashManager();
		}
		return sInstance;
	}

	private SplashManager() {
	}

	public void setAdDetailCloseIntent(String uri) {
		mAdDetailCloseIntent = uri;
	}

	public Intent getAdDetailCloseIntent() throws URISyntaxException {
		// Returns null when nothing was set. Flag 0 reads the plain Intent URI form, the one that
		// Intent.toUri(0) writes.
		return mAdDetailCloseIntent != null ? Intent.parseUri(mAdDetailCloseIntent, 0) : null;
	}
}
