/*
 * One name and value string pair in ExceptionData's variables_state array, serialized under name
 * and value.
 */
package com.solbedex.rest;

import com.google.gson.annotations.SerializedName;

public class VariableData {
    @SerializedName("name") private String name;
    @SerializedName("value") private String value;

    public VariableData(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
