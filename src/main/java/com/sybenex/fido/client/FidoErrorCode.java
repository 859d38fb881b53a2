/*
 * Holds the numeric status codes a FIDO client reports, as a singleton whose getters read static
 * fields that are set once when the class loads.
 */
package com.sybenex.fido.client;

/**
 * Status codes are fixed in the static block: 0 for no error, 1 to 7 in sequence, and 255 for
 * unknown. Callers read them through INSTANCE's getters or as fields.
 */
public final class FidoErrorCode {
    /**
     * The private constructor keeps this the only instance, and the getters are instance methods,
     * so callers reach them through it.
     */
    public static final com.sybenex.fido.client.FidoErrorCode INSTANCE;
    /**
     * Private and not final, so it is readable only through its getter and is set only by the
     * static block.
     */
    private static int WAIT_USER_ACTION;
    private static int INSECURE_TRANSPORT;
    /**
     * It is final but assigned in the static block rather than by an initializer, so it is not a
     * compile-time constant and is read at run time instead of being inlined into callers.
     */
    public static final int NO_ERROR;
    /**
     * Public and not final, so other code may assign it, and the getter returns whatever value it
     * holds at the time of the call.
     */
    public static int USER_CANCELLED;
    private static int UNSUPPORTED_VERSION;
    private static int NO_SUITABLE_AUTHENTICATOR;
    private static int PROTOCOL_ERROR;
    private static int UNTRUSTED_FACET_ID;
    public static int UNKNOWN;

    public final int getWAIT_USER_ACTION() {
        return WAIT_USER_ACTION;
    }

    public final int getINSECURE_TRANSPORT() {
        return INSECURE_TRANSPORT;
    }

    public final int getNO_ERROR() {
        return NO_ERROR;
    }

    public final int getUSER_CANCELLED() {
        return USER_CANCELLED;
    }

    public final int getUNSUPPORTED_VERSION() {
        return UNSUPPORTED_VERSION;
    }

    public final int getNO_SUITABLE_AUTHENTICATOR() {
        return NO_SUITABLE_AUTHENTICATOR;
    }

    public final int getPROTOCOL_ERROR() {
        return PROTOCOL_ERROR;
    }

    public final int getUNTRUSTED_FACET_ID() {
        return UNTRUSTED_FACET_ID;
    }

    public final int getUNKNOWN() {
        return UNKNOWN;
    }

    private FidoErrorCode() {
    }

    static {
        NO_ERROR = 0;
        // INSTANCE is created before the other codes are assigned, but the empty constructor reads
        // nothing, so the getters still see the values set afterwards.
        INSTANCE = new FidoErrorCode();
        WAIT_USER_ACTION = 1;
        INSECURE_TRANSPORT = 2;
        USER_CANCELLED = 3;
        UNSUPPORTED_VERSION = 4;
        NO_SUITABLE_AUTHENTICATOR = 5;
        PROTOCOL_ERROR = 6;
        UNTRUSTED_FACET_ID = 7;
        UNKNOWN = 255;
    }
}
