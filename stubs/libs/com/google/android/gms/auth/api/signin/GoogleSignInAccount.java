/*
 * A plain stand-in for Google Play services' GoogleSignInAccount (play-services-auth): only the
 * member the SDK calls. The stand-in Auth.GoogleSignInApi makes it, with a made-up id token.
 */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
