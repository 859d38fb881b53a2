package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The session an app holds through NcAuth: verifying it, ending it, an authn token for another
 * app, the web logout it hears of, and a session the server has expired or forgotten.
 */
public class AuthSessionTest extends SdkTest {

    private static String session() {
        return NcAuth.getCurrentSession().optString("session");
    }

    /** verifySession: the server's account of the session, its ids kept. */
    @Test
    public void verifySessionGivesTheSessionsUser() throws Exception {
        String userId = login("vic@example.com");

        NcResult result = call(NcAuth::verifySession);

        assertTrue(result.isSucceed());
        assertEquals(server.gameAccountIdOf(userId), result.getData().getString("game_account_id"));
        assertEquals("vic@example.com", result.getData().getString("login_name"));
        assertEquals(userId, NcUser.getUserId());
    }

    /** logout ends the session on the server and drops it and the user's ids here. */
    @Test
    public void logoutEndsTheSession() throws Exception {
        login("lou@example.com");
        String session = session();

        assertTrue(call(NcAuth::logout).isSucceed());

        assertFalse(server.isSessionActive(session));
        assertNull(NcAuth.getCurrentSession());
        assertNull(NcUser.getUserId());
        assertNull(NcUser.getGameAccountId());
    }

    /** logoutAll ends the platform session; no provider module is initialised here. */
    @Test
    public void logoutAllEndsTheSession() throws Exception {
        login("al@example.com");
        String session = session();

        assertTrue(call(cb -> NcAuth.logoutAll(driver.activity(), cb)).isSucceed());

        assertFalse(server.isSessionActive(session));
        assertNull(NcAuth.getCurrentSession());
    }

    /** getAuthnToken: a token for another app, with which that app logs the same user in. */
    @Test
    public void authnTokenForAnotherAppLogsTheUserIn() throws Exception {
        String userId = login("ada@example.com");

        NcResult token = call(cb -> NcAuth.getAuthnToken("other-app", cb));
        assertTrue(token.isSucceed());
        assertTrue(server.lastJwtPayload().contains("\"app_id\":\"other-app\""));

        assertTrue(call(NcAuth::logout).isSucceed());
        assertTrue(call(cb -> NcAuth.login(driver.activity(), token.getData().optString("authn_token"), "plaync", cb)).isSucceed());
        assertEquals(userId, NcUser.getUserId());
    }

    /**
     * A logout on a web page of the SDK's web view (ncmop://logout) ends the SDK's session and
     * calls the app's web-logout callback, every time until it is unregistered.
     */
    @Test
    public void webLogoutCallsTheRegisteredCallback() throws Exception {
        List<NcResult> heard = new ArrayList<>();
        NcAuth.registerWebLogoutCallback(heard::add);
        for (int i = 1; i <= 2; i++) {
            login("wes" + i + "@example.com");
            String session = session();
            NcPlatformSdk.openWebView(driver.activity(), server.getBaseUrl() + "/web/account", true);
            sdkPage();

            driver.openUrl("ncmop://logout");

            int count = i;
            assertTrue(driver.runUntil(() -> heard.size() == count, WAIT));
            assertTrue(heard.get(i - 1).isSucceed());
            assertFalse(server.isSessionActive(session));
            assertNull(NcAuth.getCurrentSession());
            driver.activity().onBackPressed();
            assertTrue(driver.runUntil(() -> !(driver.activity() instanceof NcActivity), WAIT));
        }

        NcAuth.unregisterWebLogoutCallback();
        login("wes3@example.com");
        NcPlatformSdk.openWebView(driver.activity(), server.getBaseUrl() + "/web/account", false);
        sdkPage();
        driver.openUrl("ncmop://logout");
        assertTrue(driver.runUntil(() -> NcAuth.getCurrentSession() == null, WAIT));
        assertEquals(2, heard.size());
    }

    /** An expired session is refreshed with its secret and the call is made again with the new one. */
    @Test
    public void expiredSessionIsRefreshedAndTheCallReplayed() throws Exception {
        String userId = login("rex@example.com");
        String expired = session();
        server.expireSession(expired);

        NcResult result = call(NcAuth::verifySession);

        assertOk(result);
        assertNotEquals(expired, session());
        assertTrue(server.isSessionActive(session()));
        assertEquals(userId, NcUser.getUserId());
    }

    /**
     * A session the server no longer knows fails the call with its error and is dropped, so the
     * next call gives INVALID_SESSION without asking the server.
     */
    @Test
    public void sessionTheServerForgotIsDroppedAndThenInvalid() throws Exception {
        login("ivy@example.com");
        server.endSession(session());

        assertEquals(3101, call(NcAuth::verifySession).getError().getInt("error"));
        assertNull(NcAuth.getCurrentSession());

        int before = server.received().size();
        NcResult next = call(NcAuth::verifySession);
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), next.getError().getInt("error"));
        assertEquals(before, server.received().size());
    }

    /** An expired session whose refresh the server refuses fails the call with the refresh's error. */
    @Test
    public void expiredSessionWhoseRefreshIsRefusedFailsTheCall() throws Exception {
        login("eve@example.com");
        server.expireSession(session());
        NcPreference.putSessionSecret("not-the-secret");

        assertEquals(3101, call(NcAuth::verifySession).getError().getInt("error"));
        assertTrue(server.received().contains("POST /sessions/v1.0/session;refresh"));
    }
}
