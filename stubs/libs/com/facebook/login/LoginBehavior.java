/*
 * A plain stand-in for the Facebook Android SDK's LoginBehavior: only the value the SDK uses.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
