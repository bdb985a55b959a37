/*
 * Sends an ad request to the address in the vigame_ad_server string resource. requestData posts
 * the given JSON text as a UTF-8 body on a new thread and delivers the outcome to the listener on
 * the main thread, through a Handler bound to the main looper. A 200 answer passes its whole body
 * to onSuccess; any other code or an exception passes a message to onFail, so each call schedules
 * one callback.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.libCore.API.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @关于:广告请求 <br/>
 */
public class Request {
    private static Request mRequest;
    private String TAG = "Request";
    private Handler mHandler;

    public interface RequestResultListener {
        void onFail(String msg);

        void onSuccess(String msg);
    }

    private Request() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static Request getInstance() {
        if (mRequest == null) {
            mRequest = new Request();
        }
        return mRequest;
    }

    public void requestData(Context context, final String param, final RequestResultListener listener) {
        // The url is read on the calling thread before the worker starts, so the context is not
        // touched from the worker.
        final String serverUrl = context.getResources().getString(R.string.vigame_ad_server);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    // setDoOutput(true) is what lets getOutputStream send a body; the POST goes
                    // out once the body is written and the response code is asked for.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    OutputStream os = connection.getOutputStream();
                    os.write(param.getBytes("UTF-8"));
                    os.close();
                    // Only 200 counts as success: for example, a 404 gives
                    // onFail("请求失败,ResponseCode=404") and the body is not read.
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream is = connection.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        // The body is read in 8 KB chunks until read returns -1, kept whole in
                        // memory, then decoded as UTF-8 whatever charset the server declares.
                        byte[] buf = new byte[8 * 1024];
                        int size;
                        while ((size = is.read(buf)) != -1) {
                            bos.write(buf, 0, size);
                        }
                        is.close();
                        final String body = bos.toString("UTF-8");
                        Log.i(TAG, "response=" + body);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess(body);
                            }
                        });
                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onFail("请求失败,ResponseCode=" + responseCode);
                            }
                        });
                    }
                } catch (final Exception e) {
                    e.printStackTrace();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onFail("请求异常" + e.getMessage());
                        }
                    });
                }
            }
        }).start();
    }
}
