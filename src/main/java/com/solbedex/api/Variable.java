package com.solbedex.api;

import com.google.gson.annotations.SerializedName;

/**
 * Variable in class.
 */
public final class Variable {

    /**
     * Name of variable.
     */
    @SerializedName("name")
    private String name;

    /**
     * Value of variable.
     */
    @SerializedName("value")
    private String value;

    /**
     * Public constructor.
     * @param name - {@link #name}.
     * @param value - {@link #value}.
     */
    public Variable(String name, String value) {
        // Both values are serialized as strings, so the caller turns any typed value into text
        // before passing it in.
        this.name = name;
        this.value = value;
    }
}
