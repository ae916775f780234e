/*
 * Drives AdWebActivity with Robolectric against the ad server stub. Each test starts it with a
 * page url and a close intent, then inspects the child views of its content container. The tests
 * cover web urls versus HTML text, the three title bar buttons, and the offline prompt that gives
 * way on a connectivity broadcast. They also cover new intents, handing links and downloads to
 * other apps, and the splash ad overlay that opens its landing page on a tap.
 */
package com.gartatra.activity;

import static com.android.aserver.AdTestSupport.app;
import static com.android.aserver.AdTestSupport.setMetaData;
import static com.android.aserver.AdTestSupport.setOnline;
import static com.android.aserver.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.aserver.ads.splash.SplashAdView;
import com.android.aserver.stub.AdServerStub;
import com.android.aserver.util.Cfg;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AdWebActivityTest {

	private AdServerStub mServer;

	@Before
	public void setUp() throws Exception {
		mServer = new AdServerStub();
		// Set before any activity starts, so every ad load the activity makes goes to the stub.
		setMetaData(Cfg.META_AD_SERVER_URL, mServer.url("/ads"));
	}

	@After
	public void tearDown() {
		mServer.stop();
	}

	private static ActivityController<AdWebActivity> start(String url) {
		// The close intent travels as an Intent URI with the action com.example.CLOSED, which the
		// close button later starts.
		Intent intent = new Intent(Intent.ACTION_VIEW).setClass(app(), AdWebActivity.class).putExtra("url", url)
				.putExtra("closeintent", new Intent("com.example.CLOSED").toUri(0));
		// setup takes the activity through create, start, resume and visible, so the page has been
		// loaded by the time this returns.
		return Robolectric.buildActivity(AdWebActivity.class, intent).setup();
	}

	/** the activity's views: its title bar first, then its page or prompt, then any splash ad */
	private static ViewGroup container(AdWebActivity activity) {
		// The content view's first child is the activity's own root layout.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Returns the first direct child of the given type, or null when there is none; nested views
	 * are not searched.
	 */
	private static <T extends View> T child(AdWebActivity activity, Class<T> type) {
		ViewGroup container = container(activity);
		for (int i = 0; i < container.getChildCount(); i++) {
			if (type.isInstance(container.getChildAt(i))) {
				return type.cast(container.getChildAt(i));
			}
		}
		return null;
	}

	private static ShadowWebView page(AdWebActivity activity) {
		return shadowOf(child(activity, WebView.class));
	}

	@Test
	public void showsAWebUrlOrHtmlText() {
		// A url is loaded as an address.
		assertEquals("http://127.0.0.1/page", page(start("http://127.0.0.1/page").get()).getLastLoadedUrl());
		// Text that is not a url is loaded as data, not as an address.
		assertEquals("<p>An ad</p>", page(start("<p>An ad</p>").get()).getLastLoadData().data);
	}

	@Test
	public void titleBarGoesBackClosesAndReloads() {
		AdWebActivity activity = start("http://127.0.0.1/page").get();
		ViewGroup titleBar = (ViewGroup) container(activity).getChildAt(0);
		// Each of the three icons must hold a bitmap 96 pixels wide.
		for (int i = 0; i < 3; i++) {
			ImageView icon = (ImageView) titleBar.getChildAt(i);
			assertEquals(96, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		}
		ShadowWebView page = page(activity);

		// The third button reloads the page.
		titleBar.getChildAt(2).performClick();
		assertEquals(1, page.getReloadInvocations());

		// The shadow reports no history by default, so it is told it can go back before the back
		// button is tested.
		page.setCanGoBack(true);
		// With history, back calls goBack and leaves the activity open.
		titleBar.getChildAt(0).performClick();
		assertEquals(1, page.getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// The second button finishes the activity and starts the close intent parsed from its
		// extra.
		titleBar.getChildAt(1).performClick();
		assertTrue(activity.isFinishing());
		assertEquals("com.example.CLOSED", shadowOf(app()).getNextStartedActivity().getAction());
	}

	@Test
	public void showsThePageWhenTheNetworkComesBack() {
		// Offline at start, a text prompt replaces the WebView.
		setOnline(false);
		AdWebActivity activity = start("http://127.0.0.1/page").get();
		assertEquals("Current network unavailable!", child(activity, TextView.class).getText().toString());
		assertNull(child(activity, WebView.class));

		setOnline(true);
		// Sent by hand, because setOnline only changes the shadow's state.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Delivers the broadcast to the activity's receiver on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://127.0.0.1/page", page(activity).getLastLoadedUrl());
		assertNull(child(activity, TextView.class));
	}

	@Test
	public void aNewIntentShowsItsPage() {
		ActivityController<AdWebActivity> controller = start("http://127.0.0.1/page");
		// The page switches to the new intent's url within the same activity.
		controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra("url", "http://127.0.0.1/next"));
		assertEquals("http://127.0.0.1/next", page(controller.get()).getLastLoadedUrl());
	}

	/** Robolectric lets startActivityIfNeeded start nothing; this shadow records it as a started activity. */
	@Implements(Activity.class)
	public static class RecordingShadowActivity extends ShadowActivity {
		/**
		 * The real activity behind the shadow; the start is passed to it so that Robolectric
		 * records it.
		 */
		@RealObject
		private Activity mActivity;

		@Implementation
		protected boolean startActivityIfNeeded(Intent intent, int requestCode) {
			// Starts the intent the normal way, where it is recorded, and reports it as handled.
			mActivity.startActivity(intent);
			return true;
		}
	}

	@Test
	@Config(shadows = RecordingShadowActivity.class)
	public void handsLinksAndDownloadsOnToOtherApps() {
		AdWebActivity activity = start("http://127.0.0.1/page").get();
		WebView view = child(activity, WebView.class);
		// An intent: link with scheme market whose selector names this very activity.
		String link = "intent://shop#Intent;scheme=market;action=android.intent.action.VIEW;"
				+ "SEL;component=" + app().getPackageName() + "/" + AdWebActivity.class.getName() + ";end";
		// The page's client takes the link over and returns true.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link));
		Intent started = shadowOf(app()).getNextStartedActivity();
		// The started intent carries the market data built from the link.
		assertEquals("market://shop", started.getDataString());
		// Its selector is gone, so the link cannot reach AdWebActivity through it.
		assertNull(started.getSelector());

		// no app here views a download's link
		shadowOf(app()).checkActivities(true);
		// Activity checks are on and no app views the link, so starting the download must record
		// nothing and must not crash the listener.
		shadowOf(view).getDownloadListener().onDownloadStart("http://127.0.0.1/app.apk", "", "", "", 1);
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void showsASplashAdThatOpensItsLandingPage() throws Exception {
		// The splash ids are set before starting, so the SplashAdView made with the activity loads
		// an ad for placement "splash".
		setMetaData(Cfg.META_SPLASH_APP_ID, "app-1");
		setMetaData(Cfg.META_SPLASH_PLACEMENT_ID, "splash");
		AdWebActivity activity = start("http://127.0.0.1/page").get();
		// The ad loads in the background; the view becomes visible once show has run.
		waitFor(() -> child(activity, SplashAdView.class).getVisibility() == View.VISIBLE);
		SplashAdView splash = child(activity, SplashAdView.class);
		// The title view is the splash's first child.
		assertEquals("Ad splash-2-0", ((TextView) splash.getChildAt(0)).getText().toString());

		splash.performClick();
		// Runs the removal that the tap posted.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(child(activity, SplashAdView.class));
		Intent landing = shadowOf(app()).getNextStartedActivity();
		// The landing page opens in AdWebActivity itself, with the ad's url as its extra.
		assertEquals(AdWebActivity.class.getName(), landing.getComponent().getClassName());
		assertEquals(mServer.url("/landing/splash-2-0"), landing.getStringExtra("url"));
	}
}
