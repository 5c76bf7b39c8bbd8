/*
 * Retrofit interface for the five server calls. Each method takes its target through @Url, so the
 * caller picks the endpoint on every call rather than having it fixed here. Each returns a Call
 * that runs only when executed or enqueued.
 */
package com.solbedex.rest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface IServerRequests {
    @POST
    Call<GetInstallIDResponse> getInstallId(@Url String endpoint, @Body GetInstallIDRequest body);

    /**
     * Sends a PUT with the device fields and no app key, yet parses the reply as
     * GetInstallIDResponse, like getInstallId.
     */
    @PUT
    Call<GetInstallIDResponse> updateInstanceId(@Url String endpoint, @Body UpdateInstanceIDRequest body);

    /**
     * The query keys install, lat, long and radius are appended to the given endpoint.
     */
    @GET
    Call<LocationResponse[]> getLocations(@Url String endpoint,
                                          @Query("install") long install,
                                          @Query("lat") double latitude,
                                          @Query("long") double longitude,
                                          @Query("radius") float proximityRadius);

    @POST
    Call<ObservationResponse> sendObservation(@Url String endpoint, @Body ObservationRequest body);

    @POST
    Call<Object> sendException(@Url String endpoint, @Body ExceptionRequest body);
}
