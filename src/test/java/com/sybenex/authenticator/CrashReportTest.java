/*
 * Checks the crash reporter in a Robolectric run. Each test first calls startReporter, which swaps
 * in an empty default handler, launches the app, initializes the reporter against the driver's
 * server and waits for the reporter's handler. The tests then call that default handler directly
 * with an exception and poll the server's "crash" reports for its message.
 */
package com.sybenex.authenticator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.exception.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

/**
 * The crash reporter against the stand-in crash-report server: its properties fetched, its handler
 * installed without the native library, an uncaught exception stored and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest extends AppTest {

    @Test
    public void uncaughtExceptionIsStoredAndSent() throws Exception {
        startReporter();

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        assertTrue(driver.runUntil(() -> driver.server.crashReports("crash").stream().anyMatch(r -> r.contains("boom")), WAIT));
    }

    @Test
    public void crashWhileOfflineIsSentLater() throws Exception {
        Activity activity = startReporter();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();

        // The crash is handled while no network is active, and the earlier NetworkInfo is put back
        // before sendStoredReports is called. Its message has to reach the server after that call.
        shadowOf(cm).setActiveNetworkInfo(null);
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("offline boom"));
        shadowOf(cm).setActiveNetworkInfo(online);
        CrashReporter.sendStoredReports();

        assertTrue(driver.runUntil(() -> driver.server.crashReports("crash").stream().anyMatch(r -> r.contains("offline boom")), WAIT));
    }

    @Test
    public void realDeviceWithoutGuardIsNotBlocked() throws Exception {
        ShadowBuild.setVersionRelease("7.1.2");
        // There is no assertion after startReporter, so this test passes when the handler gets
        // installed with this release string and these crash properties.
        driver.server.setCrashProperties(100, false, true);
        startReporter();
    }

    /** Launches the app and starts the crash reporter, whose handler must get installed. */
    private Activity startReporter() throws Exception {
        // An empty handler is set first so that the instanceof check below can pass only after
        // initialize has installed the reporter's handler, and never because of one left by an
        // earlier test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        Activity activity = driver.launch().activity();
        CrashReporter.initialize(activity, "com.sybenex.authenticator", driver.server.getBaseUrl(), 10);
        assertTrue(driver.runUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler.UncaughtHandler, WAIT));
        return activity;
    }
}
