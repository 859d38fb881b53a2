/*
 * A plain stand-in for the Facebook Android SDK's GraphRequest: only the members the SDK calls.
 * No request leaves this machine; the callback is answered on the main thread, with the error
 * the real Graph API gives when there is no access token, or else with success.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, Callback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(accessToken == null
                ? new FacebookRequestError("An active access token must be used to query information about the current user.")
                : null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        });
    }
}
