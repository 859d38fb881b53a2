package com.sybenex.android.mop.simpleauth.common.data;

import android.accounts.Account;

/**
 * One row of the simple-auth account list: a stored account with its user data read out of the
 * account store, the token and token secret already decrypted.
 */
public class AccountItem {
    public Account account;
    public String accountName;
    public String loginName;
    public String token;
    public String tokenSecret;
    public long registeredTime;
    public long updatedTime;
}
