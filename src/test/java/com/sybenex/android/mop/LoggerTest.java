package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Map;
import java.util.function.Predicate;

/**
 * NcLogger's logs, as the map-log server (the stand-in, which checks each entry's fields) receives
 * them, and the settings they carry.
 */
public class LoggerTest extends SdkTest {

    /** The first entry the stand-in holds that matches. */
    private JSONObject logged(Predicate<JSONObject> which) throws JSONException {
        for (String text : server.mapLogs()) {
            JSONObject entry = new JSONObject(text);
            if (which.test(entry)) {
                return entry;
            }
        }
        throw new AssertionError("no such log in " + server.mapLogs());
    }

    private JSONObject logged(int logId) throws JSONException {
        return logged(e -> e.optInt("logid") == logId);
    }

    private JSONObject custom(String name) throws JSONException {
        return logged(e -> e.has("custom") && name.equals(e.optJSONObject("custom").optString("nm")));
    }

    private boolean holdsCustom(String name) {
        return server.mapLogsJson().contains("\"nm\":\"" + name + "\"");
    }

    private static void succeeded(NcResult result) {
        assertOk(result);
    }

    /** Install, start and end logs, with the user data and the referrer, which only logs before the first start carry. */
    @Test
    public void installStartAndEndLogsReachTheMapServer() throws Exception {
        NcLogger.setReferrer("utm_source=standin");

        succeeded(call(cb -> NcLogger.sendInstallLog(Map.of("channel", "web"), Map.of("visits", 3L), cb)));
        succeeded(call(cb -> NcLogger.sendStartLog(null, null, cb)));
        succeeded(call(cb -> NcLogger.sendEndLog(null, null, cb)));

        JSONObject install = logged(1001);
        assertTrue(install.getJSONObject("install").has("adid"));
        assertEquals("web", install.getJSONObject("user_s").getString("channel"));
        assertEquals(3, install.getJSONObject("user_n").getInt("visits"));
        assertEquals("utm_source=standin", install.getJSONObject("info").getString("ref"));
        assertTrue(logged(1003).getJSONObject("start").has("adid"));
        assertFalse(logged(1003).getJSONObject("info").has("ref"));
        assertTrue(logged(1004).has("end"));
        assertTrue(logged(1004).getLong("seq") > logged(1001).getLong("seq"));
    }

    @Test
    public void customLogCarriesItsParametersAndMeasures() throws Exception {
        succeeded(call(cb -> NcLogger.sendCustomLog("stage_clear", "game", "stage-3", "hard",
                Map.of("score", 1200L), null, null, true, cb)));

        JSONObject custom = custom("stage_clear").getJSONObject("custom");
        assertEquals("game", custom.getString("category"));
        assertEquals("stage-3", custom.getString("param1"));
        assertEquals("hard", custom.getString("param2"));
        assertEquals(1200, custom.getJSONObject("evt").getInt("score"));
    }

    /** A log not forced out is only kept, and goes with the next forced one, in one batch. */
    @Test
    public void customLogNotForcedWaitsForTheNextSend() throws Exception {
        succeeded(call(cb -> NcLogger.sendCustomLog("tutorial_skip", null, null, null, null, null, null, false, cb)));
        assertFalse(holdsCustom("tutorial_skip"));

        succeeded(call(cb -> NcLogger.sendCustomLog("tutorial_done", null, null, null, null, null, null, true, cb)));

        assertTrue(holdsCustom("tutorial_skip"));
        assertTrue(custom("tutorial_done").getLong("seq") > custom("tutorial_skip").getLong("seq"));
    }

    /** The purchase log with a goods count, and its older form without one, which counts one. */
    @Test
    public void purchaseLogInBothFormsCarriesGoodsAndCount() throws Exception {
        succeeded(call(cb -> NcLogger.sendPurchaseLog("Gem pack", "gem-100", 4.99, "USD", 3, "spring", null, null, cb)));
        succeeded(call(cb -> NcLogger.sendPurchaseLog("Gold pack", "gold-500", 1.99, "EUR", "summer", null, null, cb)));

        JSONObject gems = logged(e -> e.has("purchase") && "gem-100".equals(e.optJSONObject("purchase").optString("goodscd")))
                .getJSONObject("purchase");
        assertEquals("Gem pack", gems.getString("goodsnm"));
        assertEquals(4.99, gems.getDouble("amount"), 0);
        assertEquals("USD", gems.getString("currency"));
        assertEquals("spring", gems.getString("campaign"));
        assertEquals(3, gems.getInt("goodscnt"));
        JSONObject gold = logged(e -> e.has("purchase") && "gold-500".equals(e.optJSONObject("purchase").optString("goodscd")))
                .getJSONObject("purchase");
        assertEquals(1, gold.getInt("goodscnt"));
        assertEquals("summer", gold.getString("campaign"));
    }

    @Test
    public void pushLogIsTheOpenOfThatPush() throws Exception {
        succeeded(call(cb -> NcLogger.sendPushLog("event-42", cb)));

        assertEquals("__p", custom("open_event-42").getJSONObject("custom").getString("category"));
    }

    @Test
    public void campaignViewAndClickLogs() throws Exception {
        succeeded(call(cb -> NcLogger.sendCampaignViewLog("c-9", 3500, cb)));
        succeeded(call(cb -> NcLogger.sendCampaignClickLog("c-9", cb)));

        JSONObject view = custom("view_c-9").getJSONObject("custom");
        assertEquals("__c", view.getString("category"));
        assertEquals(3500, view.getJSONObject("evt").getLong("duration"));
        assertEquals("__c", custom("click_c-9").getJSONObject("custom").getString("category"));
    }

    /** The A/B log carries the test id set for its name; a name with none set is refused. */
    @Test
    public void abLogCarriesTheTestIdOfItsName() throws Exception {
        NcLogger.setAbInfo(Map.of("button_color", "tid-17"));

        succeeded(call(cb -> NcLogger.sendAbLog("button_color", 1.0, null, cb)));
        NcResult unknown = call(cb -> NcLogger.sendAbLog("font_size", 1.0, null, cb));

        JSONObject ab = logged(1007).getJSONObject("ab");
        assertEquals("tid-17", ab.getString("tid"));
        assertEquals("button_color", ab.getString("nm"));
        assertEquals(1.0, ab.getDouble("value1"), 0);
        assertFalse(ab.has("value2"));
        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), unknown.getError().getInt("error"));
    }

    @Test
    public void userSettingsAndStoreGoWithEachLog() throws Exception {
        NcLogger.setUserId("player-9");
        NcLogger.setUserLevel(30);
        NcLogger.setUserGroup("guild-a", "vip");
        NcLogger.setStore("standin-store");

        succeeded(call(cb -> NcLogger.sendCustomLog("level_up", null, null, null, null, null, null, true, cb)));

        JSONObject info = custom("level_up").getJSONObject("info");
        assertEquals("player-9", info.getString("uid"));
        assertEquals(30, info.getInt("ulv"));
        assertEquals("guild-a", info.getString("ug1"));
        assertEquals("vip", info.getString("ug2"));
        assertEquals("standin-store", info.getString("store"));
    }

    /**
     * With the log size limited (1 MB) and new logs refused past it (policy 1), a log that would
     * pass the limit is dropped; a policy that is not 0 or 1 is refused.
     */
    @Test
    public void configurationLimitsTheLogsKept() throws Exception {
        assertFalse(NcLogger.setConfiguration(Map.of("log_overflow_policy", 2)));
        assertTrue(NcLogger.setConfiguration(Map.of("log_limit_size", 1, "log_overflow_policy", 1)));
        String big = "x".repeat(1024 * 1024);

        succeeded(call(cb -> NcLogger.sendCustomLog("big_save", null, null, null, null, Map.of("blob", big), null, false, cb)));
        succeeded(call(cb -> NcLogger.sendCustomLog("after_limit", null, null, null, null, null, null, true, cb)));

        assertTrue(holdsCustom("big_save"));
        assertFalse(holdsCustom("after_limit"));
        assertTrue(NcLogger.setConfiguration(Map.of("log_limit_size", 0)));
    }

    /** An empty value for a configuration key is taken as no value: the call answers false. */
    @Test
    public void configurationWithAnEmptyValueIsRefused() {
        assertFalse(NcLogger.setConfiguration(Map.of("log_limit_size", "")));
    }

    /**
     * A log the map-log server refuses (a custom log without a name) answers its error; its batch,
     * which the next logs join, is sent again with each of them and dropped after five refusals.
     */
    @Test
    public void batchRefusedByTheMapServerIsDroppedAfterFiveTries() throws Exception {
        NcResult refused = call(cb -> NcLogger.sendCustomLog("", null, null, null, null, null, null, true, cb));

        assertEquals(NcError.Error.NETWORK_ERROR.getErrorCode(), refused.getError().getInt("error"));
        assertTrue(refused.getError().getString("message").contains("80002"));
        for (int i = 0; i < 5; i++) {
            final int n = i;
            assertTrue(call(cb -> NcLogger.sendCustomLog("retry_" + n, null, null, null, null, null, null, true, cb)).hasError());
        }
        succeeded(call(cb -> NcLogger.sendCustomLog("after_drop", null, null, null, null, null, null, true, cb)));
        assertTrue(holdsCustom("after_drop"));
        assertFalse(holdsCustom("retry_0"));
    }

    /**
     * The latency log: the latency servers come from the configuration's URL on the stand-in, the
     * one there is timed by HTTP (its ICMP ping is not asked for), and the log carries that time
     * with the location of this device; the call runs once per process.
     */
    @Test
    public void latencyLogCarriesWhatThePingMeasured() throws Exception {
        server.setGeoLocation("JP", "Osaka");

        succeeded(call(cb -> NcLogger.sendLatencyLog(cb)));
        NcResult again = call(cb -> NcLogger.sendLatencyLog(cb));

        JSONObject latency = logged(3000).getJSONObject("latency");
        assertEquals(1, server.latencyPings());
        assertEquals("local", latency.getString("target"));
        assertEquals("JP", latency.getString("country"));
        assertEquals("Osaka", latency.getString("city"));
        assertTrue(latency.getDouble("httpvalue") >= 0);
        assertEquals(-1, latency.getDouble("pingvalue"), 0);
        assertEquals(NcError.Error.DUPLICATED_EXECUTION.getErrorCode(), again.getError().getInt("error"));
    }
}
