/*
 * Name and value pair, serialized into ErrorReport's variables_state array.
 */
package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

public final class VariableState {

    public VariableState(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @SerializedName("name")
    private String name;

    @SerializedName("value")
    private String value;
}
