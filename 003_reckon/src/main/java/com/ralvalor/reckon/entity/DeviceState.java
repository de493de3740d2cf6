/*
 * Builds the deviceState body from the stored device ID and the current Bluetooth and NFC checks.
 * These are read once when the body is built, so a body sent later reports earlier values.
 */
package com.ralvalor.reckon.entity;

import android.content.Context;

import com.ralvalor.reckon.device.BluetoothUtils;
import com.ralvalor.reckon.device.NFCUtils;
import com.ralvalor.reckon.function.DeviceManager;

/**
 * 设备状态：蓝牙、NFC 是否开启
 */
public class DeviceState {
    private String deviceId;
    private boolean bluetoothEnable;
    private boolean nfcEnable;

    public static DeviceState buildEntity(Context context) {
        DeviceState deviceState = new DeviceState();
        deviceState.deviceId = DeviceManager.getLocalDeviceID(context);
        deviceState.bluetoothEnable = BluetoothUtils.isEnable();
        deviceState.nfcEnable = NFCUtils.hasNfc(context);
        return deviceState;
    }
}
