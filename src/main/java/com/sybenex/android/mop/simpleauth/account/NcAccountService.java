/*
 * Service that gives the account framework the binder of an NcAccountAuthenticator created in
 * onCreate.
 */
package com.sybenex.android.mop.simpleauth.account;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.sybenex.android.mop.utils.LogUtils;

public class NcAccountService extends Service {
    private static final String TAG = NcAccountService.class.getSimpleName();

    private NcAccountAuthenticator mAuthenticator;

    @Override
    public IBinder onBind(Intent intent) {
        LogUtils.d(TAG, "===== onBind =====");
        // A Service's onCreate runs before onBind, so the authenticator already exists here.
        return mAuthenticator.getIBinder();
    }

    @Override
    public void onCreate() {
        LogUtils.d(TAG, "===== onCreate =====");
        mAuthenticator = new NcAccountAuthenticator(this);
    }
}
