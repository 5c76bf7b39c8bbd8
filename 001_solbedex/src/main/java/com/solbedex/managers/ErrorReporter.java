/*
 * Sends an exception's message, stack frames and caller-supplied key/value pairs to the server's
 * "/install/error" endpoint through Retrofit, as a fire-and-forget request. It does nothing when
 * the device is offline or no Retrofit instance is given.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.api.ApiService;
import com.solbedex.api.ErrorDetails;
import com.solbedex.api.ErrorRequest;
import com.solbedex.api.KeyValue;
import com.solbedex.utils.UtilFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class ErrorReporter {

    /**
     * customParameters is iterated, so it must be non-null; callers pass an empty map when there
     * is nothing to add. The request also carries the stored install id (-1 if none is stored) and
     * a fixed version string.
     */
    public static void reportException(Context context, Retrofit retrofit, Exception exception, Map<String, String> customParameters) {
        if (!UtilFunctions.isOnline(context) || retrofit == null) {
            return;
        }
        String message = exception.getMessage();
        List<String> list = new ArrayList<>();
        // Each frame is sent as its toString text, in the array's order, with the innermost call
        // first.
        for (StackTraceElement element : exception.getStackTrace()) {
            list.add(element.toString());
        }
        final String[] stacktrace = list.toArray(new String[list.size()]);
        List<KeyValue> customParamsList = new ArrayList<>();
        for (Map.Entry<String, String> entry : customParameters.entrySet()) {
            KeyValue keyValue = new KeyValue(entry.getKey(), entry.getValue());
            customParamsList.add(keyValue);
        }
        KeyValue[] customParamsArray = customParamsList.toArray(new KeyValue[customParamsList.size()]);
        ApiService apiService = retrofit.create(ApiService.class);
        ErrorDetails errorDetails = new ErrorDetails(message, stacktrace, customParamsArray);
        ErrorRequest errorRequest = new ErrorRequest(PreferenceStore.getInstance(context).getInstallId(), errorDetails, "2.6.08.31");
        Call<Object> call = apiService.sendException("/install/error", errorRequest);
        // The call is asynchronous, and both callbacks ignore the outcome, so there is no retry.
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {

            }
        });
    }
}
