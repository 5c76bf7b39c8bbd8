/*
 * A name and value string pair; ErrorReport holds an array of these under variables_state.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class StateVariable {
    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;

    public StateVariable(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
