package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

/**
 * Reply to getInstallId and updateInstanceId, holding the JSON "id".
 */
public final class InstallResponse {

    @SerializedName("id")
    long id;

    public final long getId() {
        return id;
    }
}
