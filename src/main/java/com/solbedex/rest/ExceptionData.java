/*
 * Bundles an error report: a reason, the call stack as an array of strings, and name and value
 * pairs as VariableData. These are serialized under reason, callstack and variables_state.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class ExceptionData {
    @SerializedName("reason") private String reason;
    @SerializedName("callstack") private String[] callstack;
    @SerializedName("variables_state") private VariableData[] variables_state;

    public ExceptionData(String reason, String[] callstack, VariableData[] variables_state) {
        this.reason = reason;
        this.callstack = callstack;
        this.variables_state = variables_state;
    }
}
