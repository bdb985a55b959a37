/*
 * Drives FullScreenAd end to end under Robolectric against a local HTTP ad server on the default
 * port, whose files and received report queries the tests read back. Each test loads a position id
 * and waits for listener events, collected as strings, while idling the main looper. It then shows
 * the ad and works its views, the shadow media player and the started intents. setUp resets the
 * SDK's download and install-receiver singletons and fixes every media player to an 8-second
 * 160×90 video, so sizes and timings are predictable. tearDown stops the server so the next test
 * can bind the port again.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvirix.appunion.adserver.AdServer;
import com.fenvirix.appunion.sdk.video.MyWebView;
import com.libCore.API.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdTest {
    private AdServer server;
    private Activity activity;
    private FullScreenAd ad;
    /**
     * Listener callbacks in arrival order, such as "loaded", "showed" or "fail:" plus the message;
     * tests compare the whole list as text.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Shadow of the most recently created MediaPlayer, set by the create listener in setUp.
     */
    private ShadowMediaPlayer player;
    /**
     * Width given to each new player. With the fixed height of 90 it sets the aspect ratio, and a
     * test sets it to 0 to make loading fail.
     */
    private int videoWidth = 160;

    private final FullScreenAd.FullScreenAdListener listener = new FullScreenAd.FullScreenAdListener() {
        public void onLoadFail(String msg) { events.add("fail:" + msg); }
        public void onLoadSuccess() { events.add("loaded"); }
        public void onAdShowed() { events.add("showed"); }
        public void onAdClicked() { events.add("clicked"); }
        public void onAdClosed() { events.add("closed"); }
        public void onVideoPlayFinished() { events.add("finished"); }
    };

    @Before
    public void setUp() throws Exception {
        server = AdServer.start(AdServer.DEFAULT_PORT);
        // the SDK's singletons outlive a test in Robolectric's class loader
        ReflectionHelpers.setStaticField(DownLoader.class, "mDownLoader", null);
        // With mReceiver cleared, registerReceiver creates and registers a new receiver within
        // this test, which installAfterClickIsReported counts.
        ReflectionHelpers.setStaticField(AppInstallReceiver.class, "mReceiver", null);
        // Every data source reports an 8000 ms duration and prepares with no delay, so the
        // 8-second idles below reach the end of playback.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 0));
        // Video size is written straight into the shadow's fields, which getVideoWidth and
        // getVideoHeight return.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", videoWidth);
            ReflectionHelpers.setField(shadow, "videoHeight", 90);
            player = shadow;
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad = new FullScreenAd();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s). It idles the main looper before each check
     * so that callbacks worker threads posted there, such as Request's, have run.
     */
    private void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out; events " + events + ", reports " + server.reports());
    }

    /**
     * Returns only the first event of this load, "loaded" or "fail:..."; any later events stay in
     * the list.
     */
    private String load(final String positionId) throws Exception {
        events.clear();
        ad.loadAd(activity, positionId, listener);
        waitFor(() -> !events.isEmpty());
        return events.get(0);
    }

    /**
     * The ad's frame is taken as the last child of the activity's content view, so it must have
     * been added on top; the one-second idle lets posted show work run.
     */
    private FrameLayout show(String positionId) throws Exception {
        assertEquals("loaded", load(positionId));
        ad.showFullScreenVideo();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /**
     * Report queries arrive from another thread, so this polls instead of checking once.
     */
    private void waitForReport(String report) throws Exception {
        waitFor(() -> server.reports().contains(report));
    }

    /**
     * Searches from the topmost child down, matching an ImageView by the resource id its drawable
     * was created from; returns null if none matches.
     */
    private static ImageView image(ViewGroup frame, int drawable) {
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            View child = frame.getChildAt(i);
            if (child instanceof ImageView && shadowOf(((ImageView) child).getDrawable()).getCreatedFromResId() == drawable) {
                return (ImageView) child;
            }
        }
        return null;
    }

    /**
     * Returns the topmost MyWebView or null, so once a second web view is added this gives the
     * newer one.
     */
    private static MyWebView webView(ViewGroup frame) {
        for (int i = frame.getChildCount() - 1; i >= 0; i--) {
            if (frame.getChildAt(i) instanceof MyWebView) {
                return (MyWebView) frame.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Registers a launcher activity for the package, so the package manager sees it as installed
     * and launchable.
     */
    private static void installApp(String packageName) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Makes a market details intent for appPackage resolve. A null marketPackage registers an
     * intent with no package set, under a made-up market name.
     */
    private static void installMarket(String marketPackage, String appPackage) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = marketPackage == null ? "com.example.anymarket" : marketPackage;
        info.activityInfo.name = info.activityInfo.packageName + ".Details";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackage)).setPackage(marketPackage);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Removes the intent it returns, so each started activity can be read only once.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * Used for every tap the test needs to open something. An immediate second performClick does
     * not open another page, as clickOpensLandingPageOnceAndCloseRestartsVideo checks.
     */
    private void clickLater(View view) throws InterruptedException {
        Thread.sleep(600); // the SDK's click guard reads the wall clock
        view.performClick();
    }

    @Test
    public void loadsAdAndPreparesVideo() throws Exception {
        // Two ads load at once so their requests and video downloads overlap; both must report
        // loaded and build their frames.
        FullScreenAd other = new FullScreenAd();
        other.loadAd(activity, "1002", listener);
        ad.loadAd(activity, "1001", listener);
        Thread.sleep(500); // both answers are in before either video download ends
        waitFor(() -> events.size() == 2);
        assertEquals("[loaded, loaded]", events.toString());
        assertNotNull(ReflectionHelpers.getField(other, "mFrameLayout"));
        FrameLayout frame = ReflectionHelpers.getField(ad, "mFrameLayout");
        View video = frame.findViewById(R.id.videoView);
        // The video is stretched to screen width and keeps the 160:90 ratio; for example, a
        // 320-pixel screen gives a height of 90 × 320 / 160 = 180.
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        assertEquals(screenWidth, video.getLayoutParams().width);
        assertEquals(90 * screenWidth / 160, video.getLayoutParams().height);
        // Children at indexes 2 and 3 are expected to be the "广告" (ad) label and the "V" mark.
        assertEquals("广告", ((TextView) frame.getChildAt(2)).getText().toString());
        assertEquals("V", ((TextView) frame.getChildAt(3)).getText().toString());
        // Prepared but not started, since nothing has been shown yet.
        assertEquals(State.PREPARED, player.getState());
        MyWebView endPage = ReflectionHelpers.getField(ad, "mEndWebView");
        // The end page is loaded already during loading, before the ad is shown.
        assertEquals("http://localhost:18080/end.html", shadowOf(endPage).getLastLoadedUrl());
    }

    @Test
    public void loadFailuresReachOnLoadFail() throws Exception {
        // Each failure path has its own message: the server's msg for an unknown id, a parse error
        // for a malformed answer, the video's HTTP code, a zero video width, and Request's
        // exception text.
        assertEquals("fail:no ad for position id 'nope'", load("nope"));
        assertEquals("fail:数据解析异常", load("not-an-ad"));
        assertEquals("fail:视频下载失败,ResponseCode=404", load("video-missing"));
        // Applies to players created from now on, so the next load sees a 0×90 video.
        videoWidth = 0;
        assertEquals("fail:视频尺寸为0", load("1001"));
        // With the server stopped the connection fails, so Request's catch block answers with
        // "请求异常" plus the exception text.
        server.stop();
        assertTrue(load("1001").startsWith("fail:请求异常"));
    }

    @Test
    public void showStartsVideoAndReportsImpression() throws Exception {
        FrameLayout frame = show("1001");
        assertNotNull(image(frame, R.drawable.vigame_volume_on));
        assertEquals(State.STARTED, player.getState());
        assertEquals("[loaded, showed]", events.toString());
        waitForReport("e=show&id=1001");
        assertEquals("com.example.landing", ReflectionHelpers.<Map<String, String>>getField(ad, "marketMap").get("com.android.vending"));
    }

    @Test
    public void skipCountsDownThenShowsEndPage() throws Exception {
        FrameLayout frame = show("1001");
        TextView skip = frame.findViewById(R.id.tv_skip);
        // The skip label counts down from "4s|跳过" and becomes "  跳过  " after the 5-second idle
        // below.
        assertEquals("4s|跳过", skip.getText().toString());
        // A skip tap during the countdown leaves the video playing and adds no end page.
        skip.performClick();
        assertEquals(State.STARTED, player.getState());
        assertNull(webView(frame));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals("  跳过  ", skip.getText().toString());
        // Once enabled, skip stops the player and brings up the end page with its close button.
        skip.performClick();
        assertEquals(State.STOPPED, player.getState());
        assertNotNull(webView(frame));
        assertNotNull(image(frame, R.drawable.vigame_video_close));
        // A further skip tap must not add the end page again.
        int views = frame.getChildCount();
        skip.performClick();
        assertEquals(views, frame.getChildCount());
        clickLater(frame); // the landing page, closed again
        image(frame, R.drawable.vigame_video_close).performClick();
        // Closing the landing page opened from the end page does not restart the stopped video.
        assertEquals(State.STOPPED, player.getState());
    }

    @Test
    public void muteTogglesVolumeAndImage() throws Exception {
        FrameLayout frame = show("1001");
        // Tapping the on image mutes (volume 0) and swaps in the off image, whose tap restores
        // volume 1.
        image(frame, R.drawable.vigame_volume_on).performClick();
        assertEquals(0f, player.getLeftVolume(), 0f);
        image(frame, R.drawable.vigame_volume_off).performClick();
        assertEquals(1f, player.getLeftVolume(), 0f);
        assertNotNull(image(frame, R.drawable.vigame_volume_on));
    }

    @Test
    public void videoEndShowsEndPageAndCloseRemovesAd() throws Exception {
        FrameLayout frame = show("1001");
        // By the 8-second mark the player is already STOPPED; the completion callback is then
        // fired by hand to reach onVideoPlayFinished.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals(State.STOPPED, player.getState());
        player.invokeCompletionListener();
        assertEquals("[loaded, showed, finished]", events.toString());
        assertNotNull(webView(frame));
        image(frame, R.drawable.vigame_video_close).performClick();
        // Closing the end page detaches the whole ad frame and reports closed.
        assertNull(frame.getParent());
        assertEquals("[loaded, showed, finished, closed]", events.toString());
    }

    @Test
    public void pauseAndRestartOnlyBeforeTheEnd() throws Exception {
        show("1001");
        ad.pauseVideo();
        assertEquals(State.PAUSED, player.getState());
        ad.reStartVideo();
        assertEquals(State.STARTED, player.getState());
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        ad.pauseVideo();
        ad.reStartVideo();
        assertNotEquals(State.STARTED, player.getState());
    }

    @Test
    public void clickOpensLandingPageOnceAndCloseRestartsVideo() throws Exception {
        FrameLayout frame = show("1001");
        clickLater(frame);
        MyWebView landing = webView(frame);
        // An immediate second tap still raises clicked but keeps the same landing page.
        frame.performClick();
        assertSame(landing, webView(frame));
        assertEquals("[loaded, showed, clicked, clicked]", events.toString());
        // Opening the landing page pauses the video.
        assertEquals(State.PAUSED, player.getState());
        // The landing url carries the position id, and here advertising_id and IMEI are empty.
        assertEquals("http://localhost:18080/landing.html?id=1001&advertising_id=&IMEI=", shadowOf(landing).getLastLoadedUrl());
        waitForReport("e=click&id=1001");
        // A later tap opens a second landing page on top, but the click report goes out only once;
        // the 300 ms pause gives a second report time to arrive if one were sent.
        clickLater(frame);
        assertTrue(webView(frame) != landing);
        Thread.sleep(300);
        assertEquals(1, Collections.frequency(server.reports(), "e=click&id=1001"));
        // One close per landing page; with both gone, the video plays again.
        image(frame, R.drawable.vigame_video_close).performClick();
        image(frame, R.drawable.vigame_video_close).performClick();
        assertNull(webView(frame));
        assertEquals(State.STARTED, player.getState());
    }

    @Test
    public void landingPageLinksAndSslError() throws Exception {
        FrameLayout frame = show("1001");
        clickLater(frame);
        MyWebView landing = webView(frame);
        String link = "intent://open#Intent;scheme=example;package=com.example.landing;end";
        installMarket(null, "com.example.landing");
        // true means the link was handled by the SDK rather than loaded by the WebView.
        assertTrue(shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, link));
        assertEquals("market://details?id=com.example.landing", nextStarted().getDataString());
        installApp("com.example.landing");
        shadowOf(landing).getWebViewClient().shouldOverrideUrlLoading(landing, link);
        assertEquals("com.example.landing", nextStarted().getComponent().getPackageName());
        final boolean[] proceeded = {false};
        // The handler records proceed, so the test can see that the dialog's positive button chose
        // it.
        shadowOf(landing).getWebViewClient().onReceivedSslError(landing, new SslErrorHandler() {
            public void proceed() { proceeded[0] = true; }
        }, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(proceeded[0]);
    }

    @Test
    public void clickDownloadsApkUnlessAppIsInstalled() throws Exception {
        FrameLayout frame = show("1002");
        clickLater(frame);
        ShadowLooper.idleMainLooper();
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast());
        clickLater(frame);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("正在下载中…"));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polling pops every started intent, so nextStartedInstall keeps the view intent in
        // install once it appears.
        waitFor(() -> nextStartedInstall() != null);
        assertTrue(install.getDataString().startsWith("content://com.libCore.API.videofileProvider/apk/app"));
        Notification done = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(100, shadowOf(done).getProgress());
        assertEquals("Example下载完成,点击安装", shadowOf(done).getContentTitle().toString());
        assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
        // With the file already downloaded, a tap opens the installer again instead of
        // downloading.
        clickLater(frame);
        assertEquals(install.getData(), nextStarted().getData());
        installApp("com.example.download");
        // Once the package is installed, the tap launches it instead.
        clickLater(frame);
        assertEquals("com.example.download", nextStarted().getComponent().getPackageName());
    }

    /**
     * Last ACTION_VIEW intent seen. It is kept here because each nextStarted call removes the
     * intent it returns.
     */
    private Intent install;

    private Intent nextStartedInstall() {
        Intent intent = nextStarted();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            install = intent;
        }
        return install;
    }

    @Test
    public void endPageTapOpensMarketOrLaunchesApp() throws Exception {
        FrameLayout frame = show("1004");
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        MyWebView endPage = webView(frame);
        installMarket("com.example.market", "com.example.first");
        // DOWN and UP at the same point move less than the touch slop, so MyWebView reports a
        // click.
        endPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        endPage.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(events.contains("clicked"));
        Intent market = nextStarted();
        assertEquals("market://details?id=com.example.first", market.getDataString());
        assertEquals("com.example.market", market.getPackage());
        installApp("com.example.first");
        clickLater(frame);
        assertEquals("com.example.first", nextStarted().getComponent().getPackageName());
    }

    @Test
    public void installAfterClickIsReported() throws Exception {
        FrameLayout frame = show("1001");
        clickLater(frame);
        clickLater(frame);
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.landing")));
        waitForReport("e=install&id=1001");
        int receivers = 0;
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            receivers += wrapper.broadcastReceiver instanceof AppInstallReceiver ? 1 : 0;
        }
        assertEquals(1, receivers);
    }

    @Test
    public void fullScreenActivityOpens() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullScreenActivity.class);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        Activity opened = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        assertFalse(opened.isFinishing());
    }
}
