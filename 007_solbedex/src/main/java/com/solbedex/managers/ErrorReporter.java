/*
 * Builds an error report from an exception's message, its stack trace lines and a map of variable
 * name/value pairs, then posts it through Retrofit to "/install/error" together with the install
 * id stored by SolbedexPreferences. The send is queued asynchronously and nothing is returned to
 * the caller. Without a network connection or a Retrofit instance the report is dropped, and
 * neither the response nor a failure is acted on.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.api.ErrorReport;
import com.solbedex.api.ExceptionRequest;
import com.solbedex.api.SolbedexApi;
import com.solbedex.api.VariableState;
import com.solbedex.device.DeviceState;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public final class ErrorReporter {

    public static void reportException(
        Context context, Retrofit retrofit, Exception exception, Map<String, String> mapState) {

        // An early return here drops the report entirely; nothing is stored for a later retry.
        if (!DeviceState.isNetworkConnected(context) || retrofit == null) {
            return;
        }

        // Throwable.getMessage() can be null, and that null is passed into the report as is.
        String exceptionMessage = exception.getMessage();

        // Each frame becomes its toString() text, in the order the stack trace lists them,
        // innermost call first.
        List<String> callstackList = new ArrayList<>();
        for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
            callstackList.add(stackTraceElement.toString());
        }
        String[] callstack = callstackList.toArray(new String[callstackList.size()]);

        List<VariableState> variableStatesList = new ArrayList<>();
        // mapState must not be null; an empty map gives an empty variable-state array, and the
        // entry order follows the map's own iteration order.
        for (Map.Entry<String, String> entry : mapState.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            VariableState variableState = new VariableState(key, value);
            variableStatesList.add(variableState);
        }
        VariableState[] variableStates = variableStatesList.toArray(
            new VariableState[variableStatesList.size()]);
        ErrorReport errorReport = new ErrorReport(exceptionMessage, callstack, variableStates);

        SolbedexApi solbedexApi = retrofit.create(SolbedexApi.class);
        // getInstallId returns -1 when no id has been stored yet, so reports sent before that
        // carry -1.
        Call<Object> call = solbedexApi.sendException(
            "/install/error",
            new ExceptionRequest(
                SolbedexPreferences.getInstance(context).getInstallId(), errorReport,
                "2.8.02.18"));

        // Both callbacks are empty, so a server error or a network failure is silently ignored.
        call.enqueue(new Callback<Object>() {
            @Override
            public final void onResponse(Call<Object> call, Response<Object> response) {

            }

            @Override
            public final void onFailure(Call<Object> call, Throwable exception) {
            }
        });

    }

}
