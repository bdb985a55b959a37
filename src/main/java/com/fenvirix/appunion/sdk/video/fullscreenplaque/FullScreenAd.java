/*
 * Loads and shows one full-screen video ad, followed by a web end page. loadAd requests the ad
 * JSON, and parseData downloads the video named by the data's screen1 field. onLoadSuccess is
 * raised only after the player reports a non-zero video size. The caller then calls
 * showFullScreenVideo, which attaches the prepared frame to the activity and starts playback, the
 * skip countdown and impression reporting. Taps on the frame or the end page go through clickAd,
 * which acts by act_type. mAdData, mFrameLayout, mVideoView, isVideoFinish and the countdown are
 * shared by these steps, so an instance holds the state of a single ad.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.extra.platform.Utils;
import com.libCore.API.R;
import com.fenvirix.appunion.sdk.SdkUtils;
import com.fenvirix.appunion.sdk.video.MyWebView;
import com.fenvirix.appunion.sdk.video.VideoViewListener;
import com.fenvirix.appunion.sdk.video.VigameVideoView;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenAd {
    private String TAG = "FullScreenAd";
    /**
     * Set by loadAd and used by every later step; all views, dialogs and intents here are built
     * from it.
     */
    private Activity mActivity;
    private VigameVideoView mVideoView;
    /**
     * Root of the inflated layout. Everything added at runtime (labels, buttons, web views) goes
     * into it, and closing the ad detaches it whole.
     */
    private FrameLayout mFrameLayout;
    private FullScreenAdListener mAdListener;
    /**
     * The data object of the ad response; it is null until parseData succeeds, and clickAd,
     * showFullScreenVideo and openHtml read its keys.
     */
    private JSONObject mAdData;
    /**
     * Filled in showFullScreenVideo from the apppacks array, with each market package as key and
     * its app package as value; a later entry with the same market key overwrites an earlier one.
     */
    private HashMap<String, String> marketMap = new HashMap<>();
    /**
     * Counts taps on the volume button; an odd count means muted, an even count means sound on.
     */
    private int clickVoiceTime = 0;
    /**
     * Set only by pauseVideo, so reStartVideo resumes only a pause that this class made.
     */
    private boolean pauseFlag = false;
    /**
     * Becomes true once playback ends or is skipped; it stops the end page from being added twice
     * and stops clicks or resumes from restarting the video.
     */
    private boolean isVideoFinish = false;
    private MyWebView mEndWebView;
    /**
     * Makes the ec_url click reports go out once per instance, however many taps follow.
     */
    private boolean firstClick = true;
    /**
     * Time in milliseconds of the last tap that clickAd accepted, used for its 500 ms debounce;
     * zero lets the first tap through.
     */
    private long clickTime = 0;
    private Handler mHandler = new Handler();
    /**
     * Seconds left before skip is allowed. It is never reset, so the countdown runs once per
     * instance.
     */
    private int time = 5;
    /**
     * Runs once per second while time is above zero. Starting from 5, the label shows 4s, 3s, 2s
     * and 1s on the first four ticks; the fifth tick reaches 0, shows the plain skip label and
     * stops reposting, so skip opens about five seconds after showing.
     */
    private Runnable skipRunnable = new Runnable() {
        @Override
        public void run() {
            time--;
            // The view is looked up on each tick rather than cached; the skip button's own check
            // of time <= 0 is what enables skipping, not this text.
            TextView textView = mFrameLayout.findViewById(R.id.tv_skip);
            if (time > 0) {
                textView.setText(time + "s|" + mActivity.getResources().getString(R.string.vigame_skip));
                postSkipCountdown();
            } else {
                textView.setText("  " + mActivity.getResources().getString(R.string.vigame_skip) + "  ");
                textView.setTextSize(14);
            }
        }
    };
    private boolean reportShow = true;

    /**
     * Starts an asynchronous load. Failures of the request reach adListener.onLoadFail directly,
     * while a successful response body goes on to parseData; nothing is shown until
     * showFullScreenVideo is called.
     */
    public void loadAd(final Activity activity, String positionId, final FullScreenAdListener adListener) {
        mActivity = activity;
        mAdListener = adListener;
        // The request body is built from the position id with the fixed ad type plaqueVideo.
        String param = SdkUtils.getInstance(activity).genParamJson(positionId, "plaqueVideo", "").toString();
        Request.getInstance().requestData(activity, param, new Request.RequestResultListener() {
            @Override
            public void onFail(String msg) {
                adListener.onLoadFail(msg);
            }

            @Override
            public void onSuccess(String msg) {
                parseData(msg);
            }
        });
    }

    /**
     * Parses the response and loads the video. res == 0 means no ad, and its msg is passed to
     * onLoadFail. Otherwise the data object is kept and its screen1 video URL is downloaded; a
     * missing key at this stage throws JSONException, which is reported as a parse failure.
     */
    private void parseData(String msg) {
        try {
            JSONObject object = new JSONObject(msg);
            String info = object.getString("msg");
            int res = object.getInt("res");
            if (res == 0) {
                mAdListener.onLoadFail(info);
                return;
            }
            mAdData = object.getJSONObject("data");
            String url = mAdData.getString("screen1");
            DownLoader.getInstance().download(mActivity, url, DownLoader.TYPE_Video, new DownLoader.DownListener() {
                @Override
                public void onDownloadFail(String msg) {
                    mAdListener.onLoadFail(msg);
                }

                @Override
                public void onDownloadSuccess(String file) {
                    // The layout is inflated only after the video file is on disk, so mFrameLayout
                    // and mVideoView stay null if any earlier step fails.
                    mFrameLayout = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.vigame_fullscreen_layout, null);
                    mVideoView = mFrameLayout.findViewById(R.id.videoView);
                    mVideoView.setListener(new VideoViewListener() {
                        @Override
                        public void onVideoPrepared() {
                            // A zero dimension would make the scaling below divide by zero, so
                            // such a video is rejected as a load failure.
                            if (mVideoView.getMediaHeight() == 0 || mVideoView.getMediaWidth() == 0) {
                                mAdListener.onLoadFail("视频尺寸为0");
                                return;
                            }
                            WindowManager wm = mActivity.getWindowManager();
                            DisplayMetrics dm = new DisplayMetrics();
                            wm.getDefaultDisplay().getMetrics(dm);
                            int screenWidth = dm.widthPixels;
                            int screenHeight = dm.heightPixels;
                            FrameLayout.LayoutParams params;
                            // Scales the video to fill the screen's short side while keeping its
                            // aspect ratio. For example, a 1280x720 video on a 1080-pixel-high
                            // landscape screen gets width 1280*1080/720 = 1920. On a 1080-wide
                            // portrait screen it gets height 720*1080/1280 = 607, since integer
                            // division drops the .5.
                            if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int width = (mVideoView.getMediaWidth() * screenHeight) / mVideoView.getMediaHeight();
                                params = new FrameLayout.LayoutParams(width, screenHeight);
                            } else {
                                int height = (mVideoView.getMediaHeight() * screenWidth) / mVideoView.getMediaWidth();
                                params = new FrameLayout.LayoutParams(screenWidth, height);
                            }
                            params.gravity = Gravity.CENTER;
                            mVideoView.setLayoutParams(params);
                            TextView adText = new TextView(mActivity);
                            adText.setText(R.string.vigame_ad);
                            FrameLayout.LayoutParams adTextParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            adTextParams.gravity = Gravity.BOTTOM;
                            adTextParams.leftMargin = dip2px(5);
                            // Puts the label just above the bottom edge of the video rather than
                            // the screen. In portrait on a 1920-pixel-high screen with height 607
                            // and density 3, this is (1920-607)/2 + 6 = 662. In landscape the
                            // first term is 0.
                            adTextParams.bottomMargin = (screenHeight - params.height) / 2 + dip2px(2);
                            mFrameLayout.addView(adText, adTextParams);
                            TextView vgame = new TextView(mActivity);
                            vgame.setText("V");
                            vgame.setTextSize(14);
                            FrameLayout.LayoutParams vgameParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                            vgameParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                            vgameParams.rightMargin = dip2px(5);
                            vgameParams.bottomMargin = (screenHeight - params.height) / 2 + dip2px(2);
                            mFrameLayout.addView(vgame, vgameParams);
                            // Success is reported before the end web view is built, so a missing
                            // open_url only leaves mEndWebView null; the ad still loads and later
                            // shows only a close button at the end.
                            mAdListener.onLoadSuccess();
                            try {
                                String openUrl = mAdData.getString("open_url");
                                // The end page is loaded now, while the video plays, but it stays
                                // detached until addEndWebPage adds it.
                                mEndWebView = getWebView();
                                mEndWebView.loadUrl(openUrl);
                                mEndWebView.setOnTouchScreenListener(new MyWebView.OnWebViewTouchListener() {
                                    @Override
                                    public void onWebViewClick() {
                                        try {
                                            clickAd();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    @Override
                                    public void downloadApk(String url) {

                                    }
                                });
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onVideoFinish() {
                            // Guards against repeated finish callbacks. Skipping also sets
                            // isVideoFinish without calling onVideoPlayFinished, so that listener
                            // method fires only when playback reaches its end.
                            if (!isVideoFinish) {
                                mAdListener.onVideoPlayFinished();
                                mVideoView.stop();
                                addEndWebPage();
                                isVideoFinish = true;
                            }
                        }

                        @Override
                        public void onVideoDownloadFail() {

                        }

                        @Override
                        public void onVideoDownloaded(String file) {

                        }
                    });
                    // Preparing is asynchronous; onVideoPrepared above finishes the load.
                    mVideoView.prepare(file);
                }
            });
        } catch (JSONException e) {
            mAdListener.onLoadFail("数据解析异常");
            e.printStackTrace();
        }
    }

    /**
     * Precondition: onLoadSuccess has been received, since this uses mFrameLayout, mVideoView and
     * mAdData without null checks. Each call attaches the frame to the activity again and reports
     * es_url again, so it is meant to be called once.
     */
    public void showFullScreenVideo() {
        // The volume button is added before the frame is attached, so it sits above the inflated
        // layout's children.
        addVoiceBtn();
        mActivity.addContentView(mFrameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.start();
        mAdListener.onAdShowed();
        // The first countdown tick fires one second after the video starts.
        postSkipCountdown();
        TextView skip = mFrameLayout.findViewById(R.id.tv_skip);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Skip does nothing during the countdown or after the end page is already showing.
                if (time <= 0 && !isVideoFinish) {
                    mVideoView.stop();
                    addEndWebPage();
                    isVideoFinish = true;
                }
            }
        });
        // A tap anywhere on the frame that no child handles counts as an ad click.
        mFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    clickAd();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        try {
            // Each impression URL is trimmed and reported. If es_url is missing, the exception
            // also skips the apppacks loop below, leaving marketMap empty.
            JSONArray esUrl = mAdData.getJSONArray("es_url");
            for (int i = 0; i < esUrl.length(); i++) {
                Report.getInstance().report(esUrl.getString(i).trim());
            }
            /*for querying appPackage by marketpackage*/
            JSONArray jsonArray = mAdData.getJSONArray("apppacks");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                String marketpack = object.getString("marketpack");
                String apppack = object.getString("apppack");
                marketMap.put(marketpack, apppack);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a 20dp mute toggle 25dp from the top-left corner; it starts in the sound-on state.
     */
    private void addVoiceBtn() {
        final ImageView voiceBtn = new ImageView(mActivity);
        voiceBtn.setImageResource(R.drawable.vigame_volume_on);
        FrameLayout.LayoutParams voiceParams = new FrameLayout.LayoutParams(dip2px(20), dip2px(20));
        voiceParams.topMargin = dip2px(25);
        voiceParams.leftMargin = dip2px(25);
        mFrameLayout.addView(voiceBtn, voiceParams);
        voiceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickVoiceTime++;
                if (clickVoiceTime % 2 == 1) {
                    voiceBtn.setImageResource(R.drawable.vigame_volume_off);
                    mVideoView.setVolume(0, 0);
                } else {
                    mVideoView.setVolume(1, 1);
                    voiceBtn.setImageResource(R.drawable.vigame_volume_on);
                }
            }
        });
    }

    /**
     * Shows the preloaded end page full-size over the video, then a close button above it. The web
     * view is first detached from any parent, because a view that already has a parent cannot be
     * added again.
     */
    private void addEndWebPage() {
        if (mEndWebView != null) {
            ViewGroup parent = (ViewGroup) mEndWebView.getParent();
            if (parent != null) {
                parent.removeView(mEndWebView);
            }
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mFrameLayout.addView(mEndWebView, params);
        }
        // The close button is added whether or not an end page exists, so the ad can still be
        // closed.
        ImageView closeBtn = addCloseButton();
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes the whole ad frame. onAdClosed fires only when the frame was still
                // attached, so a second tap reports nothing.
                ViewGroup parent = (ViewGroup) mFrameLayout.getParent();
                if (parent != null) {
                    parent.removeView(mFrameLayout);
                    mAdListener.onAdClosed();
                }
            }
        });
    }

    public void pauseVideo() {
        mVideoView.pause();
        pauseFlag = true;
    }

    /**
     * Resumes only a pause made by pauseVideo and only before the end; the flag is cleared either
     * way, so calling this twice starts the video at most once.
     */
    public void reStartVideo() {
        if (pauseFlag && !isVideoFinish) {
            mVideoView.start();
        }
        pauseFlag = false;
    }

    /**
     * onAdClicked fires for every tap, even those dropped by the debounce that follows. A tap
     * within 500 ms of the last accepted one stops here. Missing JSON keys throw to the caller,
     * which prints the error. If ec_url is missing, firstClick stays true, so the next tap tries
     * again.
     */
    private void clickAd() throws JSONException {
        mAdListener.onAdClicked();
        if (System.currentTimeMillis() - clickTime <= 500L) {
            return;
        }
        clickTime = System.currentTimeMillis();
        if (firstClick) {
            JSONArray ecUrls = mAdData.getJSONArray("ec_url");
            for (int i = 0; i < ecUrls.length(); i++) {
                Report.getInstance().report(ecUrls.getString(i).trim());
            }
            firstClick = false;
        }
        // Every app package in apppacks is mapped to the same install_url before the map is handed
        // to AppInstallReceiver.
        String installUrl = mAdData.getString("install_url"); //用于安装完自动上报
        HashMap<String, String> map = new HashMap<>();
        JSONArray jsonArray = mAdData.getJSONArray("apppacks");
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject object = jsonArray.getJSONObject(i);
            String packageName = object.getString("apppack");
            map.put(packageName, installUrl);
        }
        AppInstallReceiver.registerReceiver(mActivity, map);

        int actType = mAdData.getInt("act_type");
        Log.i(TAG, "act_type=" + actType);
        final String downUrl = mAdData.getString("down_url");
        // act_type 1 opens down_url in an in-ad page. Type 2 launches the first installed app from
        // apppacks, or downloads down_url as an APK when none can be launched. Type 4 tries to
        // launch each app, then its market page, in order until one succeeds. Any other value does
        // nothing after the reporting above.
        switch (actType) {
            case 1:
                // The video is paused only if still playing, so closing the page can resume it;
                // after the end it stays stopped.
                if (!isVideoFinish) {
                    pauseVideo();
                }
                openHtml(downUrl);
                break;
            case 2:
                boolean noneInstalled = true;
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    if (launchAPP(object.getString("apppack"))) {
                        noneInstalled = false;
                        break;
                    }
                }
                if (noneInstalled) {
                    // Both download callbacks are empty, so the ad gives no feedback on this
                    // download.
                    DownLoader.getInstance().download(mActivity, downUrl, DownLoader.TYPE_Apk, new DownLoader.DownListener() {
                        @Override
                        public void onDownloadFail(String msg) {
                        }

                        @Override
                        public void onDownloadSuccess(String file) {
                        }
                    });
                }
                break;
            case 4:
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    String marketPackage = object.getString("marketpack");
                    String appPackage = object.getString("apppack");
                    if (launchAPP(appPackage)) {
                        break;
                    }
                    if (openAppMarketDetail(mActivity, marketPackage, appPackage)) {
                        break;
                    }
                }
                break;
        }
    }

    /**
     * Removing before posting keeps at most one tick pending, so calling this again restarts the
     * one-second wait instead of doubling the speed of the countdown.
     */
    private void postSkipCountdown() {
        mHandler.removeCallbacks(skipRunnable);
        mHandler.postDelayed(skipRunnable, 1000);
    }

    private void reportAppsFlyerClick(Context context) {
        String marketPackage = marketMap.get("com.android.vending");
        if (marketPackage != null) {
            String appPackage = context.getPackageName();
            Map<String, String> params = new HashMap<>();
            params.put("af_sub1", mActivity.getPackageName());
            params.put("custom_param", "click");
            try {
                Class<?> clz = Class.forName("com.appsflyer.share.CrossPromotionHelper");
                Method method = clz.getDeclaredMethod("trackAndOpenStore", Context.class, String.class, String.class, Map.class);
                method.invoke(clz, marketPackage, appPackage, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void reportAppsFlyerShow() {
        String marketPackage = marketMap.get("com.android.vending");
        if (marketPackage != null && reportShow) {
            reportShow = false;
            String appPackage = mActivity.getPackageName();
            try {
                Class<?> clz = Class.forName("com.appsflyer.share.CrossPromotionHelper");
                Method method = clz.getDeclaredMethod("trackCrossPromoteImpression", Context.class, String.class, String.class);
                method.invoke(clz, marketPackage, appPackage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the click page as a full-screen overlay with its own close button, on top of the video
     * or end page. The advertising id and IMEI are appended with '&', which expects downUrl to
     * already carry a query string.
     */
    private void openHtml(final String downUrl) {
        String url = downUrl + "&advertising_id=" + Utils.getAdvertisingId() + "&IMEI=" + Utils.get_imei();
        Log.i(TAG, "downUrl=" + url);
        final MyWebView webView = getWebView();
        mFrameLayout.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        webView.loadUrl(url);
        final ImageView close = addCloseButton();
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing removes only this overlay and its own button. For act_type 1 it resumes
                // a video that clickAd paused.
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                    parent.removeView(close);
                    try {
                        if (mAdData.getInt("act_type") == 1 && !isVideoFinish) {
                            reStartVideo();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // This client replaces the one set in getWebView, so the SSL dialog below is set again
        // here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i(TAG, "overrideUrl=" + url);
                try {
                    // Web links stay inside the overlay. Any other scheme is parsed as an intent
                    // URI: the overlay is removed, the intent's package is launched, or else its
                    // market page is opened. That market page is tied to a fixed market package
                    // only when the URL contains a certain substring.
                    if (url.startsWith("http:") || url.startsWith("https:")) {
                        view.loadUrl(url);
                    } else {
                        ViewGroup parent = (ViewGroup) webView.getParent();
                        if (parent != null) {
                            parent.removeView(webView);
                            parent.removeView(close);
                        }

                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        if (!launchAPP(intent.getPackage())) {
                            openAppMarketDetail(mActivity, url.contains("google") ? "com.android.vending" : "", intent.getPackage());
                        }
                    }
                } catch (Exception e) {
                    // Returning false on any parse or launch error lets the WebView try to handle
                    // the URL itself.
                    return false;
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError sslError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage("ssl证书验证失败");
                //设置确定按钮
                builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                //设置取消按钮
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                //设置监听
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        // Back on the dialog counts as cancel, so the load is never left waiting
                        // for an answer.
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialogInterface.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                //显示对话框
                builder.create().show();
            }
        });
    }

    /**
     * Adds a 30dp close image at the top-right, 25dp down and 20dp in. It is added last, so it
     * sits above the views added before it.
     */
    private ImageView addCloseButton() {
        ImageView close = new ImageView(mActivity);
        close.setImageResource(R.drawable.vigame_video_close);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(dip2px(30), dip2px(30));
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.topMargin = dip2px(25);
        layoutParams.rightMargin = dip2px(20);
        mFrameLayout.addView(close, layoutParams);
        return close;
    }

    /**
     * Builds a new web view for each caller, with JavaScript, DOM storage and multiple windows
     * enabled. The end page keeps the SSL dialog client set here, while openHtml replaces it.
     */
    private MyWebView getWebView() {
        MyWebView webView = new MyWebView(mActivity);
        WebSettings webSettings = webView.getSettings();
        webView.setVerticalScrollBarEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Mixed-content settings exist only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //同时支持http https
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        webSettings.setAllowContentAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportMultipleWindows(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError sslError) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setMessage("ssl证书验证失败");
                //设置确定按钮
                builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                //设置取消按钮
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                //设置监听
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
                        if (keyEvent.getAction() == KeyEvent.ACTION_UP && i == KeyEvent.KEYCODE_BACK) {
                            handler.cancel();
                            dialogInterface.dismiss();
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                //显示对话框
                builder.create().show();
            }

        });
        return webView;
    }

    private boolean openAppMarketDetail(Context context, String marketPackage, String appPackage) {
        try {
            if (TextUtils.isEmpty(appPackage)) {
                return false;
            }
            Uri uri = Uri.parse("market://details?id=" + appPackage);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!TextUtils.isEmpty(marketPackage)) {
                intent.setPackage(marketPackage);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking resolveActivity first avoids the exception startActivity throws when no
            // activity matches.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only if the app was launched. The host app's own package is refused, so an ad
     * entry naming it never relaunches the host. A package that is not installed or has no
     * launcher activity gets a null intent and returns false.
     */
    private boolean launchAPP(String pkg_name) {
        PackageManager manager = mActivity.getPackageManager();
        if (pkg_name == null || pkg_name.equals(mActivity.getPackageName())) {
            return false;
        }
        Intent startAppIntent = manager.getLaunchIntentForPackage(pkg_name);
        if (startAppIntent != null) {
            startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(startAppIntent);
            return true;
        }
        Log.i(TAG, "Launch intent is null");
        return false;
    }

    /**
     * Rounds to the nearest pixel: 20dp at density 2.625 gives 52.5 + 0.5 = 53.
     */
    private int dip2px(int dip) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        return (int) (dip * density + 0.5f);
    }

    /**
     * Callbacks to the host. onLoadFail can come from the request, a response with res 0, a failed
     * download, a zero-size video or a parse error. onLoadSuccess means showFullScreenVideo may be
     * called.
     */
    public interface FullScreenAdListener {
        void onLoadFail(String msg);

        void onLoadSuccess();

        void onAdShowed();

        void onAdClicked();

        void onAdClosed();

        void onVideoPlayFinished();
    }
}
