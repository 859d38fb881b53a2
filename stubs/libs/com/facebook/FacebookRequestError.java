/*
 * A plain stand-in for the Facebook Android SDK's FacebookRequestError: only the members the SDK
 * calls.
 */
package com.facebook;

public final class FacebookRequestError {

    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
