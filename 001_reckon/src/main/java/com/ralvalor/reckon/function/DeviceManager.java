/*
 * Stores a device identifier and a snapshot of the phone's IMEI in shared preferences. It can
 * later compare that snapshot with the IMEI read now, so callers can tell whether cached IDs were
 * made on this same handset.
 */
package com.ralvalor.reckon.function;

import android.content.Context;
import android.text.TextUtils;

import com.ralvalor.reckon.device.PhoneInfoUtils;
import com.ralvalor.reckon.share.SharePrefUtil;

public class DeviceManager extends BaseManager {


    public static boolean isExistDeviceID(Context context) {
        String localDeviceID=SharePrefUtil.getString(context, "device_id", null);
        return !TextUtils.isEmpty(localDeviceID);
    }


    public static void saveDeviceID(Context mContext,String deviceID) {
        SharePrefUtil.saveString(mContext,"device_id", deviceID);
    }

    public static String getLocalDeviceID(Context context) {
        return SharePrefUtil.getString(context,"device_id", null);
    }


    /**
     * Records the current IMEI as the reference value that isSameDevice compares against later.
     */
    public static final void saveDeviceInfo( Context mContext) {
        String currentDeviceInfo = PhoneInfoUtils.getImei(mContext);
        SharePrefUtil.saveString(mContext, "device_info", currentDeviceInfo);
    }


    public static boolean isSameDevice( Context mContext) {
        // With nothing saved yet the default "" is used, which differs from any non-empty IMEI, so
        // a fresh install counts as a different device.
        String cacheDeviceInfo = SharePrefUtil.getString(mContext, "device_info", "");
        String currentDeviceInfo = PhoneInfoUtils.getImei(mContext);
        return TextUtils.equals(currentDeviceInfo, cacheDeviceInfo);
    }

}
