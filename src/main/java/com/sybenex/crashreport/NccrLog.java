package com.sybenex.crashreport;

public class NccrLog {
    /**
     * Tag that other classes pass to direct android.util.Log calls.
     */
    public static String logTag = "NCCR";

    /**
     * Both log methods discard their message and return -1.
     */
    public static int logInfo(String msg) {
        return -1;
    }
    public static int logError(String msg) {
        return -1;
    }
}
