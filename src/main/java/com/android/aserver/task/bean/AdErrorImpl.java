/*
 * A fixed set of shared errors with codes 1 to 5. The constructor is private, so these five
 * instances are the only ones, and callers compare them by identity, as the tests do through
 * assertEquals.
 */
package com.android.aserver.task.bean;

import com.android.aserver.base.AdErrorBase;

/**
 * The errors of a load of ads.
 */
public class AdErrorImpl implements AdErrorBase {

	/**
	 * Reported when loadAds is called while a load is still running; the tests see it from two
	 * back-to-back calls.
	 */
	public static final AdErrorImpl REFRUSH_ERROR = new AdErrorImpl(1, "Ads are loading already");
	public static final AdErrorImpl PARAM_ERROR = new AdErrorImpl(2, "Parameter error");
	public static final AdErrorImpl NETWORK_ERROR = new AdErrorImpl(3, "Network not connected");
	public static final AdErrorImpl NO_FILL = new AdErrorImpl(4, "No fill");
	public static final AdErrorImpl SERVER_ERROR = new AdErrorImpl(5, "Server error");

	private final int mCode;
	private final String mMessage;

	private AdErrorImpl(int code, String message) {
		mCode = code;
		mMessage = message;
	}

	@Override
	public int getErrorCode() {
		return mCode;
	}

	@Override
	public String getErrorMessage() {
		return mMessage;
	}
}
