/*
 * Every getter reads the app's manifest meta-data through PackageManager on each call, with no
 * caching, so a changed value takes effect at once; the tests rely on this when they switch server
 * urls.
 */
package com.android.aserver.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The library's settings, read from the meta-data of the app's manifest.
 */
public class Cfg {

	public static final String META_AD_SERVER_URL = "aserver.AD_SERVER_URL";
	public static final String META_SPLASH_APP_ID = "aserver.SPLASH_APP_ID";
	public static final String META_SPLASH_PLACEMENT_ID = "aserver.SPLASH_PLACEMENT_ID";

	private static final String DEFAULT_AD_SERVER_URL = "http://ad.example/api/ads";

	public static String getAdServerUrl(Context ctx) {
		String url = getMetaData(ctx, META_AD_SERVER_URL);
		// Only the server url has a fallback; the splash ids return null when they are unset.
		return url != null ? url : DEFAULT_AD_SERVER_URL;
	}

	public static String getSplashAppId(Context ctx) {
		return getMetaData(ctx, META_SPLASH_APP_ID);
	}

	public static String getSplashPlacementId(Context ctx) {
		return getMetaData(ctx, META_SPLASH_PLACEMENT_ID);
	}

	private static String getMetaData(Context ctx, String name) {
		try {
			Bundle metaData = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// Bundle.getString returns null for a key that is absent or holds a value that is not
			// a string, such as a number in the manifest.
			return metaData != null ? metaData.getString(name) : null;
		} catch (PackageManager.NameNotFoundException e) {
			LogUtils.e("getMetaData() catch " + e.getMessage(), e);
			return null;
		}
	}
}
