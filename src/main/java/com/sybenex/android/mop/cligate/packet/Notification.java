package com.sybenex.android.mop.cligate.packet;

/**
 * 서버가 보내는 push (transaction id 없음). 받기만 하고 보내지는 않는다.
 */
public abstract class Notification extends Packet {

    public Notification(String name) {
        super(name);
    }

    @Override
    public String toPacket() {
        throw new UnsupportedOperationException("A notification is only received: " + getName());
    }
}
