package com.torderel.cashbox.minisdk.exception;

/**
 * Stand-in for the Torderel cashbox SDK (not served): thrown when the SDK is given an unusable Config.
 */
public class ConfigErrorException extends Exception {
    public ConfigErrorException(String message) {
        super(message);
    }
}
