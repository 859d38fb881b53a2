/*
 * A plain stand-in for the Facebook Android SDK's DefaultAudience: only the value the SDK uses.
 */
package com.facebook.login;

public enum DefaultAudience {
    FRIENDS
}
