package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * Receives the packets that pass the filter it was added with (Connection.addPacketListener).
 */
public interface PacketListener {
    void processPacket(Packet packet);
}
