/*
 * Reports whether the default Bluetooth adapter is switched on, and returns false when the device
 * has no adapter.
 */
package com.ralvalor.reckon.device;

import android.bluetooth.BluetoothAdapter;

public class BluetoothUtils {

    public static boolean isEnable(){
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if ( null!=bluetoothAdapter){
            return   bluetoothAdapter.isEnabled();
        }
        return  false;
    }
}
