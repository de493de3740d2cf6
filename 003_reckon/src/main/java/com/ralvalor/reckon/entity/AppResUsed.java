/*
 * Builds the appResUsed body from the stored device and app IDs plus this process's Java heap use.
 */
package com.ralvalor.reckon.entity;

import android.content.Context;

import com.ralvalor.reckon.function.AppManager;
import com.ralvalor.reckon.function.DeviceManager;

/**
 * 应用占用资源信息：当前占用的内存（字节）
 */
public class AppResUsed {
    private String deviceId;
    private String appId;
    private long usedMemory;

    public static AppResUsed buildEntity(Context context) {
        AppResUsed appResUsed = new AppResUsed();
        appResUsed.deviceId = DeviceManager.getLocalDeviceID(context);
        appResUsed.appId = AppManager.getLocalAppID(context);
        Runtime runtime = Runtime.getRuntime();
        // Counts only the Java heap in use: with 64 MB total and 16 MB free, the value is 48 MB
        // (50331648 bytes). Native memory is not included.
        appResUsed.usedMemory = runtime.totalMemory() - runtime.freeMemory();
        return appResUsed;
    }
}
