/*
 * Process-wide holder for the gateway URL and its timeout and ping values, reached through a
 * lazily created singleton. The setters ignore input outside their accepted range and keep the
 * previous value.
 */
package com.sybenex.android.mop.cligate.common;

import android.text.TextUtils;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.utils.LogUtils;

public class Environment {

    private static final String TAG = Environment.class.getSimpleName();

    /**
     * Lower limit for both timeout setters and the factor behind the defaults: 30000, 60000 and
     * 25000.
     */
    public static final int DEFAULT_MIN_TIME = 1000;

    public static final int DEFAULT_CLI_GATE_TIMEOUT = 30 * DEFAULT_MIN_TIME;
    public static final int DEFAULT_CLI_GATE_READ_TIMEOUT = 60 * DEFAULT_MIN_TIME;

    public static final int DEFAULT_TIME_INTERVAL_PING = 25 * DEFAULT_MIN_TIME;

    private static volatile Environment mInstance;

    private String mCliGateUrl;
    private int mCliGateTimeout = DEFAULT_CLI_GATE_TIMEOUT;
    private int mCliGateReadTimeout = DEFAULT_CLI_GATE_READ_TIMEOUT;

    private int mTimeIntervalCliGatePing = DEFAULT_TIME_INTERVAL_PING;

    private Environment() {
    }

    /**
     * Double-checked creation: the unlocked test avoids taking the lock after the first call, and
     * the second test inside the lock keeps two racing callers from both creating an instance. The
     * volatile field makes the finished object visible to other threads.
     */
    public static Environment get() {
        if (mInstance == null) {
            synchronized (NcEnvironment.class) {
                if (mInstance == null) {
                    mInstance = new Environment();
                }
            }
        }
        return mInstance;
    }

    public int getCliGateReadTimeout() {
        return mCliGateReadTimeout;
    }

    public int getCliGateTimeout() {
        return mCliGateTimeout;
    }

    public String getCliGateUrl() {
        return mCliGateUrl;
    }

    public int getTimeIntervalCliGatePing() {
        LogUtils.d(TAG, "getTimeIntervalCliGatePing call %d", mTimeIntervalCliGatePing);
        return mTimeIntervalCliGatePing;
    }

    public void setCliGateReadTimeout(int readTimeout) {
        LogUtils.d(TAG, "setCliGateReadTimeout[setCliGateReadTimeout=%d]", readTimeout);
        // Values below 1000 are ignored, so passing 500 leaves the current value, 60000 by
        // default, unchanged.
        if (readTimeout >= DEFAULT_MIN_TIME) {
            mCliGateReadTimeout = readTimeout;
        }
    }

    public void setCliGateTimeout(int timeout) {
        LogUtils.d(TAG, "setCliGateTimeout[cliGateTimeout=%d]", timeout);
        if (timeout >= DEFAULT_MIN_TIME) {
            mCliGateTimeout = timeout;
        }
    }

    public void setCliGateUrl(String cliGateUrl) {
        LogUtils.d(TAG, "setCliGateUrl[cliGateUrl=%s]", cliGateUrl);
        // Null or empty input keeps the old URL. Only one trailing slash is removed, so host/api/
        // becomes host/api and host/api// becomes host/api/.
        if (!TextUtils.isEmpty(cliGateUrl)) {
            try {
                mCliGateUrl = cliGateUrl.substring(0, cliGateUrl.length() - (cliGateUrl.endsWith("/") ? 1 : 0));
            } catch (Exception e) {
                LogUtils.e(TAG, "setCliGateUrl Exception : ", e);
            }
        }
    }

}
