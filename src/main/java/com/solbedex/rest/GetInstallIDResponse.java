/*
 * Reads the id key of the install replies into a long, exposed by getID.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class GetInstallIDResponse {
    @SerializedName("id") final long id;

    public GetInstallIDResponse(long id) {
        this.id = id;
    }

    public long getID() {
        return id;
    }
}
