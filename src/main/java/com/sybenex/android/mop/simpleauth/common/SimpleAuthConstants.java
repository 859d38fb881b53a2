package com.sybenex.android.mop.simpleauth.common;

/**
 * Fixed values of the simple-auth login.
 */
public class SimpleAuthConstants {

    /**
     * The AES key source of the stored tokens (AES takes its first 32 bytes as the key and its
     * first 16 as the IV), so it must stay at least 32 bytes long and must never change: accounts
     * stored under another value can no longer be decrypted.
     */
    private static final String SIMPLE_AUTH_APP_SIGNATURE = "com.sybenex.authenticator/simple-auth-account-token";

    private SimpleAuthConstants() {
    }

    public static String getSimpleAuthAppSignature() {
        return SIMPLE_AUTH_APP_SIGNATURE;
    }
}
