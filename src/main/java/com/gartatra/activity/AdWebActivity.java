/*
 * Shows an ad landing page in a full-screen activity. onCreate reads the url and other extras from
 * an ACTION_VIEW intent and builds a white FrameLayout with a custom title bar at the top. Below
 * the bar it places either a ContentWebView loading the page or, when offline, a StateTextView
 * prompt; a tap on the prompt or a connectivity broadcast creates the web view later, but only
 * while mIsResumed is true. The back key, back icon and close icon all route through goBack and
 * finishCurActivity, which finish the activity (with a delay while the keyguard is up) and start
 * the close intent kept by SplashManager. Each onResume adds a SplashAdView to the container, and
 * onDestroy tears the web view down after a delay.
 */
package com.gartatra.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.android.aserver.ads.splash.SplashAdView;
import com.android.aserver.ads.splash.SplashManager;
import com.android.aserver.util.AdsLoadUtil;
import com.android.aserver.util.LogUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import static com.android.aserver.util.Util.isConnected;

/**
 * 广告详情页
 *
 */
public class AdWebActivity extends Activity {
    /**
     * The page view; it stays null while offline until a tap or broadcast creates it, and the null
     * checks on it decide whether back, refresh and new-intent handling do anything.
     */
    private WebView mContentWebView;
    private FrameLayout mContainer;

    /**
     * Offline prompt; non-null only while it is shown, and removed and nulled as soon as the web
     * view is added.
     */
    private StateTextView mStateTextView;
    private TitleBar mTitleBar;

    /**
     * Created and registered only in the offline branch of onCreate; unregistered and nulled in
     * onDestroy.
     */
    private BroadcastReceiver mNetworkStateReceiver = null;
    /**
     * True between onResume and onPause/onStop; the deferred web view creation checks it so the
     * page is only built while the activity is in front.
     */
    private boolean mIsResumed = false;

    /**
     * Either an address starting with "http", loaded with loadUrl, or raw HTML handed to loadData.
     */
    private String mUrl = null;    //land page url
    private String mTitle = null;
    private String mContent = null;
    /**
     * Filled from the intent's string list extras in onCreate; each is null when its extra is
     * absent.
     */
    private ArrayList<String> mDownloadUrls;
    private ArrayList<String> mInstallUrls;
    private ArrayList<String> mActiveUrls;
    private ArrayList<String> mOpenUrls;
    /**
     * Raw "closeintent" extra, passed on to SplashManager in onCreate.
     */
    private String mCloseIntent;

    /**
     * True when the intent asks for it or when the hosting package is com.android.systemui; it
     * sets FLAG_SHOW_WHEN_LOCKED and is the default argument of finishWhenLocked.
     */
    private boolean mNeedShowWhenLock = false;

    /**
     * The CN text is used when the locale language is "zh", the EN text for any other language.
     */
    private static final String NET_INVALIDE_PROMPT_CN = "当前网络不可用!";
    private static final String NET_INVALIDE_PROMPT_EN = "Current network unavailable!";

    private static final String CLICK_TO_FRESH_PROMPT_CN = "点击刷新!";
    private static final String CLICK_TO_FRESH_PROMPT_EN = "Click to refresh!";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("onCreate()");

        // Any exception during setup lands in the catch at the end and closes the page through
        // finishCurActivity instead of crashing the activity.
        try {
            Intent intent = getIntent();

            // requestFeature has to run before setContentView below, or the window throws.
            getWindow().requestFeature(Window.FEATURE_NO_TITLE);

            boolean needShowWhenLock = intent.getBooleanExtra("showwhenlock", false);
            if (!needShowWhenLock) {
                String pkgname = getPackageName();
                if ("com.android.systemui".equalsIgnoreCase(pkgname)) {
                    needShowWhenLock = true;
                }
            }
            mNeedShowWhenLock = needShowWhenLock;
            if (mNeedShowWhenLock) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                LogUtils.d("onCreate(), need show On LockScreen!");
            }

            // The container is the only content view; the title bar is added first, and the page
            // or prompt gets a top margin equal to the bar height so it starts just below it.
            mContainer = new FrameLayout(this);
            mContainer.setBackgroundColor(Color.WHITE);
            setContentView(mContainer);

            mTitleBar = new TitleBar(this);
            int titlebarheight = mTitleBar.getTitleBarHeight();

            //set container for activity
            mContainer.addView(mTitleBar,LayoutParams.MATCH_PARENT, titlebarheight);

            // Only ACTION_VIEW intents are handled; any other action leaves just the title bar and
            // logs an error.
            String action = intent.getAction();
            if (action != null && action.equals(Intent.ACTION_VIEW)) {
                String url = intent.getStringExtra("url");
                mTitle = intent.getStringExtra("title");
                mContent = intent.getStringExtra("body");
                mCloseIntent = intent.getStringExtra("closeintent");
                // The close intent is stored before the url check, so finishCurActivity can still
                // start it when no page loads.
                SplashManager.getInstance().setAdDetailCloseIntent(mCloseIntent);
                // A missing or empty url skips all loading and logs an error, leaving the bare
                // title bar.
                if (url != null && url.length()>0) {
                    mUrl = url;

                    mDownloadUrls = intent.getStringArrayListExtra("downloadurls");
                    mInstallUrls = intent.getStringArrayListExtra("installurls");
                    mActiveUrls = intent.getStringArrayListExtra("activeurls");
                    mOpenUrls = intent.getStringArrayListExtra("openurls");

                    if (isConnected(this))
                    {
                        // true keeps hardware acceleration (a software layer is forced only for
                        // false), false leaves network images unblocked.
                        mContentWebView = new ContentWebView(this, true, false);

                        // The "http" prefix also matches "https"; anything else is treated as
                        // inline HTML, passed with a null encoding so it is not decoded as base64.
                        if (mUrl.startsWith("http")) {
                            mContentWebView.loadUrl(mUrl);
                        } else {
                            mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
                        }

                        //set contentwebview layout for container
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        lp.topMargin = titlebarheight;
                        mContainer.addView(mContentWebView,lp);
                    }
                    else {
                        // Offline branch: the prompt fills the area under the title bar until a
                        // retry succeeds.
                        mStateTextView = new StateTextView(this);
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT);
                        lp.topMargin = titlebarheight;
                        mContainer.addView(mStateTextView, lp);
                        String text = NET_INVALIDE_PROMPT_CN;
                        // For example a locale with language "zh" keeps the Chinese prompt, while
                        // "en" or "fr" switches to the English one.
                        if (!getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh"))
                        {
                            text = NET_INVALIDE_PROMPT_EN;
                        }

                        mStateTextView.setText(text);

                        // A tap retries only when there is a url, no web view yet, a connection
                        // and the activity is resumed; it then builds the page exactly as the
                        // online branch does and removes the prompt, so a tap while still offline
                        // does nothing.
                        mStateTextView.setOnClickListener(new OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (mUrl != null && mContentWebView == null && isConnected(AdWebActivity.this)) {
                                    if (mIsResumed) {
                                        mContentWebView = new ContentWebView(AdWebActivity.this, true, false);

                                        if (mUrl.startsWith("http")) {
                                            mContentWebView.loadUrl(mUrl);
                                        } else {
                                            mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
                                        }

                                        //set contentwebview layout for container
                                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                LayoutParams.MATCH_PARENT);
                                        lp.topMargin = titlebarheight;
                                        mContainer.addView(mContentWebView,lp);

                                        if (mStateTextView != null) {
                                            mContainer.removeView(mStateTextView);
                                            mStateTextView = null;
                                        }
                                    }
                                }
                            }
                        });

                        // The receiver is created only once, so repeated runs of this branch
                        // cannot register a second one.
                        if (mNetworkStateReceiver == null) {
                            mNetworkStateReceiver = new BroadcastReceiver() {

                                @Override
                                public void onReceive(Context context, Intent intent) {
                                    // Same conditions as the tap handler; if the network returns
                                    // while the activity is not resumed, the prompt instead
                                    // changes to the click-to-refresh text so the user can load
                                    // the page by tapping later.
                                    if (mUrl != null && mContentWebView == null && isConnected(AdWebActivity.this)) {
                                        if (mIsResumed) {
                                            mContentWebView = new ContentWebView(AdWebActivity.this, true, false);

                                            if (mUrl.startsWith("http")) {
                                                mContentWebView.loadUrl(mUrl);
                                            } else {
                                                mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
                                            }

                                            //set contentwebview layout for container
                                            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                                                    LayoutParams.MATCH_PARENT);
                                            lp.topMargin = titlebarheight;
                                            mContainer.addView(mContentWebView,lp);

                                            if (mStateTextView != null) {
                                                mContainer.removeView(mStateTextView);
                                                mStateTextView = null;
                                            }
                                        } else if (mStateTextView != null) {
                                            String text = CLICK_TO_FRESH_PROMPT_CN;
                                            if (!context.getResources().getConfiguration().locale.getLanguage().equalsIgnoreCase("zh"))
                                            {
                                                text = CLICK_TO_FRESH_PROMPT_EN;
                                            }

                                            mStateTextView.setText(text);

                                        }
                                    }

                                }
                            };
                            IntentFilter filter = new IntentFilter();
                            // The legacy connectivity broadcast action, registered at runtime on
                            // this activity.
                            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

                            // A failed registration is ignored; tapping the prompt then remains
                            // the only way to retry.
                            try {
                                registerReceiver(mNetworkStateReceiver, filter);
                            } catch (Exception e) {}
                        }
                    }
                    LogUtils.d("onCreate(), load url:" + url);
                } else {
                    LogUtils.e("onCreate(), url is null");
                }
            } else
                LogUtils.e("onCreate(), action not ACTION_VIEW");
        } catch (Exception e) {
            e.printStackTrace();
            finishCurActivity();
        }
    }

    /**
     * Only the url is taken from the new intent, and only when a web view already exists; history
     * is cleared first so back does not return to the previous page's entries. While the offline
     * prompt is showing the new intent is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtils.d("onNewIntent()");

        if (mContentWebView != null) {
            String url = intent.getStringExtra("url");
            mUrl = url;
            mContentWebView.clearHistory();
            if (mUrl.startsWith("http")) {
                mContentWebView.loadUrl(mUrl);
            } else {
                mContentWebView.loadData(mUrl, "text/html; charset=UTF-8", null);
            }
            LogUtils.d("onNewIntent(), load url:" + url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Set before the splash ad is added so a pending network broadcast can build the page
        // while the activity is in front.
        mIsResumed = true;
        if(mContentWebView != null) mContentWebView.onResume();

        Log.d("ads", "show splashAd");
        // A new SplashAdView is added on every onResume, on top of whatever the container already
        // holds; failures are only printed.
        try{
            SplashAdView adView = new SplashAdView(this);
            mContainer.addView(adView);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared before pausing the web view so broadcasts arriving from now on only update the
        // prompt text.
        mIsResumed = false;
        if(mContentWebView != null) mContentWebView.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared again here, so the flag is false once the activity is stopped.
        mIsResumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Loading is stopped, the cache including disk files is cleared and the view is hidden
        // right away; the actual destroy runs on the main looper after the zoom controls timeout
        // plus 50 ms, for example 3050 ms with a 3000 ms timeout.
        if (mContentWebView != null) {
            try
            {
                mContentWebView.getSettings().setBuiltInZoomControls(true);
                mContentWebView.stopLoading();
                mContentWebView.clearCache(true);
                mContentWebView.setVisibility(View.GONE);
                // destroy only after the zoom controls have timed out
                final long delayTime = ViewConfiguration.getZoomControlsTimeout();
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Besides destroying the view, the runnable empties the container and
                        // nulls the field, so later null checks see no web view.
                        mContentWebView.destroy();
                        mContainer.removeAllViews();
                        mContentWebView = null;
                    }
                }, delayTime + 50);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The receiver exists only when the page started offline; errors while unregistering are
        // ignored.
        try {
            if (mNetworkStateReceiver != null) {
                unregisterReceiver(mNetworkStateReceiver);
                mNetworkStateReceiver = null;
            }
        }
        catch (Exception e) {}
    }

    /**
     * Uses mNeedShowWhenLock as the argument, so a page shown over the lock screen takes the
     * keyguard-aware path.
     */
    protected void finishWhenLocked() {
        finishWhenLocked(mNeedShowWhenLock);
    }

    /**
     * When nextUnlock is false, finish is called at once and the keyguard check below still runs.
     * When the keyguard is showing, the show-when-locked flag is cleared and finish is posted 100
     * ms later on the container; otherwise finish is called directly.
     */
    protected void finishWhenLocked(boolean nextUnlock) {
        if (!nextUnlock) {
            finish();
        }
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        // True while the lock screen is restricting input.
        boolean showingLocked = km.inKeyguardRestrictedInputMode();
        LogUtils.d("finishWhenLocked showingLocked:" + showingLocked);

        if (showingLocked) {
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            mContainer.postDelayed(new Runnable() {
                public void run() {
                    finish();
                }
            }, 100);
        } else {
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed whenever a web view exists and steps through its history; without one
        // (offline prompt) the default back handling runs.
        if(mContentWebView != null && keyCode == KeyEvent.KEYCODE_BACK)
        {
            goBack();
            return true;
        }
        else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Shared by the back key and the back icon: it steps back in web history, closes the page
     * through finishCurActivity when there is none, and does nothing without a web view.
     */
    private void goBack()
    {
        if (mContentWebView != null) {
            if (mContentWebView.canGoBack()) {
                mContentWebView.goBack();
            } else {
                finishCurActivity();
            }
        }
    }

    /**
     * Finishing is requested first, then the close intent stored in SplashManager, if any, is
     * started; setFlags replaces any flags it already had with FLAG_ACTIVITY_NEW_TASK, and
     * failures are only logged.
     */
    private void finishCurActivity() {
        LogUtils.d("qkad", "finishCurActivity");

        finishWhenLocked();
        try {
            Intent closeAdIntent = SplashManager.getInstance().getAdDetailCloseIntent();
            if (closeAdIntent != null) {
                closeAdIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(closeAdIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(e.getMessage(), e);
        }
    }

    /**
     * The constructor applies settings, cookies and both clients first, then sets up the progress
     * bar paint and the download listener.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private class ContentWebView extends WebView {

        /**
         * Hides the activity's mUrl, so inside this class mUrl means this field, not the landing
         * page url.
         */
        protected String mUrl;
        /**
         * Latest load progress from 0 to 100; onDraw paints a bar while it is below 100.
         */
        protected int mProgress;
        /**
         * When true, the next finished page clears history and the flag is reset.
         */
        protected boolean mClearHistory;

        protected float mProgressHeight;
        protected Paint mProgressPaint;

        /**
         * When non-null, onDraw paints only this bitmap centred on white instead of the page.
         */
        protected Bitmap mStateBitmap;
        /**
         * When true, network images are blocked from page start until the page finishes.
         */
        protected boolean mBlockImage;

        @SuppressWarnings("deprecation")
        public ContentWebView(Context context, boolean hardwareAcc, boolean blockImage) {
            super(context);
            initWebViewSetting();
            initCookie();
            initWebViewClient();
            initWebChromeClient();
            mUrl = "";

            // 根据屏幕宽度定义进度条的高度
            mProgressHeight = 2 * getResources().getDisplayMetrics().widthPixels / 360f;
            mProgressPaint = new Paint();
            mProgressPaint.setColor(Color.parseColor("#fff45600"));
            if (!hardwareAcc) {
                // close hardware acceleration
                setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            mBlockImage = blockImage;

            this.setDownloadListener(mDownloadListener);
        }

        /**
         * Accepts cookies including file-scheme ones; on Lollipop and later third-party cookies
         * for this view are enabled through reflection, and any failure there is ignored.
         */
        @SuppressWarnings("deprecation")
        protected void initCookie() {
            CookieManager.setAcceptFileSchemeCookies(true);
            CookieManager.getInstance().setAcceptCookie(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Method mtd = CookieManager.getInstance().getClass().getDeclaredMethod("setAcceptThirdPartyCookies", WebView.class, boolean.class);
                    mtd.setAccessible(true);
                    mtd.invoke(CookieManager.getInstance(), this, true);
                } catch (Throwable t) {}
            }
        }

        /**
         * JavaScript, window.open, wide viewport, zoom, DOM storage, databases and an app cache
         * are enabled, with the cache limited to 5 * 1024 * 1024 = 5242880 bytes in the app's
         * private "cache" directory.
         */
        @SuppressLint({ "InlinedApi", "NewApi" })
        @SuppressWarnings("deprecation")
        protected void initWebViewSetting() {
            WebSettings setting = getSettings();
            setting.setJavaScriptEnabled(true);
            // support webpage javascript window.open
            setting.setJavaScriptCanOpenWindowsAutomatically(true);
            //support viewport view
            setting.setUseWideViewPort(true);
            setting.setLoadWithOverviewMode(true);
            // support zoom
            setting.setSupportZoom(true);
            setting.setBuiltInZoomControls(true);
            setting.setCacheMode(WebSettings.LOAD_DEFAULT);
            setting.setDomStorageEnabled(true);

            setting.setAppCacheEnabled(true);
            setting.setDatabaseEnabled(true);
            setting.setAppCacheMaxSize(5*1024*1024);
            String appCacheDir = getContext().getDir("cache", Context.MODE_PRIVATE).getPath();
            setting.setAppCachePath(appCacheDir);
            setting.setAllowFileAccess(true);
            // The view may read files, but pages loaded from file URLs may not reach other files
            // or other origins.
            setting.setAllowFileAccessFromFileURLs(false);
            setting.setAllowUniversalAccessFromFileURLs(false);
            setting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
            setting.setSaveFormData(true);
            setting.setDefaultTextEncodingName("UTF-8");
            // On Lollipop and later mixed content is always allowed, set through reflection; any
            // failure leaves the default mode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Method mtd = WebSettings.class.getDeclaredMethod("setMixedContentMode", int.class);
                    mtd.setAccessible(true);
                    mtd.invoke(setting, WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
                } catch (Throwable t) {
                }
            }
        }

        protected void initWebViewClient() {
            setWebViewClient(mWebViewClient);
        }

        /**
         * Progress is only stored here, so the bar changes whenever the view next redraws. When
         * the app cache hits its limit the whole cache is cleared and the quota updater is never
         * called.
         */
        protected void initWebChromeClient() {
            setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    mProgress = newProgress;
                }
                @Deprecated
                public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
                    clearCache(true);
                }
            });
        }

        /**
         * Stopping and clearing history before detaching means a view attached again starts with
         * no back history.
         */
        @Override
        protected void onDetachedFromWindow() {
            // stop loading and drop history before detaching from window
            try {
                stopLoading();
                clearHistory();
            }
            catch (Exception e) {
            }
            super.onDetachedFromWindow();
        }

        /**
         * With a state bitmap, the page is not drawn at all. Otherwise the page is drawn and a bar
         * is painted along the top; integer math gives, for a 1080-pixel width at 40 percent, 1080
         * * 40 / 100 = 432 px.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (mStateBitmap != null) {
                canvas.drawColor(Color.WHITE);

                canvas.drawBitmap(mStateBitmap, (getWidth()-mStateBitmap.getWidth())/2,
                        (getHeight()-mStateBitmap.getHeight())/2, null);
            }
            else {
                super.onDraw(canvas);
                if (mProgress != 100) {
                    canvas.drawRect(0, 0, getMeasuredWidth()*mProgress/100, mProgressHeight, mProgressPaint);
                }
            }
        }

        //WebViewClient
        private WebViewClient mWebViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return onOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                onPageStartedForContentWebView(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                onPageFinishedForContentWebView(view, url);
            }

            // Returning true tells the WebView not to handle key events itself, so keys such as
            // back reach the activity's onKeyDown.
            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return true;
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                onUpdateVisitedHistory(url);
            }

        };

        /**
         * Always returns true, so the WebView never does its own navigation: http and https links
         * load in this view, and other schemes are parsed as intent URIs. Unresolvable or
         * unparsable links are dropped silently.
         */
        protected boolean onOverrideUrlLoading(WebView view, String url) {
            if (!url.startsWith("http")) {
                try {
                    Intent intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                    if (getPackageManager().resolveActivity(intent, 0) == null) {
                        return true;
                    } else {
                        // Adding BROWSABLE and clearing the component and selector make the intent
                        // resolve like a link from a browser rather than to a fixed component; the
                        // disable_url_override extra is also added.
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        intent.putExtra("disable_url_override", true);
                        try {
                            // A request code of -1 asks for no result; startActivityIfNeeded
                            // returns false when this activity itself would handle the intent, and
                            // the link is dropped in that case as well.
                            if (startActivityIfNeeded(intent, -1)) {
                                return true;
                            }
                        } catch (Exception ex) {
                            LogUtils.d("startActivity catch " + ex.getMessage() + ", url=" + url);
                            ex.printStackTrace();
                        }
                        return true;
                    }
                } catch (Exception ex) {
                    LogUtils.d(" onOverrideUrlLoading for "+url+" catch " + ex.getMessage());
                    ex.printStackTrace();
                    return true;
                }
            } else {
                view.loadUrl(url);
                return true;
            }
        }

        /**
         * Paired with onPageFinishedForContentWebView, which lifts the image block once the page
         * is done.
         */
        protected void onPageStartedForContentWebView(WebView view, String url, Bitmap favicon) {
            if (mBlockImage) {
                view.getSettings().setBlockNetworkImage(true);
            }
        }

        protected void onPageFinishedForContentWebView(WebView view, String url) {
            if (mBlockImage) {
                view.getSettings().setBlockNetworkImage(false);
            }

            // Clearing here, after the page finished, leaves the just-loaded page as the only
            // history entry.
            if (mClearHistory) {
                view.clearHistory();
                mClearHistory = false;
            }
        }

        protected void onUpdateVisitedHistory(String url) {
        }

        /**
         * Setting null returns onDraw to normal page drawing; invalidate forces an immediate
         * repaint.
         */
        public void showStateBitmap(Bitmap bmp) {
            mStateBitmap = bmp;
            this.invalidate();
        }

        /**
         * Downloads are not performed by this view; the URL is handed to whichever activity
         * handles ACTION_VIEW for it, and when none exists the error is only logged.
         */
        protected DownloadListener mDownloadListener = new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                LogUtils.d("downurl:" + url);

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    LogUtils.e(e.getMessage(), e);
                }
            }

        };

    }

    /**
     * Sizes are density-scaled: at density 3.0 the bar is 126 px high and each icon 120 by 126 px
     * with 24 px side padding. Back sits at the left, close right after it, refresh at the right
     * edge.
     */
    private class TitleBar extends FrameLayout {
        private float  mDensity = 1.0f;

        private int mIconWidth = 0;
        private int mIconHeight = 0;
        private int mLeftPadding = 0;
        private int mRightPadding = 0;
        private int mTitleHeight = 0;
        private int mIconVPadding = 0;
        private int mLineColor = 0x20000000;

        private ImageView mCloseIcon;
        private ImageView mBackIcon;
        private ImageView mRefrushIcon;

        private Paint mLinePaint;

        public TitleBar(Context context) {
            super(context);

            Resources res = context.getResources();
            mDensity = res.getDisplayMetrics().density;
            // The casts truncate, so at density 1.5 the 42 dp height becomes 63 px and the 9 dp
            // icon padding becomes 13 px.
            mTitleHeight = (int)(42 * mDensity);
            mIconWidth = (int)(40 * mDensity);
            mIconHeight = (int)(42 * mDensity);
            mLeftPadding = (int)(8 * mDensity);
            mRightPadding = (int)(8 * mDensity);
            mIconVPadding = (int)(9 * mDensity);
            setPadding(mLeftPadding, 0, mRightPadding, 0);

            Bitmap backbmp =  AdsLoadUtil.getBitmap(context, "back.png");
            mBackIcon = new ImageView(context);
            mBackIcon.setPadding(mLeftPadding, mIconVPadding, mRightPadding, mIconVPadding);
            mBackIcon.setImageBitmap(backbmp);
            mBackIcon.setScaleType(ScaleType.FIT_XY);
            mBackIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
            FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(mIconWidth, mIconHeight);
            lp1.gravity = Gravity.CENTER_VERTICAL;
            addView(mBackIcon, lp1);


            Bitmap closebmp =  AdsLoadUtil.getBitmap(context, "close.png");
            mCloseIcon = new ImageView(context);
            mCloseIcon.setPadding(mLeftPadding, mIconVPadding, mRightPadding, mIconVPadding);
            mCloseIcon.setImageBitmap(closebmp);
            mCloseIcon.setScaleType(ScaleType.FIT_XY);
            mCloseIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishCurActivity();
                }
            });
            FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(mIconWidth, mIconHeight);
            lp3.gravity = Gravity.CENTER_VERTICAL;
            // A left margin of one icon width puts the close icon directly after the back icon.
            lp3.leftMargin = mIconWidth;
            addView(mCloseIcon, lp3);


            Bitmap frushbmp =  AdsLoadUtil.getBitmap(context, "refrush.png");
            mRefrushIcon = new ImageView(context);
            mRefrushIcon.setImageBitmap(frushbmp);
            mRefrushIcon.setPadding(mLeftPadding, mIconVPadding, mRightPadding, mIconVPadding);
            mRefrushIcon.setScaleType(ScaleType.FIT_XY);
            mRefrushIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Refresh works only once a web view exists; while the offline prompt is
                    // shown, only a tap on it or a network change can load the page.
                    if (mContentWebView != null) mContentWebView.reload();
                }
            });
            FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(mIconWidth, mIconHeight);
            lp2.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            addView(mRefrushIcon, lp2);

            mLinePaint = new Paint();
            mLinePaint.setColor(mLineColor);
            mLinePaint.setAntiAlias(true);
        }

        public int getTitleBarHeight() {
            return mTitleHeight;
        }

        /**
         * The line is drawn after the children so it stays on top, at y = height - 1 so it sits
         * inside the view's bounds.
         */
        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);

            int width = getWidth();
            int height = getHeight();
            canvas.drawLine(0, height-1, width, height-1, mLinePaint);
        }
    }

    /**
     * Centred prompt text at size 12, which setTextSize(float) treats as scaled pixels.
     */
    private class StateTextView extends TextView {
        public StateTextView(Context context) {
            super(context);

            this.setTextColor(0x89000000);
            this.setTextSize(12);
            this.setGravity(Gravity.CENTER);
        }
    }

}
