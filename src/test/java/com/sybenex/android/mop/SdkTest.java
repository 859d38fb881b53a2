package com.sybenex.android.mop;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sybenex.authenticator.AppDriver;
import com.sybenex.authenticator.R;
import com.sybenex.standin.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * A test of the SDK as an app that embeds it calls it: a plain application and activity of the
 * host, the SDK initialised with the app's settings and configured from the stand-in server, and
 * each call's callback awaited while the host runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SdkTest {

    protected static final long WAIT = 20_000;
    protected static final String VERSION = "1.0.0";
    protected AppDriver driver;
    protected StandInServer server;
    protected Application app;

    @Before
    public void startSdk() throws Exception {
        driver = new AppDriver(0, new PrintStream(OutputStream.nullOutputStream()));
        server = driver.server;
        app = RuntimeEnvironment.getApplication();
        NcPlatformSdk.initialize(app, app.getString(R.string.settings_app_id),
                app.getString(R.string.settings_app_signature), VERSION);
        NcConfiguration.setConfigurationServerUrl(server.getBaseUrl());
        driver.host();
        assertOk(call(cb -> NcConfiguration.getConfiguration(VERSION, null, cb)));
    }

    @After
    public void stopSdk() {
        driver.stop();
    }

    /** Fails with the result's error unless the call succeeded; gives the result. */
    protected static NcResult assertOk(NcResult result) {
        assertTrue(String.valueOf(result.getError()), result.isSucceed());
        return result;
    }

    /** Makes the SDK call with a callback and runs the host until it answers; gives the answer. */
    protected NcResult call(Consumer<NcCallback> sdkCall) throws InterruptedException {
        return await(begin(sdkCall));
    }

    /** Makes the SDK call with a callback; the answer comes into the holder given back. */
    protected AtomicReference<NcResult> begin(Consumer<NcCallback> sdkCall) {
        AtomicReference<NcResult> result = new AtomicReference<>();
        sdkCall.accept(result::set);
        return result;
    }

    /** Runs the host until the call begun answers; gives the answer. */
    protected NcResult await(AtomicReference<NcResult> result) throws InterruptedException {
        if (!driver.runUntil(() -> result.get() != null, WAIT)) {
            throw new AssertionError("no answer");
        }
        return result.get();
    }

    /** Runs the host until the SDK's web view screen shows a page; gives the page's URL. */
    protected String sdkPage() throws InterruptedException {
        assertTrue("no SDK web page", driver.runUntil(() -> driver.activity() instanceof NcActivity && driver.page() != null, WAIT));
        return driver.page();
    }

    /** Makes an NC user on the stand-in and logs it in with NcAuth.login; gives its user id. */
    protected String login(String loginName) throws InterruptedException {
        String userId = server.createUser(loginName, "pw");
        assertOk(call(cb -> NcAuth.login(driver.activity(), server.issueAuthnToken(userId), "plaync", cb)));
        return userId;
    }
}
