/*
 * Captures the level, event id, message, package name and creation time in milliseconds, and turns
 * them into JSON text for sending.
 */
package com.android.aserver.task.manager;

import android.content.Context;

import com.android.aserver.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One real-time log record that PollingManager posts, with the tries it has had.
 */
public class RealTimeLog {

	/**
	 * Public and mutable, unlike the other fields, so the sender can count tries; it is not
	 * written to the JSON.
	 */
	public int mRetryCnt;

	private final int mLevel;
	private final String mEventId;
	private final String mMsg;
	private final String mPkg;
	private final long mTime;

	public RealTimeLog(Context ctx, int level, String eventid, String msg, int retryCnt) {
		mLevel = level;
		mEventId = eventid;
		mMsg = msg;
		mPkg = ctx.getPackageName();
		// Records the time of creation, not of sending, so a record that is retried later still
		// carries its first moment.
		mTime = System.currentTimeMillis();
		mRetryCnt = retryCnt;
	}

	/** @return the record as JSON text */
	@Override
	public String toString() {
		JSONObject json = new JSONObject();
		try {
			json.put("level", mLevel);
			json.put("eventid", mEventId);
			json.put("msg", mMsg);
			json.put("pkg", mPkg);
			json.put("time", mTime);
		} catch (JSONException e) {
			// On failure the partly built object is still returned as text, keeping the keys added
			// before the error.
			LogUtils.e("RealTimeLog.toString() catch " + e.getMessage(), e);
		}
		return json.toString();
	}
}
