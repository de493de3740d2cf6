/*
 * Keeps the app ID in shared preferences, along with the app version that was running when that ID
 * was saved. saveAppID stores the ID together with the current version code and name, and
 * isUpgrade compares the running version against them. ReckonService uses both checks to decide
 * whether it needs a new app ID from the server.
 */
package com.ralvalor.reckon.function;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.reckon.entity.AppInfo;
import com.ralvalor.reckon.share.SharePrefUtil;

public class AppManager extends BaseManager {

    /**
     * 有存储在本地sharePref中则返回
     *
     * @param context
     * @return
     */
    public static boolean isExistAppID(Context context) {
        String appId = SharePrefUtil.getString(context, "app_id", null);
        return !TextUtils.isEmpty(appId);
    }

    public static void saveAppID(Context context, String id) {
        SharePrefUtil.saveString(context, "app_id", id);
        AppInfo appInfo = AppInfo.buildEntity(context);
        SharePrefUtil.saveInt(context, "app_version_code",appInfo.getAppVersionCode());
        SharePrefUtil.saveString(context, "app_version_name",appInfo.getAppVersionName());
    }

    public static String getLocalAppID(Context context){
        return SharePrefUtil.getString(context, "app_id",null);
    }

    /**
     * 判断是否升级
     * @param context
     * @return
     */
    public static boolean isUpgrade(Context context){
        AppInfo appInfo = AppInfo.buildEntity(context);
        int cacheVersionCode = SharePrefUtil.getInt(context, "app_version_code",0);
        String cacheVersionName = SharePrefUtil.getString(context, "app_version_name","");
        // A change in either the code or the name counts as an upgrade. If nothing has been saved
        // yet, the defaults compared are 0 and an empty string.
        return appInfo.getAppVersionCode() != cacheVersionCode || !appInfo.getAppVersionName().equals(cacheVersionName);
    }
}
