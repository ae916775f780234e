/*
 * Runs NativeAdsManagerImpl against a local ad server stub, whose url is put into the manifest
 * meta-data before each test. A shared listener records every answer text or error in order, and
 * the tests wait for that list to fill. One test checks a good load for counts 1 and 3; the other
 * walks through each error a load can report.
 */
package com.android.aserver.task.manager;

import static com.android.aserver.AdTestSupport.app;
import static com.android.aserver.AdTestSupport.setMetaData;
import static com.android.aserver.AdTestSupport.setOnline;
import static com.android.aserver.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.aserver.base.AdErrorBase;
import com.android.aserver.base.AdsManagerListenerBase;
import com.android.aserver.stub.AdServerStub;
import com.android.aserver.task.bean.AdBaseParamterBean;
import com.android.aserver.task.bean.AdErrorImpl;
import com.android.aserver.task.bean.NativeAdInfo;
import com.android.aserver.util.Cfg;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NativeAdsManagerImplTest {

	private AdServerStub mServer;
	/** what the listener got: the answer's text, or the error */
	private final List<Object> mResults = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		mServer = new AdServerStub();
		setMetaData(Cfg.META_AD_SERVER_URL, mServer.url("/ads"));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	/**
	 * Builds a native-type manager for app "app-1" with the given placement and count, wired to
	 * the recording listener.
	 */
	private NativeAdsManagerImpl manager(String placementId, int count) {
		NativeAdsManagerImpl manager = new NativeAdsManagerImpl(app());
		manager.setAdParam(new AdBaseParamterBean("app-1", placementId), count, NativeAdsManagerImpl.AD_TYPE_NATIVE);
		manager.setListener(new AdsManagerListenerBase() {
			@Override
			public void onAdError(AdErrorBase error) {
				mResults.add(error);
			}

			@Override
			public void onAdsLoaded(String response) {
				mResults.add(response);
			}
		});
		return manager;
	}

	@Test
	public void loadsAdsFromTheServer() throws Exception {
		// Each pass uses its own placement, place1 and then place3, so the expected ad names
		// differ between passes.
		for (int count : new int[] { 1, 3 }) {
			// Cleared so that the first pass's results cannot satisfy the second pass's wait.
			mResults.clear();
			NativeAdsManagerImpl manager = manager("place" + count, count);
			manager.loadAds();
			waitFor(() -> !mResults.isEmpty());

			// The listener gets the raw JSON text, and its "ads" array must hold exactly the
			// number of ads asked for.
			assertEquals(count, new JSONObject((String) mResults.get(0)).getJSONArray("ads").length());
			assertTrue(manager.isLoaded());
			assertEquals(count, manager.getUniqueNativeAdCount());
			NativeAdInfo ad = manager.getNativeAdInfo();
			// The expected title, text and landing url follow the stub's naming from the
			// placement; only the first ad is checked.
			assertEquals("Ad place" + count + "-4-0", ad.title);
			assertEquals("The text of ad place" + count + "-4-0", ad.body);
			assertEquals(mServer.url("/landing/place" + count + "-4-0"), ad.url);
		}
	}

	@Test
	public void reportsEachLoadError() throws Exception {
		// An empty placement id fails at once. The result is checked without waiting, so the error
		// is reported during loadAds itself.
		manager("", 1).loadAds();
		assertEquals(Arrays.asList(AdErrorImpl.PARAM_ERROR), mResults);

		mResults.clear();
		setOnline(false);
		manager("place", 1).loadAds();
		// The test waits here, so the network error may arrive after loadAds returns.
		waitFor(() -> !mResults.isEmpty());
		assertEquals(Arrays.asList(AdErrorImpl.NETWORK_ERROR), mResults);
		// Back online before the next case; this works because the network was saved when going
		// offline.
		setOnline(true);

		// the stand-in's tracking path answers a post with 200 and nothing more
		setMetaData(Cfg.META_AD_SERVER_URL, mServer.url("/track"));
		mResults.clear();
		manager("place", 1).loadAds();
		waitFor(() -> !mResults.isEmpty());
		// An answer with no ads counts as no fill, not as a server error.
		assertEquals(Arrays.asList(AdErrorImpl.NO_FILL), mResults);

		setMetaData(Cfg.META_AD_SERVER_URL, mServer.url("/ads"));
		mResults.clear();
		NativeAdsManagerImpl manager = manager("place", 1);
		// Two calls in a row: the second finds the first still loading and gets REFRUSH_ERROR.
		// That error is recorded before the first load's answer text.
		manager.loadAds();
		manager.loadAds();
		waitFor(() -> mResults.size() == 2);
		assertEquals(AdErrorImpl.REFRUSH_ERROR, mResults.get(0));
		assertTrue(mResults.get(1) instanceof String);
	}
}
