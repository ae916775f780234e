/*
 * A lazily created singleton holding one application context.
 */
package com.android.aserver.task.manager;

import android.content.Context;

/**
 * Keeps the application context that PollingManager.setContext hands on.
 */
public class ApkManager {

	private static ApkManager sInstance = null;
	private Context mContext = null;

	public static ApkManager getInstance() {
		if (sInstance == null) {
			sInstance = new ApkManager();
		}
		return sInstance;
	}

	private ApkManager() {
	}

	public void setApplicationContext(Context ctx) {
		// Stores the application context, so an Activity passed in is not kept alive by this
		// singleton. A null ctx throws here.
		mContext = ctx.getApplicationContext();
	}

	public void destroy() {
		// Drops the context; it stays null until setApplicationContext is called again.
		mContext = null;
	}
}
