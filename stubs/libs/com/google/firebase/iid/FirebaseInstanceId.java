/*
 * A plain stand-in for Firebase's FirebaseInstanceId, with only the members the code calls. The
 * instance id and the token are made on this machine: random, and kept for the life of the
 * process; deleteToken drops the token, so the next getInstanceId makes a new one.
 */
package com.google.firebase.iid;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final SecureRandom random = new SecureRandom();
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String id = randomString(16);
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (token == null)
            token = id + ":" + randomString(105);
        final String t = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override public String getId() { return id; }
            @Override public String getToken() { return t; }
        });
    }

    public synchronized void deleteToken(String senderId, String scope) throws IOException {
        token = null;
    }

    private static String randomString(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
