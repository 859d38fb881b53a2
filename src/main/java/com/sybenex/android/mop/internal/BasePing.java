package com.sybenex.android.mop.internal;

/**
 * One way of measuring the latency to a server, in milliseconds; mDefaultLatency stands for a
 * failed measurement.
 */
abstract class BasePing {

    private static final int DEFAULT_TIMEOUT = 3000;

    interface OnCompleteListener {
        void onComplete(float latency);
    }

    protected float mDefaultLatency;
    protected OnCompleteListener mListener;

    protected int getDefaultTimeout() {
        return DEFAULT_TIMEOUT;
    }

    protected abstract float getLatency(String url);

    /**
     * Measures on the calling thread and hands the result to the listener.
     */
    void measure(String url) {
        float latency = getLatency(url);
        if (mListener != null) {
            mListener.onComplete(latency);
        }
    }
}
