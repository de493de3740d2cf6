/*
 * Builds the deviceId request body. It pairs the hashed identifier from PhoneInfoUtils with the
 * brand, model and Android release, all read at call time.
 */
package com.ralvalor.reckon.entity;

import android.content.Context;
import android.os.Build;

import com.ralvalor.reckon.device.PhoneInfoUtils;

/**
 * 设备信息，用于获取设备ID
 */
public class DeviceInfo {
    private String identifier;
    private String brand;
    private String model;
    private String androidVersion;

    public static DeviceInfo buildEntity(Context context) {
        DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.identifier = PhoneInfoUtils.getIdentifer(context);
        deviceInfo.brand = Build.BRAND;
        deviceInfo.model = Build.MODEL;
        deviceInfo.androidVersion = Build.VERSION.RELEASE;
        return deviceInfo;
    }
}
