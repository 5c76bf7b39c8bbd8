/*
 * POST body for getInstallId. Gson writes the inherited InstallRequest device fields plus appKey
 * into one flat JSON object, so the app key is the only difference from UpdateInstanceIDRequest.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class GetInstallIDRequest extends InstallRequest {
    @SerializedName("appKey") final String appKey;

    public GetInstallIDRequest(String appKey, String messagingInstanceId, String deviceManufacturer, String deviceModel,
                               long totalMemory, String operatingSystem, String operatingSystemVersion) {
        super(messagingInstanceId, deviceManufacturer, deviceModel, totalMemory, operatingSystem, operatingSystemVersion);
        this.appKey = appKey;
    }
}
