package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The SDK's console: NcConsole.initialize fetches the SCV policy from the host the app names, and
 * the API trace of the calls that the policy selects reaches the log server the policy names.
 */
public class ConsoleTest extends SdkTest {

    private static final String API_KEY = "console-key";

    /** The logged traces whose body names this API method or request. */
    private List<JSONObject> traces(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String log : server.scvLogs(API_KEY)) {
            JSONObject trace = new JSONObject(log);
            if (trace.getJSONObject("body").getJSONObject("data").optString("name").endsWith(name)) {
                out.add(trace);
            }
        }
        return out;
    }

    /**
     * Initialised with the policy whose target is the logged-in user, a later call's request,
     * response and API-gate request reach the policy's log server, tagged and filtered by user.
     */
    @Test
    public void initializeFetchesThePolicyAndASelectedCallsTraceIsLogged() throws Exception {
        String userId = login("console-user");
        server.setUserProfile(userId, true);
        server.setScvPolicy(API_KEY, true, "{\"scv_logging_monitoring\":{\"rate\":1,\"special_apis\":null},"
                + "\"scv_logging_target\":[{\"USER_ID\":\"" + userId.toLowerCase() + "\"}]}");

        NcResult initialized = call(cb -> NcConsole.initialize(app, API_KEY, server.getBaseUrl(), Map.of("tag", "standin"), cb));
        assertOk(initialized);
        assertTrue(server.received().containsAll(List.of("GET /MobileAppConfigSdk/scv/" + API_KEY + "/key",
                "GET /MobileAppConfigSdk/scv/" + API_KEY)));
        NcResult profile = call(NcUser::getMyProfile);
        assertOk(profile);
        String request = "GET|" + server.getBaseUrl() + "/users/v1.0/me/user_profile";
        assertTrue("traces logged", driver.runUntil(() -> {
            try {
                return traces("getMyProfile").size() == 2 && traces(request).size() == 2 && traces("initialize").size() == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, WAIT));

        JSONObject initializeEnd = traces("initialize").get(0).getJSONObject("body").getJSONObject("data");
        assertEquals("NcConsole", initializeEnd.getString("group"));
        assertTrue(initializeEnd.getBoolean("success"));
        List<JSONObject> call = traces("getMyProfile");
        assertEquals(List.of(1, 2), List.of(call.get(0).getJSONObject("body").getJSONObject("data").getInt("category"),
                call.get(1).getJSONObject("body").getJSONObject("data").getInt("category")));
        JSONObject head = call.get(1).getJSONObject("head");
        assertEquals(call.get(0).getJSONObject("head").getString("tid"), head.getString("tid"));
        assertEquals("standin", head.getString("tag"));
        assertEquals(userId, head.getJSONObject("filter").getString("user_id"));
        assertTrue(call.get(1).getJSONObject("body").getJSONObject("data").getString("response").contains("console-user"));
        JSONObject gate = traces(request).get(1);
        assertEquals(100, gate.getJSONObject("head").getInt("section"));
        assertEquals(head.getString("tid"), gate.getJSONObject("head").getString("tid"));
        assertEquals("users", gate.getJSONObject("body").getJSONObject("data").getString("group"));
    }

    /** A policy whose rate is 0 selects no call for its trace, and the calls still answer. */
    @Test
    public void aPolicyWithRateZeroLogsNoCall() throws Exception {
        String userId = login("quiet-user");
        server.setUserProfile(userId, true);
        server.setScvPolicy("quiet-key", true, "{\"scv_logging_monitoring\":{\"rate\":0,\"special_apis\":null},"
                + "\"scv_logging_target\":[{\"USER_ID\":\"someone-else\"}]}");

        assertOk(call(cb -> NcConsole.initialize(app, "quiet-key", server.getBaseUrl(), Map.of("tag", "standin"), cb)));
        assertOk(call(NcUser::getMyProfile));

        assertTrue(server.scvLogs("quiet-key").isEmpty());
    }

    /**
     * A policy changed on the server is still fetched when a check, and then the fetch, fail: a
     * later check fetches it, and from then on it selects the calls it targets. (A refresh period
     * of 0 makes each call a check.)
     */
    @Test
    public void aChangedPolicyIsFetchedAfterAFailedCheckAndFetch() throws Exception {
        String userId = login("later-user");
        server.setUserProfile(userId, true);
        String policyPath = "/MobileAppConfigSdk/scv/later-key";
        server.setScvRefreshMinutes(0);
        server.setScvPolicy("later-key", true, "{\"scv_logging_monitoring\":{\"rate\":0,\"special_apis\":null}}");
        assertOk(call(cb -> NcConsole.initialize(app, "later-key", server.getBaseUrl(), Map.of("tag", "standin"), cb)));
        server.setScvPolicy("later-key", true, "{\"scv_logging_monitoring\":{\"rate\":0,\"special_apis\":null},"
                + "\"scv_logging_target\":[{\"USER_ID\":\"" + userId.toLowerCase() + "\"}]}");
        server.failNext(policyPath + "/time", 500, "policy server down");
        server.failNext(policyPath, 500, "policy server down");

        // Each call's log points check the policy: the first check fails, the next one's fetch
        // fails, a later one's fetches the changed policy, which then logs the calls.
        for (int calls = 0; calls < 10 && server.scvLogs("later-key").isEmpty(); calls++) {
            assertOk(call(NcUser::getMyProfile));
            driver.runUntil(() -> !server.scvLogs("later-key").isEmpty(), 1_000);
        }
        assertTrue(server.received().stream().filter(("GET " + policyPath)::equals).count() >= 3);
        assertTrue(server.received().toString(), !server.scvLogs("later-key").isEmpty());
    }
}
