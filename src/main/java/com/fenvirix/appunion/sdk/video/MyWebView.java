/*
 * A WebView that passes taps and downloads to one listener. onTouchEvent records where a touch
 * went down. On release it reports a click only when the finger moved less than the system touch
 * slop on both axes; for example, a 3-pixel drift counts as a tap and a scroll does not. Any
 * download the page starts is handed to the listener's downloadApk with its url. With no listener
 * set, both are dropped.
 */
package com.fenvirix.appunion.sdk.video;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.WebView;

public class MyWebView extends WebView {
    private OnWebViewTouchListener mListener;
    private float mDownX, mDownY;
    private int mTouchSlop;

    public interface OnWebViewTouchListener {
        void onWebViewClick();

        void downloadApk(String url);
    }

    public MyWebView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                if (mListener != null) {
                    mListener.downloadApk(url);
                }
            }
        });
    }

    public void setOnTouchScreenListener(OnWebViewTouchListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                //点击而非滑动
                if (mListener != null && Math.abs(event.getX() - mDownX) < mTouchSlop && Math.abs(event.getY() - mDownY) < mTouchSlop) {
                    mListener.onWebViewClick();
                }
                break;
        }
        // The event still goes to WebView afterwards, so page scrolling and links keep working
        // whether or not a click was reported.
        return super.onTouchEvent(event);
    }
}
