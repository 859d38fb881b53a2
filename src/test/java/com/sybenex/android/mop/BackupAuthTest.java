package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** NcBackupAuth's backup-auth types and registering and unregistering the SMS one. */
public class BackupAuthTest extends SdkTest {


    /**
     * Assumes SMS is the first entry of auth_types, and asserts the call succeeded before reading
     * it.
     */
    private JSONObject sms() throws Exception {
        NcResult types = call(NcBackupAuth::getAuthTypes);
        assertOk(types);
        return types.getData().getJSONArray("auth_types").getJSONObject(0);
    }

    /**
     * The finish calls take their code in a map under "verification_code".
     */
    private static Map<String, Object> code(String code) {
        Map<String, Object> params = new HashMap<>();
        params.put("verification_code", code);
        return params;
    }

    /** getAuthTypes lists the SMS backup auth, registered to the user's phone. */
    @Test
    public void authTypesListTheSmsBackupAuth() throws Exception {
        login("tia@example.com");

        JSONObject sms = sms();

        assertEquals("sms", sms.getString("auth_type"));
        assertEquals("mobile", sms.getString("backup_auth_level"));
        assertTrue(sms.getBoolean("is_registered"));
    }

    /**
     * startBackupAuthRegistration sends a code to the new phone, and finishBackupAuthRegistration
     * with it makes that phone the one the SMS backup auth goes to.
     */
    @Test
    public void registrationMovesTheSmsBackupAuthToTheNewPhone() throws Exception {
        String userId = login("reg@example.com");
        Map<String, Object> phone = new HashMap<>();
        phone.put("country_code", "82");
        // The server keeps the national form 01055556666. Its E.164 form drops the leading 0 and
        // adds the country code, giving +821055556666, which the assertion below expects.
        phone.put("national_phone_number", "01055556666");

        NcResult started = call(cb -> NcBackupAuth.startBackupAuthRegistration("sms", phone, cb));
        assertOk(started);
        // This session ties the finish call to this start; without it the code alone is not
        // enough.
        String session = started.getData().getString("session");
        assertOk(call(cb -> NcBackupAuth.finishBackupAuthRegistration("sms", code(server.smsCodeFor(userId)), session, cb)));

        assertEquals("01055556666", server.phoneOf(userId));
        NcResult info = call(cb -> NcBackupAuth.getAuthTypeInfo("sms", cb));
        assertEquals("+821055556666", info.getData().getJSONObject("phone_number").getString("e164"));
    }

    /**
     * startBackupAuthUnregistration and finishBackupAuthUnregistration (private, and called by
     * nothing, so reached by reflection) remove the SMS backup auth.
     */
    @Test
    public void unregistrationRemovesTheSmsBackupAuth() throws Exception {
        String userId = login("unreg@example.com");
        // The lookups use the exact parameter types, since getDeclaredMethod finds a method only
        // by its full signature; setAccessible is then needed to call the private methods.
        Method start = NcBackupAuth.class.getDeclaredMethod("startBackupAuthUnregistration", String.class, Map.class, NcCallback.class);
        Method finish = NcBackupAuth.class.getDeclaredMethod("finishBackupAuthUnregistration", String.class, Map.class, String.class, NcCallback.class);
        start.setAccessible(true);
        finish.setAccessible(true);

        // The start call gets an empty parameter map.
        NcResult started = call(cb -> invoke(start, "sms", new HashMap<>(), cb));
        assertOk(started);
        String session = started.getData().getString("session");
        assertOk(call(cb -> invoke(finish, "sms", code(server.smsCodeFor(userId)), session, cb)));

        // Success means the server holds no phone for the user and the type list reports SMS as
        // not registered.
        assertNull(server.phoneOf(userId));
        assertFalse(sms().getBoolean("is_registered"));
    }

    /**
     * The receiver is null, which works for a static method. An exception thrown inside the method
     * arrives as InvocationTargetException, a ReflectiveOperationException, so it too becomes an
     * AssertionError and fails the test.
     */
    private static void invoke(Method method, Object... args) {
        try {
            method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
