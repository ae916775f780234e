/*
 * Process-wide singleton that sends ad event GET requests and encrypted real-time log posts,
 * retrying failures on a dedicated HandlerThread. setContext must be called first: it starts the
 * "adthread" looper and creates PollingHandler. Before that call and after destroy, mContext is
 * null and the send methods do nothing. When the network is connected, a send runs on a
 * short-lived thread and passes any failure to the handler. When offline, the message is queued
 * straight to the handler, which retries after a delay until MAX_RETRY_CNT attempts are counted.
 */
package com.android.aserver.task.manager;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.android.aserver.engine.net.EasyHttp;
import com.android.aserver.util.AESUtility;
import com.android.aserver.util.AdURLSecret;
import com.android.aserver.util.LogUtils;
import com.android.aserver.util.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class PollingManager {

	public static final int REAL_TIME_LOG_LEVEL_DEBUG = 0;
	public static final int REAL_TIME_LOG_LEVEL_INFO = 1;
	public static final int REAL_TIME_LOG_LEVEL_WARN = 2;
	public static final int REAL_TIME_LOG_LEVEL_ERROR = 3;
	public static final String MAIN_RTLOG_EVENT_ID = "main_ad_log";
	/**
	 * Bound on the attempt counter. With 2, a message that starts at 0 gets at most one more try.
	 */
	private static final int MAX_RETRY_CNT = 2;
	/**
	 * Delay before retrying a real-time log, 300000 ms.
	 */
	private static final long MIN_RETRY_DELAY_TIME = 300000; // 5分钟
	private static final int MSG_GET_URL = 0;
	private static final int MSG_POST_AD_RUNNING_LOG = 1;
	private static PollingManager sInstance = null;
	private Context mContext = null;
	private HandlerThread mThread;
	private PollingHandler mHandler;
	// 广告实时日志上传地址
	public String mRealTimeLogServerUrl= "http://rtlog.example/monitorlog/rtlog";
	public int mRealTimeLogLevel = REAL_TIME_LOG_LEVEL_ERROR;
	
	
	
	/**
	 * Created on the first call; every later call returns the same instance.
	 */
	public static PollingManager getInstance() {
		if (sInstance == null) {
			sInstance = new PollingManager();
		}
		return sInstance;
	}

	private PollingManager() {
	}

	private class PollingHandler extends Handler {
		public PollingHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after destroy are dropped.
			if (mContext == null)
				return;

			switch (msg.what) {

			case MSG_GET_URL: {
				// arg1 counts attempts already made for this url.
				String url = (String) msg.obj;
				if (url == null || url.length() == 0)
					break;

				// 失败的，那么一分钟产后重试
				if (!Util.isConnected(mContext)) {
					// Offline case: a message with arg1 0 is copied with arg1 1 and resent after
					// 60 s. When that copy arrives with 1, it becomes 2 and is not resent.
					// Message.obtain copies the message because the original is recycled after
					// handling.
					if (msg.arg1 < MAX_RETRY_CNT) {
						Message m = Message.obtain(msg);
						m.arg1++;
						if (m.arg1 < MAX_RETRY_CNT) {
							// 1分钟之后重试
							sendMessageDelayed(m, 1000 * 60);
						}
					}
				} else {
					// 网络存在，那么启动重试机制
					int cnt = msg.arg1;
					// Online case: a message from sendAdEvent's failed first try arrives with cnt
					// 1. If doSendGet fails again, cnt becomes 2, which is not below the limit, so
					// nothing is resent.
					if (cnt < MAX_RETRY_CNT) {
						boolean toretry = !doSendGet(url);
						if (toretry)
						{
							cnt++;
							if (cnt < MAX_RETRY_CNT) {
								// 重发吧
								Message m = Message.obtain(msg);
								m.arg1 = cnt;
								sendMessage(m);
							}
						}
					}
				}
			}

				break;

			case MSG_POST_AD_RUNNING_LOG: {
				try {
					if (Util.isConnected(mContext)) {
						final String uploadurl = mRealTimeLogServerUrl;
						if (uploadurl != null && uploadurl.length() > 0) {
							// The retry count lives in the RealTimeLog object itself, so it
							// travels with the log through each requeue.
							final RealTimeLog logInfo = (RealTimeLog) msg.obj;
							// A failed post raises the count and requeues after
							// MIN_RETRY_DELAY_TIME. A log that already failed once on the upload
							// thread arrives with 1, becomes 2, and is dropped.
							if (!postRealTimeLog(uploadurl, logInfo)) {
								logInfo.mRetryCnt += 1;
								if (logInfo.mRetryCnt < MAX_RETRY_CNT) {
									Message nextmsg = mHandler.obtainMessage(MSG_POST_AD_RUNNING_LOG, logInfo);
									mHandler.sendMessageDelayed(nextmsg, MIN_RETRY_DELAY_TIME);
								}
							}
						}
					} else {
						RealTimeLog logInfo = (RealTimeLog) msg.obj;
						logInfo.mRetryCnt += 1;
						if (logInfo.mRetryCnt < MAX_RETRY_CNT) {
							Message nextmsg = mHandler.obtainMessage(MSG_POST_AD_RUNNING_LOG, logInfo);
							mHandler.sendMessageDelayed(nextmsg, MIN_RETRY_DELAY_TIME);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

				break;

			default:
				break;
			}
		}
	}

	/**
	 * The first non-null context wins and later calls are ignored. This is also the only place the
	 * handler thread is created.
	 */
	public void setContext(Context ctx) {
		if (ctx == null) {
			return;
		}

		if (mContext != null) {
			// 已经设置过了，直接返回
			return;
		}

		mContext = ctx;
		mRealTimeLogServerUrl = "http://rtlog.example/monitorlog/rtlog";
		mThread = new HandlerThread("adthread");
		mThread.start();
		mHandler = new PollingHandler(mThread.getLooper());
		// 设置上下文，和应用有关系
		ApkManager.getInstance().setApplicationContext(mContext);
	}

	/**
	 * Removes pending messages and quits the looper. Sends after this return false because
	 * mContext is null.
	 */
	public void destroy() {
		LogUtils.d("PollingManager onDestroy");
		if (mContext != null) {
			mHandler.removeMessages(MSG_GET_URL);
			mHandler.removeMessages(MSG_POST_AD_RUNNING_LOG);
			mThread.quit();
			ApkManager.getInstance().destroy();
			mContext = null;
		}
	}

	/**
	 * Returns true once the request is queued or its thread has started, not when it is delivered.
	 * Spaces in the url are replaced with '+' before sending.
	 */
	public boolean sendAdEvent(String url) {
		LogUtils.d("sendAdEvent");
		try {
			if (mContext != null && url != null && url.length() > 0) {
				final String encodeurl = url.replace(' ', '+');
				if (!Util.isConnected(mContext)) {
					Message msg = mHandler.obtainMessage(MSG_GET_URL, encodeurl);
					msg.arg1 = 0;
					mHandler.sendMessage(msg);
				} else {
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								boolean retry = !doSendGet(encodeurl);
								if ((retry) && (mContext != null))
								{
									Message msg = mHandler.obtainMessage(MSG_GET_URL, encodeurl);
									// arg1 1 records the attempt just made, so the handler allows
									// only one further try.
									msg.arg1 = 1;
									mHandler.sendMessage(msg);
								}

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					t.start();
				}
				return true;
			} else {
				LogUtils.d("sendAdEvent(), url is empty or destroyed! url=" + url);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Same flow as sendAdEvent, applied to a RealTimeLog. It returns true whenever a context is
	 * set, whatever the later outcome.
	 */
	public boolean sendAdRealTimeLog(int loglevel, String eventid, String msgstring) {
		LogUtils.d("sendAdRealTimeLog");
		if (mContext != null) {
			if (!Util.isConnected(mContext)) {
				RealTimeLog log = new RealTimeLog(mContext, loglevel, eventid, msgstring, 0);
				Message msg = mHandler.obtainMessage(MSG_POST_AD_RUNNING_LOG, log);
				mHandler.sendMessage(msg);
			} else {
				try {
					final RealTimeLog log = new RealTimeLog(mContext, loglevel, eventid, msgstring, 0);
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								final String uploadurl = mRealTimeLogServerUrl;
								if (uploadurl != null && uploadurl.length() > 0) {
									if (!postRealTimeLog(uploadurl, log) && mContext != null) {
										log.mRetryCnt += 1;
										Message m = mHandler.obtainMessage(MSG_POST_AD_RUNNING_LOG, log);
										mHandler.sendMessage(m);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					thread.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return true;
		}
		return false;
	}

	public boolean isAdRealTimeLogEnable(int level) {
		return false;
	}

	/**
	 * Success means only that EasyHttp.get returned without throwing; the response is not
	 * examined.
	 */
	private boolean doSendGet(String url) {
		try {
			EasyHttp.get(url, null, null);
			LogUtils.d("doSendGet() ok, url=" + url);
			return true;
		} catch (Exception e) {
			LogUtils.e("doSendGet() failed! url=" + url + ", e=" + e.getMessage(), e);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Encrypts the log's JSON form and wraps it with an app id, a timestamp and a signature made
	 * from that timestamp. Returns true only when the reply parses as JSON whose "result" is 200.
	 */
	private boolean postRealTimeLog(String weburl, RealTimeLog logInfo) {
		try {
			String json = logInfo.toString();
			LogUtils.d("postRealTimeLog url = " + weburl + ",log json = " + json);
			String encpydata = AESUtility.encode(json, AESUtility.PKEY_ENGINE,
					AESUtility.PSECRETS.get(AESUtility.PKEY_ENGINE),
					AESUtility.IV.get(AESUtility.PKEY_ENGINE));
			JSONObject paramjson = new JSONObject();
			long timesm = System.currentTimeMillis();
			AdURLSecret zkurls = new AdURLSecret();
			String signature = zkurls.generateSignature(String.valueOf(timesm), "YOUR_APP_ID");
			byte[] srcbytes = null;
			try {
				paramjson.put("appId", "YOUR_APP_ID");
				paramjson.put("signature", signature);
				paramjson.put("timestamp", timesm);
				paramjson.put("json", encpydata);
				srcbytes = paramjson.toString().getBytes("utf-8");
			} catch (Exception e) {
				LogUtils.d("postRealTimeLog() , to src json catch " + e.getMessage());
				e.printStackTrace();
				return false;
			}
			byte[] respbytes = null;
			try {
				ByteArrayInputStream reqis = new ByteArrayInputStream(srcbytes);
				ByteArrayOutputStream response = new ByteArrayOutputStream();
				HashMap<String, String> configMap = new HashMap<>();
				configMap.put("Content-Type", "application/json;charset=utf-8");
				EasyHttp.post(weburl, new InputStream[] { reqis }, response, configMap);
				respbytes = response.toByteArray();
			} catch (Exception e) {
				LogUtils.e("postRealTimeLog() , catch " + e.getMessage(), e);
				e.printStackTrace();
			}
			// A missing or empty reply, a non-JSON reply, or a missing "result" all fall through
			// to false.
			String respdata = null;
			try {
				if (respbytes != null && respbytes.length > 0) {
					respdata = new String(respbytes, "utf-8");
					JSONObject respjson = new JSONObject(respdata);
					LogUtils.d("respjson = " + respjson);
					if (!respjson.has("result")) {
						return false;
					}
					int respcode = respjson.getInt("result");
					if (respcode != 200) {
						return false;
					}
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}
