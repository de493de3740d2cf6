/*
 * Builds the body for the appId request from the locally stored device ID and this package's
 * PackageManager entry. The getters expose the version that was read, so callers can compare it
 * with a stored one.
 */
package com.ralvalor.reckon.entity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ralvalor.reckon.function.DeviceManager;

/**
 * 应用信息，用于获取应用ID
 */
public class AppInfo {
    private String deviceId;
    private String packageName;
    private String appName;
    private int appVersionCode;
    /**
     * Starts as an empty string so the field is never null, even when the package gives no
     * versionName.
     */
    private String appVersionName = "";

    public static AppInfo buildEntity(Context context) {
        AppInfo appInfo = new AppInfo();
        appInfo.deviceId = DeviceManager.getLocalDeviceID(context);
        appInfo.packageName = context.getPackageName();
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(appInfo.packageName, 0);
            // loadLabel returns a CharSequence, which String.valueOf turns into plain text for
            // JSON.
            appInfo.appName = String.valueOf(packageInfo.applicationInfo.loadLabel(packageManager));
            appInfo.appVersionCode = packageInfo.versionCode;
            if (packageInfo.versionName != null) {
                appInfo.appVersionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, appName stays null and appVersionCode stays 0, and the
            // entity is still returned.
            e.printStackTrace();
        }
        return appInfo;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    public String getAppVersionName() {
        return appVersionName;
    }
}
