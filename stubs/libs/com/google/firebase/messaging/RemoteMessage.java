/*
 * A plain stand-in for Firebase Cloud Messaging's RemoteMessage, with only the members the code
 * calls. It is built, as the real one is, from the bundle of a received message: "from" is the
 * sender, and the other string entries, less the reserved "google." and "gcm." keys, are the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle == null ? new Bundle() : bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public synchronized Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key"))
                    data.put(key, (String) value);
            }
        }
        return data;
    }
}
