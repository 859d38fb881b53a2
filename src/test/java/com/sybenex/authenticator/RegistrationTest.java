/*
 * Runs account registration and deletion from the home screen, which the @Before reaches with
 * launchToHome. The helpers chain together: ownLogin goes through toLogin and submits the sign-in
 * page by rewriting its URL, toIdentification adds the SMS step and returns the server's user id,
 * codeSent waits for the n-th code, and enterCode types and confirms a code. Web pages are driven
 * through usePage with changed URLs. Requests to outside apps are read through driver.outside and
 * answered ahead of time with answerNextOutside. Results are checked in the local database and in
 * the server's keys and devices.
 */
package com.sybenex.authenticator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.sybenex.authenticator.common.AuthRecord;
import com.sybenex.authenticator.common.DatabaseHelper;
import com.sybenex.authenticator.common.Extra;
import com.sybenex.authenticator.common.ProviderType;
import com.sybenex.authenticator.common.RequestCodes;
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
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebActivity;
import com.sybenex.fido.client.FidoAuthActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Registering an account from the home screen, through each way of logging in, against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTest {

    @Before
    public void toHome() throws Exception {
        driver.launchToHome(true, WAIT);
    }

    /**
     * On timeout the message names both classes, for example "not on HomeActivity but
     * WebViewActivity".
     */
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
        // registerOwnAccount runs the whole own-login registration and returns the user id that
        // the local and server checks below use.
        String userId = driver.registerOwnAccount("alice@example.com", WAIT);

        AuthRecord account = DatabaseHelper.INSTANCE.findAccount(userId);
        assertEquals("alice@example.com", account.getLoginName());
        assertFalse(driver.server.registeredKeyIds(userId).isEmpty());
        // Registered keys are read once, but the device list is polled until it holds an entry.
        assertTrue(driver.runUntil(() -> !driver.server.devicesOf(userId).isEmpty(), WAIT));
    }

    /** From home, logs in on the app's own login page (the account is made at its first sign-in). */
    private void ownLogin(String loginName) throws Exception {
        toLogin();
        driver.tapScreen("login_plaync_btn");
        driver.on(NcSimpleAuthWebActivity.class, WAIT);
        // The sign-in URL becomes its submit path with the encoded login name and password pw
        // inserted before the original query. For example, /login/signin?x=1 becomes
        // /login/signin/submit?login_name=alice%40example.com&password=pw&x=1.
        driver.usePage(driver.page().replace("/login/signin?", "/login/signin/submit?login_name="
                + URLEncoder.encode(loginName, StandardCharsets.UTF_8) + "&password=pw&"));
    }

    /** Logs in on the app's own login page, up to the SMS code sent; returns the user id. */
    private String toIdentification(String loginName) throws Exception {
        ownLogin(loginName);
        on(RegistrationIdentificationActivity.class);
        // The user id is looked up on the server by login name, only after the identification
        // screen shows.
        String userId = driver.server.userIdFor(loginName);
        codeSent(userId, 1);
        return userId;
    }

    /** Waits till the app has the session of the n-th code sent to the user. */
    private void codeSent(String userId, int n) throws InterruptedException {
        // The count must equal n exactly and no dialog may be open. A resend is therefore waited
        // for as count 2, and a code is never entered while a dialog is still up.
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
        // Only the ProviderType.APPLEID path stops on a web page first. Its authntoken URL is
        // rewritten to the submit path with a fixed account, which that provider's expected ending
        // matches in full.
        if (type == ProviderType.APPLEID) {
            on(NcActivity.class);
            driver.usePage(driver.page().replace("/authntoken?", "/authntoken/submit?account=bob%40icloud.example&"));
        }
        on(RegistrationIdentificationActivity.class);
        // The provider type, login name and user id come from the identification screen's
        // registration data; the user id then feeds codeSent.
        Extra.RegistrationData data = ((RegistrationIdentificationActivity) driver.activity()).getRegistrationData();
        assertEquals(type.getValue(), data.getProviderType());
        // The login name is the assertion message, so a mismatch shows the actual value.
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
        // Waits until the delete icon exists before tapping it by id.
        assertTrue(driver.runUntil(() -> driver.activity().findViewById(R.id.img_account_manage_delete) != null, WAIT));
        driver.tapScreen("img_account_manage_delete");
        dialogSays(R.string.dialog_account_delete_content);
        driver.tap("positive_btn");
        on(RegistrationIdentificationActivity.class);
        // Deleting needs a second SMS code, so the send count for this user is 2, counting the one
        // from registration.
        codeSent(userId, 2);
        enterCode(driver.server.lastSmsCode());
        dialogSays(R.string.dialog_account_delete_complete_content);
        // After the code, the account must be gone from the local database and its keys from the
        // server at once, while its devices are polled until none remain.
        assertNull(DatabaseHelper.INSTANCE.findAccount(userId));
        assertTrue(driver.server.registeredKeyIds(userId).isEmpty());
        assertTrue(driver.runUntil(() -> driver.server.devicesOf(userId).isEmpty(), WAIT));
        driver.tap("positive_btn");
        on(HomeActivity.class);
    }

    /** With no SMS check for the user, the web page confirms who it is: authenticator://backupauth. */
    @Test
    public void confirmsIdentityOnTheWebPage() throws Exception {
        // createUser returns the id passed to setBackupAuthLevel. With the level "none", the login
        // lands on WebViewActivity instead of the SMS screen.
        driver.server.setBackupAuthLevel(driver.server.createUser("carol@example.com", "pw"), "none");
        ownLogin("carol@example.com");
        on(WebViewActivity.class);
        driver.usePage(driver.page()); // the SSO page goes on to the identity check
        // The backup-auth URL is rewritten to its confirm path, and confirming must lead to
        // FidoAuthActivity.
        driver.usePage(driver.page().replace("/web/backup-auth?", "/web/backup-auth/confirm?"));
        on(FidoAuthActivity.class);
    }

    /**
     * The web page's other jobs: an alert (also one without a title), an intent: link and an
     * ext_browser link (outside apps), an inquiry picture from the gallery uploaded (also when the
     * screen was recreated while the gallery was open, and one the server finds too big), and close.
     */
    @Test
    public void doesTheWebPagesJobs() throws Exception {
        String base = driver.server.getBaseUrl();
        // Opened from home with the /web/cs URL, which the later checks expect to stay loaded
        // through the link handling and the recreate.
        WebViewActivity.Launcher.launch(driver.activity(), "Inquiry", base + "/web/cs");
        on(WebViewActivity.class);
        assertEquals(base + "/web/cs", driver.page());

        // The alert dialog must show the decoded content. The second alert has no title and must
        // still show.
        driver.openUrl("ncmop://alert?title=Notice&content=Hello%20there");
        assertTrue(driver.runUntil(() -> driver.dialogShows("Hello there"), WAIT));
        driver.tap("positive_btn");
        driver.openUrl("ncmop://alert?content=No%20title");
        assertTrue(driver.runUntil(() -> driver.dialogShows("No title"), WAIT));
        driver.tap("positive_btn");

        driver.openUrl("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;end");
        assertTrue(driver.runUntil(() -> driver.outside() != null, WAIT));
        assertEquals("zxing://scan/", driver.outside().getDataString());
        assertEquals("com.example.scanner", driver.outside().getPackage());
        // The ext_browser parameter is dropped before the link goes outside, so
        // ?ext_browser=yes&id=7 becomes ?id=7, and the WebView stays on /web/cs.
        driver.openUrl(base + "/web/notice?ext_browser=yes&id=7");
        assertTrue(driver.runUntil(() -> driver.outside().getDataString().equals(base + "/web/notice?id=7"), WAIT));
        assertEquals(base + "/web/cs", driver.page());

        // Fixed picture bytes that are later compared byte for byte with what the server received.
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        Uri picture = AppDriver.galleryPicture("shot.png", png);
        shadowOf(driver.activity().getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The uploadUrl goes as JSON inside the URL-encoded service_parameter and points at the
        // server's inquiry upload path. The link also sets the type, the size and the allowed
        // extensions.
        String finder = "ncmop://open_finder?type=image&service_type=inquiry&size=1048576&extensions=jpg,png&service_parameter="
                + URLEncoder.encode("{\"uploadUrl\":\"" + base + "/web/inquiry/upload\"}", StandardCharsets.UTF_8);
        // The answer is registered before openUrl, so the ACTION_PICK request gets back an intent
        // carrying the picture's URI.
        driver.answerNextOutside(new Intent().setData(picture));
        driver.openUrl(finder);
        // The upload counts as done when the app loads a javascript: URL calling
        // setUploadedFileInfo with JSON that names the file.
        assertTrue(driver.runUntil(() -> driver.page().startsWith("javascript:setUploadedFileInfo("), WAIT));
        assertEquals(Intent.ACTION_PICK, driver.outside().getAction());
        assertEquals("shot.png", driver.server.inquiryFileName());
        assertArrayEquals(png, driver.server.inquiryFile());
        assertTrue(driver.page(), driver.page().contains("\"file_name\":\"shot.png\""));

        // The earlier intent is kept so that the wait below can detect a new gallery request by
        // reference.
        Intent picked = driver.outside();
        // This gallery request is answered with a cancel. The picture is then delivered by hand to
        // the recreated activity as an OK result with requestCode inquiryGallery, and it must
        // still be uploaded.
        driver.answerNextOutside(Activity.RESULT_CANCELED, null);
        driver.openUrl(finder);
        assertTrue(driver.runUntil(() -> driver.outside() != picked, WAIT));
        driver.recreate();
        assertEquals(base + "/web/cs", driver.page());
        shadowOf(driver.activity()).callOnActivityResult(RequestCodes.inquiryGallery, Activity.RESULT_OK, new Intent().setData(picture));
        assertTrue(driver.runUntil(() -> driver.page().startsWith("javascript:setUploadedFileInfo("), WAIT));

        // With a 10-byte limit the server refuses the picture. The expected text is built from the
        // same string resource and arguments the app uses.
        driver.server.setInquiryMaxBytes(10);
        driver.answerNextOutside(new Intent().setData(picture));
        driver.openUrl(finder);
        String tooBig = driver.activity().getString(R.string.webview_inquiry_exceed_file_size, 1L, NcError.Error.INQUIRY_EXCEED_FILE_SIZE.getErrorCode());
        assertTrue(driver.runUntil(() -> driver.dialogShows(tooBig), WAIT));
        driver.tap("positive_btn");

        // The close link must end the WebView and return to the home screen.
        driver.openUrl("ncmop://close");
        on(HomeActivity.class);
    }

    @Test
    public void refusesWrongAndExpiredSmsCodes() throws Exception {
        String userId = toIdentification("alice@example.com");
        String code = driver.server.lastSmsCode();
        // Only the first digit changes: a leading 1 becomes 2 and any other digit becomes 1. So
        // 123456 gives 223456 and 456789 gives 156789, and the entered code never matches.
        enterCode((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        dialogSays(R.string.dialog_sms_code_unmatched_content);
        driver.tap("positive_btn");
        // With an expiry of 0, the resent code, waited for as the second send, must be refused as
        // expired.
        driver.server.setSmsExpirySeconds(0);
        driver.tapScreen("txt_resend_auth_sms_code");
        codeSent(userId, 2);
        enterCode(driver.server.lastSmsCode());
        dialogSays(R.string.dialog_sms_code_expired_content);
    }

    @Test
    public void restartsAtTheAgreementsWhenTooManyCodesAreSent() throws Exception {
        toIdentification("alice@example.com");
        // With a limit of 1 and one code already sent, the resend must show the limit dialog,
        // whose button goes back to the agreements screen.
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
        // The fingerprint manager's shadow fails the scan. After the dialog closes, the retry
        // screen must show while the server still holds no key for the user.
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
        // Five accounts are saved straight into the database. Clicking the list's last row must
        // then show the account-limit dialog.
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
