package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

/**
 * Crash report.
 */
public final class CrashReport {

    /**
     * Reason of the crash.
     */
    @SerializedName("reason")
    private String reason;

    /**
     * Callstack.
     */
    @SerializedName("callstack")
    private String[] callstack;

    /**
     * Variables state.
     */
    @SerializedName("variables_state")
    private Variable[] variablesState;

    /**
     * Public constructor.
     * @param reason - {@link #reason}.
     * @param callstack - {@link #callstack}.
     * @param variablesState - {@link #variablesState}.
     */
    public CrashReport(String reason, String []callstack, Variable []variablesState) {
        // The arrays are kept as given, not copied, so changes made by the caller afterwards show
        // up when the report is serialized.
        this.reason = reason;
        this.callstack = callstack;
        this.variablesState = variablesState;
    }
}
