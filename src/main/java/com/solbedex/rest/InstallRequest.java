/*
 * Shared JSON body for the install calls: the messaging instance id plus the device maker, model,
 * total memory, and operating system name and version. GetInstallIDRequest and
 * UpdateInstanceIDRequest pass all six values through this constructor. Gson includes these
 * private inherited fields when serializing either subclass.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class InstallRequest {
    @SerializedName("messagingInstanceId") private String messagingInstanceId;
    @SerializedName("deviceManufacturer") private String deviceManufacturer;
    @SerializedName("deviceModel") private String deviceModel;
    @SerializedName("totalMemory") private long totalMemory;
    @SerializedName("operatingSystem") private String operatingSystem;
    @SerializedName("operatingSystemVersion") private String operatingSystemVersion;

    public InstallRequest(String messagingInstanceId, String deviceManufacturer, String deviceModel,
                          long totalMemory, String operatingSystem, String operatingSystemVersion) {
        this.messagingInstanceId = messagingInstanceId;
        this.deviceManufacturer = deviceManufacturer;
        this.deviceModel = deviceModel;
        this.totalMemory = totalMemory;
        this.operatingSystem = operatingSystem;
        this.operatingSystemVersion = operatingSystemVersion;
    }
}
