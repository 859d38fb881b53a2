/*
 * A plain stand-in for Google Play services' Plus Account API (play-services-plus): only the
 * members the SDK calls; the stand-in Plus.AccountApi says what they do.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public interface Account {

    void clearDefaultAccount(GoogleApiClient client);

    PendingResult<Status> revokeAccessAndDisconnect(GoogleApiClient client);

    String getAccountName(GoogleApiClient client);
}
