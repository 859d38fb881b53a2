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
        driver.tapScreen("btn_home_add_account");
        on(RegistrationStartActivity.class);
        driver.tapScreen("btn_add_account");
        on(RegistrationAgreementActivity.class);
        driver.tapScreen("chk_agreement_all");
        driver.tapScreen("btn_next");
        on(RegistrationLoginActivity.class);
    }

    @Test
    public void registersThroughOwnLoginSmsAndFingerprint() throws Exception {
        toLogin();
        driver.tapScreen("login_plaync_btn");
        on(NcSimpleAuthWebActivity.class);
        driver.usePage(driver.page().replace("/login/signin?", "/login/signin/submit?login_name=alice%40example.com&password=pw&"));
        on(RegistrationIdentificationActivity.class);
        String userId = driver.server.userIdFor("alice@example.com");
        assertTrue(driver.runUntil(() -> driver.server.lastSmsCode() != null, WAIT));
        driver.type("edit_sms_code", driver.server.lastSmsCode());
        driver.tapScreen("btn_confirm");
        on(FidoAuthActivity.class);
        driver.touchSensor();
        on(RegistrationCompletionActivity.class);

        AuthRecord account = DatabaseHelper.INSTANCE.findAccount(userId);
        assertEquals("alice@example.com", account.getLoginName());
        assertFalse(driver.server.registeredKeyIds(userId).isEmpty());
        assertTrue(driver.runUntil(() -> !driver.server.devicesOf(userId).isEmpty(), WAIT));
        driver.tapScreen("btn_confirm");
        on(HomeActivity.class);
    }
}
