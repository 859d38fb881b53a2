/*
 * A plain stand-in for Google Play services' GoogleSignInApi (play-services-auth): only the members
 * the SDK calls; the stand-in Auth.GoogleSignInApi says what they do.
 */
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface GoogleSignInApi {

    Intent getSignInIntent(GoogleApiClient client);

    PendingResult<Status> signOut(GoogleApiClient client);

    GoogleSignInResult getSignInResultFromIntent(Intent data);

    PendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client);
}
