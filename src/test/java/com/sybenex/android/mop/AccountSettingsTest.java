package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.content.Intent;
import android.os.Bundle;

import com.sybenex.android.mop.simpleauth.account.AccountManagerHelper;
import com.sybenex.android.mop.simpleauth.account.NcAccountService;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebActivity;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebTrivetActivity;
import com.sybenex.authenticator.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Settings › Add account for the SDK's account type, as the system runs it: it binds
 * NcAccountService, asks its authenticator to add an account, starts the activity that answers
 * with, and hears the outcome through the response it handed over.
 */
public class AccountSettingsTest extends SdkTest {

    /** The system's side of the add-account request: what the authenticator answers. */
    static final class Response extends IAccountAuthenticatorResponse.Stub {
        Bundle result;
        int errorCode;

        @Override public void onResult(Bundle value) { result = value; }
        @Override public void onRequestContinued() { }
        @Override public void onError(int code, String message) { errorCode = code; }
    }

    private String accountType() {
        return app.getString(R.string.ncmop_sa_account_type);
    }

    /** Asks the service's authenticator to add an account and starts the activity it answers with. */
    private Response addAccount() throws Exception {
        // The system, which makes the call, holds the account manager's permission.
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        NcAccountService service = Robolectric.setupService(NcAccountService.class);
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        Response response = new Response();
        authenticator.addAccount(response, accountType(), null, null, new Bundle());
        Intent intent = response.result.getParcelable(AccountManager.KEY_INTENT);
        response.result = null;
        driver.activity().startActivity(intent);
        assertTrue(driver.runUntil(() -> driver.activity() instanceof NcSimpleAuthWebActivity && driver.page() != null, WAIT));
        return response;
    }

    /** Signing in on the page stores the account in AccountManager and answers Settings with it. */
    @Test
    public void addAccountStoresTheSignedInAccount() throws Exception {
        String userId = server.createUser("set@example.com", "pw");
        Response response = addAccount();

        driver.usePage(driver.page().replace("/login/signin?", "/login/signin/submit?login_name=set%40example.com&password=pw&"));

        assertTrue(driver.runUntil(() -> response.result != null, WAIT));
        assertEquals("set@example.com", response.result.getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(accountType(), response.result.getString(AccountManager.KEY_ACCOUNT_TYPE));
        Account[] accounts = AccountManager.get(app).getAccountsByType(accountType());
        assertEquals(1, accounts.length);
        assertEquals("set@example.com", accounts[0].name);
        assertEquals(userId, AccountManager.get(app).getUserData(accounts[0], AccountManagerHelper.USER_DATA_KEY_USER_ID));
        String session = new AccountManagerHelper(app).getToken(accounts[0]);
        assertTrue(server.isSessionActive(session));
        assertNull(NcAuth.getCurrentSession());
        assertTrue(driver.runUntil(() -> !(driver.activity() instanceof NcSimpleAuthWebTrivetActivity), WAIT));
    }

    /** Leaving the page stores nothing and tells Settings the request was cancelled. */
    @Test
    public void leavingThePageCancelsTheRequest() throws Exception {
        Response response = addAccount();

        driver.activity().onBackPressed();

        assertTrue(driver.runUntil(() -> response.errorCode != 0, WAIT));
        assertEquals(AccountManager.ERROR_CODE_CANCELED, response.errorCode);
        assertEquals(0, AccountManager.get(app).getAccountsByType(accountType()).length);
    }
}
