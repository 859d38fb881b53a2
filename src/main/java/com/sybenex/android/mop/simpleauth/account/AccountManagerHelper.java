/*
 * Stores and reads sign-in records as Android AccountManager accounts of one type, whose name
 * comes from a string resource. Each account keeps a token, token secret, user id, login name and
 * two millisecond timestamps as string user data. The token and token secret pass through the
 * Security instance on every write and read, so the getters return the decrypted values.
 * upsertAccount is the main write path: it updates fields one by one on an existing account, or
 * adds a new account through insertAccount. Removal is asynchronous and reports through an
 * InternalCallback.
 */
package com.sybenex.android.mop.simpleauth.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.simpleauth.common.SimpleAuthConstants;
import com.sybenex.android.mop.simpleauth.common.secure.AES;
import com.sybenex.android.mop.simpleauth.common.secure.Security;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

public class AccountManagerHelper {
    private static final String TAG = "AccountManagerHelper";

    private Context mContext;
    /**
     * Built once per helper from the app signature in SimpleAuthConstants. The same instance
     * encrypts in insertAccount and the token setters, and decrypts in the token getters.
     */
    private Security mSecurity;

    /**
     * Keys shared by the setters, the getters and the Bundle that callers pass to upsertAccount;
     * the two time keys hold decimal strings of milliseconds.
     */
    public static final String USER_DATA_KEY_REGISTERED_TIME = "registered_time";
    public static final String USER_DATA_KEY_UPDATED_TIME = "updated_time";
    public static final String USER_DATA_KEY_TOKEN = "token";
    public static final String USER_DATA_KEY_TOKEN_SECRET = "token_secret";
    public static final String USER_DATA_KEY_USER_ID = "user_id";
    public static final String USER_DATA_KEY_LOGIN_NAME = "login_name";

    public AccountManagerHelper(Context context) {
        mContext = context;
        mSecurity = new AES(SimpleAuthConstants.getSimpleAuthAppSignature());
    }

    /**
     * Read from resources on each call; every query and every Account built here uses this type,
     * so lookups see only accounts of this type.
     */
    private String getAccountType() {
        return ResourceUtils.getString(mContext, "ncmop_sa_account_type");
    }

    /**
     * Encrypts the token and token secret in place inside the caller's Bundle, so the caller's
     * Bundle holds the encrypted values afterwards. The account is added with no password.
     * addAccountExplicitly returns false when the account already exists or cannot be added, and a
     * thrown exception is logged and also yields false. Timestamps are stored only if the caller
     * put them in userData.
     */
    private boolean insertAccount(String accountName, Bundle userData) {
        boolean isAccountAdded = false;

        AccountManager accountManager = AccountManager.get(mContext);

        final String accountType = getAccountType();
        Account newAccount = new Account(accountName, accountType);

        userData.putString(USER_DATA_KEY_TOKEN, mSecurity.encrypt(userData.getString(USER_DATA_KEY_TOKEN)));
        userData.putString(USER_DATA_KEY_TOKEN_SECRET, mSecurity.encrypt(userData.getString(USER_DATA_KEY_TOKEN_SECRET)));
        try {
            isAccountAdded = accountManager.addAccountExplicitly(newAccount, null, userData);
        } catch (SecurityException e) {
            LogUtils.e(TAG, "SecurityException", e);
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception", e);
        }
        return isAccountAdded;
    }

    public boolean exists(String accountName) {
        return getAccount(accountName) != null;
    }

    /**
     * Returns the first account of this type whose name equals accountName, or null if none
     * matches; exists and upsertAccount rely on that null.
     */
    public Account getAccount(String accountName) {
        Account[] accounts = getAccounts();
        for (Account account : accounts) {
            if (TextUtils.equals(account.name, accountName)) {
                return account;
            }
        }
        return null;
    }

    public Account[] getAccounts() {
        return AccountManager.get(mContext).getAccountsByType(getAccountType());
    }

    public int getCount() {
        Account[] accounts = AccountManager.get(mContext).getAccountsByType(getAccountType());
        // Treats a null array as an empty store, so the count is 0; isEmpty builds on this.
        return accounts == null ? 0 : accounts.length;
    }

    public String getLoginName(Account account) {
        return AccountManager.get(mContext).getUserData(account, USER_DATA_KEY_LOGIN_NAME);
    }

    public long getRegisteredTime(Account account) {
        String registeredTime = AccountManager.get(mContext).getUserData(account, USER_DATA_KEY_REGISTERED_TIME);
        // A missing value reads as 0; a stored value that is not a decimal long makes
        // Long.parseLong throw NumberFormatException.
        return registeredTime != null ? Long.parseLong(registeredTime): 0;
    }

    public String getToken(Account account) {
        AccountManager accountManager = AccountManager.get(mContext);
        String token = accountManager.getUserData(account, USER_DATA_KEY_TOKEN);
        // Decrypts the stored string before returning it; what comes back for a missing value
        // depends on Security.decrypt.
        token = mSecurity.decrypt(token);
        return token;
    }

    public String getTokenSecret(Account account) {
        AccountManager accountManager = AccountManager.get(mContext);
        String token = accountManager.getUserData(account, USER_DATA_KEY_TOKEN_SECRET);
        token = mSecurity.decrypt(token);
        return token;
    }

    public long getUpdatedTime(Account account) {
        String updatedTime = AccountManager.get(mContext).getUserData(account, USER_DATA_KEY_UPDATED_TIME);
        return updatedTime != null ? Long.parseLong(updatedTime): 0;
    }

    public String getUserId(Account account) {
        return AccountManager.get(mContext).getUserData(account, USER_DATA_KEY_USER_ID);
    }

    public boolean isEmpty() {
        return getCount() == 0;
    }

    public void removeAccount(Account account, final InternalCallback callback) {
        AccountManager accountManager = AccountManager.get(mContext);
        // Below API 22 only the removeAccount overload whose future yields a Boolean exists. From
        // 22 on, the overload taking an Activity is called with a null Activity, and the result
        // arrives in a Bundle under KEY_BOOLEAN_RESULT. Both paths pass a null Handler, so the
        // callback runs on the main thread.
        if (Build.VERSION.SDK_INT < 22) {
            accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {
                @Override
                public void run(AccountManagerFuture<Boolean> future) {
                    // Any failure in getting the result, such as cancellation or an authenticator
                    // error, is printed and reported to the callback as false.
                    boolean booleanResult = false;
                    try {
                        booleanResult = future.getResult();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null) {
                        callback.callback(booleanResult);
                    }
                }
            }, null);
        } else {
            accountManager.removeAccount(account, null, new AccountManagerCallback<Bundle>() {
                @Override
                public void run(AccountManagerFuture<Bundle> future) {
                    boolean booleanResult = false;
                    try {
                        booleanResult = future.getResult().getBoolean(AccountManager.KEY_BOOLEAN_RESULT);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (callback != null) {
                        callback.callback(booleanResult);
                    }
                }
            }, null);
        }
    }

    public void setLoginName(Account account, String loginName) {
        AccountManager.get(mContext).setUserData(account, USER_DATA_KEY_LOGIN_NAME, loginName);
    }

    public void setRegisteredTime(Account account, long currentTimeMillis) {
        AccountManager.get(mContext).setUserData(account, USER_DATA_KEY_REGISTERED_TIME, String.valueOf(currentTimeMillis));
    }

    public void setToken(Account account, String token) {
        AccountManager accountManager = AccountManager.get(mContext);
        token = mSecurity.encrypt(token);
        accountManager.setUserData(account, USER_DATA_KEY_TOKEN, token);
    }

    public void setTokenSecret(Account account, String tokenSecret) {
        AccountManager accountManager = AccountManager.get(mContext);
        tokenSecret = mSecurity.encrypt(tokenSecret);
        accountManager.setUserData(account, USER_DATA_KEY_TOKEN_SECRET, tokenSecret);
    }

    public void setUpdatedTime(Account account, long currentTimeMillis) {
        AccountManager.get(mContext).setUserData(account, USER_DATA_KEY_UPDATED_TIME, String.valueOf(currentTimeMillis));
    }

    public void setUserId(Account account, String userId) {
        AccountManager.get(mContext).setUserData(account, USER_DATA_KEY_USER_ID, userId);
    }

    /**
     * An existing account is updated field by field, its updated time is set to now, and true is
     * returned without checking the writes; the registered time is left unchanged. A new account
     * goes through insertAccount and returns its result. Example: two calls with the same name add
     * the account on the first call and update it on the second.
     */
    public boolean upsertAccount(String accountName, Bundle userData) {
        boolean isSuccess;
        final String accountType = getAccountType();
        // Built from the name and type rather than fetched, because AccountManager identifies an
        // account by its name and type.
        Account account = new Account(accountName, accountType);
        if (exists(accountName)) {
            setToken(account, userData.getString(USER_DATA_KEY_TOKEN));
            setTokenSecret(account, userData.getString(USER_DATA_KEY_TOKEN_SECRET));
            setUserId(account, userData.getString(USER_DATA_KEY_USER_ID));
            setLoginName(account, userData.getString(USER_DATA_KEY_LOGIN_NAME));
            setUpdatedTime(account, System.currentTimeMillis());

            isSuccess =  true;
        } else {
            isSuccess = insertAccount(accountName, userData);
        }

        return isSuccess;
    }
}
