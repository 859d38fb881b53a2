/*
 * Lets a listener take only packets of one class or its subclasses.
 */
package com.sybenex.android.mop.cligate.packet;

import com.sybenex.android.mop.cligate.filter.PacketFilter;

/**
 * 주어진 클래스(또는 그 하위 클래스)의 패킷만 받는다.
 */
public class PacketTypeFilter implements PacketFilter {

    private final Class<? extends Packet> mPacketType;

    public PacketTypeFilter(Class<? extends Packet> packetType) {
        mPacketType = packetType;
    }

    @Override
    public boolean accept(Packet packet) {
        // isInstance is false for null, so a null packet is always rejected.
        return mPacketType.isInstance(packet);
    }
}
