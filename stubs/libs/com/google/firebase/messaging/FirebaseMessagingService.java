/*
 * A plain stand-in for Firebase Cloud Messaging's service, with only the members the code calls.
 * Nothing delivers messages here: a test (or the app) calls onMessageReceived and onNewToken itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
