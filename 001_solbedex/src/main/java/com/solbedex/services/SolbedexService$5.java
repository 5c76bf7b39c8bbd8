/*
 * Handles the response to an install-id request made by SolbedexService. When a body arrives, the
 * callback resets the service's attempt state, stores the returned install id and starts tracking.
 * When the body is null or the call fails, it schedules getInstallID again with the same arguments
 * after the service's retry interval, so the loop repeats until a body arrives.
 */
package com.solbedex.services;

import android.util.Log;

import com.solbedex.api.InstanceUpdateResponse;
import com.solbedex.managers.ErrorReporter;
import com.solbedex.managers.PreferenceStore;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class SolbedexService$5 implements Callback<InstanceUpdateResponse> {
    /**
     * Holds the arguments of the original request so every retry sends exactly the same one.
     */
    final String appKey;
    final String instanceId;
    final SolbedexService service;


    SolbedexService$5(final SolbedexService service, final String appKey, final String instanceId) {
        this.appKey = appKey;
        this.service = service;
        this.instanceId = instanceId;
    }

    public final void onResponse(final Call<InstanceUpdateResponse> call, final Response<InstanceUpdateResponse> response) {
        if (service.devMode) {
            Log.d("SolbedexService", "Response body:" + String.valueOf(response));
            Log.d("SolbedexService", new StringBuilder("Response.isSuccessful().:").append(response.isSuccessful()).toString());
        }
        // A present body is the only success test. Retrofit leaves body null for non-2xx status
        // codes, so this branch also covers HTTP errors.
        if (response.body() != null) {
            final InstanceUpdateResponse instanceUpdateResponse = response.body();
            if (service.devMode) {
                Log.d("SolbedexService", "Getting Install ID has succeeded!");
                Log.d("SolbedexService", new StringBuilder().append(instanceUpdateResponse.getInstallId()).toString());
            }
            // The id is stored before initTracking runs, so tracking can read it from
            // PreferenceStore.
            service.clearAttempts();
            PreferenceStore.getInstance(service.context).setInstallId(instanceUpdateResponse.getInstallId());
            service.initTracking();
            return;
        }
        if (service.devMode) {
            Log.d("SolbedexService", "Wrong Install ID!");
        }
        // Only the null-body case is reported to the server; transport failures in onFailure are
        // just retried.
        ErrorReporter.reportException(service.context, service.mRetrofit, new NullPointerException("responce.body is null"), new HashMap<String, String>());
        final int attemptRetryInterval = service.getAttemptRetryInterval();
        if (service.devMode) {
            Log.d("SolbedexService", new StringBuilder("Getting Install ID after ").append(attemptRetryInterval).append(" seconds").toString());
        }
        // getAttemptRetryInterval is in seconds and is converted to milliseconds. For example, 30
        // becomes a 30000 ms delay.
        service.runAfterDelay(new Runnable() {
            @Override
            public final void run() {
                service.getInstallID(appKey, instanceId);
            }
        }, attemptRetryInterval * 1000);
    }

    /**
     * Covers network or conversion failures. There is no report and no attempt reset, only a
     * delayed retry.
     */
    public final void onFailure(final Call<InstanceUpdateResponse> call, final Throwable t) {
        if (service.devMode) {
            Log.d("SolbedexService", "Getting Install ID has failed!");
        }
        final int attemptRetryInterval = service.getAttemptRetryInterval();
        if (service.devMode) {
            Log.d("SolbedexService", new StringBuilder("Getting Install ID after ").append(attemptRetryInterval).append(" seconds").toString());
        }
        service.runAfterDelay(new Runnable() {
            @Override
            public final void run() {
                service.getInstallID(appKey, instanceId);
            }
        }, attemptRetryInterval * 1000);
    }
}
