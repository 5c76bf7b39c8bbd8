/*
 * Body for getInstallId, sending the given key under the JSON name appKey.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class InstallRequest {
  @SerializedName("appKey")
  final String appKey;

  public InstallRequest(String appKey) {
    this.appKey = appKey;
  }
}
