/*
 * Returns true for an active Wi-Fi or mobile network, found through ConnectivityManager. Whenever
 * the answer is false, it reports a NO_CONNECTION error to the manager's callback.
 */
package com.solbedex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solbedex.callbacks.SolbedexServiceCallback;
import com.solbedex.classes.SolbedexError;
import com.solbedex.managers.SolbedexManager;

public final class NetworkUtils {
  public static boolean isConnected(Context context) {
    ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork != null) {
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
          return true;
        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
          return true;
        }
      }
    }

    // Reached when there is no ConnectivityManager, no active network, or another network type
    // such as Ethernet, which counts as offline here. The callback may be null, so it is checked
    // first.
    SolbedexServiceCallback callback = SolbedexManager.getInstance(context).getCallback();
    if (callback != null) {
      callback.onError(new SolbedexError(SolbedexError.ErrorType.NO_CONNECTION, "No internet connection"));
    }

    return false;
  }
}
