/*
 * Robolectric tests for the local ID bookkeeping in AppManager and DeviceManager, the server
 * address built from saved settings, and the Bluetooth and NFC checks. Each test changes the
 * emulated environment through shadows or SharedPreferences, then checks how those helpers answer.
 * ReckonServiceTest reuses installVersion in its setup.
 */
package com.ralvalor.reckon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.ralvalor.reckon.api.Constants;
import com.ralvalor.reckon.device.BluetoothUtils;
import com.ralvalor.reckon.device.NFCUtils;
import com.ralvalor.reckon.function.AppManager;
import com.ralvalor.reckon.function.DeviceManager;
import com.ralvalor.reckon.share.SharePrefUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** 以给定版本安装本应用的 PackageInfo */
    static void installVersion(Context context, int versionCode, String versionName) {
        // Registering again with the shadow PackageManager replaces the earlier entry for this
        // package, so getPackageInfo then returns the new version.
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = context.getPackageName();
        // applicationInfo must be set because AppInfo.buildEntity calls loadLabel on it, and a
        // null value would throw there.
        packageInfo.applicationInfo = context.getApplicationInfo();
        packageInfo.versionCode = versionCode;
        packageInfo.versionName = versionName;
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
    }

    /**
     * The saved app ID is expected to stay valid only for the version it was saved under.
     */
    @Test
    public void appIdIsKeptWithTheVersionItWasSavedFor() {
        installVersion(context, 1, "1.0");
        assertFalse(AppManager.isExistAppID(context));
        AppManager.saveAppID(context, "A1");
        assertTrue(AppManager.isExistAppID(context));
        assertEquals("A1", AppManager.getLocalAppID(context));
        assertFalse(AppManager.isUpgrade(context));

        // Tracing the checks: version 1/"1.0" moving to code 2 counts as an upgrade. Saving A2
        // records 2/"1.0", so it no longer does. Moving to 2/"1.1" counts again, so both the code
        // and the name take part.
        installVersion(context, 2, "1.0");
        assertTrue(AppManager.isUpgrade(context));
        AppManager.saveAppID(context, "A2");
        assertFalse(AppManager.isUpgrade(context));
        installVersion(context, 2, "1.1");
        assertTrue(AppManager.isUpgrade(context));
    }

    /**
     * The device counts as the same only while ANDROID_ID matches what saveDeviceInfo last
     * recorded.
     */
    @Test
    public void deviceIsTheSameUntilAndroidIdChanges() {
        DeviceManager.saveDeviceID(context, "");
        assertFalse(DeviceManager.isExistDeviceID(context));
        DeviceManager.saveDeviceID(context, "D1");
        assertTrue(DeviceManager.isExistDeviceID(context));

        // After the new ANDROID_ID and before any saveDeviceInfo, nothing matches the current
        // value, so isSameDevice is false.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-a");
        assertFalse(DeviceManager.isSameDevice(context));
        DeviceManager.saveDeviceInfo(context);
        assertTrue(DeviceManager.isSameDevice(context));
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "android-b");
        assertFalse(DeviceManager.isSameDevice(context));
    }

    /**
     * The address is expected to combine the saved ip and port into an http URL with a fixed path
     * that ends in a slash, as Retrofit's baseUrl needs.
     */
    @Test
    public void serverAddressComesFromSettingsOrDefault() {
        SharePrefUtil.saveString(context, "ip", "127.0.0.1");
        SharePrefUtil.saveString(context, "port", "9000");
        assertEquals("http://127.0.0.1:9000/as/clientSdkApi/", Constants.getServerAddress(context));
        SharePrefUtil.saveString(context, "ip", "");
        assertEquals("http://192.168.22.213:9000/as/clientSdkApi/", Constants.getServerAddress(context));
    }

    @Test
    public void nfcAndBluetoothFollowTheAdapters() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter's enabled flag is what BluetoothUtils.isEnable is expected to follow.
        shadowOf(bluetoothAdapter).setEnabled(true);
        assertTrue(BluetoothUtils.isEnable());
        shadowOf(bluetoothAdapter).setEnabled(false);
        assertFalse(BluetoothUtils.isEnable());

        // NfcAdapter.getDefaultAdapter returns null on a device without FEATURE_NFC, so the
        // feature is declared before the adapter is fetched.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        shadowOf(nfcAdapter).setEnabled(true);
        assertTrue(NFCUtils.hasNfc(context));
        shadowOf(nfcAdapter).setEnabled(false);
        assertFalse(NFCUtils.hasNfc(context));
    }
}
