package com.sybenex.android.mop.cligate.api.listener;

import com.sybenex.android.mop.cligate.Connection;
import com.sybenex.android.mop.cligate.PacketListener;
import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * Waits for one IQ reply: on the first IQ that passes its filter it removes itself from the
 * connection, then hands the reply to processPacket(IQ).
 */
public abstract class IQListener implements PacketListener {

    private final Connection mConnection;

    public IQListener(Connection connection) {
        mConnection = connection;
    }

    @Override
    public final void processPacket(Packet packet) {
        if (packet instanceof IQ) {
            if (mConnection != null) {
                mConnection.removePacketListener(this);
            }
            processPacket((IQ) packet);
        }
    }

    public abstract void processPacket(IQ packet);
}
