/*
 * Checks device state before work: network connectivity, Google Play services, Bluetooth LE, GPS,
 * a configured quiet-hours window, and total memory. The connectivity, Bluetooth and GPS checks
 * follow one pattern. Each returns true when the resource is usable; otherwise, if
 * SolbedexSettingsManager holds a service callback, it sends that callback a SolbedexError with a
 * matching code and returns false. checkInternetConnection relies on the private internetType
 * classifier, and checkSilenceTime reads its hour window from the same settings manager.
 */
package com.solbedex.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import com.solbedex.classes.SolbedexError;
import com.solbedex.managers.SolbedexSettingsManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Calendar;

public class UtilFunctions {

    /**
     * Classifies the active network as 0 for none, or 1 or 2 for a connection, and the number
     * given to each transport depends on the API level. On API 23 and later cellular gives 1 and
     * wifi, ethernet or VPN give 2; below that, TYPE_WIFI gives 1 and TYPE_MOBILE gives 2. Any
     * other transport falls through to 0.
     */
    private static int internetType(Context ctx)
    {
        // ----------NOTE-----------
        // TYPE_ETHERNET   -- 9
        // TYPE_DUMMY      -- 8
        // TYPE_WIMAX      -- 6
        // TYPE_BLUETOOTH  -- 7
        // TYPE_MOBILE     -- 0
        // TYPE_WIFI       -- 1
        // TYPE_MOBILE_MMS -- 2
        // TYPE_MOBILE_SUPL-- 3
        // TYPE_MOBILE_DUN -- 4
        // TYPE_MOBILE_HIPRI--5

        ConnectivityManager connectivityMgr = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityMgr != null) {
            activeNetwork = connectivityMgr.getActiveNetworkInfo();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            {
                // On API 23 and later the active network's capabilities are checked; with no
                // active network nc is null and there is no connection. Ethernet and VPN count as
                // wifi.
                NetworkCapabilities nc = connectivityMgr.getNetworkCapabilities(connectivityMgr.getActiveNetwork());
                assert nc != null;
                // Cellular is tested first, so a network reporting both cellular and VPN
                // transports returns 1.
                if(nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    return 1;
                }
                else if(nc != null && (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)))
                {
                    return 2;
                }
            }
            else
            {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return 1;
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Only a nonzero result from internetType matters here, so a connection of either kind returns
     * true. A null connectivity service, no active network or an unclassified transport reports
     * INTERNET_ERROR and returns false.
     */
    public static boolean checkInternetConnection(Context ctx) {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
            if (activeNetwork != null) {
                // connected to the internet
                if (internetType(ctx) == 1) {
                    return true;
                } else if (internetType(ctx) == 2) {
                    return true;
                }
            }
        }
        if(SolbedexSettingsManager.getInstance(ctx).getServiceCallback() != null) {
            SolbedexSettingsManager.getInstance(ctx).getServiceCallback().onError(
                    new SolbedexError(SolbedexError.SolbedexErrorCode.INTERNET_ERROR, "No internet connection"));
        }
        return false;
    }

    /**
     * Returns true only when Play services report SUCCESS. For a missing, outdated or disabled
     * service it also opens the store page for this app's own package and builds an error dialog
     * through getErrorDialog. That call casts ctx to Activity, so in those cases ctx must be an
     * Activity or the cast throws. Other failure statuses just return false.
     */
    public static boolean checkPlayServices(Context ctx) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(ctx);
        if(status == ConnectionResult.SERVICE_MISSING || status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
            status == ConnectionResult.SERVICE_DISABLED) {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + ctx.getPackageName())));
                googleApiAvailability.getErrorDialog((Activity) ctx, status, 0);
        }
        return status == ConnectionResult.SUCCESS;
    }

    /**
     * Returns true only when the device has the Bluetooth LE feature and its adapter is enabled. A
     * missing feature and a disabled adapter both report BLE_ERROR.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean checkBlueToothLEAvailability(Context ctx)
    {
        if (ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) )
        {
            final BluetoothManager bluetoothManager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter.isEnabled()) {
                return true;
            }
        }
        if(SolbedexSettingsManager.getInstance(ctx).getServiceCallback() != null) {
            SolbedexSettingsManager.getInstance(ctx).getServiceCallback().onError(
                    new SolbedexError(SolbedexError.SolbedexErrorCode.BLE_ERROR, "BLE is not activated"));
        }
        return false;
    }

    /**
     * Only the GPS provider is checked, so with network-based location on but GPS off this still
     * reports GPS_ERROR and returns false.
     */
    public static boolean checkGPSAvailability(Context ctx) {
        final LocationManager manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        if(SolbedexSettingsManager.getInstance(ctx).getServiceCallback() != null) {
            SolbedexSettingsManager.getInstance(ctx).getServiceCallback().onError(
                    new SolbedexError(SolbedexError.SolbedexErrorCode.GPS_ERROR, "GPS is not activated"));
        }
        return false;
    }

    /**
     * Hours are whole 0–23 values. For a wrapped range such as 22 to 6, hours 22–23 and 0–6 are
     * silent, with both ends included. For a normal range such as 9 to 17, hours 9–16 are silent,
     * from the start hour up to the stop hour. Equal start and stop gives no silence.
     */
    public static boolean checkSilenceTime(Context ctx)
    {
        // Calendar.getInstance() uses the default time zone, so the hour is the device's local
        // wall-clock hour.
        Calendar cal = Calendar.getInstance();
        int current_hour   = cal.get(Calendar.HOUR_OF_DAY);
        // Start and stop are read from the settings manager on every call, so a changed window
        // takes effect at the next check.
        int silence_start  = SolbedexSettingsManager.getInstance(ctx).getSilenceStart();
        int silence_stop   = SolbedexSettingsManager.getInstance(ctx).getSilenceStop();
        if(silence_stop < silence_start)
        {
            // split over midnight cases
            return (current_hour >= silence_start || current_hour <= silence_stop);
        }
        else
        {
            // normal cases
            return (current_hour >= silence_start && current_hour < silence_stop);
        }
    }

    /**
     * Returns MemoryInfo.totalMem, the total memory accessible to the kernel in bytes, which
     * getMemoryInfo fills in.
     */
    public static long getTotalMemorySize(Context ctx)
    {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.totalMem;
    }
}
