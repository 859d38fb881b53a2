/*
 * Holds the settings for one CliGate connection in two groups: ten values fixed by the constructor
 * (server address, the /Sts/Connect fields, the app id) and three timing values that start at 0
 * and can be changed later through setters. The fixed group has only getters, so every reader sees
 * the same values for the life of the object. The timing fields are plain, non-volatile ints, so a
 * value set on one thread after the object is shared has no visibility guarantee on another. The
 * packet reply timeout is a static value shared by all configurations.
 */
package com.sybenex.android.mop.cligate;

/**
 * Settings of one CliGate connection: the server address, the fields of the /Sts/Connect packet,
 * the app id sent at login and the timeouts (all times in ms).
 */
public class CliGateConfiguration {

    /** How long a login step waits for its reply. */
    private static final int PACKET_REPLY_TIMEOUT = 30 * 1000;

    private final String mAppId;
    private final String mHost;
    private final int mPort;
    private final int mPId;
    private final String mLocalIp;
    private final int mConnType;
    private final int mBuildId;
    private final int mProgramId;
    private final int mProductType;
    private final int mAppIndex;

    /**
     * The constructor does not set these, so each of the three stays 0 until its setter is called.
     */
    private int mKeepAliveInterval;
    private int mConnectionTimeout;
    private int mReadTimeout;

    public CliGateConfiguration(String appId, String host, int port, int pid, String localIp, int connType,
                                int buildId, int programId, int productType, int appIndex) {
        mAppId = appId;
        mHost = host;
        mPort = port;
        mPId = pid;
        mLocalIp = localIp;
        mConnType = connType;
        mBuildId = buildId;
        mProgramId = programId;
        mProductType = productType;
        mAppIndex = appIndex;
    }

    /**
     * Static, so every configuration returns the same value: 30 * 1000 = 30,000 ms, or 30 seconds.
     */
    public static int getPacketReplyTimeout() {
        return PACKET_REPLY_TIMEOUT;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getHost() {
        return mHost;
    }

    public int getPort() {
        return mPort;
    }

    public int getPId() {
        return mPId;
    }

    public String getLocalIp() {
        return mLocalIp;
    }

    public int getConnType() {
        return mConnType;
    }

    public int getBuildId() {
        return mBuildId;
    }

    public int getProgramId() {
        return mProgramId;
    }

    public int getProductType() {
        return mProductType;
    }

    public int getAppIndex() {
        return mAppIndex;
    }

    /** 0 or less turns the keep-alive thread off. */
    public int getKeepAliveInterval() {
        return mKeepAliveInterval;
    }

    /**
     * The value is stored as given, with no range check, so a negative value is kept unchanged.
     */
    public void setKeepAliveInterval(int keepAliveInterval) {
        mKeepAliveInterval = keepAliveInterval;
    }

    public int getConnectionTimeout() {
        return mConnectionTimeout;
    }

    /**
     * Stored without any check; if this is never called, getConnectionTimeout() returns 0.
     */
    public void setConnectionTimeout(int connectionTimeout) {
        mConnectionTimeout = connectionTimeout;
    }

    public int getReadTimeout() {
        return mReadTimeout;
    }

    /**
     * Stored without any check; if this is never called, getReadTimeout() returns 0.
     */
    public void setReadTimeout(int readTimeout) {
        mReadTimeout = readTimeout;
    }
}
