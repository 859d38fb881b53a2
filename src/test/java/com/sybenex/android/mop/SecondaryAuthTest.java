package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NcSecondaryAuth's calls: this device registered with a backup-auth token, listed, described,
 * proving itself with its signatures for another app's secondary-auth session, and removed.
 */
public class SecondaryAuthTest extends SdkTest {


    /** Passes the SMS backup auth; gives its token_id. */
    private String backupToken(String userId) throws Exception {
        NcResult started = call(cb -> NcBackupAuth.startBackupAuthAuthentication("sms", new HashMap<>(), cb));
        String session = started.getData().getString("session");
        Map<String, Object> code = new HashMap<>();
        code.put("verification_code", server.smsCodeFor(userId));
        return call(cb -> NcBackupAuth.finishBackupAuthAuthentication("sms", code, session, cb)).getData().getString("token_id");
    }

    /** Logs in and registers this device; gives its id. */
    private String registered(String loginName) throws Exception {
        String userId = login(loginName);
        String token = backupToken(userId);
        NcResult result = call(cb -> NcSecondaryAuth.registerDevice(token, "my phone", cb));
        assertOk(result);
        return result.getData().getString("device_id");
    }

    private JSONObject onlyDevice() throws Exception {
        NcResult devices = call(NcSecondaryAuth::getDevices);
        assertOk(devices);
        assertEquals(1, devices.getData().getJSONArray("devices").length());
        return devices.getData().getJSONArray("devices").getJSONObject(0);
    }

    /** registerDevice registers this device with the server and keeps its id (getDeviceId). */
    @Test
    public void registerDeviceKeepsTheDevicesId() throws Exception {
        String deviceId = registered("reg@example.com");

        assertEquals(deviceId, NcSecondaryAuth.getDeviceId());
        assertEquals(List.of(deviceId), server.authDevicesOf(server.userIdFor("reg@example.com")));
        assertEquals("my phone", onlyDevice().getString("description"));
    }

    /** A token that is not the user's backup-auth token is refused. */
    @Test
    public void registerDeviceNeedsTheUsersBackupAuthToken() throws Exception {
        login("tok@example.com");

        assertEquals(3303, call(cb -> NcSecondaryAuth.registerDevice("not-a-token", "x", cb)).getError().getInt("error"));
        assertTrue(TextUtils.isEmpty(NcSecondaryAuth.getDeviceId()));
    }

    /** getDevices lists the user's devices; updateDeviceAlias renames one. */
    @Test
    public void devicesAreListedAndRenamed() throws Exception {
        String deviceId = registered("list@example.com");

        assertOk(call(cb -> NcSecondaryAuth.updateDeviceAlias(deviceId, "old tablet", cb)));

        JSONObject device = onlyDevice();
        assertEquals(deviceId, device.getString("device_id"));
        assertEquals("old tablet", device.getString("description"));
    }

    /**
     * A secondary-auth session for another app (startSecondaryAuthAuthentication) is verified by
     * this device's signatures (authenticateDevice) and then finished
     * (finishSecondaryAuthAuthentication); again and again, as the nonce moves on each time.
     */
    @Test
    public void deviceVerifiesSecondaryAuthSessions() throws Exception {
        String deviceId = registered("sec@example.com");

        for (int i = 0; i < 2; i++) {
            NcResult started = call(cb -> NcSecondaryAuth.startSecondaryAuthAuthentication("other-app", cb));
            assertOk(started);
            String session = started.getData().getString("session_id");
            assertEquals(3303, call(cb -> NcSecondaryAuth.finishSecondaryAuthAuthentication(session, cb)).getError().getInt("error"));

            assertOk(call(cb -> NcSecondaryAuth.authenticateDevice(session, cb)));

            NcResult finished = call(cb -> NcSecondaryAuth.finishSecondaryAuthAuthentication(session, cb));
            assertOk(finished);
            assertEquals(deviceId, finished.getData().getString("device_id"));
            assertEquals("other-app", finished.getData().getString("audience_app_id"));
        }
    }

    /** Signatures made from a nonce out of step with the server's are refused, and verify nothing. */
    @Test
    public void wrongSignatureIsRefused() throws Exception {
        registered("bad@example.com");
        NcPreference.putDeviceAuthNonce(NcPreference.getIdByIdType(), "a-nonce-of-another-day");
        String session = call(cb -> NcSecondaryAuth.startSecondaryAuthAuthentication("other-app", cb)).getData().getString("session_id");

        assertEquals(9005, call(cb -> NcSecondaryAuth.authenticateDevice(session, cb)).getError().getInt("error"));

        assertEquals(3303, call(cb -> NcSecondaryAuth.finishSecondaryAuthAuthentication(session, cb)).getError().getInt("error"));
    }

    /**
     * unregisterDevice proves this device (auth;start and auth;finish) and removes the devices
     * listed; removing itself drops its id, so it then has none to verify with.
     */
    @Test
    public void unregisterDeviceRemovesItAndItsId() throws Exception {
        String deviceId = registered("gone@example.com");

        assertOk(call(cb -> NcSecondaryAuth.unregisterDevice(Collections.singletonList(deviceId), cb)));

        assertTrue(server.authDevicesOf(server.userIdFor("gone@example.com")).isEmpty());
        assertTrue(TextUtils.isEmpty(NcSecondaryAuth.getDeviceId()));
        assertEquals(NcError.Error.DEVICE_ID_NOT_FOUND.getErrorCode(),
                call(cb -> NcSecondaryAuth.authenticateDevice("any", cb)).getError().getInt("error"));
    }
}
