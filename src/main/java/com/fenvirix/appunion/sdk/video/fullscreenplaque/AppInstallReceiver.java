/*
 * Reports an install once a package the SDK knows of is added. registerReceiver merges
 * package-to-url entries into a static map and registers one receiver for package-added broadcasts
 * on the application context. onReceive looks up the installed package and hands its url to
 * Report.
 */
package com.fenvirix.appunion.sdk.video.fullscreenplaque;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.HashMap;

/**
 * @关于:应用安装完成后上报 <br/>
 */
public class AppInstallReceiver extends BroadcastReceiver {
    private static AppInstallReceiver mReceiver;
    // package name -> install report url
    private static HashMap<String, String> mInstallMap = new HashMap<>();
    private String TAG = "AppInstallReceiver";

    public static void registerReceiver(Context context, HashMap<String, String> map) {
        // Entries are merged on every call, even when the receiver already exists, and a later url
        // replaces an earlier one for the same package.
        mInstallMap.putAll(map);
        if (mReceiver == null) {
            mReceiver = new AppInstallReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            filter.addDataScheme("package");
            context.getApplicationContext().registerReceiver(mReceiver, filter);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getData().getSchemeSpecificPart();
        String url = mInstallMap.get(packageName);
        Log.i(TAG, "installed " + packageName);
        if (url != null) {
            Report.getInstance().report(url);
        }
    }
}
