package com.sybenex.android.mop.cligate.packet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 응답을 기다리는 IQ 목록 (transaction id 로 찾는다). 응답이 오면 제거된다.
 */
public class IQManager {

    private static final IQManager sInstance = new IQManager();

    private final Map<Long, IQ> mPendingIQs = new ConcurrentHashMap<Long, IQ>();

    private IQManager() {
    }

    public static IQManager getInstance() {
        return sInstance;
    }

    public void addPendingIQ(long transactionId, IQ iq) {
        if (iq != null) {
            mPendingIQs.put(transactionId, iq);
        }
    }

    /** Null if no IQ waits under this id. */
    public IQ removePendingIQ(long transactionId) {
        return mPendingIQs.remove(transactionId);
    }
}
