package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sybenex.authenticator.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * NcPlatformSdk's settings and its callApi, as an app that embeds the SDK makes them.
 */
public class PlatformSdkTest extends SdkTest {

    /** initialize keeps the app's id, signing key and version; updateAppVersion replaces the version the requests carry. */
    @Test
    public void initializeKeepsTheAppAndUpdateAppVersionChangesWhatIsSent() throws Exception {
        assertTrue(NcPlatformSdk.isInitialized());
        assertEquals(app.getString(R.string.settings_app_id), NcPlatformSdk.getAppId());
        assertEquals(app.getString(R.string.settings_app_signature), NcPlatformSdk.getAppSignature());
        assertEquals(VERSION, NcPlatformSdk.getAppVersion());
        assertEquals("2.4.1", NcPlatformSdk.getSdkVersion());

        NcPlatformSdk.updateAppVersion("1.1.0");

        assertEquals("1.1.0", NcPlatformSdk.getAppVersion());
        NcResult info = call(cb -> NcConfiguration.getMaintenanceInfo(null, "en_US", cb));
        assertOk(info);
        assertEquals("1.1.0", new JSONObject(server.lastRequestBody()).getString("app_version"));
    }

    /** setEnvironment takes a map of known keys whole, and getEnvironment gives it back; a bad value changes nothing. */
    @Test
    public void setEnvironmentTakesAllOrNothing() {
        assertEquals(server.getBaseUrl(), NcPlatformSdk.getEnvironment().get("api_url"));

        assertTrue(NcPlatformSdk.setEnvironment(Map.of("store_app_url", "market://details?id=x", "api_gate_timeout", "5000")));
        assertFalse(NcPlatformSdk.setEnvironment(Map.of("store_web_url", "https://store.example", "is_persistent", "maybe")));
        assertFalse(NcPlatformSdk.setEnvironment(Map.of("no_such_key", "1")));

        Map<String, String> environment = NcPlatformSdk.getEnvironment();
        assertEquals("market://details?id=x", environment.get("store_app_url"));
        assertEquals("5000", environment.get("api_gate_timeout"));
        assertNull(environment.get("store_web_url"));
    }

    /** An id type in upper case passes setEnvironment's check and is taken as that type. */
    @Test
    public void setEnvironmentTakesTheIdTypeInUpperCase() {
        assertTrue(NcPlatformSdk.setEnvironment(Map.of("id_type", "GAME_ACCOUNT_ID")));
        assertFalse(NcEnvironment.get().isBasedOnUserId());

        assertTrue(NcPlatformSdk.setEnvironment(Map.of("id_type", "USER_ID")));
        assertTrue(NcEnvironment.get().isBasedOnUserId());
    }

    /** setEnableLog and setEnableMapLog switch the environment's log settings. */
    @Test
    public void logSwitchesReachTheEnvironment() {
        NcPlatformSdk.setEnableLog(true);
        NcPlatformSdk.setEnableMapLog(true);
        assertEquals("true", NcPlatformSdk.getEnvironment().get("enable_log"));
        assertEquals("true", NcPlatformSdk.getEnvironment().get("enable_map_log"));
        assertTrue(NcEnvironment.get().getCurrentEnableLog());

        NcPlatformSdk.setEnableLog(false);
        NcPlatformSdk.setEnableMapLog(false);
        assertEquals("false", NcPlatformSdk.getEnvironment().get("enable_log"));
        assertEquals("false", NcPlatformSdk.getEnvironment().get("enable_map_log"));
    }

    /** setLanguageCode applies a supported code to the app's resources and keeps it; any other code is en_US. */
    @Test
    public void setLanguageCodeAppliesSupportedCodesOnly() {
        NcPlatformSdk.setLanguageCode("ko_KR");
        assertEquals("ko_KR", NcPlatformSdk.getLanguageCode());
        assertEquals("ko", app.getResources().getConfiguration().locale.getLanguage());

        NcPlatformSdk.setLanguageCode("fr_FR");
        assertEquals("en_US", NcPlatformSdk.getLanguageCode());
        assertEquals("en", app.getResources().getConfiguration().locale.getLanguage());
    }

    /** getCountryCode keeps the first country it finds; refreshCountryCode reads the SIM's network anew. */
    @Test
    public void countryCodeIsKeptUntilRefreshed() {
        assertEquals("US", NcPlatformSdk.getCountryCode());

        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setNetworkCountryIso("kr");

        assertEquals("US", NcPlatformSdk.getCountryCode());
        assertEquals("KR", NcPlatformSdk.refreshCountryCode());
        assertEquals("KR", NcPlatformSdk.getCountryCode());
    }

    /** setStoreInfo names the store; setForceErrorPayComplete holds only in a debug build; setApplicationContext keeps the application's context. */
    @Test
    public void storeForcedPayErrorAndContextSettings() {
        assertEquals("google", NcPlatformSdk.getStore());
        NcPlatformSdk.setStoreInfo("one", Map.of("aid", "A1"));
        assertEquals("one", NcPlatformSdk.getStore());

        NcPlatformSdk.setForceErrorPayComplete(true);
        assertFalse(NcPlatformSdk.isForceErrorPayComplete());
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertTrue(NcPlatformSdk.isForceErrorPayComplete());
        NcPlatformSdk.setForceErrorPayComplete(false);
        assertFalse(NcPlatformSdk.isForceErrorPayComplete());

        NcPlatformSdk.setApplicationContext(driver.activity());
        assertSame(app, NcPlatformSdk.getApplicationContext());
    }

    /** callApi sends a white-listed trade path with the session and gives the server's answer. */
    @Test
    public void callApiGetsTheTradePolicies() throws Exception {
        login("trader@example.com");
        server.setTradePolicies("{\"sale_enabled\":false,\"fee_rate\":7}");

        JSONObject dropped = new JSONObject().put("dropped", 1);
        NcResult result = call(cb -> NcPlatformSdk.callApi("GET", "/mobile_trade/v2.0/policies", dropped, cb));

        assertOk(result);
        assertFalse(result.getData().getBoolean("sale_enabled"));
        assertEquals(7, result.getData().getInt("fee_rate"));
    }

    /** callApi posts the push request with its body; the server keeps it under the session's user. */
    @Test
    public void callApiRequestsAPush() throws Exception {
        String userId = login("pusher@example.com");

        JSONObject body = new JSONObject().put("message", "hello");
        NcResult result = call(cb -> NcPlatformSdk.callApi("post", "/yeti/v1.0/push/request_push", body, cb));

        assertOk(result);
        JSONObject kept = new JSONObject(server.pushRequests().get(0));
        assertEquals(result.getData().getString("request_id"), kept.getString("request_id"));
        assertEquals("hello", kept.getString("message"));
        assertEquals(userId, kept.getString("user_id"));
    }

    /**
     * Only the white list passes: another path gives CALL_API_INVALID_PATH and an unknown method
     * INVALID_PARAMETER, each once and with nothing sent; an empty path is INVALID_PARAMETER too.
     */
    @Test
    public void callApiRefusesPathsOffTheWhiteListAndUnknownMethods() throws Exception {
        login("nosy@example.com");
        int sent = server.received().size();

        NcResult offList = call(cb -> NcPlatformSdk.callApi("GET", "/users/v1.0/me", null, cb));
        assertEquals(NcError.Error.CALL_API_INVALID_PATH.getErrorCode(), offList.getError().getInt("error"));
        assertEquals(NcDomain.NcPlatformSdk_CallApi.getCode(), offList.getError().getInt("domain"));

        List<NcResult> answers = new ArrayList<>();
        NcPlatformSdk.callApi("PATCH", "/mobile_trade/v2.0/policies", null, answers::add);
        driver.runUntil(() -> answers.size() > 1, 1000);
        assertEquals(1, answers.size());
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), answers.get(0).getError().getInt("error"));

        NcResult empty = call(cb -> NcPlatformSdk.callApi("GET", "", null, cb));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), empty.getError().getInt("error"));
        assertEquals(sent, server.received().size());
    }

    /**
     * The session errors of callApi (NcError.shouldRefreshSession, isInvalidSession): an expired
     * session is refreshed and the call made again; one the server does not know logs the app out.
     */
    @Test
    public void callApiRefreshesAnExpiredSessionAndDropsAnUnknownOne() throws Exception {
        login("late@example.com");
        String session = NcPreference.getSession();
        server.expireSession(session);

        NcResult refreshed = call(cb -> NcPlatformSdk.callApi("GET", "/mobile_trade/v2.0/policies", null, cb));

        assertOk(refreshed);
        assertFalse(session.equals(NcPreference.getSession()));
        assertTrue(server.isSessionActive(NcPreference.getSession()));

        NcPreference.putSession("unknown-session");
        NcResult dropped = call(cb -> NcPlatformSdk.callApi("GET", "/mobile_trade/v2.0/policies", null, cb));

        assertEquals(3101, dropped.getError().getInt("error"));
        assertTrue(TextUtils.isEmpty(NcPreference.getSession()));
    }
}
