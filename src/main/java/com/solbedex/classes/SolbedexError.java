/*
 * Pairs one of three error categories with a message; both are fixed once the constructor runs.
 */
package com.solbedex.classes;

public class SolbedexError {
    private SolbedexErrorCode mCode;
    private String mMessage;

    public enum SolbedexErrorCode {
        INTERNET_ERROR,
        GPS_ERROR,
        BLE_ERROR
    }

    public SolbedexError(SolbedexErrorCode code, String message) {
        this.mCode = code;
        this.mMessage = message;
    }

    public SolbedexErrorCode getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
