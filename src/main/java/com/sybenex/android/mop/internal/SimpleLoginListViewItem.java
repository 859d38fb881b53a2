/*
 * A plain holder with one getter and setter per field; nothing is checked, so every field stays
 * null, 0 or false until it is set.
 */
package com.sybenex.android.mop.internal;

/**
 * One saved user in the simple-login list.
 */
public class SimpleLoginListViewItem {

    /**
     * Nothing in this class keeps the id unique across items in the list.
     */
    private String mUserId;
    private int mAccountType;
    private String mAuthProviderCode;
    private String mMemo;
    private String mDisplayName;
    private boolean mOnline;

    public String getUserId() { return mUserId; }
    public void setUserId(String userId) { mUserId = userId; }
    public int getAccountType() { return mAccountType; }
    public void setAccountType(int accountType) { mAccountType = accountType; }
    public String getAuthProviderCode() { return mAuthProviderCode; }
    public void setAuthProviderCode(String authProviderCode) { mAuthProviderCode = authProviderCode; }
    public String getMemo() { return mMemo; }
    public void setMemo(String memo) { mMemo = memo; }
    public String getDisplayName() { return mDisplayName; }
    public void setDisplayName(String displayName) { mDisplayName = displayName; }
    /** True for the user who is logged in now. */
    public boolean isOnline() { return mOnline; }
    public void setOnline(boolean online) { mOnline = online; }
}
