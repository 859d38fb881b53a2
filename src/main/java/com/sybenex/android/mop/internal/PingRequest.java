/*
 * Runs the requested measurements one after the other on a new thread, each storing its result in
 * a field through its listener. It then posts one callback with both values to the main looper.
 * Because the two run in sequence, the total wait is the sum of both.
 */
package com.sybenex.android.mop.internal;

import android.os.Handler;
import android.os.Looper;

/**
 * Measures the latency to one server on a background thread: by ICMP ping and by an HTTP request,
 * each only when asked for. The listener gets both on the main thread, -1 for one not measured or
 * failed.
 */
public class PingRequest {

    private static final float NO_LATENCY = -1f;

    public interface OnCompleteListener {
        void onComplete(float simplePingLatency, float httpPingLatency);
    }

    private final String mUrl;
    private final boolean mPing;
    private final boolean mHttpPing;
    private final OnCompleteListener mListener;
    /**
     * Stays at NO_LATENCY when the matching flag is off.
     */
    private float mSimplePingLatency = NO_LATENCY;
    private float mHttpPingLatency = NO_LATENCY;

    public PingRequest(String url, boolean ping, boolean httpPing, OnCompleteListener listener) {
        mUrl = url;
        mPing = ping;
        mHttpPing = httpPing;
        mListener = listener;
    }

    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // BasePing.measure calls its listener on this same thread before returning, so the
                // field is set before the next step runs.
                if (mPing) {
                    new SimplePing(NO_LATENCY, new BasePing.OnCompleteListener() {
                        @Override
                        public void onComplete(float latency) {
                            mSimplePingLatency = latency;
                        }
                    }).measure(mUrl);
                }
                if (mHttpPing) {
                    new HttpPing(NO_LATENCY, new BasePing.OnCompleteListener() {
                        @Override
                        public void onComplete(float latency) {
                            mHttpPingLatency = latency;
                        }
                    }).measure(mUrl);
                }
                // Posted only after both measurements return, so the listener sees final values;
                // the fields are written on the worker thread and read on the main thread after
                // the post.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // With a null listener the measurements still run; only the report is
                        // skipped.
                        if (mListener != null) {
                            mListener.onComplete(mSimplePingLatency, mHttpPingLatency);
                        }
                    }
                });
            }
        }).start();
    }
}
