/*
 * Installs a process-wide uncaught-exception handler. For each crash, the handler logs the stack
 * trace to logcat, passes it as text to CrashReporter, and then hands the exception on to
 * whichever default handler was set before installation.
 */
package com.sybenex.crashreport.exception;

import android.util.Log;

import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.NccrLog;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler {
    
    /**
     * Holds the default handler that was in place when install ran; UncaughtHandler forwards every
     * exception to it.
     */
    private static Thread.UncaughtExceptionHandler defaultHandler;

    public static boolean install() {
        boolean isInstalled = false;

        UncaughtHandler exceptionHandler = new UncaughtHandler();
        if (exceptionHandler != null) {
            // The previous default is captured before it is replaced, so the chained call in
            // uncaughtException reaches it rather than this handler.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            NccrLog.logInfo("[ NCExceptionHandler ] NCExceptionHandler 정상적으로 초기화 되었습니다.");
            isInstalled = true;
        }

        return isInstalled;
    }

    public static class UncaughtHandler implements Thread.UncaughtExceptionHandler {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String errorReason = stackTraceToString(e);
            Log.e("uncaughtException", errorReason);

            CrashReporter.reportUnhandledException(errorReason);

            // Forwarding comes after reporting, so the report call has returned before the
            // previous handler receives the exception.
            defaultHandler.uncaughtException(t, e);
        }
    }

    private static String stackTraceToString(Throwable throwable) {
        StringWriter errorMessage = new StringWriter();
        throwable.printStackTrace(new PrintWriter(errorMessage));
        return errorMessage.toString();
    }
}
