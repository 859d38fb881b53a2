/*
 * A plain stand-in for the Facebook Android SDK's FacebookSdk, which can't be had here: only the
 * members the SDK calls. Nothing is read from the manifest and nothing goes over the network.
 */
package com.facebook;

import android.content.Context;

import java.util.EnumSet;
import java.util.Set;

public final class FacebookSdk {

    private static final Set<LoggingBehavior> loggingBehaviors = EnumSet.noneOf(LoggingBehavior.class);
    private static volatile boolean debugEnabled;

    private FacebookSdk() {
    }

    /** Throws, as the real one does, when there is no context: the SDK then counts as unusable. */
    public static synchronized void sdkInitialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new NullPointerException("Argument 'applicationContext' cannot be null");
        }
    }

    public static void setIsDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static String getApplicationId() {
        return "fb-standin-app";
    }

    public static String getSdkVersion() {
        return "standin";
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.add(behavior);
        }
    }

    public static void removeLoggingBehavior(LoggingBehavior behavior) {
        synchronized (loggingBehaviors) {
            loggingBehaviors.remove(behavior);
        }
    }
}
