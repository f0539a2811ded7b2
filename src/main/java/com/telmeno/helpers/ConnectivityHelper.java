package com.telmeno.helpers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Network state and radio switches. The turn* calls return true when the radio is already in the
 * wanted state or the switch was accepted; Android 13 and later refuse apps switching Bluetooth,
 * and Android 10 and later Wi-Fi.
 */
public class ConnectivityHelper {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static BluetoothAdapter bluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public static boolean turnBleON(ContextWrapper context) {
        BluetoothAdapter adapter = bluetoothAdapter(context);
        return adapter != null && (adapter.isEnabled() || adapter.enable());
    }

    public static boolean turnBleOFF(ContextWrapper context) {
        BluetoothAdapter adapter = bluetoothAdapter(context);
        return adapter != null && (!adapter.isEnabled() || adapter.disable());
    }

    public static boolean turnWifiON(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifi.isWifiEnabled() || wifi.setWifiEnabled(true);
    }
}
