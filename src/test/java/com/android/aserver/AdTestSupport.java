/*
 * Static helpers for the Robolectric tests. setMetaData edits the shadow package info so that Cfg
 * reads test values. setOnline swaps the shadow connectivity manager's active network. waitFor
 * pumps the main looper while background work finishes.
 */
package com.android.aserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests share: the app's manifest meta-data, the network, and waiting for a background job. */
public class AdTestSupport {

	/**
	 * The network info Robolectric starts with, saved when a test goes offline so that going
	 * online can restore it.
	 */
	private static NetworkInfo sOnline;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Sets a meta-data value of the app's manifest, as an app's own manifest gives it. */
	public static void setMetaData(String name, String value) {
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
				.applicationInfo.metaData.putString(name, value);
	}

	public static void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			// Saved only when going offline, so setOnline(false) must come before setOnline(true).
			// Otherwise a null network is set, which reads as offline.
			sOnline = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(online ? sOnline : null);
	}

	/** Runs the main looper until the condition holds, for ten seconds at most. */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Ten seconds in nanoseconds: 10,000,000,000.
		long end = System.nanoTime() + 10_000_000_000L;
		while (!condition.getAsBoolean() && System.nanoTime() < end) {
			Thread.sleep(10);
			// Idling delivers callbacks that background work posted to the main thread, such as
			// the listener calls.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more after the loop, so a timeout fails the test instead of returning
		// quietly.
		assertTrue(condition.getAsBoolean());
	}
}
