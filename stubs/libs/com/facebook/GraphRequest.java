/*
 * A plain stand-in for the Facebook Android SDK's GraphRequest: only the members the SDK calls.
 * No request leaves this machine; the callback is answered on the main thread. Without an access
 * token it gets the error the real Graph API gives. Deleting /me/permissions takes back everything
 * the user granted the app, so that token is no good any more: it stops being the current one.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final Callback callback;

    private GraphRequest(AccessToken accessToken, String graphPath, Callback callback) {
        this.accessToken = accessToken;
        this.graphPath = graphPath;
        this.callback = callback;
    }

    public static GraphRequest newDeleteObjectRequest(AccessToken accessToken, String id, Callback callback) {
        return new GraphRequest(accessToken, id, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FacebookRequestError error = null;
                if (accessToken == null) {
                    error = new FacebookRequestError("An active access token must be used to query information about the current user.");
                } else if ("/me/permissions".equals(graphPath) && accessToken == AccessToken.getCurrentAccessToken()) {
                    AccessToken.setCurrentAccessToken(null);
                }
                if (callback != null) {
                    callback.onCompleted(new GraphResponse(error));
                }
            }
        });
    }
}
