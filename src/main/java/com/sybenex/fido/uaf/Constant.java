/*
 * Holds the UAF authenticator AAID and the assertion scheme as public, reassignable strings.
 */
package com.sybenex.fido.uaf;

public class Constant {
    public static String AAID = "0001#0000";
    public static String ASSERTION_SCHEME = "UAFV1TLV";

    public Constant() {
    }
}
