/*
 * Registration body that adds the app key, under the JSON key "appKey", to BaseRequest's common
 * fields. SolbedexApi.getInstallId posts it.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class AppRegistration extends BaseRequest {

    public AppRegistration(String appKey, String version, String platform, String locale, long installId, String timeZoneId, String brand){
        super(version, platform, locale, installId, timeZoneId, brand);
        this.appKey = appKey;
    }

    @SerializedName("appKey")
    final String appKey;
}
