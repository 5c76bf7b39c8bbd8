package com.solbedex.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solbedex.classes.SolbedexError;
import com.solbedex.managers.SolbedexPreferences;

public final class DeviceUtil {

    /**
     * Method to check if internet connected. Reports an error to the service callback if not.
     * @param context - current context.
     * @return - boolean value.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo != null) {
                // Wifi, mobile, ethernet and VPN connections count; any other network type is
                // reported as unavailable.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return true;
                } else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                        || networkInfo.getType() == ConnectivityManager.TYPE_VPN) {
                    return true;
                }
            }
        }

        // Reached on every failure path, so each check while offline sends a NETWORK_ERROR to the
        // callback.
        if (SolbedexPreferences.getInstance(context).getServiceCallback() != null) {
            SolbedexPreferences.getInstance(context)
                    .getServiceCallback()
                    .onError(new SolbedexError(SolbedexError.ErrorType.NETWORK_ERROR, "No internet connection"));
        }

        return false;
    }

    /**
     * Device memory.
     * @param context - current context.
     * @return - bytes.
     */
    public static long getTotalMemory(Context context) {
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        // Total RAM in bytes as reported by ActivityManager, not the memory that is free.
        return memoryInfo.totalMem;
    }
}
