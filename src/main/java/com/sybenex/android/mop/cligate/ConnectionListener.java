package com.sybenex.android.mop.cligate;

/**
 * Told when the socket closes: normally (shutdown) or on an I/O error.
 */
public interface ConnectionListener {
    void connectionClosed();

    void connectionClosedOnError(Exception e);
}
