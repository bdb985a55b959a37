/*
 * Builds the JSON body of an ad request. A process-wide singleton keeps the application context,
 * so genParamJson can add the host package name to the position id, ad type and extra it is given.
 */
package com.fenvirix.appunion.sdk;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkUtils {
    private static SdkUtils mSdkUtils;
    private Context mContext;

    private SdkUtils(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first call's context is kept; contexts passed to later calls are ignored.
     */
    public static SdkUtils getInstance(Context context) {
        if (mSdkUtils == null) {
            mSdkUtils = new SdkUtils(context);
        }
        return mSdkUtils;
    }

    /**
     * 广告请求参数
     */
    public JSONObject genParamJson(String positionId, String adType, String extra) {
        JSONObject object = new JSONObject();
        try {
            object.put("positionId", positionId);
            object.put("adType", adType);
            object.put("extra", extra);
            object.put("packageName", mContext.getPackageName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
