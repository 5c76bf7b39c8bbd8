/*
 * Reports whether a Wi-Fi or mobile connection is active and how much memory the device has, both
 * read from Android system services. When no such connection is found, it also sends an internet
 * error to the settings callback before returning false.
 */
package com.solbedex.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solbedex.classes.SolbedexError;
import com.solbedex.managers.SettingsManager;

/**
 * Services utils class
 * Contains all methods related to hardware
 * Device
 * Operational system
 * Network
 *
 */

public final class DeviceUtils {

    /**
     * Network methods
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager skips the checks and is treated as offline.
        if (manager != null) {
            // Standard network detection
            @SuppressLint("MissingPermission")
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                // Only Wi-Fi and mobile count, so other connection types such as Ethernet fall
                // through and are reported as no connection.
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                }
            }
        }

        // The error is sent only when a callback is registered.
        if (SettingsManager.getInstance(context).getCallback() != null)
            SettingsManager.getInstance(context).getCallback().onError(new SolbedexError(SolbedexError.ErrorType.INTERNET_ERROR, "No internet connection"));
        return false;
    }

    /**
     * OS methods
     */
    public static long getTotalMemory(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // getMemoryInfo fills the passed object in place; totalMem is in bytes.
        manager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }

}
