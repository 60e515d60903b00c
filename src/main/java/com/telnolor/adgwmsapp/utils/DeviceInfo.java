/*
 * Returns the device's ANDROID_ID from secure settings; the lint annotation suppresses the
 * hardware-identifier warning.
 */
package com.telnolor.adgwmsapp.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

public class DeviceInfo {

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
