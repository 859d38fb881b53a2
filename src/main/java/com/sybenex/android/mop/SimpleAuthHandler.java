package com.sybenex.android.mop;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.simpleauth.account.AccountManagerHelper;
import com.sybenex.android.mop.simpleauth.common.SimpleAuthInternalCallbackErrorUtil;
import com.sybenex.android.mop.simpleauth.common.utils.SimpleAuthUtil;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONObject;

/**
 * The logins behind the simple-auth activities. An authn token of the NC web login, or the session
 * kept in a simple-auth account, goes through AuthManager's server login, and the account of type
 * ncmop_sa_account_type is upserted with the session as token and token_secret (encrypted by
 * AccountManagerHelper), user_id and login_name. Callbacks get [true, {user_id, game_account_id,
 * login_name, user_name, account_name}] or [false, TAG, error code, message, extras].
 */
public class SimpleAuthHandler {

    private static final String TAG = SimpleAuthHandler.class.getSimpleName();

    public SimpleAuthHandler() {
    }

    /**
     * Logs in with an authn token of the NC web login and stores the account. A failed store is
     * logged and does not fail the login.
     */
    public void loginWithPlayncAuthnToken(Context context, String authnToken, InternalCallback callback) {
        loginWithAuthnToken(context, authnToken, true, callback, "loginWithPlayncAuthnToken");
    }

    /**
     * Settings › Add account: turns the authn token into a session and stores the account, without
     * making it the SDK's login.
     */
    public void storeSimpleAuthAccount(Context context, String authnToken, InternalCallback callback) {
        loginWithAuthnToken(context, authnToken, false, callback, "storeSimpleAuthAccount");
    }

    /**
     * Logs in with the session stored in the named account; an expired session is refreshed, and
     * the account then holds the session that verified. No account or no stored session gives
     * SESSION_INVALID, so the caller falls back to the web login.
     */
    public void loginWithSimpleAuthSession(final Context context, final String accountName, final InternalCallback callback) {
        AccountManagerHelper helper = new AccountManagerHelper(context);
        Account account = helper.getAccount(accountName);
        String session = account == null ? null : helper.getToken(account);
        String sessionSecret = account == null ? null : helper.getTokenSecret(account);
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(sessionSecret)) {
            fail(callback, NcError.NP.SESSION_INVALID, "no stored session for " + accountName, null);
            return;
        }

        AuthManager.get().verifySessionForSimpleLogin(session, sessionSecret, new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    fail(callback, result.getError());
                } else {
                    storeAndRespond(context, accountName, result.getData(), false, callback);
                }
            }
        }, metaData("loginWithSimpleAuthSession"));
    }

    /**
     * Removes the account; its session, unless it is the SDK's current one, is logged out on the
     * server too, with the outcome ignored. The callback gets [Boolean removed].
     */
    public void removeSimpleAuthAccount(Context context, Account account, String token, InternalCallback callback) {
        if (!TextUtils.isEmpty(token) && !TextUtils.equals(token, NcPreference.getSession())) {
            AuthRequest.logout(token, null).execute(metaData("removeSimpleAuthAccount"));
        }
        new AccountManagerHelper(context).removeAccount(account, callback);
    }

    private void loginWithAuthnToken(final Context context, String authnToken, final boolean install,
                                     final InternalCallback callback, String method) {
        if (TextUtils.isEmpty(authnToken)) {
            fail(callback, NcError.Error.INVALID_PARAMETER.getErrorCode(), "authn_token is empty", null);
            return;
        }

        // The NC web login's token is an Np token, as in AuthManager.loginViaPlaync. There is no
        // activity here, so a sign-up step cannot be shown.
        AuthManager.get().login(null, authnToken, NcAuthProvider.Np, new AuthManager.LoginSessionListener(null, metaData(method)) {
            @Override
            void onError(NcJSONObject errorObject) {
                fail(callback, errorObject);
            }

            @Override
            void onResponse(HttpResponse response) {
                if (install) {
                    // Installs the session as the SDK's login and notifies its listeners.
                    super.onResponse(response);
                }
                storeAndRespond(context, null, response.getData(), !install, callback);
            }
        });
    }

    /**
     * Upserts the account from a login profile {session, session_secret, user_id, login_name, ...}
     * and answers with the profile's public fields. A new account is named after the login name.
     */
    private void storeAndRespond(Context context, String accountName, JSONObject profile, boolean mustStore, InternalCallback callback) {
        String session = profile.optString("session");
        String sessionSecret = profile.optString("session_secret");
        String userId = profile.optString("user_id");
        String loginName = profile.optString("login_name");
        if (accountName == null) {
            accountName = TextUtils.isEmpty(loginName) ? userId : SimpleAuthUtil.toSaveAccountName(loginName);
        }

        boolean stored = false;
        // AccountManagerHelper encrypts the token and secret, which must not be null.
        if (!TextUtils.isEmpty(accountName) && !TextUtils.isEmpty(session) && !TextUtils.isEmpty(sessionSecret)) {
            long now = System.currentTimeMillis();
            Bundle userData = new Bundle();
            userData.putString(AccountManagerHelper.USER_DATA_KEY_TOKEN, session);
            userData.putString(AccountManagerHelper.USER_DATA_KEY_TOKEN_SECRET, sessionSecret);
            userData.putString(AccountManagerHelper.USER_DATA_KEY_USER_ID, userId);
            userData.putString(AccountManagerHelper.USER_DATA_KEY_LOGIN_NAME, loginName);
            userData.putString(AccountManagerHelper.USER_DATA_KEY_REGISTERED_TIME, String.valueOf(now));
            userData.putString(AccountManagerHelper.USER_DATA_KEY_UPDATED_TIME, String.valueOf(now));
            stored = new AccountManagerHelper(context).upsertAccount(accountName, userData);
        }
        if (!stored) {
            LogUtils.e(TAG, "simple-auth account not stored [name=%s]", accountName);
            if (mustStore) {
                fail(callback, NcError.Error.UNKNOWN.getErrorCode(), "the account could not be stored", null);
                return;
            }
        }

        NcJSONObject data = new NcJSONObject();
        data.put("user_id", userId);
        data.put("game_account_id", profile.optString("game_account_id"));
        data.put("login_name", loginName);
        data.put("user_name", profile.optString("user_name"));
        data.put("account_name", accountName);
        if (callback != null) {
            callback.callback(true, data);
        }
    }

    private static MetaData metaData(String method) {
        return MetaData.get().setApiInfo(TAG, method, NcDomain.NcSimpleAuth_ShowLogin);
    }

    private static void fail(InternalCallback callback, JSONObject error) {
        fail(callback, error.optInt("error"), error.optString("message"), error.optJSONObject("extras"));
    }

    private static void fail(InternalCallback callback, int code, String message, JSONObject extras) {
        LogUtils.e(TAG, "failed [error=%s, message=%s]", code, message);
        if (callback != null) {
            callback.callback(SimpleAuthInternalCallbackErrorUtil.makeInternalCallbackError(TAG, code, message, extras));
        }
    }
}
