/*
 * Answers device-condition questions for the SDK from Android system services and stored
 * preferences: whether the network is reachable, whether Bluetooth LE and GPS are on, whether the
 * local hour falls inside the configured silence window, and how much RAM the device has. Every
 * method is a static call on a stateless object, so callers may use them in any order. The
 * Bluetooth and GPS checks also report a failed check to the preferences callback when one is set.
 */
package com.solbedex.device

import android.app.ActivityManager
import android.annotation.TargetApi
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.solbedex.classes.SolbedexError
import com.solbedex.managers.SolbedexPreferences
import java.util.Calendar

internal object DeviceState {

    @JvmStatic
    fun isNetworkConnected(ctx: Context): Boolean {

        // From API 23 on, an active network counts as connected only if it has Wi-Fi, cellular or
        // Ethernet transport; any other transport, or no active network, returns false. Older
        // versions use the legacy NetworkInfo.isConnected flag.
        val connManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

            val network = connManager.activeNetwork ?: return false
            val activeNetwork = connManager.getNetworkCapabilities(network) ?: return false

            return when {
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                else -> false
            }
        }
        else {
            val activeNetwork = connManager.activeNetworkInfo ?: return false
            return activeNetwork.isConnected
        }
    }

    @JvmStatic
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    fun isBluetoothEnabled(ctx: Context): Boolean {

        var isEnabled = false

        // On a device without the Bluetooth LE feature, isEnabled stays false, so the missing
        // feature is reported through the error callback the same way as a switched-off adapter.
        if (ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            val bluetoothManager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            isEnabled = bluetoothAdapter.isEnabled
        }
        if (!isEnabled) {
            if(SolbedexPreferences.getInstance(ctx).callback != null) {
                SolbedexPreferences.getInstance(ctx).callback?.onError(SolbedexError(SolbedexError.ErrorType.BLE_ERROR, "BLE is not activated"))
            }
        }
        return isEnabled
    }

    @JvmStatic
    fun isGpsEnabled(ctx: Context): Boolean {

        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        if (!isEnabled) {
            if(SolbedexPreferences.getInstance(ctx).callback != null) {
                SolbedexPreferences.getInstance(ctx).callback?.onError(SolbedexError(SolbedexError.ErrorType.GPS_ERROR, "GPS is not activated"))
            }
        }

        return isEnabled
    }

    @JvmStatic
    fun isWithinSilenceHours(ctx: Context): Boolean {
        val currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val startHour = SolbedexPreferences.getInstance(ctx).silenceStart
        val stopHour = SolbedexPreferences.getInstance(ctx).silenceStop

        // A stop hour below the start hour means the window wraps past midnight, and then both
        // ends are inclusive: with start 22 and stop 6, hours 23 and 6 give true but hour 10 gives
        // false. Otherwise both ends are exclusive: with start 9 and stop 17, hour 12 gives true
        // but hours 9 and 17 give false. If start and stop are equal, no hour ever matches.
        if (stopHour < startHour) {
            return if ((currentHour) < startHour && (currentHour) > stopHour) {
                false
            }
            else {
                true
            }
        }
        else {
            return if ((currentHour) > startHour && (currentHour) < stopHour) {
                true
            }
            else {
                false
            }
        }
    }

    @JvmStatic
    fun getTotalMemory(ctx: Context): Long {
        val activityManager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        // Total memory available to the kernel, in bytes.
        return memoryInfo.totalMem
    }
}
