/*
 * Error payload nested as data in ExceptionRequest. The variable states serialize under the
 * snake_case key "variables_state", while the other keys match their field names.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class ErrorReport {

    public ErrorReport(String reason, String[] callstack, VariableState[] variablesState) {
        this.reason = reason;
        this.callstack = callstack;
        this.variablesState = variablesState;
    }

    @SerializedName("reason")
    private String reason;

    @SerializedName("callstack")
    private String[] callstack;

    @SerializedName("variables_state")
    private VariableState[] variablesState;
}
