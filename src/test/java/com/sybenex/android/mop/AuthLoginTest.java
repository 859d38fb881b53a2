package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/**
 * NcAuth's logins as an app that embeds the SDK makes them: with an authn token, as a guest, on
 * the SDK's own login page and on the third-party page, and the sign-up a login may need.
 */
public class AuthLoginTest extends SdkTest {


    private long received(String request) {
        return server.received().stream().filter(request::equals).count();
    }

    /** The login's session is the SDK's current one and is live on the server. */
    private void assertLoggedInAs(String userId) {
        assertEquals(userId, NcUser.getUserId());
        assertEquals(server.gameAccountIdOf(userId), NcUser.getGameAccountId());
        assertTrue(server.isSessionActive(NcAuth.getCurrentSession().optString("session")));
    }

    /** login: the server's login session is finished and the user's ids and session are kept. */
    @Test
    public void loginWithAnAuthnTokenKeepsTheUsersSession() throws Exception {
        String userId = server.createUser("ann@example.com", "pw");

        NcResult result = call(cb -> NcAuth.login(driver.activity(), server.issueAuthnToken(userId), "plaync", cb));

        assertOk(result);
        assertEquals(server.gameAccountIdOf(userId), result.getData().getString("game_account_id"));
        assertEquals("ann@example.com", result.getData().getString("login_name"));
        assertLoggedInAs(userId);
        assertEquals("plaync", NcAuth.getLastLoggedInAuthProviderCode());
    }

    /** tokenLogin: the same login for a token of the platform's own accounts. */
    @Test
    public void tokenLoginLogsInWithThePlatformsToken() throws Exception {
        String userId = server.createUser("tom@example.com", "pw");

        assertOk(call(cb -> NcAuth.tokenLogin(driver.activity(), server.issueAuthnToken(userId), cb)));

        assertLoggedInAs(userId);
    }

    /** A token the server does not know (here one already used) fails with its error. */
    @Test
    public void aUsedTokenIsRefused() throws Exception {
        String userId = server.createUser("uma@example.com", "pw");
        String token = server.issueAuthnToken(userId);
        assertOk(call(cb -> NcAuth.tokenLogin(driver.activity(), token, cb)));
        assertOk(call(NcAuth::logout));

        NcResult again = call(cb -> NcAuth.tokenLogin(driver.activity(), token, cb));

        assertEquals(3303, again.getError().getInt("error"));
        assertNull(NcAuth.getCurrentSession());
    }

    /**
     * A user who owes the sign-up: the login opens the sign-up page of its signup_session, and the
     * page's ncmop://sign-up with a login_token logs in.
     */
    @Test
    public void loginOfAUserWhoOwesTheSignUpGoesThroughTheSignUpPage() throws Exception {
        String userId = server.createUser("sam@example.com", "pw");
        server.setSignUp(userId, "web");

        AtomicReference<NcResult> result = begin(cb -> NcAuth.login(driver.activity(), server.issueAuthnToken(userId), "plaync", cb));
        String page = sdkPage();
        assertTrue(page, page.startsWith(server.getBaseUrl() + "/web/signup/signup/proc?from=msdk&signup_session=su-"));
        assertTrue(page, page.endsWith("&signup_return_url=ncmop%3A%2F%2Fsign-up"));
        driver.usePage(page.replace("/signup/proc?", "/signup/proc/submit?agree=yes&"));

        assertOk(await(result));
        assertLoggedInAs(userId);
        assertTrue(driver.runUntil(() -> !(driver.activity() instanceof NcActivity), WAIT));
    }

    /**
     * A user who owes the market policies: the login's finish answers the policy step, the SDK
     * agrees to them on the policy_session (PUT .../market_policies) and finishes the login.
     */
    @Test
    public void loginOfAUserWhoOwesTheMarketPoliciesAgreesToThemAndGoesOn() throws Exception {
        String userId = server.createUser("mia@example.com", "pw");
        server.setSignUp(userId, "market");

        assertOk(call(cb -> NcAuth.login(driver.activity(), server.issueAuthnToken(userId), "plaync", cb)));

        assertLoggedInAs(userId);
        assertTrue(server.received().stream().anyMatch(r -> r.matches("PUT /users/v1.0/agreements/su-\\w+/market_policies")));
        assertEquals(2, server.received().stream().filter("POST /sessions/v1.0/login_session;finish"::equals).count());
    }

    /** Leaving the sign-up page stops the login with USER_CANCELED. */
    @Test
    public void leavingTheSignUpPageCancelsTheLogin() throws Exception {
        String userId = server.createUser("sid@example.com", "pw");
        server.setSignUp(userId, "web");
        AtomicReference<NcResult> result = begin(cb -> NcAuth.login(driver.activity(), server.issueAuthnToken(userId), "plaync", cb));
        sdkPage();

        driver.activity().onBackPressed();

        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(result).getError().getInt("error"));
        assertNull(NcAuth.getCurrentSession());
    }

    /** The simple-auth login screen, recreated as on a rotation, keeps the login open: no answer yet. */
    @Test
    public void simpleAuthLoginViewOutlivesARecreation() throws Exception {
        AtomicReference<NcResult> result = begin(cb -> SimpleAuthManager.get().showLoginView(driver.activity(), cb, MetaData.get()));
        assertTrue(driver.runUntil(() -> driver.activity() instanceof com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthLoginActivity, WAIT));

        driver.activity().recreate();

        assertFalse(driver.runUntil(() -> result.get() != null, 2_000));
    }

    /**
     * A guest login asks the server for a guest token once, keeps it, and logs in with it again
     * later as the same guest; removeGuestToken forgets it, so the next guest is a new one.
     */
    @Test
    public void guestTokenIsKeptAndReusedUntilRemoved() throws Exception {
        assertOk(call(cb -> NcAuth.loginViaAuthProviderCode(null, "guest", cb)));
        String guest = NcUser.getUserId();
        String token = NcPreference.getGuestToken();
        assertNotNull(token);
        assertOk(call(NcAuth::logout));

        assertOk(call(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "guest", cb)));
        assertEquals(guest, NcUser.getUserId());
        assertEquals(1, received("POST /sessions/v1.0/guest_token"));
        assertEquals("guest", NcAuth.getLastLoggedInAuthProviderCode());

        assertTrue(NcAuth.removeGuestToken());
        assertOk(call(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "guest", cb)));
        assertNotEquals(guest, NcUser.getUserId());
        assertNotEquals(token, NcPreference.getGuestToken());
        assertEquals(2, received("POST /sessions/v1.0/guest_token"));
    }

    /** A guest token the server no longer knows fails the login and is deleted. */
    @Test
    public void guestTokenTheServerRefusesIsDeleted() throws Exception {
        assertOk(call(cb -> NcAuth.loginViaAuthProviderCode(null, "guest", cb)));
        String guest = NcUser.getUserId();
        assertOk(call(NcAuth::logout));
        server.deleteGuest(guest);

        NcResult refused = call(cb -> NcAuth.loginViaAuthProviderCode(null, "guest", cb));

        assertEquals(3002, refused.getError().getInt("error"));
        assertNull(NcPreference.getGuestToken());
        assertNull(NcAuth.getCurrentSession());
    }

    /**
     * The SDK's own login page: signing in there ends on ncmop://login_token with an authn token,
     * which logs in.
     */
    @Test
    public void playncLoginGoesThroughTheSdksLoginPage() throws Exception {
        String userId = server.createUser("pat@example.com", "pw");

        AtomicReference<NcResult> result = begin(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "plaync", cb));
        String page = sdkPage();
        assertTrue(page, page.startsWith(server.getBaseUrl() + "/web/login/signin?app_id=" + NcPlatformSdk.getAppId()));
        assertTrue(page, page.contains("&return_url=ncmop%3A%2F%2Flogin_token&hide_external_login_button=true"));
        driver.usePage(page.replace("/login/signin?", "/login/signin/submit?login_name=pat%40example.com&password=pw&"));

        assertOk(await(result));
        assertLoggedInAs(userId);
    }

    /**
     * Twitter and Line sign in on the third-party page, whose ncmop://nc_authn_token logs in as
     * the account of that provider.
     */
    @Test
    public void twitterAndLineLogInThroughTheThirdPartyPage() throws Exception {
        for (String provider : new String[] {"twitter", "line"}) {
            AtomicReference<NcResult> result = begin(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), provider, cb));
            String page = sdkPage();
            assertTrue(page, page.startsWith(server.getBaseUrl() + "/web/thirdparty/" + provider + "/login/authntoken?"));
            driver.usePage(page.replace("/login/authntoken?", "/login/authntoken/submit?account=kim%40" + provider + ".example&"));

            NcResult login = await(result);
            assertOk(login);
            assertEquals("kim@" + provider + ".example", login.getData().getString("login_name"));
            assertEquals(provider, NcAuth.getLastLoggedInAuthProviderCode());
            assertTrue(driver.runUntil(() -> !(driver.activity() instanceof NcActivity), WAIT));
        }
    }

    /**
     * loginAuthProvider only fetches the provider's authn token (here on the Line page): no
     * session is made until the app logs in with it.
     */
    @Test
    public void loginAuthProviderGivesTheProvidersTokenWithoutLoggingIn() throws Exception {
        AtomicReference<NcResult> result = begin(cb -> NcAuth.loginAuthProvider(driver.activity(), "line", cb));
        driver.usePage(sdkPage().replace("/login/authntoken?", "/login/authntoken/submit?account=lee%40line.example&"));

        NcResult token = await(result);
        assertOk(token);
        assertNull(NcAuth.getCurrentSession());

        NcResult login = call(cb -> NcAuth.login(driver.activity(), token.getData().optString("authn_token"), "line", cb));
        assertOk(login);
        assertEquals("lee@line.example", login.getData().getString("login_name"));
    }

    /** An empty required argument is refused with INVALID_PARAMETER before any request. */
    @Test
    public void emptyRequiredArgumentsAreRefused() throws Exception {
        int before = server.received().size();
        JSONObject[] errors = {
                call(cb -> NcAuth.login(driver.activity(), "", "plaync", cb)).getError(),
                call(cb -> NcAuth.getAuthnToken("", cb)).getError(),
                call(cb -> NcAuth.transferAccount("", cb)).getError(),
                call(cb -> NcAuth.loginViaAuthProviderCode(null, "plaync", cb)).getError(),
                call(cb -> NcUser.getAccountsByGameCode("", cb)).getError(),
        };

        for (JSONObject error : errors) {
            assertEquals(String.valueOf(error), NcError.Error.INVALID_PARAMETER.getErrorCode(), error.getInt("error"));
        }
        assertEquals(before, server.received().size());
        assertFalse(NcAuth.getCurrentSession() != null);
    }
}
