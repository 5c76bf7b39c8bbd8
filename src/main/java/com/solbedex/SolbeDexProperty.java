/*
 * Holds one Builder value and reports whether the last setValue() changed its reference.
 */
package com.solbedex;

class SolbeDexProperty<T> {
    private T oldValue;
    private T newValue;

    void setValue(T value) {
        oldValue = newValue;
        newValue = value;
    }

    T getValue() {
        return newValue;
    }

    boolean isChanged() {
        return newValue != oldValue;
    }
}
