/*
 * Sends outgoing packets to the connection's output stream from a dedicated daemon writer thread.
 * sendPacket puts each packet in a bounded fair queue and wakes the writer, which takes packets in
 * order, encrypts them when the connection is secure, and writes and flushes them while holding
 * the stream's lock. The constructor prepares the thread, startup starts it, and shutdown sets the
 * shared done flag that stops both the writer and the optional keep-alive thread. A write failure
 * or a keep-alive interruption is reported through the connection's packet reader.
 */
package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.CliGateApiManager;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.IQManager;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

class PacketWriter {

    private static String TAG = PacketWriter.class.getSimpleName();

    private CliGateConnection mConnection;
    private OutputStream mWriter;
    /**
     * Shared stop flag read by the writer and keep-alive loops without locking; volatile, so a
     * change made on another thread is seen at once.
     */
    private volatile boolean mDone;
    /**
     * The writer loop runs only while it is this thread, so a later init that replaces the field
     * makes an older writer leave its loop.
     */
    private Thread mWriterThread;
    private Thread mKeepAliveThread;
    private final BlockingQueue<Packet> mQueue;

    private long mLastActive = System.currentTimeMillis();

    protected PacketWriter(CliGateConnection connection) {
        // Capacity 500 with fair ordering: sendPacket blocks while 500 packets wait, and blocked
        // senders proceed in arrival order.
        mQueue = new ArrayBlockingQueue<Packet>(500, true);
        mConnection = connection;
        init();
    }

    void cleanup() {
        mConnection.mInterceptors.clear();
        mConnection.mSendListeners.clear();
    }

    /**
     * Blocks until a packet arrives and returns null only once mDone is set. The empty check is
     * repeated inside the monitor because sendPacket notifies while holding it, so a packet added
     * just before wait cannot be missed. An interrupt is logged and polling resumes.
     */
    private Packet nextPacket() {
        Packet packet = null;
        while (!mDone && ((packet = mQueue.poll()) == null)) {
            try {
                synchronized (mQueue) {
                    if (!mDone && mQueue.isEmpty()) {
                        mQueue.wait();
                    }
                }
            } catch (InterruptedException ie) {
                LogUtils.e(TAG, "InterruptedException", ie);
            }
        }
        return packet;
    }

    /**
     * Builds the writer thread but does not start it, and clears the done flag so the writer can
     * run again after a shutdown.
     */
    protected void init() {
        mWriter = mConnection.mWriter;

        mDone = false;

        mWriterThread = new Thread() {
            public void run() {
                writePackets(this);
            }
        };
        mWriterThread.setName("Channel Packet Writer (" + mConnection.mConnectionCounterValue + ")");
        mWriterThread.setDaemon(true);
    }

    /**
     * After shutdown the packet is dropped silently. An IQ is registered with IQManager under its
     * transaction id before it is queued, so the entry exists before the packet reaches the
     * stream. If put is interrupted, the packet is not queued and no wake-up is sent.
     */
    public void sendPacket(Packet packet) {
        if (!mDone) {
            try {
                if (packet instanceof IQ) {
                    IQ iq = (IQ) packet;
                    IQManager.getInstance().addPendingIQ(iq.getTransactionId(), iq);
                }
                mQueue.put(packet);
            } catch (InterruptedException ie) {
                LogUtils.e(TAG, "InterruptedException", ie);
                return;
            }
            synchronized (mQueue) {
                mQueue.notifyAll();
            }
        }
    }

    /**
     * Wakes a waiting writer so that nextPacket returns null and the remaining queue is drained;
     * the keep-alive thread only sees the flag after its current sleep.
     */
    public void shutdown() {
        mDone = true;
        synchronized (mQueue) {
            mQueue.notifyAll();
        }
    }



    public void startup() {
        mWriterThread.start();
    }

    /**
     * An interval of zero or less leaves keep-alive off. The task keeps a reference to its own
     * thread so it can tell when a newer keep-alive thread has replaced it.
     */
    void startKeepAliveProcess() {
        int keepAliveInterval = mConnection.getConfiguration().getKeepAliveInterval();
        if (keepAliveInterval > 0) {
            LogUtils.d(TAG, "startKeepAliveProcess call. keepAliveInterval : %d", keepAliveInterval);
            KeepAliveTask task = new KeepAliveTask(keepAliveInterval);
            mKeepAliveThread = new Thread(task);
            task.setThread(mKeepAliveThread);

            mKeepAliveThread.setDaemon(true);
            mKeepAliveThread.setName("Channel Keep Alive" + " (" + mConnection.mConnectionCounterValue + ")");
            mKeepAliveThread.start();
        }
    }

    private class KeepAliveTask implements Runnable {

        private int mDelay;
        private Thread mThread;

        KeepAliveTask(int delay) {
            mDelay = delay;
        }

        /**
         * Each round sends a keep-alive only on a secure connection with writer security set,
         * holding the stream lock so no packet write overlaps it. It then sleeps mDelay
         * milliseconds. An interrupt that arrives before shutdown marks the writer done and
         * reports a connection error.
         */
        public void run() {
            LogUtils.d(TAG, "KeepAliveTask thread run start call.");
            while (!mDone && mKeepAliveThread == mThread) {
                synchronized (mWriter) {
                    LogUtils.d(TAG, "KeepAliveTask step 1");
                    try {
                        if (mConnection.isSecureConnection() && mConnection.getWriterSecurity() != null) {
                            CliGateApiManager.get().signalingKeepAliveIQ(0, new NcCallback() {
                                @Override
                                public void onCompleted(NcResult ncResult) {
                                    if (ncResult.hasError()) {
                                        LogUtils.e(TAG, "signalingKeepAlive Fail : %s", ncResult.getError().toString());
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Exception", e);
                    }
                }
                try {
                    LogUtils.d(TAG, "Thread.sleep mDelay %d", mDelay);
                    Thread.sleep(mDelay);
                } catch (InterruptedException ie) {
                    LogUtils.e(TAG, "InterruptedException", ie);
                    if (!mDone) {
                        mDone = true;
                        mConnection.mPacketReader.notifyConnectionError(ie);
                    }
                }
            }
        }

        protected void setThread(Thread thread) {
            mThread = thread;
        }
    }

    /**
     * Packets are converted to bytes with the platform default charset and encrypted under the
     * same condition the keep-alive uses. An IOException in the main loop skips the drain and is
     * reported only if shutdown has not already set mDone.
     */
    private void writePackets(Thread thread) {
        try {
            while (!mDone && (mWriterThread == thread)) {
                Packet packet = nextPacket();
                if (packet != null) {
                    String data = packet.toPacket();
                    LogUtils.d(TAG, ">>> " + data);
                    byte[] bytes;
                    if (mConnection.isSecureConnection() && mConnection.getWriterSecurity() != null) {
                        bytes = mConnection.getWriterSecurity().encrypt(data.getBytes());
                    } else {
                        bytes = data.getBytes();
                    }
                    synchronized (mWriter) {
                        mWriter.write(bytes);
                        mWriter.flush();
                    }
                }
            }
            // Write out the packets still left in the queue
            try {
                // This drain applies the same encryption rule as the loop
                // above. It flushes once, after the last packet.
                synchronized (mWriter) {
                    while (!mQueue.isEmpty()) {
                        Packet packet = mQueue.remove();
                        byte[] bytes = packet.toPacket().getBytes();
                        if (mConnection.isSecureConnection() && mConnection.getWriterSecurity() != null) {
                            bytes = mConnection.getWriterSecurity().encrypt(bytes);
                        }
                        mWriter.write(bytes);
                    }
                    mWriter.flush();
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception", e);
            }
            // Empties the queue even when the drain stopped on an exception, so no leftover
            // packets remain.
            mQueue.clear();
        } catch (IOException ioe) {
            LogUtils.e(TAG, "IOException", ioe);
            if (!mDone) {
                mDone = true;
                mConnection.mPacketReader.notifyConnectionError(ioe);
            }
        }
    }
}
