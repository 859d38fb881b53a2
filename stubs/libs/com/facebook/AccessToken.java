/*
 * A plain stand-in for the Facebook Android SDK's AccessToken: only the members the SDK calls. The
 * stand-in LoginManager makes its tokens on this machine; the current one is kept in memory for
 * the life of the process.
 */
package com.facebook;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class AccessToken {

    private static AccessToken current;

    private final String token;
    private final String applicationId;
    private final String userId;
    private final Date expires;

    /** Made by the stand-in LoginManager; like a real long-lived token it lasts 60 days. */
    public AccessToken(String token, String applicationId, String userId) {
        this.token = token;
        this.applicationId = applicationId;
        this.userId = userId;
        this.expires = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(60));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return current;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isExpired() {
        return new Date().after(expires);
    }

    @Override
    public String toString() {
        return "{AccessToken token:" + token + " userId:" + userId + " applicationId:" + applicationId + "}";
    }
}
