/*
 * The device and secondary authentication of the stand-in API gate: a device registered to the
 * user (/secondary_auth/v1.0/my/devices/register;start and {id}/register;finish, with a
 * backup-auth token_id as proof), listed, described and removed (/device_auth/v1.0/my/devices...,
 * {id}/unregister), and a secondary-auth session for another app (my/auth;start|finish) that a
 * registered device verifies ({id}/verify;start|finish). StandInServer calls it under its lock.
 *
 * The device proves itself as SecondaryAuthManager signs: register;start hands out the device id,
 * an initialization vector (IV) and the ids of the device factors to sign; register;finish keeps
 * each factor's signature HMAC(raw, IV), and the device's nonce starts as the IV. Each later
 * challenge (auth;start, verify;start) hands out a nonce_key; the answer must carry, for every
 * kept factor, HMAC(kept signature, nonce') with nonce' = HMAC(nonce, nonce_key), which becomes
 * the nonce. HMAC(message, key) is HMAC-SHA256 in lower-case hex. A wrong signature answers 9005,
 * an unknown device 9004.
 */
package com.sybenex.standin;

import static com.sybenex.standin.Accounts.str;
import static com.sybenex.standin.StandInServer.asList;
import static com.sybenex.standin.StandInServer.asMap;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.Accounts.User;
import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Fail;
import com.sybenex.standin.StandInServer.Reply;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class DeviceAuth {

    static final int ERR_INVALID_DEVICE = 9004;
    static final int ERR_SIGNATURE_MISMATCH = 9005;
    /** The device factors asked for: the Firebase instance id and the advertising id. */
    private static final List<Object> FACTORS = List.of(200000, 200001);
    private static final long SESSION_MILLIS = 300_000;
    private static final Pattern SECONDARY_DEVICE =
            Pattern.compile("/secondary_auth/v1\\.0/my/devices/([^/]+)/(register;finish|verify;start|verify;finish|unregister)");
    private static final Pattern DEVICE = Pattern.compile("/device_auth/v1\\.0/my/devices/([^/]+)/(description|auth;start|auth;finish)");

    static final class Device {
        String id;
        String userId;
        String type;
        String description;
        String iv;
        String nonce;
        /** Each factor's registered signature HMAC(raw, IV), by factor id. */
        final Map<Long, String> factors = new LinkedHashMap<>();
        boolean registered;
        long registeredAt;
        /** The pending challenge, and the secondary-auth session it is for (null for auth;start). */
        String nonceKey;
        String challengeSession;
    }

    static final class Secondary {
        String id;
        String userId;
        String audienceAppId;
        String verifiedBy;
        long expiresAt;
    }

    private final StandInServer server;
    private final Accounts accounts;
    final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, Secondary> sessions = new HashMap<>();
    /** Tokens of a passed auth;finish, which unregister takes, to the device that passed it. */
    private final Map<String, String> unregisterTokens = new HashMap<>();

    DeviceAuth(StandInServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    /** The reply for a device or secondary-auth path, or null when the path is not one. */
    Reply route(Call call) {
        String m = call.method;
        String p = call.path;
        Matcher match;
        if (m.equals("POST") && p.equals("/secondary_auth/v1.0/my/devices/register;start")) {
            return registerStart(call);
        } else if (m.equals("POST") && p.equals("/secondary_auth/v1.0/my/auth;start")) {
            return secondaryStart(call);
        } else if (m.equals("POST") && p.equals("/secondary_auth/v1.0/my/auth;finish")) {
            return secondaryFinish(call);
        } else if (m.equals("GET") && p.equals("/device_auth/v1.0/my/devices")) {
            return list(call);
        } else if ((match = SECONDARY_DEVICE.matcher(p)).matches() && (m.equals("POST") || m.equals("DELETE"))) {
            return deviceCall(call, match.group(1), match.group(2));
        } else if ((match = DEVICE.matcher(p)).matches() && (m.equals("POST") || m.equals("PUT"))) {
            return deviceCall(call, match.group(1), match.group(2));
        }
        return null;
    }

    private Reply registerStart(Call call) {
        User user = accounts.sessionUser(call);
        if (accounts.backupTokenUser(str(call.params.get("token"))) != user) {
            throw new Fail(Accounts.ERR_TOKEN_INVALID, "token is not a backup-auth token of the user");
        }
        Device device = new Device();
        device.id = "dev-" + server.randomText(16);
        device.userId = user.id;
        device.type = str(call.params.get("device_type"));
        device.iv = server.randomText(32);
        devices.put(device.id, device);
        return Reply.json(obj("device_id", device.id, "initialization_vector", device.iv, "signature_ids", FACTORS),
                "device " + device.id + " of " + user.id + " to register");
    }

    private Reply secondaryStart(Call call) {
        User user = accounts.sessionUser(call);
        Secondary session = new Secondary();
        session.id = "sa-" + server.randomText(24);
        session.userId = user.id;
        session.audienceAppId = str(call.params.get("audience_app_id"));
        session.expiresAt = System.currentTimeMillis() + SESSION_MILLIS;
        sessions.put(session.id, session);
        return Reply.json(obj("session_id", session.id, "audience_app_id", session.audienceAppId),
                "secondary auth for " + session.audienceAppId);
    }

    private Reply secondaryFinish(Call call) {
        User user = accounts.sessionUser(call);
        Secondary session = secondary(user, str(call.params.get("session_id")));
        if (session.verifiedBy == null) {
            throw new Fail(Accounts.ERR_TOKEN_INVALID, "no device has verified the session");
        }
        sessions.remove(session.id);
        return Reply.json(obj("session_id", session.id, "audience_app_id", session.audienceAppId,
                "device_id", session.verifiedBy), "secondary auth of " + user.id + " done");
    }

    private Reply list(Call call) {
        User user = accounts.sessionUser(call);
        List<Object> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.registered && device.userId.equals(user.id)) {
                list.add(obj("device_id", device.id, "device_type", device.type, "description", device.description,
                        "registered_at", device.registeredAt));
            }
        }
        return Reply.json(obj("devices", list), list.size() + " devices of " + user.id);
    }

    private Reply deviceCall(Call call, String deviceId, String action) {
        User user = accounts.sessionUser(call);
        Device device = devices.get(deviceId);
        boolean registering = action.equals("register;finish");
        if (device == null || !device.userId.equals(user.id) || device.registered == registering) {
            throw new Fail(ERR_INVALID_DEVICE, "no such device of the user");
        }
        switch (action) {
            case "register;finish": {
                for (Object each : signatures(call)) {
                    Map<String, Object> signature = asMap(each);
                    long id = ((Number) signature.get("signature_id")).longValue();
                    if (FACTORS.contains((int) id) && !str(signature.get("signature_value")).isEmpty()) {
                        device.factors.put(id, str(signature.get("signature_value")));
                    }
                }
                if (device.factors.isEmpty()) {
                    throw new Fail(ERR_SIGNATURE_MISMATCH, "no device factor signed");
                }
                device.registered = true;
                device.registeredAt = System.currentTimeMillis();
                device.nonce = device.iv;
                device.description = str(call.params.get("description"));
                return Reply.json(obj("device_id", device.id, "description", device.description), "device " + device.id + " registered");
            }
            case "description":
                device.description = str(call.params.get("description"));
                return Reply.json(obj("device_id", device.id, "description", device.description), "device " + device.id + " described");
            case "verify;start":
            case "auth;start":
                device.challengeSession = action.equals("verify;start")
                        ? secondary(user, str(call.params.get("session_id"))).id : null;
                device.nonceKey = server.randomText(32);
                return Reply.json(obj("nonce_key", device.nonceKey, "signature_ids", new ArrayList<>(device.factors.keySet())),
                        "challenge to " + device.id);
            case "verify;finish": {
                Secondary session = secondary(user, str(call.params.get("session_id")));
                checkAnswer(call, device, session.id);
                session.verifiedBy = device.id;
                return Reply.json(obj("session_id", session.id, "device_id", device.id), "session verified by " + device.id);
            }
            case "auth;finish": {
                checkAnswer(call, device, null);
                String token = "ut-" + server.randomText(24);
                unregisterTokens.put(token, device.id);
                return Reply.json(obj("token", token), "device " + device.id + " authenticated");
            }
            default: {
                if (!device.id.equals(unregisterTokens.remove(str(call.params.get("token"))))) {
                    throw new Fail(Accounts.ERR_TOKEN_INVALID, "token is not one of this device's");
                }
                List<Object> removed = new ArrayList<>();
                Object ids = call.params.get("device_ids");
                for (Object id : ids instanceof List ? asList(ids) : List.of()) {
                    Device gone = devices.get(str(id));
                    if (gone != null && gone.userId.equals(user.id) && devices.remove(gone.id) != null) {
                        removed.add(gone.id);
                    }
                }
                return Reply.json(obj("device_ids", removed), removed.size() + " devices removed");
            }
        }
    }

    private Secondary secondary(User user, String id) {
        Secondary session = sessions.get(id);
        if (session == null || !session.userId.equals(user.id) || session.expiresAt < System.currentTimeMillis()) {
            throw new Fail(Accounts.ERR_TOKEN_NOT_FOUND, "unknown or expired secondary-auth session");
        }
        return session;
    }

    private static List<Object> signatures(Call call) {
        Object list = call.params.get("signatures");
        return list instanceof List ? asList(list) : List.of();
    }

    /**
     * Checks the answer to the device's pending challenge by the rule in the header; a right one
     * moves the nonce on, and the challenge is used up either way.
     */
    private void checkAnswer(Call call, Device device, String sessionId) {
        String nonceKey = device.nonceKey;
        boolean forSession = sessionId == null ? device.challengeSession == null : sessionId.equals(device.challengeSession);
        device.nonceKey = null;
        if (nonceKey == null || !forSession) {
            throw new Fail(Accounts.ERR_TOKEN_INVALID, "no challenge pending");
        }
        String nextNonce = hmac(device.nonce, nonceKey);
        Map<Long, String> sent = new HashMap<>();
        for (Object each : signatures(call)) {
            Map<String, Object> signature = asMap(each);
            sent.put(((Number) signature.get("signature_id")).longValue(), str(signature.get("signature_value")));
        }
        for (Map.Entry<Long, String> factor : device.factors.entrySet()) {
            if (!hmac(factor.getValue(), nextNonce).equals(sent.get(factor.getKey()))) {
                throw new Fail(ERR_SIGNATURE_MISMATCH, "signature of factor " + factor.getKey() + " does not match");
            }
        }
        device.nonce = nextNonce;
    }

    /** HMAC-SHA256 of the message's ASCII bytes under the key's UTF-8 bytes, in lower-case hex. */
    static String hmac(String message, String key) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.US_ASCII))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
