/*
 * Gson model of the getInstallId reply. getId() returns zero when the JSON omits id.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class InstallResponse {

  @SerializedName("id")
  long id;

  public final long getId() {
    return id;
  }
}
