package com.sybenex.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sybenex.authenticator.common.AuthRecord;
import com.sybenex.authenticator.common.DatabaseHelper;
import com.sybenex.authenticator.ui.activity.HomeActivity;
import com.sybenex.authenticator.ui.activity.RegistrationAgreementActivity;
import com.sybenex.authenticator.ui.activity.RegistrationCompletionActivity;
import com.sybenex.authenticator.ui.activity.RegistrationIdentificationActivity;
import com.sybenex.authenticator.ui.activity.RegistrationLoginActivity;
import com.sybenex.authenticator.ui.activity.RegistrationStartActivity;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebActivity;
import com.sybenex.fido.client.FidoAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Registering an account from the home screen, through each way of logging in, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private static final long WAIT = 20_000;
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver(0, new PrintStream(OutputStream.nullOutputStream()));
        AppDriver.fingerprint(true, true);
        driver.launchToHome(true, WAIT);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private void on(Class<?> screen) throws InterruptedException {
        assertTrue("not on " + screen.getSimpleName() + " but " + driver.activity().getClass().getSimpleName(),
                driver.runUntil(() -> screen.isInstance(driver.activity()), WAIT));
    }

    /** Home, the start screen and the agreements, up to the login screen. */
    private void toLogin() throws InterruptedException {
        driver.toLogin(WAIT);
    }

    @Test
    public void registersThroughOwnLoginSmsAndFingerprint() throws Exception {
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);

        AuthRecord account = DatabaseHelper.INSTANCE.findAccount(userId);
        assertEquals("alice@example.com", account.getLoginName());
        assertFalse(driver.server.registeredKeyIds(userId).isEmpty());
        assertTrue(driver.runUntil(() -> !driver.server.devicesOf(userId).isEmpty(), WAIT));
    }
}
