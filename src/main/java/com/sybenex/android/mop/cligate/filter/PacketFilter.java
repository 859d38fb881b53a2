package com.sybenex.android.mop.cligate.filter;

import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * 패킷을 받을지 정한다 (listener, collector).
 */
public interface PacketFilter {
    boolean accept(Packet packet);
}
