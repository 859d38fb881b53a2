/*
 * A plain stand-in for Google Play services' Auth (play-services-auth): only the members the SDK
 * calls. Sign-in shows nothing and reaches no service: the sign-in intent is never answered by a
 * screen, and whatever result comes back for it signs in the Google user that it names in its
 * "user_id" extra, else the device's one Google user, "google-user-1" (as Plus's person): an
 * account with a new id token made on this machine that carries that user,
 * "google-standin-<user>.<random>". No result at all (null data, as from a screen the user backed
 * out of) gives the real "sign-in cancelled" status, 12501. Sign-out always succeeds. A silent
 * sign-in gives the user signed in last, until sign-out, else the real "sign-in required" status, 4.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.UUID;

public final class Auth {

    private static final int SIGN_IN_CANCELLED = 12501;
    private static final int SIGN_IN_REQUIRED = 4;

    private static String signedInUser;

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            signedInUser = null;
            return new PendingResult<>(Status.RESULT_SUCCESS);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            if (data == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            String user = data.getStringExtra("user_id") == null ? "google-user-1" : data.getStringExtra("user_id");
            signedInUser = user;
            return signedIn(user);
        }

        @Override
        public PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
            String user = signedInUser;
            return new PendingResult<>(user == null ? new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED)) : signedIn(user));
        }
    };

    /** The user's account, with a new id token that carries the user. */
    private static GoogleSignInResult signedIn(String user) {
        return new GoogleSignInResult(new GoogleSignInAccount("google-standin-" + user + "." + UUID.randomUUID()), Status.RESULT_SUCCESS);
    }

    private Auth() {
    }
}
