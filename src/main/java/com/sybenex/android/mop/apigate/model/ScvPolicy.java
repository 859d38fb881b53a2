/*
 * Mutable holder of the SCV logging policy: whether logging is on, the log URL and console key,
 * the refresh period, monitoring rates and the target list. Until a setter runs, fields keep Java
 * defaults, so a fresh instance has logging off, a zero period and null objects. Getters hand back
 * the stored monitoring and list objects themselves.
 */
package com.sybenex.android.mop.apigate.model;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * The SCV logging policy last read from the SCV policy server.
 */
public class ScvPolicy {

    private String mLastUpdatedIso8601Type;
    private boolean mEnableScvLog;
    private long mPolicyRefreshPeriod;
    private String mScvLogUrl;
    private String mScvConsoleApiKey;
    private ScvMonitoring mScvMonitoring;
    private ArrayList<ScvTarget> mScvTargetList;

    /**
     * Kept as the text it was set with; nothing here parses it.
     */
    public String getLastUpdatedIso8601Type() { return mLastUpdatedIso8601Type; }
    public void setLastUpdatedIso8601Type(String lastUpdated) { mLastUpdatedIso8601Type = lastUpdated; }
    public boolean isEnableScvLog() { return mEnableScvLog; }
    public void setEnableScvLog(boolean enableScvLog) { mEnableScvLog = enableScvLog; }
    /** In milliseconds. */
    public long getPolicyRefreshPeriod() { return mPolicyRefreshPeriod; }
    /**
     * Stored without a range check, so zero or negative values are kept as given.
     */
    public void setPolicyRefreshPeriod(long period) { mPolicyRefreshPeriod = period; }
    public String getScvLogUrl() { return mScvLogUrl; }
    public void setScvLogUrl(String scvLogUrl) { mScvLogUrl = scvLogUrl; }
    /** The caller treats a JSONException from here as invalid JSON data. */
    public void setScvConsoleApiKey(String apiKey) throws JSONException { mScvConsoleApiKey = apiKey; }
    public ScvMonitoring getScvMonitoring() { return mScvMonitoring; }
    public void setScvMonitoring(ScvMonitoring monitoring) { mScvMonitoring = monitoring; }
    public ArrayList<ScvTarget> getScvTargetList() { return mScvTargetList; }
    public void setScvTargetList(ArrayList<ScvTarget> targets) { mScvTargetList = targets; }
}
