/*
 * Keeps an app identifier in shared preferences under the key "app_id", with one method to write
 * it, one to read it back and one to test whether it is present.
 */
package com.ralvalor.reckon.function;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.reckon.share.SharePrefUtil;

public class AppManager extends BaseManager {


    public static boolean isExistAppID(Context context) {
        String localAppID=SharePrefUtil.getString(context, "app_id", null);
        // TextUtils.isEmpty treats null and zero length alike, so a missing key and a saved empty
        // ID both count as absent.
        return !TextUtils.isEmpty(localAppID);
    }


    public static void saveAppID(Context mContext,String appID) {
        SharePrefUtil.saveString(mContext,"app_id", appID);
    }

    public static String getLocalAppID(Context context) {
        return SharePrefUtil.getString(context,"app_id", null);
    }
}
