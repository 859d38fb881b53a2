/*
 * A plain stand-in for Google Play services' UserRecoverableAuthException (play-services-auth-base):
 * only the members the SDK calls. The stand-in GoogleAuthUtil never throws it.
 */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
