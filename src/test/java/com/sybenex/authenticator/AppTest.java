package com.sybenex.authenticator;

import org.junit.After;
import org.junit.Before;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * A test of the app: for each test, the stand-in server and the app driver, quiet, with a
 * fingerprint sensor and an enrolled finger.
 */
public abstract class AppTest {

    protected static final long WAIT = 20_000;
    protected AppDriver driver;

    @Before
    public void startApp() throws Exception {
        driver = new AppDriver(0, new PrintStream(OutputStream.nullOutputStream()));
        AppDriver.fingerprint(true, true);
    }

    @After
    public void stopApp() {
        driver.stop();
    }
}
