/*
 * Defines string keys for Intent extras. The keys live in static fields and are read through
 * instance getters on the single INSTANCE.
 */
package com.sybenex.authenticator.common;

public final class IntentKeys {

    private IntentKeys() {
        // prevent external instantiation
    }

    public static final IntentKeys INSTANCE = new IntentKeys();

    /**
     * notificationExtraKey and actionKey are private and have no getter, so only code inside this
     * class can use them.
     */
    private static final String notificationExtraKey = "NOTIFICATION_EXTRA_DATA";
    public static String appNameKey = "app_name";
    public static String titleKey = "title";
    public static String messageKey = "message";
    public static String usernameKey = "username";
    /**
     * Extras are matched by exact string, and the keys mix styles such as USER_ID and username.
     * The sender and the receiver should therefore both read the same field rather than retyping
     * the text.
     */
    public static String userIdKey = "USER_ID";

    public static String tokenIdKey = "TOKEN_ID";
    public static String activityCallerKey = "ACTIVITY_CALLER";
    public static String urlKey = "url";
    private static final String actionKey = "action";

    public String getActivityCallerKey() {
        return activityCallerKey;
    }

    public String getTokenIdKey() {
        return tokenIdKey;
    }

    public String getUserIdKey() {
        return userIdKey;
    }

    public String getUsernameKey() {
        return usernameKey;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public String getAppNameKey() {
        return appNameKey;
    }

    public String getUrlKey() {
        return urlKey;
    }

}
