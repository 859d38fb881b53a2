/*
 * A stand-in for the SCV servers of the SDK's console (NcConsole): the SCV policy server that
 * ScvConfigManager asks for its key, the policy's last-updated time and the policy, and the log
 * server that the policy names, to which ConsoleHttp posts the API trace.
 *
 * The policy server's paths are the source's: GET /MobileAppConfigSdk/scv/{apiKey}/key answers
 * the symmetric key sealed with the public half of the SDK's configuration key, as the
 * configuration server's key does; .../time and /MobileAppConfigSdk/scv/{apiKey} answer AES with
 * that key. The log server's path, /scv/logs, is chosen here. Each API key has the policy a test
 * (or an operator) set for it; an unknown key is refused. Runs under StandInServer's lock.
 */
package com.sybenex.standin;

import static com.sybenex.standin.StandInServer.isEmpty;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.StandInServer.Json;
import com.sybenex.standin.StandInServer.Reply;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

final class Scv {

    static final String LOG_PATH = "/scv/logs";
    static final int ERR_UNKNOWN_API_KEY = 404;
    /** Minutes between the SDK's checks of the last-updated time, unless a test sets another. */
    static final int REFRESH_MINUTES = 30;

    private static final Pattern POLICY_PATH = Pattern.compile("/MobileAppConfigSdk/scv/([^/]+)(/key|/time)?");

    /** One API key's policy: whether logging is on, the policy JSON and when it was set. */
    private record Policy(boolean enabled, String policy, String lastUpdated) {
    }

    private final StandInServer server;
    int refreshMinutes = REFRESH_MINUTES;
    private final Map<String, Policy> policies = new HashMap<>();
    private final Map<String, List<String>> logs = new HashMap<>();

    Scv(StandInServer server) {
        this.server = server;
    }

    void setPolicy(String apiKey, boolean enabled, String policyJson) {
        Json.parse(policyJson);
        policies.put(apiKey, new Policy(enabled, policyJson, Instant.now().toString()));
    }

    List<String> logs(String apiKey) {
        return new ArrayList<>(logs.getOrDefault(apiKey, List.of()));
    }

    /** The reply for a path under /MobileAppConfigSdk/scv/ or the log path. */
    Reply handle(String method, String path, String apiKeyHeader, byte[] body) {
        if (method.equals("POST") && path.equals(LOG_PATH)) {
            if (isEmpty(apiKeyHeader) || !policies.containsKey(apiKeyHeader)) {
                return Reply.error(StandInServer.ERR_UNAUTHORIZED, "unknown X-API-KEY");
            }
            String text = new String(body, StandardCharsets.UTF_8);
            Json.parse(text);
            logs.computeIfAbsent(apiKeyHeader, k -> new ArrayList<>()).add(text);
            return Reply.json(Map.of(), "API trace of " + apiKeyHeader);
        }
        Matcher m = POLICY_PATH.matcher(path);
        if (!method.equals("GET") || !m.matches()) {
            return Reply.error(StandInServer.ERR_UNKNOWN_PATH, "unknown path");
        }
        Policy policy = policies.get(m.group(1));
        if (policy == null) {
            return Reply.error(ERR_UNKNOWN_API_KEY, "unknown SCV API key");
        }
        if ("/key".equals(m.group(2))) {
            try {
                Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                rsa.init(Cipher.ENCRYPT_MODE, StandInServer.readPublicKey());
                byte[] sealed = rsa.doFinal(server.symmetricKey().getBytes(StandardCharsets.US_ASCII));
                return Reply.json(obj("value", Base64.getEncoder().encodeToString(sealed)), "SCV key for " + m.group(1));
            } catch (Exception e) {
                return Reply.error(StandInServer.ERR_SERVER, "cannot seal key: " + e);
            }
        }
        if ("/time".equals(m.group(2))) {
            return server.sealed(obj("last_updated", policy.lastUpdated()), "SCV policy time " + policy.lastUpdated());
        }
        Map<String, Object> value = obj("value", policy.policy(), "scv_console_api_key", m.group(1),
                "enable_scv_log", policy.enabled(), "policy_refresh_period", refreshMinutes,
                "last_updated", policy.lastUpdated(), "scv_log_url", server.getBaseUrl() + LOG_PATH);
        return server.sealed(value, "SCV policy for " + m.group(1));
    }
}
