/*
 * The caller sets the public fields, and buildAdRequset serialises them as one JSON object; the ad
 * type is taken from the argument.
 */
package com.android.aserver.task.bean;

import android.content.Context;

import com.android.aserver.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the ad server.
 */
public class NativeAdRequest {

	public String mAppid;
	public String mAppName;
	public String mAppPkg;
	public String mAppVer;
	public String mAdId;
	public int mAdType;
	public int mAdWidth;
	public int mAdHeight;
	public int mCount;

	/** @return the request as JSON text, or null when it can't be built */
	public String buildAdRequset(Context context, int adType) {
		try {
			JSONObject json = new JSONObject();
			// JSONObject.put with a null value removes the key instead of storing null, so string
			// fields left unset are simply absent from the text.
			json.put("appid", mAppid);
			json.put("appname", mAppName);
			json.put("apppkg", mAppPkg);
			json.put("appver", mAppVer);
			json.put("adid", mAdId);
			json.put("adtype", adType);
			json.put("adw", mAdWidth);
			json.put("adh", mAdHeight);
			json.put("count", mCount);
			return json.toString();
		} catch (JSONException e) {
			LogUtils.e("buildAdRequset() catch " + e.getMessage(), e);
			return null;
		}
	}
}
