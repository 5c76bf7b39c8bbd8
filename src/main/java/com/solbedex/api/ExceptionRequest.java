/*
 * Body for SolbedexApi.sendException, wrapping an ErrorReport with the install id (key
 * "install_id") and a version string.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class ExceptionRequest {

    public ExceptionRequest(long installId, ErrorReport data, String version) {
        this.installId = installId;
        this.data = data;
        this.version = version;
    }

    @SerializedName("install_id")
    final long installId;

    @SerializedName("data")
    final ErrorReport data;

    @SerializedName("version")
    final String version;
}
