/*
 * Loads native ads for one placement on a background thread and reports the result to a listener
 * on the main thread. Callers set parameters with setAdParam, and optionally a cover size and a
 * listener, then call loadAds. loadAds replaces any earlier NativeAdTask with a new one and starts
 * a thread that runs run(task). run builds a NativeAdRequest, AES-encrypts it, posts it with
 * EasyHttp, then decrypts and parses the reply into the task's NativeAdResponse. It posts success
 * or an AdErrorImpl through the task's main-looper Handler, and the manager's monitor guards task
 * replacement and that handler.
 */
package com.android.aserver.task.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.aserver.base.AdErrorBase;
import com.android.aserver.base.AdsManagerListenerBase;
import com.android.aserver.base.NativeAdsManagerBase;
import com.android.aserver.engine.net.EasyHttp;
import com.android.aserver.task.bean.AdBaseParamterBean;
import com.android.aserver.task.bean.AdErrorImpl;
import com.android.aserver.task.bean.MainAdResponse;
import com.android.aserver.task.bean.NativeAdInfo;
import com.android.aserver.task.bean.NativeAdRequest;
import com.android.aserver.task.bean.NativeAdResponse;
import com.android.aserver.util.AESUtility;
import com.android.aserver.util.Cfg;
import com.android.aserver.util.LogUtils;
import com.android.aserver.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class NativeAdsManagerImpl implements NativeAdsManagerBase {

	/**
	 * Written as the "provider" field of the exception report built in run.
	 */
	private final static String PROVIDER_NAME = "main";

	private Context mContext;
	private AdsManagerListenerBase mListener;

	private int mAdIndex = 0;
	/**
	 * Stays -1 until requestAdsCoverImageSize is called, and is sent unchanged as the request's
	 * mAdWidth/mAdHeight.
	 */
	private int mRequestWidth = -1;
	private int mRequestHeight = -1;
	private int mAdType = NativeAdsManagerImpl.AD_TYPE_NATIVE;
	/**
	 * Set only by setAdParam; a value of zero makes loadAds fail with PARAM_ERROR.
	 */
	private int mCount;

	/**
	 * The current load: replaced on each accepted loadAds and cleared by destroy. The query
	 * methods read their answers from its response.
	 */
	private NativeAdTask mNativeAdTask;
	/**
	 * Last decrypted server reply, written on the worker thread and passed to onAdsLoaded. It
	 * belongs to the manager, not to a task.
	 */
	private String responseStr;
	public static final int AD_TYPE_BANNER = 1;
	public static final int AD_TYPE_OPENING = 2;
	public static final int AD_TYPE_INTERSTITIAL = 3;
	public static final int AD_TYPE_NATIVE = 4;
	public static final int AD_TYPE_TEXT = 5;

	private AdBaseParamterBean baseParamterBean;

	public NativeAdsManagerImpl(Context context) {
		mContext = context;
	}

	/**
	 * Must run before loadAds, getPlacementId or getAppId, since those read baseParamterBean
	 * directly.
	 */
	public void setAdParam(AdBaseParamterBean baseParamterBean, int count, int adtype) {
		this.baseParamterBean = baseParamterBean;
		mCount = count;
		mAdType = adtype;
	}

	@Override
	public Object getObject() {
		return this;
	}

	public void setListener(AdsManagerListenerBase l) {
		mListener = l;
	}

	@Override
	public void requestAdsCoverImageSize(int w, int h) {
		mRequestWidth = w;
		mRequestHeight = h;
	}

	@Override
	public int getUniqueNativeAdCount() {
		// Returns the count reported in the parsed response, not nativeAdInfos.size(). Returns 0
		// before any load has started.
		if (mNativeAdTask != null && mNativeAdTask.mNativeAdResponse != null)
			return mNativeAdTask.mNativeAdResponse.count;
		else
			return 0;
	}

	@Override
	public boolean isLoaded() {
		// True only once a post method has cleared mIsLoading and at least one ad was parsed.
		if (mNativeAdTask != null && mNativeAdTask.mNativeAdResponse != null)
			return !mNativeAdTask.mIsLoading && mNativeAdTask.mNativeAdResponse.nativeAdInfos.size() > 0;
		else
			return false;
	}

	@Override
	public void disableAutoRefresh() {
	}

	@Override
	public void loadAds() {
		LogUtils.d("loadAds()++");
		// 已经在请求了
		if ((mNativeAdTask != null) && (!mNativeAdTask.mDestroyed) && (mNativeAdTask.mIsLoading)) {
			LogUtils.e("loadAds(), has loaded!");
			try {
				if (mListener != null) {
					mListener.onAdError(AdErrorImpl.REFRUSH_ERROR);
				}
			} catch (Exception e) {
				LogUtils.e("loadAds(), call Listener.onAdError catch exception: " + e.getMessage(), e);
			}
			return;
		}

		// 参数错误
		if (mContext == null || TextUtils.isEmpty(baseParamterBean.getPlacementId()) || mCount == 0) {
			LogUtils.e("loadAds(), param error!");
			try {
				if (mListener != null) {
					mListener.onAdError(AdErrorImpl.PARAM_ERROR);
				}
			} catch (Exception e) {
				LogUtils.e("loadAds(), call Listener.onAdError catch exception: " + e.getMessage(), e);
			}
			return;
		}

		// Destroying the old task drops the pending messages on its handler, so its result cannot
		// reach the listener once a new load has begun.
		if (mNativeAdTask != null) {
			synchronized (this) {
				mNativeAdTask.destroy();
				mNativeAdTask = null;
			}
		}
		// The thread captures the local task, not the field, so run keeps working on its own task
		// even if loadAds or destroy later replaces the field.
		final NativeAdTask task = mNativeAdTask = new NativeAdTask();
		task.mThread = new Thread() {
			@Override
			public void run() {
				NativeAdsManagerImpl.this.run(task);
			}
		};
		// Set before the thread starts, so an immediate second loadAds already sees this task as
		// loading.
		task.mIsLoading = true;
		task.mThread.start();
	}

	private void run(NativeAdTask task) {
		LogUtils.i("load thread start running!");
		synchronized (this) {
			if (task.mDestroyed) {
				return;
			}
		}

		// 未知网络情况
		if (!Util.isConnected(mContext)) {
			task.postOnAdError(AdErrorImpl.NETWORK_ERROR);
			LogUtils.e("run(), network not connected!");
			return;
		}

		try {
			long startRequestTime = System.currentTimeMillis();
			final String url = Cfg.getAdServerUrl(mContext);
			// Created before the request is sent. If the request string is null or the reply is
			// empty, it stays without ads and the load ends with NO_FILL.
			task.mNativeAdResponse = new NativeAdResponse();
			NativeAdRequest request = new NativeAdRequest();
			request.mAppid = baseParamterBean.getAppId();
			request.mAppName = mContext.getApplicationInfo().loadLabel(mContext.getPackageManager()).toString();
			request.mAppPkg = mContext.getPackageName();
			// getPackageInfo can throw; the outer catch turns that into SERVER_ERROR.
			request.mAppVer = String.valueOf(mContext.getPackageManager().getPackageInfo(request.mAppPkg, 0).versionCode);
			request.mAdId = baseParamterBean.getPlacementId();
			request.mAdType = mAdType;
			request.mAdWidth = mRequestWidth;
			request.mAdHeight = mRequestHeight;
			request.mCount = mCount;
			// A null result skips the network entirely and leads to NO_FILL below.
			String reqstring = request.buildAdRequset(mContext, request.mAdType);
			MainAdResponse mainresp = null;
			if (reqstring != null) {
				LogUtils.i("run(), request=" + reqstring);
				try {
					String encpydata = AESUtility.encode(reqstring,
							AESUtility.PKEY_ENGINE,
							AESUtility.PSECRETS.get(AESUtility.PKEY_ENGINE),
							AESUtility.IV.get(AESUtility.PKEY_ENGINE));
					LogUtils.d("request encpyData = " + encpydata);
					ByteArrayInputStream is = null;
					try {
						is = new ByteArrayInputStream(encpydata.getBytes("UTF-8"));
					} catch (Exception e) {
						LogUtils.e(e.getMessage(), e);
					}
					ByteArrayOutputStream response = new ByteArrayOutputStream(8192);
					HashMap<String, String> configMap = new HashMap<>();
					// These headers mark the body as AES-encrypted JSON, matching the encode call
					// above and the decode of the reply.
					configMap.put("Content-Encrypt", "AES");
					configMap.put("Content-Type", "application/json");
					LogUtils.d("url = " + url);
					EasyHttp.post(url, new InputStream[] { is }, response, configMap);
					byte[] respbytes = response.toByteArray();
					// An empty reply leaves mainresp null, so the outcome is NO_FILL rather than
					// SERVER_ERROR.
					if (respbytes != null && respbytes.length > 0) {
						String respdata = new String(respbytes, "utf-8");
						LogUtils.d("reponse encpyData = " + respdata);
						String respstring = AESUtility.decode(respdata,
								AESUtility.PKEY_ENGINE,
								AESUtility.PSECRETS.get(AESUtility.PKEY_ENGINE),
								AESUtility.IV.get(AESUtility.PKEY_ENGINE));
						responseStr = respstring;
						LogUtils.d("run(), response=" + respstring);
						long endRequestTime = System.currentTimeMillis();
						LogUtils.d("request consuming time:" + (endRequestTime - startRequestTime));
						JSONObject respjson = new JSONObject(respstring);
						mainresp = new MainAdResponse();
						mainresp.readFromJSON(respjson);
					} else {
						LogUtils.e("run(), respbytes is empty!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.e("run(), load ad from server catch " + e.getMessage() + ",mPlacementId=" + request.mAdId
							+ ",mAppId=" + request.mAppid, e);
					try {
						if (PollingManager.getInstance().isAdRealTimeLogEnable(PollingManager.REAL_TIME_LOG_LEVEL_INFO)) {
							JSONObject json = new JSONObject();
							try {
								json.put("provider", PROVIDER_NAME);
								json.put("zkappid", baseParamterBean.getAppId());
								json.put("zkadid", baseParamterBean.getPlacementId());
								json.put("realappid", request.mAppid);
								json.put("realadid", request.mAdId);
								json.put("adtype", request.mAdType);
								json.put("adw", request.mAdWidth);
								json.put("adh", request.mAdHeight);
								json.put("apppkg", request.mAppPkg);
								json.put("appname", request.mAppName);
								json.put("appver", request.mAppVer);
								json.put("count", request.mCount);
								json.put("event", "Exception");
								json.put("errmsg", e.getMessage());
								PollingManager.getInstance().sendAdRealTimeLog(PollingManager.REAL_TIME_LOG_LEVEL_INFO,
										PollingManager.MAIN_RTLOG_EVENT_ID, json.toString());
							} catch (Exception ignore) {
							}
						}
					} catch (Exception ignore) {
					}
					task.postOnAdError(AdErrorImpl.SERVER_ERROR);
					return;
				}
			}

			// Copies the parsed server data into nativeAdInfos, which decides success below.
			if (mainresp != null) {
				task.mNativeAdResponse.transFromMainAdResponse(mainresp);
			}

			if (task.mNativeAdResponse.nativeAdInfos.size() > 0) {
				task.postOnAdsLoaded();
			} else {
				task.postOnAdError(AdErrorImpl.NO_FILL);
			}
		} catch (Exception e) {
			// Catches failures outside the network block, such as building the request. These also
			// post SERVER_ERROR.
			task.postOnAdError(AdErrorImpl.SERVER_ERROR);
			LogUtils.e("run(), load ad catch " + e.getMessage() + ",mPlacementId=" + baseParamterBean.getPlacementId() + ",mAppId="
					+ baseParamterBean.getAppId(), e);
			e.printStackTrace();
		}

	}

	@Override
	public String getPlacementId() {
		return baseParamterBean.getPlacementId();
	}

	public String getAppId() {
		return baseParamterBean.getAppId();
	}

	@Override
	public int getCount() {
		return mCount;
	}

	public NativeAdInfo getNativeAdInfo() {
		// Only the first ad is exposed, even when the response holds several.
		if (mNativeAdTask != null && mNativeAdTask.mNativeAdResponse != null && mNativeAdTask.mNativeAdResponse.nativeAdInfos.size() > 0) {
			return mNativeAdTask.mNativeAdResponse.nativeAdInfos.get(0);
		}

		return null;
	}

	/**
	 * Clears the listener and context and destroys the current task under the lock. A later
	 * loadAds then fails with PARAM_ERROR because mContext is null.
	 */
	public void destroy() {
		LogUtils.d("NativeAdsManagerImpl onDestroy()");
		mListener = null;
		synchronized (this) {
			if (mNativeAdTask != null) {
				mNativeAdTask.destroy();
				mNativeAdTask = null;
			}
		}
		mContext = null;
	}

	/**
	 * State for a single load attempt. Results are delivered through a Handler on the main looper,
	 * so listener callbacks always run on the main thread.
	 */
	private class NativeAdTask {
		public static final int MSG_LOAD_AD_FAILED = 0;
		public static final int MSG_LOAD_AD_SUCCESS = 1;

		private NativeAdResponse mNativeAdResponse = null;
		private Thread mThread = null;
		private boolean mIsLoading = false;
		private boolean mDestroyed = false;
		private Handler mMainHandler = null;

		
		/**
		 * Removes both pending message kinds and nulls the handler under the manager's lock. After
		 * that, the post methods log instead of sending.
		 */
		public void destroy() {

			LogUtils.d("NativeAdTask.onDestroy()");
			synchronized (NativeAdsManagerImpl.this) {
				if (mMainHandler != null) {
					mMainHandler.removeMessages(MSG_LOAD_AD_FAILED);
					mMainHandler.removeMessages(MSG_LOAD_AD_SUCCESS);
					mMainHandler = null;
				}
			}
		}

		NativeAdTask() {
			// Bound explicitly to the main looper, so the task can be constructed from any thread.
			mMainHandler = new Handler(Looper.getMainLooper()) {
				public void handleMessage(Message msg) {
					super.handleMessage(msg);

					if (mDestroyed) {
						LogUtils.i("NativeAdTask(), but destroyed!");
						return;
					}

					switch (msg.what) {
					case MSG_LOAD_AD_FAILED: {
						try {
							AdErrorBase arg = null;
							// Any other object in msg.obj is passed to the listener as a null
							// error.
							if (msg.obj != null && msg.obj instanceof AdErrorBase) {
								arg = (AdErrorBase) msg.obj;
							}
							if (mListener != null) {
								mListener.onAdError(arg);
							}
						} catch (Exception e) {
							LogUtils.e("Listener.onAdError() catch Exception:" + e.getMessage(), e);
						}
					}
						break;

					case MSG_LOAD_AD_SUCCESS: {
						try {
							if (mListener != null) {
								// Passes the manager's responseStr, which holds the reply read by
								// the most recent run.
								mListener.onAdsLoaded(responseStr);
							}
						} catch (Exception e) {
							LogUtils.e("Listener.onAdLoaded() catch Exception:" + e.getMessage(), e);
						}
					}
						break;

					default:
						break;
					}
				}
			};
		}

		/**
		 * Clears mIsLoading under the lock whether or not the handler still exists, so isLoaded
		 * and loadAds see the load as finished.
		 */
		private void postOnAdsLoaded() {
			if (mDestroyed) {
				LogUtils.d("postOnAdsLoaded(), but destroyed!");
				return;
			}

			synchronized (NativeAdsManagerImpl.this) {
				if (mMainHandler != null) {
					mMainHandler.sendEmptyMessage(MSG_LOAD_AD_SUCCESS);
				} else {
					LogUtils.d("postOnAdsLoaded(), mMainHandler == null");
				}
				mIsLoading = false;
			}
		}

		/**
		 * The error travels as msg.obj and is cast back in handleMessage. As with success,
		 * mIsLoading is cleared either way.
		 */
		private void postOnAdError(AdErrorImpl error) {
			if (mDestroyed) {
				LogUtils.d("postOnAdError(), but destroyed!");
				return;
			}

			synchronized (NativeAdsManagerImpl.this) {
				if (mMainHandler != null) {
					Message msg = mMainHandler.obtainMessage(MSG_LOAD_AD_FAILED, error);
					mMainHandler.sendMessage(msg);
				} else {
					LogUtils.d("postOnAdError(), mMainHandler == null");
				}
				mIsLoading = false;
			}
		}
	}

}
