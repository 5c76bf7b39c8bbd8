/*
 * Body for SolbedexApi.sendException, wrapping an ErrorReport with the install id and a version
 * string under install_id, data and version.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class ErrorPayload {
    @SerializedName("install_id")
    final long installId;

    @SerializedName("data")
    final ErrorReport data;

    @SerializedName("version")
    final String version;

    public ErrorPayload(long installId, ErrorReport data, String version) {
        this.installId = installId;
        this.data = data;
        this.version = version;
    }
}
