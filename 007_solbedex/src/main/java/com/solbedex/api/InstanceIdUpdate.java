/*
 * Body carrying only BaseRequest's common fields, sent with PUT by SolbedexApi.updateInstanceId.
 */
package com.solbedex.api;

public final class InstanceIdUpdate extends BaseRequest {

    public InstanceIdUpdate(String version, String platform, String locale, long installId, String timeZoneId, String brand){
        super(version, platform, locale, installId, timeZoneId, brand);
    }
}
