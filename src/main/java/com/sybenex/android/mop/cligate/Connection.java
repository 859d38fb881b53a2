/*
 * Holds the state that every CliGate connection shares and leaves connect, disconnect, login and
 * packet sending to subclasses. Received-packet listeners are stored with their filters in
 * concurrent maps keyed by the listener itself. Collectors sit in a copy-on-write list, so one
 * thread can register or remove them while another walks them. The two callback listeners, the
 * secure flag, both stream ciphers and both streams are volatile, so a value written on one thread
 * is seen by reader threads without locking. A static counter gives each instance its own number
 * when it is built.
 */
package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.filter.PacketFilter;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.secure.Security;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of a CliGate connection: keeps the configuration, the streams, the packet listeners and
 * collectors, the two listeners and the stream ciphers. The socket work is left to subclasses.
 * The listener maps and the collector list may be used from any thread.
 */
public abstract class Connection {

    /**
     * Shared by every instance; getAndIncrement gives 0 to the first connection built, 1 to the
     * second, and so on.
     */
    private static final AtomicInteger sConnectionCounter = new AtomicInteger(0);

    /**
     * Package-private so that subclasses in this package can use the configuration and streams
     * directly; the streams are volatile, so a stream assigned on one thread is visible on the
     * others.
     */
    final CliGateConfiguration mConfig;
    volatile InputStream mReader;
    volatile OutputStream mWriter;
    /** Numbers this connection's thread names. */
    final int mConnectionCounterValue = sConnectionCounter.getAndIncrement();

    /**
     * Keyed by the listener, so adding the same listener twice keeps one entry, holding the filter
     * from the latest call.
     */
    final Map<PacketListener, ListenerWrapper> mRecvListeners = new ConcurrentHashMap<PacketListener, ListenerWrapper>();
    final Map<PacketListener, ListenerWrapper> mSendListeners = new ConcurrentHashMap<PacketListener, ListenerWrapper>();
    final Map<PacketListener, ListenerWrapper> mInterceptors = new ConcurrentHashMap<PacketListener, ListenerWrapper>();
    /**
     * Copy-on-write: each add or remove copies the list, and iteration runs over a snapshot, so
     * removing a collector while packets are being handed out does not throw.
     */
    final Collection<PacketCollector> mCollectors = new CopyOnWriteArrayList<PacketCollector>();

    private volatile ConnectionListener mConnectionListener;
    private volatile ConnectionCreationListener mConnectionCreationListener;
    private volatile boolean mSecureConnection;
    private volatile Security mWriterSecurity;
    private volatile Security mReaderSecurity;

    protected Connection(CliGateConfiguration configuration) {
        mConfig = configuration;
    }

    public abstract void connect() throws CliGateException;

    public abstract void disconnect() throws CliGateException;

    public abstract boolean isConnected();

    public abstract boolean isAuthenticated();

    public abstract void login(String authnToken);

    public abstract void sendPacket(Packet packet) throws CliGateException;

    public CliGateConfiguration getConfiguration() {
        return mConfig;
    }

    /** Received packets that pass the filter (all of them if it is null) go to the listener. */
    public void addPacketListener(PacketListener listener, PacketFilter filter) {
        // The explicit check gives a clear message; ConcurrentHashMap would reject a null key
        // anyway.
        if (listener == null) {
            throw new NullPointerException("Packet listener is null.");
        }
        mRecvListeners.put(listener, new ListenerWrapper(listener, filter));
    }

    public void removePacketListener(PacketListener listener) {
        // A null listener is ignored because ConcurrentHashMap.remove(null) would throw; removing
        // a listener that was never added does nothing.
        if (listener != null) {
            mRecvListeners.remove(listener);
        }
    }

    public PacketCollector createPacketCollector(PacketFilter filter) {
        // Each call builds a new collector tied to this connection and registers it at once; it
        // stays in the list until removePacketCollector is called with it.
        PacketCollector collector = new PacketCollector(this, filter);
        mCollectors.add(collector);
        return collector;
    }

    public void removePacketCollector(PacketCollector collector) {
        mCollectors.remove(collector);
    }

    /**
     * Returns the live list, not a copy, so later additions and removals show through it.
     */
    public Collection<PacketCollector> getPacketCollectors() {
        return mCollectors;
    }

    public ConnectionListener getConnectionListener() {
        return mConnectionListener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        mConnectionListener = listener;
    }

    public ConnectionCreationListener getConnectionCreationListener() {
        return mConnectionCreationListener;
    }

    public void setConnectionCreationListener(ConnectionCreationListener listener) {
        mConnectionCreationListener = listener;
    }

    /** True once the stream ciphers are in use (after TokenKeyData). */
    public boolean isSecureConnection() {
        return mSecureConnection;
    }

    public void setSecureConnection(boolean secure) {
        mSecureConnection = secure;
    }

    public Security getWriterSecurity() {
        return mWriterSecurity;
    }

    public void setWriterSecurity(Security security) {
        mWriterSecurity = security;
    }

    public Security getReaderSecurity() {
        return mReaderSecurity;
    }

    public void setReaderSecurity(Security security) {
        mReaderSecurity = security;
    }

    /**
     * A listener with its filter; a null filter lets every packet through.
     */
    static class ListenerWrapper {
        private final PacketListener mListener;
        private final PacketFilter mFilter;

        ListenerWrapper(PacketListener listener, PacketFilter filter) {
            mListener = listener;
            mFilter = filter;
        }

        /**
         * Runs on the caller's thread; the filter is tested first, and the listener is skipped
         * when the filter rejects the packet.
         */
        void notifyListener(Packet packet) {
            if (mFilter == null || mFilter.accept(packet)) {
                mListener.processPacket(packet);
            }
        }
    }
}
