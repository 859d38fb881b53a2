package com.sybenex.android.mop.utils;

import android.util.Log;

import com.sybenex.android.mop.NcEnvironment;

import java.util.Arrays;

/**
 * The SDK's log lines. A message with arguments is a format string; a Throwable given as the last
 * argument is logged with its stack trace. All levels but force write only while the environment
 * enables logging.
 */
public class LogUtils {

    private static final String PREFIX = "NCMop.";

    private LogUtils() {
    }

    public static void d(String tag, String format, Object... args) {
        log(Log.DEBUG, false, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(Log.INFO, false, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(Log.WARN, false, tag, format, args);
    }

    public static void w(String tag, Throwable throwable) {
        log(Log.WARN, false, tag, "", throwable);
    }

    public static void e(String tag, String format, Object... args) {
        log(Log.ERROR, false, tag, format, args);
    }

    /**
     * Written whether or not logging is enabled.
     */
    public static void force(String tag, String format, Object... args) {
        log(Log.INFO, true, tag, format, args);
    }

    /**
     * A network trace line.
     */
    public static void n(String tag, String message) {
        log(Log.VERBOSE, false, tag, message);
    }

    private static void log(int priority, boolean force, String tag, String format, Object... args) {
        if (!force && !NcEnvironment.get().getCurrentEnableLog()) {
            return;
        }
        Throwable throwable = null;
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String message = String.valueOf(format);
        if (args != null && args.length > 0) {
            try {
                message = String.format(message, args);
            } catch (RuntimeException e) {
                message = message + " " + Arrays.toString(args);
            }
        }
        if (throwable != null) {
            message = message + "\n" + Log.getStackTraceString(throwable);
        }
        Log.println(priority, PREFIX + tag, message);
    }
}
