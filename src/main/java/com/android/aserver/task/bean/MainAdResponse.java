/*
 * Fills its list from the server's JSON, adding one NativeAdInfo per element of "ads".
 */
package com.android.aserver.task.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The ad server's answer: {"ads":[{"title":…,"body":…,"url":…},…]}.
 */
public class MainAdResponse {

	public ArrayList<NativeAdInfo> ads = new ArrayList<>();

	public void readFromJSON(JSONObject json) throws JSONException {
		// A missing "ads" array gives null, and the loop does nothing, leaving the list empty. An
		// element that is not an object makes getJSONObject throw.
		JSONArray array = json.optJSONArray("ads");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject ad = array.getJSONObject(i);
			NativeAdInfo info = new NativeAdInfo();
			// optString returns "" for a missing key, so absent fields become empty strings, never
			// null.
			info.title = ad.optString("title");
			info.body = ad.optString("body");
			info.url = ad.optString("url");
			ads.add(info);
		}
	}
}
