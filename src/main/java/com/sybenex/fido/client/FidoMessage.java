/*
 * Supplies fixed English message texts for client failures such as cancellation, unsupported
 * fingerprint hardware, a null keystore or empty input, through a singleton whose getters read
 * static fields set when the class loads.
 */
package com.sybenex.fido.client;

public final class FidoMessage {
    /**
     * This is the only instance, since the constructor is private; callers either use its getters
     * or read the public fields directly.
     */
    public static final com.sybenex.fido.client.FidoMessage INSTANCE;
    /**
     * Every message field is public and not final, so any code may replace a text, and the getters
     * return whichever value is current at the call.
     */
    public static String UNKNOWN_EXCEPTION;
    public static String CANCELED;
    public static String NOT_SUPPORTED;
    public static String LOW_API_VERSION;
    public static String FINGERPRINT_KEY_INVALIDATED;
    public static String INVALID_KEYSTORE;
    public static String INVALID_USERNAME;
    public static String INVALID_UAF_MESSAGE;

    public final String getUNKNOWN_EXCEPTION() {
        return UNKNOWN_EXCEPTION;
    }

    public final String getCANCELED() {
        return CANCELED;
    }

    public final String getNOT_SUPPORTED() {
        return NOT_SUPPORTED;
    }

    public final String getLOW_API_VERSION() {
        return LOW_API_VERSION;
    }

    public final String getFINGERPRINT_KEY_INVALIDATED() {
        return FINGERPRINT_KEY_INVALIDATED;
    }

    public final String getINVALID_KEYSTORE() {
        return INVALID_KEYSTORE;
    }

    public final String getINVALID_USERNAME() {
        return INVALID_USERNAME;
    }

    public final String getINVALID_UAF_MESSAGE() {
        return INVALID_UAF_MESSAGE;
    }

    private FidoMessage() {
    }

    static {
        // INSTANCE is made before the strings are assigned, but the empty constructor reads none
        // of them, so the getters return the texts set below.
        INSTANCE = new FidoMessage();
        UNKNOWN_EXCEPTION = "Unknown exception is occurred";
        CANCELED = "Authentication canceled";
        NOT_SUPPORTED = "Fingerprint is not supported";
        // This only names API level 23 as the minimum; it checks nothing itself.
        LOW_API_VERSION = "API Version is too low (support API 23 or higher)";
        FINGERPRINT_KEY_INVALIDATED = "Fingerprint key is invalidated";
        INVALID_KEYSTORE = "Fido Keystore is null";
        INVALID_USERNAME = "Username is null or empty";
        INVALID_UAF_MESSAGE = "UAF message is null or empty";
    }
}
