/*
 * Keeps two values in shared preferences: the device ID issued by the server, and the device
 * identifier string that was current when that ID arrived. saveDeviceInfo records the identifier
 * from PhoneInfoUtils, and isSameDevice compares a fresh identifier against the stored one.
 * ReckonService requests a new device ID when the stored ID is missing or the identifier has
 * changed.
 */
package com.ralvalor.reckon.function;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.reckon.device.PhoneInfoUtils;
import com.ralvalor.reckon.share.SharePrefUtil;

public class DeviceManager extends BaseManager {

    /**
     * 有存储在本地sharePref中则返回
     *
     * @param context
     * @return
     */
    public static boolean isExistDeviceID(Context context) {
        String deviceId = SharePrefUtil.getString(context, "device_id", null);
        return !TextUtils.isEmpty(deviceId);
    }

    public static void saveDeviceID(Context context, String id) {
        SharePrefUtil.saveString(context, "device_id", id);
    }

    public static String getLocalDeviceID(Context context){
        return SharePrefUtil.getString(context, "device_id",null);
    }

    /**
     * 保存当前设备信息
     * @param context
     */
    public static final void saveDeviceInfo(Context context) {
        String currentDeviceInfo = PhoneInfoUtils.getIdentifer(context);
        SharePrefUtil.saveString(context, "device_info", currentDeviceInfo) ;
    }

    /**
     * 比较当前设备信息和缓存中的设备是否一致
     * @param context
     * @return
     */
    public static boolean isSameDevice(Context context) {
        String cacheDeviceInfo = SharePrefUtil.getString(context, "device_info", "");
        String currentDeviceInfo = PhoneInfoUtils.getIdentifer(context);
        // If nothing has been saved, the cached value is an empty string, so the devices match
        // only when the current identifier is also empty.
        return TextUtils.equals(currentDeviceInfo,cacheDeviceInfo) ;
    }

}
