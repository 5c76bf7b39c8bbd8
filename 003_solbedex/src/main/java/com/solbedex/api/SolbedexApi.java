/*
 * Retrofit interface for install registration, observation upload, region lookup and error
 * reporting. Each method takes its full URL through @Url, so no path is fixed here. Each returns
 * an unexecuted Call whose body is one of this package's classes.
 */
package com.solbedex.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface SolbedexApi {
    @POST
    Call<InstallResponse> getInstallId(@Url String url, @Body final InstallRequest request);

    @POST
    Call<ObservationResponse> sendObservation(@Url String url, @Body final ObservationRequest request);

    @GET
    Call<GeoRegion[]> getLocations(
            @Url String url,
            @Query("install") final long install,
            @Query("lat") final double latitude,
            @Query("long") final double longitude,
            @Query("radius") final float radius
    );

    @POST
    Call<Object> sendException(@Url String url, @Body final ErrorPayload data);
}
