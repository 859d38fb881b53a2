package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.share.widget.ShareDialog;
import com.sybenex.authenticator.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's Facebook calls, made by an app that embeds it after NcFacebookSdk.initialize, on the
 * stand-in Facebook SDK: its screens are started for a result and their answers handed back.
 */
public class FacebookTest extends SdkTest {

    private static final int NOT_LOGGED_IN = NcError.Error.NOT_LOGGED_IN.getErrorCode();
    private static final int USER_CANCELED = NcError.Error.USER_CANCELED.getErrorCode();

    @Before
    public void initializeFacebook() {
        NcFacebookSdk.initialize(new String[] {"email", "user_friends"});
        // each test starts logged out of Facebook
        AccessToken.setCurrentAccessToken(null);
    }

    private NcResult loginFacebook() throws InterruptedException {
        return call(cb -> NcFacebookAuth.loginFacebook(driver.activity(), cb));
    }

    private String facebookToken() throws Exception {
        NcResult login = loginFacebook();
        assertOk(login);
        return login.getData().getString("facebook_access_token");
    }

    private String facebookUserId() throws Exception {
        return call(NcFacebookUser::getFacebookUserId).getData().getString("facebook_user_id");
    }

    private static int error(NcResult result) throws Exception {
        return result.getError().getInt("error");
    }

    /** loginFacebook asks the permissions set at initialise; the token and state calls give its token back. */
    @Test
    public void loginFacebookGivesTheTokenTheTokenAndStateCallsGiveBack() throws Exception {
        String token = facebookToken();

        assertEquals(List.of("public_profile", "email", "user_friends"), driver.outside().getStringArrayListExtra("permissions"));
        NcResult got = call(cb -> NcFacebookAuth.getFacebookAccessToken(driver.activity(), cb));
        assertEquals(token, got.getData().getString("facebook_access_token"));
        assertEquals(1, call(NcFacebookAuth::getFacebookLoginState).getData().getInt("result"));
    }

    /** revokeFacebookAllPermissions takes the permissions back and leaves no token. */
    @Test
    public void revokeFacebookAllPermissionsLeavesNoToken() throws Exception {
        facebookToken();

        assertTrue(call(NcFacebookAuth::revokeFacebookAllPermissions).isSucceed());
        assertEquals(0, call(NcFacebookAuth::getFacebookLoginState).getData().getInt("result"));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcFacebookAuth.getFacebookAccessToken(driver.activity(), cb))));
    }

    /**
     * linkFacebook logs in to Facebook and links that Facebook user to the platform account: a
     * later sign-in with Facebook as that user reaches the account, another Facebook user gets
     * another, and the user's friends find the account.
     */
    @Test
    public void linkFacebookLinksTheFacebookUserToTheAccount() throws Exception {
        String linker = server.gameAccountIdOf(login("linker@example.com"));

        NcResult linked = call(cb -> NcFacebookAuth.linkFacebook(driver.activity(), cb));

        assertOk(linked);
        String linkedUser = linked.getData().getString("facebook_user_id");
        assertEquals(linkedUser, facebookUserId());
        NcResult again = call(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "facebook", cb));
        assertEquals(linker, assertOk(again).getData().getString("game_account_id"));
        driver.answerNextOutside(new Intent().putExtra("user_id", "fb-user-friend"));
        NcResult other = call(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "facebook", cb));
        assertNotEquals(linker, assertOk(other).getData().getString("game_account_id"));
        server.setFacebookFriends("fb-user-friend", List.of(linkedUser));
        NcResult friends = call(cb -> NcFacebookFriend.getFacebookFriends(driver.activity(), 1, 10, cb));
        assertEquals(linker, friends.getData().getJSONArray("game_friends").getJSONObject(0).getString("game_account_id"));
    }

    /**
     * getFacebookFriends maps the Facebook friends of the user that getFacebookUserId gives to the
     * platform accounts that sign in with them, a page at a time.
     */
    @Test
    public void getFacebookFriendsGivesTheFriendsPlatformAccountsPaged() throws Exception {
        List<String> friendIds = new ArrayList<>();
        List<String> friendAccounts = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            driver.answerNextOutside(new Intent().putExtra("user_id", "fb-user-friend-" + i));
            NcResult signedIn = call(cb -> NcAuth.loginViaAuthProviderCode(driver.activity(), "facebook", cb));
            assertOk(signedIn);
            friendAccounts.add(signedIn.getData().getString("game_account_id"));
            friendIds.add(facebookUserId());
        }
        login("me@example.com");
        facebookToken();
        server.setFacebookFriends(facebookUserId(), List.of(friendIds.get(0), "fb-user-not-playing", friendIds.get(1)));

        NcResult second = call(cb -> NcFacebookFriend.getFacebookFriends(driver.activity(), 2, 1, cb));

        assertOk(second);
        assertEquals(2, second.getData().getInt("total_count"));
        JSONArray page = second.getData().getJSONArray("game_friends");
        assertEquals(1, page.length());
        assertEquals(friendAccounts.get(1), page.getJSONObject(0).getString("game_account_id"));
        assertEquals(friendIds.get(1), page.getJSONObject(0).getString("external_friend_user_alias"));
    }

    /** showFacebookFriendsForInvitation gives the request id and recipients the game-request screen sends back. */
    @Test
    public void showFacebookFriendsForInvitationGivesTheGameRequestScreensResult() throws Exception {
        login("inviter@example.com");
        facebookToken();
        driver.answerNextOutside(new Intent().putExtra("request", "request-7")
                .putStringArrayListExtra("to", new ArrayList<>(List.of("fb-user-a", "fb-user-b"))));

        NcResult invited = call(cb -> NcFacebookFriend.showFacebookFriendsForInvitation(driver.activity(), "app_non_users", cb));

        assertOk(invited);
        assertEquals("request-7", invited.getData().getString("request_id"));
        assertEquals("[\"fb-user-a\",\"fb-user-b\"]", invited.getData().getJSONArray("to").toString());
        assertEquals("APP_NON_USERS", driver.outside().getStringExtra("filters"));
        assertEquals(app.getString(R.string.ncmop_invite_title), driver.outside().getStringExtra("title"));
    }

    /** showFacebookShareLink shows the link in the share screen and gives the post id it sends back. */
    @Test
    public void showFacebookShareLinkGivesTheShareScreensPostId() throws Exception {
        facebookToken();
        driver.answerNextOutside(new Intent().putExtra("post_id", "post-42"));

        NcResult shared = call(cb -> NcFacebookShare.showFacebookShareLink(driver.activity(), "https://example.com/a", ShareDialog.Mode.FEED, cb));

        assertOk(shared);
        assertEquals("post-42", shared.getData().getString("post_id"));
        assertEquals("https://example.com/a", driver.outside().getStringExtra("link"));
        assertEquals("FEED", driver.outside().getStringExtra("mode"));
    }

    /** The app-event calls reach Facebook's app-event logger with what they are given. */
    @Test
    public void appEventsReachTheFacebookLogger() throws Exception {
        Activity activity = driver.activity();
        Bundle parameters = new Bundle();
        parameters.putString("level", "7");

        NcFacebookAppEventLogger.activateApp(activity);
        assertTrue(call(cb -> NcFacebookAppEventLogger.logEvent(activity, "level_up", 2.5, parameters, cb)).isSucceed());
        assertTrue(call(cb -> NcFacebookAppEventLogger.logPurchase(activity, 4.99, "EUR", null, cb)).isSucceed());
        NcFacebookAppEventLogger.deactivateApp(activity);
        // a refused event answers and reaches no logger
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(call(cb -> NcFacebookAppEventLogger.logEvent(activity, "", 1.0, null, cb))));

        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FacebookSDK.AppEvents")) {
            logged.add(item.msg);
        }
        assertEquals(List.of("activateApp fb-standin-app", "event level_up valueToSum=2.5 Bundle[{level=7}]",
                "purchase 4.99 EUR null", "deactivateApp fb-standin-app"), logged);
    }

    /** While not logged in to Facebook, the calls that need its token say so and open nothing. */
    @Test
    public void callsWhileNotLoggedInToFacebook() throws Exception {
        login("nobody@example.com");

        assertEquals(0, call(NcFacebookAuth::getFacebookLoginState).getData().getInt("result"));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcFacebookAuth.getFacebookAccessToken(driver.activity(), cb))));
        assertEquals(NOT_LOGGED_IN, error(call(NcFacebookUser::getFacebookUserId)));
        assertEquals(NOT_LOGGED_IN, error(call(NcFacebookAuth::revokeFacebookAllPermissions)));
        assertEquals(NOT_LOGGED_IN, error(call(cb -> NcFacebookShare.showFacebookShareLink(driver.activity(), "https://example.com/b", ShareDialog.Mode.AUTOMATIC, cb))));
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error(call(cb -> NcFacebookFriend.getFacebookFriends(driver.activity(), 1, 10, cb))));
        assertNull(driver.outside());
    }

    /** A login screen left without logging in cancels the login, and leaves no token. */
    @Test
    public void cancelledLogin() throws Exception {
        driver.answerNextOutside(Activity.RESULT_CANCELED, null);

        assertEquals(USER_CANCELED, error(loginFacebook()));
        assertEquals(0, call(NcFacebookAuth::getFacebookLoginState).getData().getInt("result"));
    }

    /** A share screen left without sharing cancels the share. */
    @Test
    public void cancelledShare() throws Exception {
        facebookToken();
        driver.answerNextOutside(Activity.RESULT_CANCELED, null);

        assertEquals(USER_CANCELED, error(call(cb -> NcFacebookShare.showFacebookShareLink(driver.activity(), "https://example.com/c", ShareDialog.Mode.WEB, cb))));
    }
}
