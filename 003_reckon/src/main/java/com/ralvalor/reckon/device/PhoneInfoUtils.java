/*
 * Derives a device identifier that stays the same for the same ANDROID_ID and build fields, by
 * hashing them into a name-based UUID.
 */
package com.ralvalor.reckon.device;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class PhoneInfoUtils {

    /**
     * 获取设备唯一标识：由 ANDROID_ID 和设备硬件信息生成，同一设备每次相同
     */
    public static String getIdentifer(Context context) {
        // If the setting is null, concatenation inserts the text "null" rather than failing.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String deviceInfo = androidId + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER
                + Build.MODEL + Build.PRODUCT;
        // nameUUIDFromBytes gives an MD5-based version 3 UUID. The same string always maps to the
        // same 36-character value, and any changed field gives a different one.
        return UUID.nameUUIDFromBytes(deviceInfo.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
