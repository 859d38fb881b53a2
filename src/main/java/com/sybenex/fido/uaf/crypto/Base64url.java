/*
 * Wraps Android's Base64 with one fixed flag set, for URL-safe encoding and decoding.
 */
package com.sybenex.fido.uaf.crypto;

import android.util.Base64;

public final class Base64url {
    /**
     * 11 is NO_PADDING (1) plus NO_WRAP (2) plus URL_SAFE (8), so the output uses - and _ and has
     * no = padding or line breaks.
     */
    private static final int BASE64URL_FLAGS = 11;

    public static byte[] decode(String encodedString) {
        return Base64.decode(encodedString, BASE64URL_FLAGS);
    }

    public static byte[] encode(byte[] inputByte) {
        return Base64.encode(inputByte, BASE64URL_FLAGS);
    }

    public static String encodeToString(byte[] inputByte) {
        return Base64.encodeToString(inputByte, BASE64URL_FLAGS);
    }

    private Base64url() {
    }
}
