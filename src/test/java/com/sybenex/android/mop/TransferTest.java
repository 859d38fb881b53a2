package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;

/**
 * Moving the game account to another account with NcAuth: a transfer code made on one account and
 * used on another, and a move to an account the app logs in to for it; and the SMS opt-in that
 * AuthManager sends.
 */
public class TransferTest extends SdkTest {


    /** getGameAccountIdMovableState: a user holding a game account may move it. */
    @Test
    public void aGameAccountIsMovable() throws Exception {
        login("mo@example.com");

        NcResult state = call(NcAuth::getGameAccountIdMovableState);

        assertOk(state);
        assertEquals(1, state.getData().getInt("result"));
    }

    /**
     * createTransferCode on one account; on another, getGameAccountInfoByTransferCode tells whose
     * game account the code moves and moveGameAccountIdByTransferCode moves it there.
     */
    @Test
    public void transferCodeMovesTheGameAccountToAnotherAccount() throws Exception {
        String from = login("old@example.com");
        String gameAccount = server.gameAccountIdOf(from);
        NcResult code = call(NcAuth::createTransferCode);
        assertOk(code);
        String transferCode = code.getData().getString("transfer_code");
        assertOk(call(NcAuth::logout));
        String to = login("new@example.com");

        NcResult info = call(cb -> NcAuth.getGameAccountInfoByTransferCode(transferCode, cb));
        assertOk(info);
        assertEquals(gameAccount, info.getData().getString("game_account_id"));
        assertEquals("old@example.com", info.getData().getString("login_name"));

        NcResult moved = call(cb -> NcAuth.moveGameAccountIdByTransferCode(transferCode, cb));
        assertOk(moved);
        assertEquals(gameAccount, moved.getData().getString("game_account_id"));
        assertEquals(gameAccount, NcUser.getGameAccountId());
        assertEquals(to, server.userOfGameAccount(gameAccount));
        assertNull(server.gameAccountIdOf(from));

        assertEquals(3301, call(cb -> NcAuth.moveGameAccountIdByTransferCode(transferCode, cb)).getError().getInt("error"));
    }

    /**
     * loginForTransferAccount logs in to the target account (a guest here) without leaving the
     * current one; transferAccount then moves the current game account there and the app goes on
     * as the target account holding it.
     */
    @Test
    public void loginForTransferAccountThenTransferAccountMovesToTheTarget() throws Exception {
        String from = login("cur@example.com");
        String gameAccount = server.gameAccountIdOf(from);

        NcResult target = call(cb -> NcAuth.loginForTransferAccount(driver.activity(), "guest", cb));
        assertOk(target);
        String targetGameAccount = target.getData().getString("game_account_id");
        assertNotEquals(gameAccount, targetGameAccount);
        assertEquals(from, NcUser.getUserId());
        String guest = server.userOfGameAccount(targetGameAccount);

        assertOk(call(cb -> NcAuth.transferAccount(targetGameAccount, cb)));

        assertEquals(guest, NcUser.getUserId());
        assertEquals(gameAccount, NcUser.getGameAccountId());
        assertEquals(guest, server.userOfGameAccount(gameAccount));
        assertNull(server.gameAccountIdOf(from));
    }

    /** transferAccount to an account no loginForTransferAccount made gives SESSION_NOT_CREATED. */
    @Test
    public void transferAccountNeedsTheTargetsSession() throws Exception {
        login("lone@example.com");
        int before = server.received().size();

        NcResult result = call(cb -> NcAuth.transferAccount("SOME-GAME-ACCOUNT", cb));

        assertEquals(NcError.Error.SESSION_NOT_CREATED.getErrorCode(), result.getError().getInt("error"));
        assertEquals(before, server.received().size());
    }

    /**
     * The SMS opt-in that AuthManager sends (putSmsAgreement: private, and called by nothing, so
     * reached by reflection) reaches the user's contacts on the server.
     */
    @Test
    public void smsOptInReachesTheUsersContacts() throws Exception {
        String userId = login("optin@example.com");
        Method put = AuthManager.class.getDeclaredMethod("putSmsAgreement", boolean.class, String.class, MetaData.class);
        put.setAccessible(true);

        put.invoke(AuthManager.get(), true, "+821012345678", null);

        assertTrue(driver.runUntil(() -> server.smsOptInOf(userId) != null, WAIT));
        JSONObject optIn = new JSONObject(server.smsOptInOf(userId));
        assertEquals("+821012345678", optIn.getString("mobile_phone_number"));
        assertEquals(1, optIn.getInt("opt_in_sms"));
    }
}
