/*
 * Keeps the app ID issued by the server in shared preferences under "app_id", together with the
 * version code and name current when it was saved. saveAppID writes both, and isUpgrade compares
 * them against a freshly built AppInfo, so it stays false after a save until the installed version
 * changes.
 */
package com.ralvalor.reckon.function;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.reckon.model.AppInfo;
import com.ralvalor.reckon.share.SharePrefUtil;

public class AppManager extends BaseManager {

    /**
     * 判断是否已注册应用ID
     */
    public static boolean isExistAppID(Context context) {
        String appID = SharePrefUtil.getString(context, "app_id", null);
        return !TextUtils.isEmpty(appID);
    }

    /**
     * 保存应用ID及本地版本信息
     */
    public static void saveAppID(Context context, String appId) {
        SharePrefUtil.saveString(context, "app_id", appId);
        AppInfo entity = AppInfo.buildEntity(context);
        //保存上一次上传的时候应用版本信息
        SharePrefUtil.saveInt(context, "app_version_code", entity.getAppVersionCode());
        SharePrefUtil.saveString(context, "app_version_name", entity.getAppVersionName());
    }

    public static String getLocalAppID(Context context) {
        return SharePrefUtil.getString(context, "app_id", null);
    }

    /**
     * 判断应用是否升级过
     */
    public static boolean isUpgrade(Context context) {
        // Version code 0 and an empty name are the defaults, so any real version counts as an
        // upgrade when nothing was saved; stored 21/"2.1.2" against installed 22/"2.1.3" also
        // gives true.
        AppInfo entity = AppInfo.buildEntity(context);
        int appVersionCode = SharePrefUtil.getInt(context, "app_version_code", 0);
        String appVersionName = SharePrefUtil.getString(context, "app_version_name", "");
        if (entity.getAppVersionCode() != appVersionCode || !entity.getAppVersionName().equals(appVersionName))
            return true;
        else return false;
    }
}
