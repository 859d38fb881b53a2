/*
 * A plain stand-in for Google Play services' GoogleApiClient (play-services-base), which can't be
 * had here: only the members the SDK calls. It reaches no service and answers the connection
 * callbacks on the main thread, as the real client does. It connects unless one of its APIs needs
 * a signed-in player and there is none: the connection then fails with SIGN_IN_REQUIRED, whose
 * resolution is the sign-in screen ("com.google.android.gms.games.SIGN_IN"). When the client
 * connects again after that, its sign-in screen was answered, and the player is signed in.
 */
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
        private final List<Api<?>> apis = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private final List<Api<?>> apis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;
    private volatile boolean connecting;
    private boolean signInShown;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.callbacks = new ArrayList<>(builder.callbacks);
        this.failedListeners = new ArrayList<>(builder.failedListeners);
        this.apis = new ArrayList<>(builder.apis);
    }

    public void connect() {
        if (connected || connecting) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // disconnect() before this ran cancels the connection
                if (!connecting) {
                    return;
                }
                connecting = false;
                for (Api<?> api : apis) {
                    if (!api.connects(signInShown)) {
                        signInShown = true;
                        Intent signIn = new Intent("com.google.android.gms.games.SIGN_IN").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                                PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE));
                        for (OnConnectionFailedListener listener : failedListeners) {
                            listener.onConnectionFailed(result);
                        }
                        return;
                    }
                }
                connected = true;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }
}
