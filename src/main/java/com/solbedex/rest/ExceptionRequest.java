/*
 * Body of IServerRequests.sendException. It wraps an ExceptionData with the install id and a
 * version string under the keys install_id, data and version.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class ExceptionRequest {
    @SerializedName("install_id") final long install_id;
    @SerializedName("data") final ExceptionData data;
    @SerializedName("version") final String version;

    public ExceptionRequest(long install_id, ExceptionData data, String version) {
        this.install_id = install_id;
        this.data = data;
        this.version = version;
    }
}
