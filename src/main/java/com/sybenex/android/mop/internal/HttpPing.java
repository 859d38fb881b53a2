/*
 * Measures HTTP latency to a URL for BasePing. It opens a connection with the default timeout for
 * both connect and read, and times how long getResponseCode takes, which includes connecting. It
 * returns the milliseconds only for a 200 response; any other status or any exception is logged
 * and gives -1, and the connection is always disconnected.
 */
package com.sybenex.android.mop.internal;

import com.sybenex.android.mop.utils.LogUtils;

import java.net.HttpURLConnection;
import java.net.URL;

class HttpPing extends BasePing {
    private final String TAG = this.getClass().getName();

    /**
     * Stores the fallback latency and listener in fields inherited from BasePing.
     */
    HttpPing(float defaultLatency, OnCompleteListener listener) {
        mDefaultLatency = defaultLatency;
        mListener = listener;
    }

    @Override
    protected float getLatency(String url) {
        // Stays -1 unless a 200 response arrives, so callers can tell a failure from a measured
        // value.
        float time = -1f;
        HttpURLConnection con = null;

        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(getDefaultTimeout());
            con.setReadTimeout(getDefaultTimeout());

            // The clock starts after openConnection, which does not connect, so the measured time
            // covers connecting and reading the status line.
            long startTime = System.currentTimeMillis();
            int respCode = con.getResponseCode();

            if (respCode == HttpURLConnection.HTTP_OK) {
                time = System.currentTimeMillis() - startTime;
            } else {
                LogUtils.w(TAG, "Http BasePing not Http_OK : %s", respCode);
            }

        } catch (Exception e) {
            LogUtils.w(TAG, "Http BasePing Exception : %s", e.getMessage());
        } finally {
            // con stays null if the URL or openConnection throws, so it is checked before
            // disconnecting.
            if (con != null) {
                con.disconnect();
            }
        }

        return time;
    }
}
