package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A login whose server answers that the user must first sign up to the terms (next_step "signup"
 * with a policy_session), where the sign-up needs a guardian's consent: GuardianDialog runs, and
 * the login goes on or stops as the dialog ends.
 */
public class GuardianTest extends SdkTest {

    /** Logs in a user who owes the sign-up, of the age given; gives the login's answer holder. */
    private AtomicReference<NcResult> loginOwingSignUp(String loginName, int age) throws InterruptedException {
        String userId = server.createUser(loginName, "pw");
        server.setSignUp(userId, "policy");
        server.setAge(userId, age);
        AtomicReference<NcResult> result = begin(cb -> NcAuth.login(driver.activity(), server.issueAuthnToken(userId), "plaync", cb));
        assertTrue(driver.runUntil(() -> driver.dialogHas("btn_guardian_under_age"), WAIT));
        return result;
    }

    /** Under the age limit: has the guardian's email sent a code, and waits for it. */
    private void sendGuardianEmail(String email) throws InterruptedException {
        driver.tap("btn_guardian_under_age");
        type("ed_guardian_email", email);
        driver.tap("btn_guardian_send_email");
        assertTrue(driver.runUntil(() -> server.lastGuardianCode() != null, WAIT));
    }

    private void type(String idName, String text) {
        ((TextView) driver.dialog().findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()))).setText(text);
    }

    /**
     * Under the age limit: the guardian's email gets a code, which confirmed gives the consent;
     * the sign-up then takes it and the login goes on.
     */
    @Test
    public void guardiansEmailConsentLetsTheLoginGoOn() throws Exception {
        AtomicReference<NcResult> result = loginOwingSignUp("kid@example.com", 12);
        assertTrue(driver.dialogShows(app.getString(com.sybenex.authenticator.R.string.ncmop_guardian_under_age, "14")));

        sendGuardianEmail("mom@example.com");
        type("ed_guardian_code", server.lastGuardianCode());
        driver.tap("btn_guardian_confirm");

        NcResult login = await(result);
        assertOk(login);
        assertEquals("kid@example.com", login.getData().getString("login_name"));
        String userId = server.userIdFor("kid@example.com");
        assertEquals(userId, NcUser.getUserId());
        assertEquals("mom@example.com", server.guardianOf(userId));
    }

    /** A user whose age the server does not know may declare to be of age, and the login goes on. */
    @Test
    public void declaringTheAgeLetsTheLoginGoOn() throws Exception {
        AtomicReference<NcResult> result = loginOwingSignUp("mia@example.com", 0);

        driver.tap("btn_guardian_more_than_age");

        assertOk(await(result));
        assertEquals(server.userIdFor("mia@example.com"), NcUser.getUserId());
    }

    /** The server refuses the declaration of a user it knows to be under age: the login stops. */
    @Test
    public void refusedDeclarationStopsTheLogin() throws Exception {
        AtomicReference<NcResult> result = loginOwingSignUp("kim@example.com", 10);

        driver.tap("btn_guardian_more_than_age");

        assertTrue(await(result).hasError());
        assertNull(NcAuth.getCurrentSession());
        assertTrue(driver.runUntil(() -> !driver.dialogHas("btn_guardian_under_age"), WAIT));
    }

    /** A wrong code keeps the dialog for another try; closing it stops the login with USER_CANCELED. */
    @Test
    public void closingTheGuardianDialogStopsTheLogin() throws Exception {
        AtomicReference<NcResult> result = loginOwingSignUp("ben@example.com", 9);
        Dialog guardian = driver.dialog();
        sendGuardianEmail("dad@example.com");
        type("ed_guardian_code", server.lastGuardianCode().equals("000000") ? "111111" : "000000");
        driver.tap("btn_guardian_confirm");
        String notMatched = app.getString(com.sybenex.authenticator.R.string.ncmop_guardian_error_not_match_code);
        assertTrue(driver.runUntil(() -> driver.dialogShows(notMatched), WAIT));
        driver.tap("btn_guardian_alert_confirm");
        assertNull(result.get());

        guardian.findViewById(app.getResources().getIdentifier("btn_guardian_close", "id", app.getPackageName())).performClick();

        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(result).getError().getInt("error"));
        assertNull(NcAuth.getCurrentSession());
    }

    /**
     * The consent itself refused with a code that allows another try: the dialog stays under the
     * alert, so closing it still stops the login with USER_CANCELED.
     */
    @Test
    public void refusedConsentLeavesTheDialogToClose() throws Exception {
        AtomicReference<NcResult> result = loginOwingSignUp("lea@example.com", 11);
        Dialog guardian = driver.dialog();
        sendGuardianEmail("aunt@example.com");
        String sent = server.received().stream().filter(r -> r.endsWith("/email/send")).reduce((a, b) -> b).get();
        server.failNext(sent.substring(sent.indexOf(' ') + 1).replace("/email/send", "/agree"), 3301, "code expired");
        type("ed_guardian_code", server.lastGuardianCode());
        driver.tap("btn_guardian_confirm");
        String expired = app.getString(com.sybenex.authenticator.R.string.ncmop_guardian_error_exceeded_input_code_time);
        assertTrue(driver.runUntil(() -> driver.dialogShows(expired), WAIT));
        driver.tap("btn_guardian_alert_confirm");

        assertTrue(guardian.isShowing());
        guardian.findViewById(app.getResources().getIdentifier("btn_guardian_close", "id", app.getPackageName())).performClick();
        assertEquals(NcError.Error.USER_CANCELED.getErrorCode(), await(result).getError().getInt("error"));
    }
}
