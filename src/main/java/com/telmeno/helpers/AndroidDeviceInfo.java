package com.telmeno.helpers;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.telmeno.naosdk.api.DeviceInfo;

/**
 * The device's model name and its IMEI. Where the IMEI cannot be read (no permission, no
 * telephony, Android 10 and later for apps) the ANDROID_ID stands in for it.
 */
public class AndroidDeviceInfo extends DeviceInfo {
    private final Context context;

    private AndroidDeviceInfo(Context context) {
        this.context = context;
    }

    public static AndroidDeviceInfo get(Context context) {
        return new AndroidDeviceInfo(context);
    }

    @Override
    public String getDeviceName() {
        return Build.MODEL;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    @Override
    public String getDeviceIMEI() {
        String imei = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getDeviceId();
            }
        } catch (SecurityException e) {
            Log.restricted("AndroidDeviceInfo", "IMEI not readable: " + e.getMessage());
        }
        return imei != null ? imei : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
