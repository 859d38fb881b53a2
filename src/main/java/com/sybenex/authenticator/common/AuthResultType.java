/*
 * Lists four authentication outcomes, each paired with a fixed int from 0 to 3 that getValue
 * returns.
 */
package com.sybenex.authenticator.common;

public enum AuthResultType {
    NONE(0),
    SUCCESS(1),
    FAIL(2),
    CANCEL(3),
    ;

    AuthResultType(int value) {
        this.value = value;
    }
    private final int value;
    public final int getValue() {
        return value;
    }
}
