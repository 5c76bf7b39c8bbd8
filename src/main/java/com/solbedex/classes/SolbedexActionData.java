/*
 * Serializable wrapper around a string map; getValue returns the map's entry or null for an absent
 * key.
 */
package com.solbedex.classes;

import java.io.Serializable;
import java.util.Map;

/**
 * Data action content structure
 */
public class SolbedexActionData implements Serializable {
    private Map<String, String> mValues;

    public SolbedexActionData(Map<String, String> values) {
        mValues = values;
    }

    public String getValue(String key) {
        return mValues.get(key);
    }
}
