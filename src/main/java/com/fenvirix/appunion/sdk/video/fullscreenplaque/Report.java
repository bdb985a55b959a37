/*
 * Fires tracking urls. Each report call starts a new thread that sends a GET with 30-second
 * connect and read timeouts, logs the response code and ignores the body. Callers get no result,
 * and failures are only logged.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * @关于:上报 <br/>
 */
public class Report {
    private static Report mReport;
    private String TAG = "Report";

    private Report() {
    }

    public static Report getInstance() {
        if (mReport == null) {
            mReport = new Report();
        }
        return mReport;
    }

    public void report(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(30 * 1000);
                    connection.setReadTimeout(30 * 1000);
                    connection.setRequestMethod("GET");
                    // getResponseCode is the call that actually sends the request and waits for
                    // the answer.
                    Log.i(TAG, "report " + url + " ResponseCode=" + connection.getResponseCode());
                    connection.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, "report " + url + " error=" + e.getMessage());
                }
            }
        }).start();
    }
}
