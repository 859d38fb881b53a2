/*
 * Accepts only IQ packets whose transaction id equals the one fixed at construction; every other
 * packet type is rejected.
 */
package com.sybenex.android.mop.cligate.filter;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.Packet;

/**
 * 패킷의 TransactionId로 필터링 한다.
 */
public class IQTransactionIdFilter implements PacketFilter {
    private long mTransactionId;

    public IQTransactionIdFilter(long transactionId) {
        this.mTransactionId = transactionId;
    }

    @Override
    public boolean accept(Packet packet) {
        boolean bAccept = false;

        if (packet instanceof  IQ) {
            IQ iq = (IQ)packet;
            // IQ.getTransactionId assigns a new id to an IQ that has none, so this comparison can
            // change the packet it inspects.
            bAccept = mTransactionId == iq.getTransactionId();
        }

        return bAccept;
    }
}
