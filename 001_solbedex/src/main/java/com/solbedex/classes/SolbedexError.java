/*
 * Pairs an error category with a message. UtilFunctions hands these to the stored callback's
 * onError when a device check fails.
 */
package com.solbedex.classes;

/**
 * Solbedex error class
 */
public class SolbedexError {

    private ErrorCode code;
    private String message;

    public SolbedexError(ErrorCode code, String message) {
        this.code = code;
        this.message = message;
    }

    public ErrorCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public enum ErrorCode {
        INTERNET_ERROR,
        GPS_ERROR,
        BLE_ERROR
    }
}
