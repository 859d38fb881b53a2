package com.sybenex.authenticator;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sybenex.crashreport.CrashReporter;
import com.sybenex.crashreport.exception.CrashHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The crash reporter against the stand-in crash-report server: its properties fetched, its handler
 * installed without the native library, an uncaught exception stored and sent.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    private static final long WAIT = 20_000;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(0, new PrintStream(OutputStream.nullOutputStream()));
        AppDriver.fingerprint(true, true);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void uncaughtExceptionIsStoredAndSent() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
        Activity activity = driver.launch().activity();
        CrashReporter.initialize(activity, "com.sybenex.authenticator", driver.server.getBaseUrl(), 10);
        assertTrue(driver.runUntil(() -> Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler.UncaughtHandler, WAIT));

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

        assertTrue(driver.runUntil(() -> driver.server.crashReports("crash").stream().anyMatch(r -> r.contains("boom")), WAIT));
    }
}
