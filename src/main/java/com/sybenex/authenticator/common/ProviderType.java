/*
 * Lists five provider constants, each carrying a fixed int from 0 to 4 that getValue returns, with
 * NONE as 0.
 */
package com.sybenex.authenticator.common;

public enum ProviderType {
    NONE(0),
    PLAYNC(1),
    GOOGLE(2),
    FACEBOOK(3),
    APPLEID(4),
    ;

    private final int value;
    ProviderType(int value) {
        this.value = value;
    }
    public final int getValue() {
        return value;
    }
}
