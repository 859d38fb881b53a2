/*
 * A plain stand-in for Google Play services' GoogleAuthUtil (play-services-auth-base): only the
 * members the SDK calls. getToken makes a token on this machine ("google-standin-<random>");
 * nothing goes over the network. Unlike the real clearToken, this one throws no checked
 * exception, because GooglePlayManager calls it unguarded.
 */
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    public static void clearToken(Context context, String token) {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "google-standin-" + UUID.randomUUID();
    }
}
