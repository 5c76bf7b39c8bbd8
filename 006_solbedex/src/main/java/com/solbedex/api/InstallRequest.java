package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

/**
 * Body of the getInstallId POST: the shared request fields handed to BaseRequest, plus the
 * application key sent as "appKey".
 */
public final class InstallRequest extends BaseRequest {

    @SerializedName("appKey")
    final String appKey;

    public InstallRequest(String appKey, String uuid, String platform, String appVersion,
                          long timeStart, String timeZoneId, String installation) {
        super(uuid, platform, appVersion, timeStart, timeZoneId, installation);
        this.appKey = appKey;
    }
}
