/*
 * Keeps one process-wide registry that maps packet names to IQ or notification providers. The add
 * methods check the provider type before storing it. The get methods return the stored provider,
 * or null when none is registered under the name.
 */
package com.sybenex.android.mop.cligate.provider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 패킷 이름(uri)별 IQ / Notification provider 목록. A null key is allowed and finds nothing, so
 * a packet without a name cannot break the reader thread.
 */
public class ProviderManager {

    private static final ProviderManager sInstance = new ProviderManager();

    /**
     * Synchronized maps let registration and lookups run on different threads. Values are typed as
     * Object, but the add methods accept only the matching interface.
     */
    private final Map<String, Object> mIQProviders = Collections.synchronizedMap(new HashMap<String, Object>());
    private final Map<String, Object> mNotificationProviders = Collections.synchronizedMap(new HashMap<String, Object>());

    private ProviderManager() {
    }

    public static ProviderManager getInstance() {
        return sInstance;
    }

    public void addIQProvider(String name, Object provider) {
        if (!(provider instanceof IQProvider)) {
            throw new IllegalArgumentException("Provider must be an IQProvider.");
        }
        // Registering a name again replaces the earlier provider.
        mIQProviders.put(name, provider);
    }

    public void removeIQProvider(String name) {
        mIQProviders.remove(name);
    }

    public Object getIQProvider(String name) {
        // Callers must cast the result to IQProvider.
        return mIQProviders.get(name);
    }

    public void addNotificationProvider(String name, Object provider) {
        if (!(provider instanceof NotificationProvider)) {
            throw new IllegalArgumentException("Provider must be a NotificationProvider.");
        }
        mNotificationProviders.put(name, provider);
    }

    public Object getNotificationProvider(String name) {
        return mNotificationProviders.get(name);
    }
}
