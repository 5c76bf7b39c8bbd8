/*
 * PUT body for updateInstanceId: the same six InstallRequest fields, with no appKey and nothing
 * added.
 */
package com.solbedex.rest;

public class UpdateInstanceIDRequest extends InstallRequest {
    public UpdateInstanceIDRequest(String messagingInstanceId, String deviceManufacturer, String deviceModel,
                                   long totalMemory, String operatingSystem, String operatingSystemVersion) {
        super(messagingInstanceId, deviceManufacturer, deviceModel, totalMemory, operatingSystem, operatingSystemVersion);
    }
}
