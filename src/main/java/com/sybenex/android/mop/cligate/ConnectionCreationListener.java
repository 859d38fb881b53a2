package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.packet.CliGateError;

/**
 * Told how login ends: the LoginFinish reply as JSON text, or the server's error.
 */
public interface ConnectionCreationListener {
    void connectionCreated(String json);

    void connectionFailed(CliGateError error);
}
