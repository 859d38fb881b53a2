package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's Google Play Games calls, made by an app that embeds it after NcGoogleSdk.initialize, on
 * the stand-in Play services: the sign-in, achievement and leaderboard screens are theirs, started
 * for a result and answered; what the player unlocks, adds and scores is kept there and shown on
 * those screens.
 */
public class GoogleTest extends SdkTest {

    private static final int NOT_LOGGED_IN = NcError.Error.NOT_LOGGED_IN.getErrorCode();

    @Before
    public void initializeGoogle() throws Exception {
        NcGoogleSdk.initialize();
        // each test starts with no player signed in
        assertTrue(call(cb -> NcGoogleAuth.logoutGooglePlayGame(driver.activity(), cb)).isSucceed());
    }

    private NcResult loginGooglePlayGame() throws InterruptedException {
        return call(cb -> NcGoogleAuth.loginGooglePlayGame(driver.activity(), cb));
    }

    private void signIn() throws Exception {
        NcResult login = loginGooglePlayGame();
        assertOk(login);
    }

    private int loginState() throws Exception {
        return call(cb -> NcGoogleAuth.getGooglePlayGameLoginState(driver.activity(), cb)).getData().getInt("result");
    }

    private static int error(NcResult result) throws Exception {
        return result.getError().getInt("error");
    }

    /** loginGooglePlayGame shows the sign-in screen and gives a server auth code; the player is then signed in. */
    @Test
    public void loginGooglePlayGameSignsThePlayerIn() throws Exception {
        NcResult login = loginGooglePlayGame();

        assertOk(login);
        assertTrue(login.getData().getString("google_auth_code").startsWith("google-standin-"));
        assertEquals("com.google.android.gms.games.SIGN_IN", driver.outside().getAction());
        assertEquals(1, loginState());
    }

    /**
     * getGooglePlayGameAuthnToken gives a fresh server auth code as the authn token "code=..."; the
     * player's tokens all log in as one platform user.
     */
    @Test
    public void getGooglePlayGameAuthnTokenEncodesTheAuthCode() throws Exception {
        signIn();

        List<String> accounts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String token = assertOk(call(cb -> NcGoogleAuth.getGooglePlayGameAuthnToken(driver.activity(), cb))).getData().getString("authn_token");
            String decoded = new String(Base64.decode(token, Base64.NO_WRAP));
            assertTrue(decoded, decoded.startsWith("code=google-standin-"));
            accounts.add(assertOk(call(cb -> NcAuth.login(driver.activity(), token, "google", cb))).getData().getString("game_account_id"));
        }
        assertEquals(accounts.get(0), accounts.get(1));
    }

    /** logoutGooglePlayGame signs the player out: no login state and no token after it. */
    @Test
    public void logoutGooglePlayGameLeavesNoToken() throws Exception {
        signIn();

        assertTrue(call(cb -> NcGoogleAuth.logoutGooglePlayGame(driver.activity(), cb)).isSucceed());
        assertEquals(0, loginState());
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleAuth.getGooglePlayGameAuthnToken(driver.activity(), cb))));
    }

    /** unlockAchievement keeps the achievement unlocked, and showAchievements shows it. */
    @Test
    public void unlockAchievementIsShownOnTheAchievementsScreen() throws Exception {
        signIn();

        assertTrue(call(cb -> NcGoogleAchievement.unlockAchievement(driver.activity(), "ach-first-win", cb)).isSucceed());
        assertTrue(call(cb -> NcGoogleAchievement.showAchievements(driver.activity(), cb)).isSucceed());

        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", driver.outside().getAction());
        assertTrue(driver.outside().getStringArrayListExtra("unlocked").contains("ach-first-win"));
    }

    /** increaseStep adds the steps to the achievement's. */
    @Test
    public void increaseStepAddsUpTheSteps() throws Exception {
        signIn();

        assertTrue(call(cb -> NcGoogleAchievement.increaseStep(driver.activity(), "ach-ten-wins", 2, cb)).isSucceed());
        assertTrue(call(cb -> NcGoogleAchievement.increaseStep(driver.activity(), "ach-ten-wins", 3, cb)).isSucceed());
        call(cb -> NcGoogleAchievement.showAchievements(driver.activity(), cb));

        assertEquals(5, driver.outside().getBundleExtra("steps").getInt("ach-ten-wins"));
    }

    /** submitScore keeps the player's best score, and showLeaderboard shows that leaderboard with it. */
    @Test
    public void submitScoreIsShownOnTheLeaderboard() throws Exception {
        signIn();

        assertTrue(call(cb -> NcGoogleLeaderboard.submitScore(driver.activity(), "lb-weekly", 120, cb)).isSucceed());
        assertTrue(call(cb -> NcGoogleLeaderboard.submitScore(driver.activity(), "lb-weekly", 80, cb)).isSucceed());
        assertTrue(call(cb -> NcGoogleLeaderboard.showLeaderboard(driver.activity(), "lb-weekly", cb)).isSucceed());

        Intent shown = driver.outside();
        assertEquals("lb-weekly", shown.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        assertEquals(120, shown.getLongExtra("score", -1));
    }

    /** showLeaderboards shows the screen of all leaderboards and answers when it is closed. */
    @Test
    public void showLeaderboardsShowsAllLeaderboards() throws Exception {
        signIn();

        assertTrue(call(cb -> NcGoogleLeaderboard.showLeaderboards(driver.activity(), cb)).isSucceed());

        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", driver.outside().getAction());
    }

    /** While no player is signed in, the Play Games calls say so and show no screen. */
    @Test
    public void callsWhileNotLoggedInToPlayGames() throws Exception {
        Activity activity = driver.activity();

        assertEquals(0, loginState());
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleAuth.getGooglePlayGameAuthnToken(activity, cb))));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleAchievement.unlockAchievement(activity, "ach-x", cb))));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleAchievement.increaseStep(activity, "ach-x", 1, cb))));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleAchievement.showAchievements(activity, cb))));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleLeaderboard.submitScore(activity, "lb-x", 1, cb))));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleLeaderboard.showLeaderboard(activity, "lb-x", cb))));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcGoogleLeaderboard.showLeaderboards(activity, cb))));
        assertNull(driver.outside());
    }

    /** A sign-in screen left without signing in cancels the login; no player is signed in. */
    @Test
    public void cancelledLogin() throws Exception {
        driver.answerNextOutside(Activity.RESULT_CANCELED, null);

        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), error(loginGooglePlayGame()));
        assertEquals(0, loginState());
    }
}
