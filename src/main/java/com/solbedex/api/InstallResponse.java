/*
 * Response of getInstallId and updateInstanceId; id reads 0 when absent.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class InstallResponse {

    @SerializedName("id")
    long id;

    public final long getId(){
        return id;
    }
}
