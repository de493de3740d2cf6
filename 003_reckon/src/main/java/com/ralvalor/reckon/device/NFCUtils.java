/*
 * Checks whether the device has an NFC adapter that is switched on. It answers false for a null
 * context, a missing adapter or any exception.
 */
package com.ralvalor.reckon.device;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

public class NFCUtils {
    /**
     * 判断设备是否具备nfc功能且设备已开启
     */
    @SuppressWarnings("deprecation")
    public static boolean hasNfc(Context context) {
        boolean bRet = false;
        if (context == null)
            return bRet;
        try {
            // An exception anywhere in this lookup is printed and leaves the result false. This
            // includes the NullPointerException thrown when the manager is null.
            NfcManager manager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = manager.getDefaultAdapter();
            if (adapter != null && adapter.isEnabled()) {
                // adapter存在，能启用
                bRet = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bRet;
    }
}
