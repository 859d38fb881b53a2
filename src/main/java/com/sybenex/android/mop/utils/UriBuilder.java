package com.sybenex.android.mop.utils;

/**
 * Joins a path and query parameters as path?k1=v1&k2=v2. The values are taken as they are given,
 * already encoded where they need it.
 */
public class UriBuilder {

    private final StringBuilder mUri = new StringBuilder();
    private boolean mHasQuery;

    private UriBuilder() {
    }

    public static UriBuilder create() {
        return new UriBuilder();
    }

    public UriBuilder path(String path) {
        mUri.append(path);
        mHasQuery = path.indexOf('?') >= 0;
        return this;
    }

    public UriBuilder param(String key, String value) {
        mUri.append(mHasQuery ? '&' : '?').append(key).append('=').append(value);
        mHasQuery = true;
        return this;
    }

    @Override
    public String toString() {
        return mUri.toString();
    }
}
