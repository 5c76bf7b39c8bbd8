/*
 * Retrofit declarations for the backend calls. Every method takes its target through @Url, so each
 * caller supplies the endpoint per request instead of it being fixed by an annotation.
 * sendException declares its response as Object, so its body is left untyped.
 */
package com.solbedex.api;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface SolbedexApi {

    @POST
    public Call<InstallResponse> getInstallId(@Url String endpoint, @Body AppRegistration body);

    /**
     * Sends the install id and position as the query parameters install, lat, long and radius, and
     * expects a JSON array of Fence.
     */
    @GET
    public Call<Fence[]> getLocations(@Url String endpoint, @Query("install") long installId, @Query("lat") double latitude, @Query("long") double longitude, @Query("radius") float radius);

    @POST
    public Call<ObservationResponse> sendObservation(@Url String endpoint, @Body ObservationRequest body);

    @POST
    public Call<Object> sendException(@Url String endpoint, @Body ExceptionRequest body);

    @PUT
    public Call<InstallResponse> updateInstanceId(@Url String endpoint, @Body InstanceIdUpdate body);
}
