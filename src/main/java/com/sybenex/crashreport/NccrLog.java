package com.sybenex.crashreport;

public class NccrLog {
    public static String logTag = "NCCR";

    /**
     * Both methods discard msg and return -1, so nothing reaches the system log through them.
     */
    public static int logInfo(String msg) {
        int result = -1;
        return result;
    }
    public static int logError(String msg) {
        int result = -1;
        return result;
    }
}
