/*
 * Gson-serialized error description: a reason, a call stack as strings and name/value pairs under
 * variables_state. It travels inside ErrorPayload.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class ErrorReport {
    @SerializedName("reason")
    private String reason;

    @SerializedName("callstack")
    private String[] callstack;

    @SerializedName("variables_state")
    private StateVariable[] variablesState;

    public ErrorReport(String reason, String[] callstack, StateVariable[] variablesState) {
        this.reason = reason;
        this.callstack = callstack;
        this.variablesState = variablesState;
    }
}
