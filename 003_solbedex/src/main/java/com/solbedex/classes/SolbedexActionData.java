/*
 * Wraps a string-to-string map and answers lookups by key; an absent key gives null.
 */
package com.solbedex.classes;

import java.io.Serializable;
import java.util.Map;

public class SolbedexActionData implements Serializable {
    private Map<String, String> values;

    public SolbedexActionData(Map<String, String> values) {
        this.values = values;
    }

    public String getValue(String key) { return values.get(key); }
}
