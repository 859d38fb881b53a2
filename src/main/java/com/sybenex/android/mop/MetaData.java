/*
 * Carries per-call trace data: which public API started the call, a random trace id fixed at
 * creation, and a counter that numbers each log entry of the call. API class, method and domain
 * are each set only while still unset, so the outermost public API keeps its identity.
 */
package com.sybenex.android.mop;

import java.io.Serializable;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Per-call information for the API trace: which public API was called (class, method, domain) and
 * the ids that tie its log entries together. The first setApiInfo wins, so a public API that calls
 * another keeps its own name and domain.
 */
public class MetaData implements Serializable {

    private static final Random RANDOM = new Random();

    private String mApiClass;
    private String mApiMethod;
    private int mApiDomain;
    private boolean mEachLogActivated;
    private String mScvLogUrl;
    private String mLogUuid;
    /**
     * Masking with Long.MAX_VALUE clears the sign bit, so the id is never negative. getLogTid
     * gives the same number as decimal text.
     */
    private final long mCalculableTid = RANDOM.nextLong() & Long.MAX_VALUE;
    /**
     * Atomic, so entries logged from several threads get distinct numbers; the first
     * nextLogSequenceId returns 1.
     */
    private final AtomicInteger mLogSequenceId = new AtomicInteger(0);
    private int mNativeCallLogSid;

    public MetaData() {
    }

    public static MetaData get() {
        return new MetaData();
    }

    public static MetaData get(MetaData metaData) {
        // Lets callers pass a possibly null meta and always get one back to fill.
        return metaData != null ? metaData : new MetaData();
    }

    public MetaData setApiInfo(String apiClass, String apiMethod, NcDomain domain) {
        setApiInfo(apiClass, apiMethod);
        // 0 means no domain yet, so the first non-null domain wins and any later one is ignored.
        if (mApiDomain == 0 && domain != null) {
            mApiDomain = domain.getCode();
        }
        return this;
    }

    public MetaData setApiInfo(String apiClass, String apiMethod) {
        if (mApiClass == null) {
            mApiClass = apiClass;
        }
        if (mApiMethod == null) {
            mApiMethod = apiMethod;
        }
        return this;
    }

    public int getApiDomain() {
        return mApiDomain;
    }

    public String getApiClass() {
        return mApiClass;
    }

    public String getApiMethod() {
        return mApiMethod;
    }

    public boolean isEachLogActivated() {
        return mEachLogActivated;
    }

    public String getScvLogUrl() {
        return mScvLogUrl;
    }

    public String getLogUuid() {
        return mLogUuid;
    }

    public String getLogTid() {
        return String.valueOf(mCalculableTid);
    }

    public long getCalculableTid() {
        return mCalculableTid;
    }

    public int nextLogSequenceId() {
        return mLogSequenceId.incrementAndGet();
    }

    public int getNativeCallLogSid() {
        return mNativeCallLogSid;
    }

    public void setNativeCallLogSid(int sid) {
        mNativeCallLogSid = sid;
    }
}
