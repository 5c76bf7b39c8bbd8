package com.solbedex.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface SolbedexApi {

    /**
     * Every endpoint takes a full URL through the Url annotation, so the caller builds the address
     * instead of relying on a fixed path.
     */
    @POST
    Call<InstallResponse> getInstallId(@Url String url, @Body InstallRequest installRequest);

    @PUT
    Call<InstallResponse> updateInstanceId(@Url String url, @Body InstanceIdRequest instanceIdRequest);

    @GET
    Call<GeoFence[]> getLocations(@Url String url,
                                  @Query("install") long installId, @Query("lat") double lat,
                                  @Query("long")  double lng,@Query("radius") float radius);

    /**
     * Send group of observations to server.
     *
     * @param url                 - string (may varies).
     * @param observationsRequest - object instance with required data.
     * @return - response object.
     */
    @POST
    Call<ObservationResponse> sendObservation(@Url String url, @Body ObservationRequest observationsRequest);

    @POST
    Call<Object> sendException(@Url String url, @Body ExceptionReport report);
}
