/*
 * Tests PollingManager, a singleton that sends tracking urls and real-time logs on a background
 * thread named "adthread", against a local stub. setUp points the log url straight at the stub.
 * tearDown destroys the manager, so each test begins again from setContext.
 */
package com.android.aserver.task.manager;

import static com.android.aserver.AdTestSupport.app;
import static com.android.aserver.AdTestSupport.setOnline;
import static com.android.aserver.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.aserver.stub.AdServerStub;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PollingManagerTest {

	private AdServerStub mServer;
	private PollingManager mPolling;

	@Before
	public void setUp() throws Exception {
		mServer = new AdServerStub();
		mPolling = PollingManager.getInstance();
		mPolling.setContext(app());
		// Set directly on the field so that logs go to the stub.
		mPolling.mRealTimeLogServerUrl = mServer.url("/rtlog");
	}

	@After
	public void tearDown() {
		mPolling.destroy();
		mServer.stop();
	}

	@Test
	public void sendsEventsAndLogs() throws Exception {
		// sendAdEvent returns true when it accepts a send. The space in the query reaches the
		// server as '+', as the assertion below checks.
		assertTrue(mPolling.sendAdEvent(mServer.url("/track?ad=1&q=a b")));
		assertTrue(mPolling.sendAdRealTimeLog(PollingManager.REAL_TIME_LOG_LEVEL_ERROR, "event-1", "a log"));
		// Both sends run in the background, so the test waits until the stub has one of each.
		waitFor(() -> mServer.trackedUrls.size() == 1 && mServer.logs.size() == 1);

		assertEquals("/track?ad=1&q=a+b", mServer.trackedUrls.get(0));
		JSONObject log = mServer.logs.get(0);
		// The posted JSON carries the RealTimeLog fields. time is not checked, since it is the
		// moment the record was created.
		assertEquals(PollingManager.REAL_TIME_LOG_LEVEL_ERROR, log.getInt("level"));
		assertEquals("event-1", log.getString("eventid"));
		assertEquals("a log", log.getString("msg"));
		assertEquals(app().getPackageName(), log.getString("pkg"));
	}

	@Test
	public void resendsALogWhoseAnswerIsNot200() throws Exception {
		// the stand-in's tracking path answers a post with 200 and no result
		mPolling.mRealTimeLogServerUrl = mServer.url("/track");
		mPolling.sendAdRealTimeLog(PollingManager.REAL_TIME_LOG_LEVEL_ERROR, "event-1", "a log");
		// The first post gets no result and is sent once more, so the stub sees two hits in all.
		waitFor(() -> mServer.trackedUrls.size() == 2);
		// Ten minutes of delayed tasks on the ad thread add no third post.
		shadowOf(adThreadLooper()).idleFor(Duration.ofMinutes(10));
		assertEquals(2, mServer.trackedUrls.size());
	}

	@Test
	public void sendsAnOfflineEventAMinuteAfterTheNetworkIsBack() throws Exception {
		// Offline when sending, so the event is held rather than sent.
		setOnline(false);
		mPolling.sendAdEvent(mServer.url("/track?ad=2"));
		ShadowLooper adLooper = shadowOf(adThreadLooper());
		// Runs the ad thread's pending work while offline, so the event meets no network.
		adLooper.idle();
		setOnline(true);
		// At 59 seconds after the network returns, nothing has gone out yet. The next second
		// brings the total to 60, and the event is sent.
		adLooper.idleFor(Duration.ofSeconds(59));
		assertTrue(mServer.trackedUrls.isEmpty());

		adLooper.idleFor(Duration.ofSeconds(1));
		assertEquals(Arrays.asList("/track?ad=2"), mServer.trackedUrls);
	}

	@Test
	public void sendsNothingOnceDestroyed() {
		mPolling.destroy();
		// After destroy, sendAdEvent refuses the send and returns false.
		assertFalse(mPolling.sendAdEvent(mServer.url("/track?ad=3")));
	}

	/**
	 * Finds the live looper of the thread named "adthread". A dead thread left over from an
	 * earlier test is skipped.
	 */
	private static Looper adThreadLooper() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper.getThread().getName().equals("adthread") && looper.getThread().isAlive()) {
				return looper;
			}
		}
		throw new AssertionError("no adthread");
	}
}
