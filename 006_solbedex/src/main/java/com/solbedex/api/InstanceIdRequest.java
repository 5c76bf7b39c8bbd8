package com.solbedex.api;

/**
 * Body of the updateInstanceId PUT; it adds no fields, so only what BaseRequest holds is sent.
 */
public final class InstanceIdRequest extends BaseRequest {

    public InstanceIdRequest(String uuid, String platform, String appVersion,
                             long timeStart, String timeZoneId, String installation) {
        super(uuid, platform, appVersion, timeStart, timeZoneId, installation);
    }
}
