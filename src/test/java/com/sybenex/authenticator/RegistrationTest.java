package com.sybenex.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sybenex.authenticator.common.AuthRecord;
import com.sybenex.authenticator.common.DatabaseHelper;
import com.sybenex.authenticator.common.Extra;
import com.sybenex.authenticator.common.ProviderType;
import com.sybenex.authenticator.ui.activity.AccountManageActivity;
import com.sybenex.authenticator.ui.activity.HomeActivity;
import com.sybenex.authenticator.ui.activity.RegistrationAgreementActivity;
import com.sybenex.authenticator.ui.activity.RegistrationCompletionActivity;
import com.sybenex.authenticator.ui.activity.RegistrationFidoActivity;
import com.sybenex.authenticator.ui.activity.RegistrationIdentificationActivity;
import com.sybenex.authenticator.ui.activity.RegistrationLoginActivity;
import com.sybenex.authenticator.ui.activity.RegistrationStartActivity;
import com.sybenex.authenticator.ui.activity.WebViewActivity;
import com.sybenex.android.mop.NcActivity;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebActivity;
import com.sybenex.fido.client.FidoAuthActivity;

import android.hardware.fingerprint.FingerprintManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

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

    /** From home, logs in on the app's own login page (the account is made at its first sign-in). */
    private void ownLogin(String loginName) throws Exception {
        toLogin();
        driver.tapScreen("login_plaync_btn");
        driver.on(NcSimpleAuthWebActivity.class, WAIT);
        driver.usePage(driver.page().replace("/login/signin?", "/login/signin/submit?login_name="
                + URLEncoder.encode(loginName, StandardCharsets.UTF_8) + "&password=pw&"));
    }

    /** Logs in on the app's own login page, up to the SMS code sent; returns the user id. */
    private String toIdentification(String loginName) throws Exception {
        ownLogin(loginName);
        on(RegistrationIdentificationActivity.class);
        String userId = driver.server.userIdFor(loginName);
        codeSent(userId, 1);
        return userId;
    }

    /** Waits till the app has the session of the n-th code sent to the user. */
    private void codeSent(String userId, int n) throws InterruptedException {
        assertTrue(driver.runUntil(() -> driver.server.smsSendCount(userId) == n && driver.dialog() == null, WAIT));
    }

    private void enterCode(String code) {
        driver.type("edit_sms_code", code);
        driver.tapScreen("btn_confirm");
    }

    private void dialogSays(int text) throws InterruptedException {
        assertTrue(driver.runUntil(() -> driver.dialogShows(text), WAIT));
    }

    /** A provider's login, up to the SMS sent to the user it logged in. */
    private void registersThrough(String button, ProviderType type, String loginNameEnd) throws Exception {
        toLogin();
        driver.tapScreen(button);
        if (type == ProviderType.APPLEID) {
            on(NcActivity.class);
            driver.usePage(driver.page().replace("/authntoken?", "/authntoken/submit?account=bob%40icloud.example&"));
        }
        on(RegistrationIdentificationActivity.class);
        Extra.RegistrationData data = ((RegistrationIdentificationActivity) driver.activity()).getRegistrationData();
        assertEquals(type.getValue(), data.getProviderType());
        assertTrue(data.getLoginName(), data.getLoginName().endsWith(loginNameEnd));
        codeSent(data.getUserId(), 1);
    }

    @Test
    public void registersThroughFacebook() throws Exception {
        registersThrough("login_facebook_btn", ProviderType.FACEBOOK, "@facebook.standin");
    }

    @Test
    public void registersThroughGoogle() throws Exception {
        registersThrough("login_google_btn", ProviderType.GOOGLE, "@gmail.standin");
    }

    @Test
    public void registersThroughAppleId() throws Exception {
        registersThrough("login_appleid_btn", ProviderType.APPLEID, "bob@icloud.example");
    }

    @Test
    public void deletesAnAccount() throws Exception {
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);
        driver.tapScreen("btn_home_manage");
        on(AccountManageActivity.class);
        assertTrue(driver.runUntil(() -> driver.activity().findViewById(R.id.img_account_manage_delete) != null, WAIT));
        driver.tapScreen("img_account_manage_delete");
        dialogSays(R.string.dialog_account_delete_content);
        driver.tap("positive_btn");
        on(RegistrationIdentificationActivity.class);
        codeSent(userId, 2);
        enterCode(driver.server.lastSmsCode());
        dialogSays(R.string.dialog_account_delete_complete_content);
        assertNull(DatabaseHelper.INSTANCE.findAccount(userId));
        assertTrue(driver.server.registeredKeyIds(userId).isEmpty());
        assertTrue(driver.runUntil(() -> driver.server.devicesOf(userId).isEmpty(), WAIT));
        driver.tap("positive_btn");
        on(HomeActivity.class);
    }

    /** With no SMS check for the user, the web page confirms who it is: authenticator://backupauth. */
    @Test
    public void confirmsIdentityOnTheWebPage() throws Exception {
        driver.server.setBackupAuthLevel(driver.server.createUser("carol@example.com", "pw"), "none");
        ownLogin("carol@example.com");
        on(WebViewActivity.class);
        driver.usePage(driver.page()); // the SSO page goes on to the identity check
        driver.usePage(driver.page().replace("/web/backup-auth?", "/web/backup-auth/confirm?"));
        on(FidoAuthActivity.class);
    }

    @Test
    public void refusesWrongAndExpiredSmsCodes() throws Exception {
        String userId = toIdentification("alice@example.com");
        String code = driver.server.lastSmsCode();
        enterCode((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        dialogSays(R.string.dialog_sms_code_unmatched_content);
        driver.tap("positive_btn");
        driver.server.setSmsExpirySeconds(0);
        driver.tapScreen("txt_resend_auth_sms_code");
        codeSent(userId, 2);
        enterCode(driver.server.lastSmsCode());
        dialogSays(R.string.dialog_sms_code_expired_content);
    }

    @Test
    public void restartsAtTheAgreementsWhenTooManyCodesAreSent() throws Exception {
        toIdentification("alice@example.com");
        driver.server.setSmsSendLimit(1);
        driver.tapScreen("txt_resend_auth_sms_code");
        dialogSays(R.string.dialog_sms_limit_exceed_content);
        driver.tap("positive_btn");
        on(RegistrationAgreementActivity.class);
    }

    @Test
    public void retriesTheFingerprintAfterAFailure() throws Exception {
        String userId = toIdentification("alice@example.com");
        enterCode(driver.server.lastSmsCode());
        on(FidoAuthActivity.class);
        ShadowFingerprintManager sensor = Shadow.extract(driver.activity().getSystemService(FingerprintManager.class));
        sensor.authenticationFails();
        dialogSays(R.string.sybenex_fido_fingerprint_fail);
        driver.tap("close_button");
        on(RegistrationFidoActivity.class);
        assertTrue(driver.server.registeredKeyIds(userId).isEmpty());
        driver.tapScreen("btn_retry");
        on(FidoAuthActivity.class);
        driver.touchSensor();
        on(RegistrationCompletionActivity.class);
    }

    @Test
    public void refusesASixthAccount() throws Exception {
        for (int i = 0; i < 5; i++) {
            DatabaseHelper.INSTANCE.saveObject(new AuthRecord("user" + i, "user" + i + "@example.com", "s", 1));
        }
        driver.tapScreen("btn_home_manage");
        on(AccountManageActivity.class);
        ListView list = driver.activity().findViewById(R.id.list_account);
        list.getAdapter().getView(list.getCount() - 1, null, list).performClick();
        dialogSays(R.string.dialog_account_limit_exceed_content);
    }
}
