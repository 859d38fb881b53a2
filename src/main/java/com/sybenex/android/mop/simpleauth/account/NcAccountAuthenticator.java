/*
 * Registers the app with the Android account framework as the authenticator for its account type.
 * Only addAccount does real work: it gives the framework an Intent for
 * NcSimpleAuthWebTrivetActivity. That Intent carries the framework's response object, so the
 * activity can report the new account back. The other operations log the call and then either
 * return null or defer to the AbstractAccountAuthenticator defaults. NcAccountService creates the
 * authenticator and exposes its binder.
 */
package com.sybenex.android.mop.simpleauth.account;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebTrivetActivity;
import com.sybenex.android.mop.utils.LogUtils;

public class NcAccountAuthenticator extends AbstractAccountAuthenticator {
    private static final String TAG = NcAccountAuthenticator.class.getSimpleName();

    /**
     * Context used to build the Intent in addAccount.
     */
    private Context mContext;

    public NcAccountAuthenticator(Context context) {
        super(context);

        mContext = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
        LogUtils.d(TAG, "===== addAccount ===== [response=%s, accountType=%s, authTokenType=%s, requiredFeatures=%s, options=%s]", response, accountType, authTokenType, requiredFeatures, options);

        Intent intent = new Intent(mContext, NcSimpleAuthWebTrivetActivity.class);
        intent.putExtra("intent_param_behavior", 2002);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle addAccountFromCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) throws NetworkErrorException {
        LogUtils.d(TAG, "===== addAccountFromCredentials =====");
        return super.addAccountFromCredentials(response, account, options);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        LogUtils.d(TAG, "===== confirmCredentials =====");
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        LogUtils.d(TAG, "===== editProperties =====");
        return null;
    }

    @Override
    public Bundle finishSession(AccountAuthenticatorResponse response, String accountType, Bundle sessionBundle) throws NetworkErrorException {
        LogUtils.d(TAG, "===== finishSession =====");
        return super.finishSession(response, accountType, sessionBundle);
    }

    @Override
    public Bundle getAccountCredentialsForCloning(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        LogUtils.d(TAG, "===== getAccountCredentialsForCloning =====");
        return super.getAccountCredentialsForCloning(response, account);
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response, Account account) throws NetworkErrorException {
        LogUtils.d(TAG, "===== getAccountRemovalAllowed =====");
        return super.getAccountRemovalAllowed(response, account);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        LogUtils.d(TAG, "===== getAuthToken =====");
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        LogUtils.d(TAG, "===== getAuthTokenLabel =====");
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        LogUtils.d(TAG, "===== hasFeatures =====");
        return null;
    }

    @Override
    public Bundle isCredentialsUpdateSuggested(AccountAuthenticatorResponse response, Account account, String statusToken) throws NetworkErrorException {
        LogUtils.d(TAG, "===== isCredentialsUpdateSuggested =====");
        return super.isCredentialsUpdateSuggested(response, account, statusToken);
    }

    @Override
    public Bundle startAddAccountSession(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) throws NetworkErrorException {
        LogUtils.d(TAG, "===== startAddAccountSession =====");
        return super.startAddAccountSession(response, accountType, authTokenType, requiredFeatures, options);
    }

    @Override
    public Bundle startUpdateCredentialsSession(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) throws NetworkErrorException {
        LogUtils.d(TAG, "===== startUpdateCredentialsSession =====");
        return super.startUpdateCredentialsSession(response, account, authTokenType, options);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle loginOptions) {
        LogUtils.d(TAG, "===== updateCredentials =====");
        return null;
    }
}
