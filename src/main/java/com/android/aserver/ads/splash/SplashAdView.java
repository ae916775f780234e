/*
 * Builds a white vertical panel that stays hidden until an opening ad arrives, and starts the ad
 * load from its constructor, so creating the view is enough to request an ad. The listener hands a
 * loaded ad to show. show fills the two text views, makes the panel visible, wires a tap to launch
 * AdWebActivity with the ad's extras and schedules removal. A load error goes straight to remove.
 * Every path ends in remove, which detaches the view from whatever parent holds it.
 */
package com.android.aserver.ads.splash;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.aserver.base.AdErrorBase;
import com.android.aserver.base.AdsManagerListenerBase;
import com.android.aserver.task.bean.AdBaseParamterBean;
import com.android.aserver.task.bean.NativeAdInfo;
import com.android.aserver.task.manager.NativeAdsManagerImpl;
import com.android.aserver.util.Cfg;
import com.gartatra.activity.AdWebActivity;

/**
 * The splash ad that AdWebActivity lays over its page: one opening ad, its title and text. A tap opens
 * its landing page; it goes SHOW_TIME after it shows, and at once when no ad loads.
 */
public class SplashAdView extends LinearLayout {

	/**
	 * Milliseconds the ad stays up: 5000 ms is five seconds, counted from when show runs, not from
	 * when the view is attached.
	 */
	private static final long SHOW_TIME = 5000;

	private final NativeAdsManagerImpl mAdsManager;
	private final TextView mTitleView;
	private final TextView mBodyView;

	public SplashAdView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.WHITE);
		// Stays GONE until show runs, so a failed or slow load never covers the page with an empty
		// white panel.
		setVisibility(GONE);
		mTitleView = new TextView(context);
		mTitleView.setTextColor(Color.BLACK);
		mTitleView.setTextSize(24);
		addView(mTitleView);
		mBodyView = new TextView(context);
		mBodyView.setTextColor(Color.DKGRAY);
		mBodyView.setTextSize(16);
		addView(mBodyView);

		mAdsManager = new NativeAdsManagerImpl(context);
		// Asks for one ad of the opening type, with both ids read from the manifest meta-data.
		mAdsManager.setAdParam(new AdBaseParamterBean(Cfg.getSplashAppId(context), Cfg.getSplashPlacementId(context)),
				1, NativeAdsManagerImpl.AD_TYPE_OPENING);
		// Set before loadAds because a load error can be reported during loadAds itself, as the
		// empty-placement test shows.
		mAdsManager.setListener(new AdsManagerListenerBase() {
			@Override
			public void onAdsLoaded(String response) {
				show(mAdsManager.getNativeAdInfo());
			}

			@Override
			public void onAdError(AdErrorBase error) {
				remove();
			}
		});
		mAdsManager.loadAds();
	}

	private void show(final NativeAdInfo ad) {
		mTitleView.setText(ad.title);
		mBodyView.setText(ad.body);
		setVisibility(VISIBLE);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), AdWebActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.putExtra("url", ad.url);
				intent.putExtra("title", ad.title);
				intent.putExtra("body", ad.body);
				getContext().startActivity(intent);
				// A tap removes the ad as well as opening its page. The timer posted below may
				// still fire later; remove then finds no parent and does nothing.
				remove();
			}
		});
		postDelayed(new Runnable() {
			@Override
			public void run() {
				remove();
			}
		}, SHOW_TIME);
	}

	private void remove() {
		// Posted, so removal runs later on the main thread, after the current tap or callback has
		// returned.
		post(new Runnable() {
			@Override
			public void run() {
				// Once the view is detached, getParent is null, so a second call is harmless.
				if (getParent() instanceof ViewGroup) {
					((ViewGroup) getParent()).removeView(SplashAdView.this);
				}
			}
		});
	}
}
