/*
 * Checks device state: the network transport, Bluetooth LE, the GPS provider, the current hour
 * against the stored silence window, and total memory. The network, BLE and GPS checks share one
 * pattern. They return true when the capability is present. Otherwise they pass a SolbedexError
 * with the matching code to the callback held by PreferenceStore, when one is registered, and
 * return false.
 */
package com.solbedex.checks;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import com.solbedex.classes.SolbedexError;
import com.solbedex.managers.PreferenceStore;

import java.util.Calendar;

/**
 * Util functions to check the device status (BLE, GPS, INTERNET, ETC...)
 */
public class UtilFunctions {

    /**
     * Get current active network type
     *
     * @param context current context
     * @return Network type
     */
    private static int getNetworkType(Context context) {
        // Returns 0 when there is no ConnectivityManager or the transport is unmatched, and 1 or 2
        // otherwise. Its only caller, isInternetAvailable, accepts either non-zero code, so only 0
        // versus non-zero matters.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            final NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Network network = cm.getActiveNetwork();
                final NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);

                assert networkCapabilities != null;
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return 1;
                } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return 2;
                }
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return 1;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 2;
            }
        }

        return 0;
    }

    /**
     * Check if INTERNET is available
     *
     * @param context current context
     * @return State of internet
     */
    public static boolean isInternetAvailable(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            if (conMgr.getActiveNetworkInfo() != null) {

                // A non-null active network is not enough: the transport must also be cellular or
                // Wi-Fi. Any other transport, such as Ethernet, yields 0 and is reported as
                // INTERNET_ERROR.
                if (getNetworkType(context) == 1) {
                    return true;
                } else if (getNetworkType(context) == 2) {
                    return true;
                }
            }
        }

        // Every failure path, including a missing ConnectivityManager, ends here, and false is
        // returned whether or not a callback exists.
        if (PreferenceStore.getInstance(context).getCallback() != null) {
            PreferenceStore.getInstance(context).getCallback().onError(
                    new SolbedexError(
                            SolbedexError.ErrorCode.INTERNET_ERROR, "No internet connection")
            );
        }

        return false;
    }

    /**
     * Check if BLE feature is enabled
     *
     * @param context current context
     * @return State of BLE
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean isBleEnabled(Context context) {
        // Both the BLE system feature and an enabled adapter are required; without the feature the
        // adapter is never looked up.
        boolean missingBle = !context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (!missingBle) {
            final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter.isEnabled()) {
                return true;
            }
        }

        if (PreferenceStore.getInstance(context).getCallback() != null) {
            PreferenceStore.getInstance(context).getCallback().onError(
                    new SolbedexError(SolbedexError.ErrorCode.BLE_ERROR, "BLE is not activated")
            );
        }

        return false;
    }

    /**
     * Check if GPS is enabled
     *
     * @param context current context
     * @return State of GPS
     */
    public static boolean isGpsEnabled(Context context) {
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts; network-based location being enabled still reports
        // GPS_ERROR.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }

        if (PreferenceStore.getInstance(context).getCallback() != null) {
            PreferenceStore.getInstance(context).getCallback().onError(
                    new SolbedexError(SolbedexError.ErrorCode.GPS_ERROR, "GPS is not activated")
            );
        }

        return false;
    }

    /**
     * Check if the current hour lies between the stored silence start and stop hours
     * (the range may wrap around midnight)
     *
     * @param context current context
     * @return true if the current hour is inside that range
     */
    public static boolean isWithinSilenceHours(Context context) {
        // Starts as silent and is cleared only when the hour falls outside the window.
        boolean silent = true;

        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int start = PreferenceStore.getInstance(context).getSilenceStart();
        int end = PreferenceStore.getInstance(context).getSilenceStop();

        // The window wraps midnight and both bounds count as silent. With start 22 and end 6,
        // hours 22, 23, 3 and 6 are silent, while hour 12 is not.
        if (end < start) {
            if (hour < start && hour > end) {
                silent = false;
            }
        } else if (hour <= start || hour >= end) {
            // A non-wrapping window excludes both bounds. With start 9 and end 17, only hours 10
            // to 16 are silent. When start equals end, every hour reaches this line, so nothing is
            // silent.
            silent = false;
        }

        return silent;
    }

    /**
     * Total device memory in bytes
     */
    public static long getTotalMemory(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        // totalMem is in bytes, as filled in by getMemoryInfo.
        return memInfo.totalMem;
    }
}
