/*
 * A plain stand-in for the Facebook Android SDK's GraphResponse: only the members the SDK calls.
 */
package com.facebook;

public class GraphResponse {

    private final FacebookRequestError error;

    GraphResponse(FacebookRequestError error) {
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }
}
