package com.torderel.cashbox.minisdk;

/**
 * Stand-in for the Torderel cashbox SDK (not served): how the caller's sign was computed.
 */
public enum SignType {
    TYPE_MD5
}
