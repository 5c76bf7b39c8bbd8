/*
 * Sends an exception report to the server in the background. When the network is up and a Retrofit
 * instance is given, it turns the exception's message, its stack frames and a string map into a
 * CrashReport. It wraps that report in an ErrorRequest with the stored install id and a fixed
 * version string, then enqueues it through the SolbedexApi interface.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.api.CrashReport;
import com.solbedex.api.ErrorRequest;
import com.solbedex.api.SolbedexApi;
import com.solbedex.api.Variable;
import com.solbedex.utils.DeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class ErrorReporter {

    public static void reportException(Context _context, Retrofit _retrofit, Exception _exception, Map<String, String> _variables) {
        // If either check fails, nothing is sent and nothing is thrown. Past this point _exception
        // and _variables must be non-null.
        if (DeviceUtil.isNetworkAvailable(_context) && _retrofit != null) {
            // Prepare data for sending
            String message = _exception.getMessage();
            StackTraceElement[] stackTrace = _exception.getStackTrace();
            List<String> stackTraceList = new ArrayList<>();
            // Each frame becomes its toString form, in the thrown order with the innermost frame
            // first.
            for (StackTraceElement eStack : stackTrace) {
                stackTraceList.add(eStack.toString());
            }
            String[] stackTraceArray = stackTraceList.toArray(new String[stackTraceList.size()]);
            List<Variable> variableList = new ArrayList<>();
            // Each map entry becomes one Variable. The order follows the map's iteration order.
            for (Map.Entry<String, String> entry : _variables.entrySet()) {
                variableList.add(new Variable(entry.getKey(), entry.getValue()));
            }
            Variable[] variableArray = variableList.toArray(new Variable[variableList.size()]);
            CrashReport report = new CrashReport(message, stackTraceArray, variableArray);

            SolbedexApi api = _retrofit.create(SolbedexApi.class);
            Call<Object> call = api.sendException("/install/error", new ErrorRequest
                    (SolbedexPreferences.getInstance(_context).getInstallId(), report, "2.5.10.30"));
            // enqueue runs the request off the caller's thread. Both callbacks are empty, so the
            // response and any failure are dropped without notice.
            call.enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {}

                @Override
                public void onFailure(Call<Object> call, Throwable t) {}

            });
        }
    }

}
