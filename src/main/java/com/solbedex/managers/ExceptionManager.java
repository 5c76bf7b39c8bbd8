/*
 * Reports a caught exception to the server. getExceptionData turns the exception's message, its
 * stack frames and a map of named string values into an ExceptionData. sendException wraps that
 * with the install ID and a fixed version string and posts it asynchronously to "/install/error".
 * It sends nothing when offline or without a Retrofit instance, and it ignores the reply.
 */
package com.solbedex.managers;

import android.content.Context;

import com.solbedex.rest.ExceptionData;
import com.solbedex.rest.ExceptionRequest;
import com.solbedex.rest.IServerRequests;
import com.solbedex.rest.VariableData;
import com.solbedex.utils.UtilFunctions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ExceptionManager {

    private static final String VERSION = "2.6.08.31";

    /**
     * The reason is null for an exception without a message. The variables keep the map's
     * iteration order, and every key and value is cast to String.
     */
    private static ExceptionData getExceptionData(Exception aException, Map<String, String> aVariablesMap) {
        // reason
        String reason = aException.getMessage();

        // call stack
        List<String> callstack_list = new ArrayList<String>();

        Iterator iterator = Arrays.asList(aException.getStackTrace()).iterator();
        while(iterator.hasNext()) {
            callstack_list.add(iterator.next().toString());
        }

        // Keeps getStackTrace order, so index 0 is the innermost frame.
        String[] callstack = callstack_list.toArray(new String[callstack_list.size()]);

        // variables state
        List<VariableData> variables_list = new ArrayList<>();

        Iterator it = aVariablesMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            variables_list.add(new VariableData((String)pair.getKey(), (String)pair.getValue()));
        }

        VariableData[] variables_state = variables_list.toArray(new VariableData[variables_list.size()]);

        return new ExceptionData(reason, callstack, variables_state);
    }

    public static void sendException(Context aContext, Retrofit aRetrofit, Exception aException, Map<String, String> aVariablesMap) {
        // Returns silently, so a report made while offline is lost rather than queued.
        if (!UtilFunctions.checkInternetConnection(aContext) || aRetrofit == null) {
            return;
        }

        ExceptionData ex_data = getExceptionData(aException, aVariablesMap);

        IServerRequests server_request = aRetrofit.create(IServerRequests.class);
        Call<Object> result = server_request.sendException("/install/error", new ExceptionRequest(SolbedexSettingsManager.getInstance(aContext).getInstallID(), ex_data, VERSION) );
        // enqueue runs the call off the calling thread, and both callbacks are empty, so a failed
        // send is not retried.
        result.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(Call<Object> call, Response<Object> response) {

            }

            @Override
            public void onFailure(Call<Object> call, Throwable t) {

            }
        });
    }
}
