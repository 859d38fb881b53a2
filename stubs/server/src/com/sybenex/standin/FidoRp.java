/*
 * The FIDO UAF relying party of the stand-in server, under /rp (the app's NetworkApis.FidoApi):
 * registration, deregistration and authentication requests and the checks of their responses,
 * the trusted facet list, and the sign-in requests the app confirms (/fido/v1.0/my/auth;next and
 * /fido/v1.0/my/fingerprint on the API gate). StandInServer calls it under its lock.
 *
 * Replies are plain JSON with HTTP 200; success is statusCode 1200, a refusal another UAF status
 * code (1401 bad backup-auth token, 1404 unknown sign-in request, 1408 expired, 1480 unknown AAID,
 * 1481 unknown KeyID, 1491 bad or unknown request, 1494 bad key, 1496 bad attestation, 1498 hash
 * or signature check failed) or 10404 for a deregistration with no key left. Assertions are the
 * UAFV1TLV items of com.sybenex.fido.uaf.operation (little-endian 16-bit tag and length): a
 * registration is self-attested with the registered key over the whole KRD item, a sign-in signed
 * over the whole SIGNED_DATA item, both SHA256withECDSA.
 */
package com.sybenex.standin;

import static com.sybenex.standin.Accounts.str;
import static com.sybenex.standin.StandInServer.asList;
import static com.sybenex.standin.StandInServer.asMap;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Fail;
import com.sybenex.standin.StandInServer.Json;
import com.sybenex.standin.StandInServer.Reply;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class FidoRp {

    static final int OK = 1200;
    static final int BAD_BACKUP_TOKEN = 1401;
    static final int NOT_FOUND = 1404;
    static final int EXPIRED = 1408;
    static final int UNKNOWN_AAID = 1480;
    static final int UNKNOWN_KEY_ID = 1481;
    static final int BAD_REQUEST = 1491;
    static final int BAD_KEY = 1494;
    static final int BAD_ATTESTATION = 1496;
    static final int CHECK_FAILED = 1498;
    /** The app's ErrorCodes.ClientCodes.clientCode: "already deregistered", also "no sign-in request". */
    static final int NONE_LEFT = 10404;

    static final String AAID = "0001#0000";
    private static final long UAF_LIFETIME_MILLIS = 300_000;

    private static final int TAG_REG_ASSERTION = 0x3E01;
    private static final int TAG_AUTH_ASSERTION = 0x3E02;
    private static final int TAG_KRD = 0x3E03;
    private static final int TAG_SIGNED_DATA = 0x3E04;
    private static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    private static final int TAG_SIGNATURE = 0x2E06;
    private static final int TAG_KEYID = 0x2E09;
    private static final int TAG_FINAL_CHALLENGE_HASH = 0x2E0A;
    private static final int TAG_AAID = 0x2E0B;
    private static final int TAG_PUB_KEY = 0x2E0C;

    /** A registered authenticator key. */
    record Key(String keyId, PublicKey publicKey, String deviceModel, long registeredAt) {
    }

    /** A UAF request handed out and not yet answered, found again by its serverData. */
    record Pending(String op, String userId, String challenge, String appId, String signInToken, long expiresAt) {
    }

    static final class SignIn {
        String token;
        String userId;
        String appName;
        long expiresAt;
        String outcome = "pending";
    }

    /** A refusal: the UAF status code and why. */
    private static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String why) {
            super(why);
            this.status = status;
        }
    }

    private final StandInServer server;
    private final Accounts accounts;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Map<String, Key>> keys = new HashMap<>();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, SignIn> signIns = new LinkedHashMap<>();
    final List<String> trustedFacetIds = new ArrayList<>();
    /**
     * The appID of the UAF requests: empty by default, so the app's launcher puts its own facet id
     * there; a URL (e.g. base + "/rp/facetIdList") makes it check the trusted facet list first.
     */
    String appId = "";
    long signInLifetimeMillis = 180_000;

    FidoRp(StandInServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
    }

    Map<String, Key> keysOf(String userId) {
        return keys.computeIfAbsent(userId, k -> new LinkedHashMap<>());
    }

    private String appId() {
        return appId == null ? "" : appId;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---- sign-in requests ----

    Map<String, String> raiseSignInRequest(Accounts.User user, String appName) {
        SignIn signIn = new SignIn();
        signIn.token = "signin-" + server.randomText(32);
        signIn.userId = user.id;
        signIn.appName = appName;
        signIn.expiresAt = now() + signInLifetimeMillis;
        signIns.put(signIn.token, signIn);
        Map<String, String> push = new LinkedHashMap<>();
        push.put("title", "Sign-in request");
        push.put("message", appName + " asks you to confirm a sign-in.");
        push.put("icon", "icon");
        push.put("large_icon", "large_icon");
        push.put("big_text", "true");
        push.put("extra_data", Json.write(obj("user_id", user.id, "app_name", appName,
                "remaining_time", signInLifetimeMillis, "login_name", user.loginName)));
        return push;
    }

    String latestSignInToken(String userId) {
        String latest = null;
        for (SignIn signIn : signIns.values()) {
            latest = signIn.userId.equals(userId) ? signIn.token : latest;
        }
        return latest;
    }

    String outcome(String token) {
        SignIn signIn = signIns.get(token);
        return signIn == null ? null : settled(signIn).outcome;
    }

    /** The sign-in request with a pending one past its expiry marked expired. */
    private SignIn settled(SignIn signIn) {
        if (signIn.outcome.equals("pending") && signIn.expiresAt <= now()) {
            signIn.outcome = "expired";
        }
        return signIn;
    }

    // ---- API gate paths ----

    /** The reply for /fido/v1.0/my/..., or null when the path is not one. */
    Reply route(Call call) {
        if (!call.method.equals("GET")) {
            return null;
        }
        if (call.path.equals("/fido/v1.0/my/fingerprint")) {
            Accounts.User user = accounts.sessionUser(call);
            List<Object> infos = new ArrayList<>();
            for (Key key : keysOf(user.id).values()) {
                infos.add(obj("aaid", AAID, "key_id", key.keyId(), "device_model", key.deviceModel(),
                        "registered_date", key.registeredAt()));
            }
            return Reply.json(obj("user_infos", infos), infos.size() + " keys of " + user.id);
        }
        if (call.path.equals("/fido/v1.0/my/auth;next")) {
            Accounts.User user = accounts.sessionUser(call);
            String asked = call.query.get("user_id");
            if (asked != null && !asked.equals(user.id)) {
                throw new Fail(StandInServer.ERR_UNAUTHORIZED, "user_id is not the session's user");
            }
            for (SignIn signIn : signIns.values()) {
                if (signIn.userId.equals(user.id) && settled(signIn).outcome.equals("pending")) {
                    return Reply.json(obj("token", signIn.token, "app_name", signIn.appName, "user_id", user.id,
                            "expired_date", signIn.expiresAt), "sign-in request for " + signIn.appName);
                }
            }
            throw new Fail(NONE_LEFT, "no pending sign-in request");
        }
        return null;
    }

    // ---- relying party ----

    Reply handle(String method, String path, byte[] body) {
        Map<String, Object> sent = null;
        String outcome;
        try {
            if (method.equals("GET") && path.equals("/rp/facetIdList")) {
                Map<String, Object> facets = obj("trustedFacets",
                        List.of(obj("version", obj("major", 1, "minor", 0), "ids", trustedFacetIds)));
                return new Reply(200, "application/fido.trusted-apps+json", Json.write(facets),
                        trustedFacetIds.size() + " trusted facets");
            }
            if (method.equals("DELETE") && path.startsWith("/rp/auth/")) {
                SignIn signIn = signIns.get(path.substring("/rp/auth/".length()));
                if (signIn == null) {
                    throw new Refusal(NOT_FOUND, "unknown sign-in request");
                }
                if (settled(signIn).outcome.equals("pending")) {
                    signIn.outcome = "cancelled";
                }
                return status(OK, "sign-in request " + signIn.outcome);
            }
            if (!method.equals("POST")) {
                return new Reply(404, "text/plain; charset=utf-8", "unknown path", "unknown path");
            }
            sent = asMap(Json.parse(new String(body, StandardCharsets.UTF_8)));
            switch (path) {
                case "/rp/regRequest": return regRequest(str(sent.get("context")));
                case "/rp/deregRequest": return deregRequest(str(sent.get("context")));
                case "/rp/authRequest": return authRequest(str(sent.get("context")));
                case "/rp/regResponse": outcome = regResponse(sent); break;
                case "/rp/authResponse": outcome = authResponse(sent); break;
                default: return new Reply(404, "text/plain; charset=utf-8", "unknown path", "unknown path");
            }
            return status(OK, outcome);
        } catch (Refusal e) {
            return status(e.status, e.getMessage());
        } catch (RuntimeException e) {
            return status(BAD_REQUEST, "bad message: " + e.getMessage());
        }
    }

    private static Reply status(int status, String description) {
        return Reply.json(obj("statusCode", status, "description", description), status + " " + description);
    }

    private Reply regRequest(String backupToken) {
        Accounts.User user = accounts.backupTokenUser(backupToken);
        if (user == null) {
            throw new Refusal(BAD_BACKUP_TOKEN, "unknown or expired backup-auth token");
        }
        Map<String, Object> request = uafRequest("Reg", user.id, null);
        request.put("policy", obj("accepted", List.of(List.of(obj("aaid", List.of(AAID))))));
        return requestReply("Reg", request, "Reg request for " + user.id);
    }

    private Reply deregRequest(String backupToken) {
        Accounts.User user = accounts.backupTokenUser(backupToken);
        if (user == null) {
            throw new Refusal(BAD_BACKUP_TOKEN, "unknown or expired backup-auth token");
        }
        Map<String, Key> userKeys = keysOf(user.id);
        if (userKeys.isEmpty()) {
            throw new Refusal(NONE_LEFT, "already deregistered");
        }
        List<Object> authenticators = new ArrayList<>();
        for (String keyId : userKeys.keySet()) {
            authenticators.add(obj("aaid", AAID, "keyID", keyId));
        }
        userKeys.clear();
        Map<String, Object> request = obj("header", obj("upv", obj("major", 1, "minor", 0), "op", "Dereg",
                "appID", appId(), "serverData", ""), "authenticators", authenticators);
        return requestReply("Dereg", request, "Dereg request for " + user.id + ", keys removed");
    }

    private Reply authRequest(String token) {
        SignIn signIn = signIns.get(token);
        if (signIn == null) {
            throw new Refusal(NOT_FOUND, "unknown sign-in request");
        }
        if (!settled(signIn).outcome.equals("pending")) {
            throw new Refusal(signIn.outcome.equals("expired") ? EXPIRED : BAD_REQUEST, "sign-in request " + signIn.outcome);
        }
        if (keysOf(signIn.userId).isEmpty()) {
            throw new Refusal(UNKNOWN_KEY_ID, "no key registered for the user");
        }
        Map<String, Object> request = uafRequest("Auth", signIn.userId, signIn.token);
        request.put("policy", obj("accepted", List.of(List.of(obj("aaid", List.of(AAID))))));
        return requestReply("Auth", request, "Auth request for " + signIn.appName);
    }

    /** {header, challenge, username} with a fresh challenge, kept under its serverData. */
    private Map<String, Object> uafRequest(String op, String userId, String signInToken) {
        String serverData = b64url(randomBytes(24));
        String challenge = b64url(randomBytes(32));
        pending.put(serverData, new Pending(op, userId, challenge, appId(), signInToken, now() + UAF_LIFETIME_MILLIS));
        return obj("header", obj("upv", obj("major", 1, "minor", 0), "op", op, "appID", appId(), "serverData", serverData),
                "challenge", challenge, "username", userId);
    }

    private static Reply requestReply(String op, Map<String, Object> request, String outcome) {
        return Reply.json(obj("statusCode", OK, "description", "OK", "uafRequest", List.of(request), "op", op,
                "lifetimeMillis", UAF_LIFETIME_MILLIS), outcome);
    }

    /** The first UafResponse: its pending request (used up), fcParams and assertion bytes. */
    private record Answer(Pending request, String fcParams, byte[] assertion) {
    }

    private Answer answer(Map<String, Object> sent, String op) {
        List<Object> responses = asList(sent.get("uafResponse"));
        if (responses.isEmpty()) {
            throw new Refusal(BAD_REQUEST, "no uafResponse");
        }
        Map<String, Object> response = asMap(responses.get(0));
        Map<String, Object> header = asMap(response.get("header"));
        Pending request = pending.remove(str(header.get("serverData")));
        if (request == null || !request.op().equals(op) || !op.equals(header.get("op"))) {
            throw new Refusal(BAD_REQUEST, "unknown or used " + op + " request");
        }
        if (request.expiresAt() <= now()) {
            throw new Refusal(EXPIRED, op + " request expired");
        }
        Map<String, Object> assertion = asMap(asList(response.get("assertions")).get(0));
        if (!"UAFV1TLV".equals(assertion.get("assertionScheme"))) {
            throw new Refusal(BAD_REQUEST, "assertion scheme is not UAFV1TLV");
        }
        return new Answer(request, str(response.get("fcParams")), Base64.getUrlDecoder().decode(str(assertion.get("assertion"))));
    }

    private String regResponse(Map<String, Object> sent) {
        Answer answer = answer(sent, "Reg");
        Map<Integer, byte[][]> top = tlvs(single(answer.assertion(), TAG_REG_ASSERTION));
        byte[] krdItem = need(top, TAG_KRD)[1];
        Map<Integer, byte[][]> krd = tlvs(need(top, TAG_KRD)[0]);
        checkAaidAndHash(krd, answer);
        byte[][] attestation = top.get(TAG_ATTESTATION_BASIC_SURROGATE);
        if (attestation == null) {
            throw new Refusal(BAD_ATTESTATION, "only basic surrogate attestation is taken");
        }
        PublicKey publicKey;
        try {
            publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(need(krd, TAG_PUB_KEY)[0]));
        } catch (GeneralSecurityException e) {
            throw new Refusal(BAD_KEY, "public key is not an X.509 EC key: " + e.getMessage());
        }
        verify(publicKey, krdItem, need(tlvs(attestation[0]), TAG_SIGNATURE)[0], "self-attestation");
        String keyId = b64url(need(krd, TAG_KEYID)[0]);
        String model = str(sent.get("context"));
        keysOf(answer.request().userId()).put(keyId, new Key(keyId, publicKey, model, now()));
        return "key " + keyId + " of " + answer.request().userId() + " registered";
    }

    private String authResponse(Map<String, Object> sent) {
        Answer answer = answer(sent, "Auth");
        SignIn signIn = signIns.get(answer.request().signInToken());
        if (!settled(signIn).outcome.equals("pending")) {
            throw new Refusal(signIn.outcome.equals("expired") ? EXPIRED : BAD_REQUEST, "sign-in request " + signIn.outcome);
        }
        try {
            Map<Integer, byte[][]> top = tlvs(single(answer.assertion(), TAG_AUTH_ASSERTION));
            byte[][] signedData = need(top, TAG_SIGNED_DATA);
            Map<Integer, byte[][]> fields = tlvs(signedData[0]);
            checkAaidAndHash(fields, answer);
            Key key = keysOf(signIn.userId).get(b64url(need(fields, TAG_KEYID)[0]));
            if (key == null) {
                throw new Refusal(UNKNOWN_KEY_ID, "KeyID not registered for the user");
            }
            verify(key.publicKey(), signedData[1], need(top, TAG_SIGNATURE)[0], "assertion");
        } catch (Refusal e) {
            signIn.outcome = "rejected: " + e.getMessage();
            throw e;
        } catch (RuntimeException e) {
            signIn.outcome = "rejected: bad assertion";
            throw new Refusal(BAD_REQUEST, "bad assertion: " + e.getMessage());
        }
        signIn.outcome = "approved";
        return "sign-in to " + signIn.appName + " approved";
    }

    /**
     * fcParams must carry the challenge and appID sent, the AAID must be ours and the final
     * challenge hash the SHA-256 of the fcParams text.
     */
    private static void checkAaidAndHash(Map<Integer, byte[][]> fields, Answer answer) {
        String fcParams = answer.fcParams();
        Map<String, Object> fc = asMap(Json.parse(new String(Base64.getUrlDecoder().decode(fcParams), StandardCharsets.UTF_8)));
        Pending request = answer.request();
        if (!request.challenge().equals(fc.get("challenge"))
                || !request.appId().isEmpty() && !request.appId().equals(fc.get("appID"))) {
            throw new Refusal(CHECK_FAILED, "fcParams do not carry the challenge and appID sent");
        }
        if (!AAID.equals(new String(need(fields, TAG_AAID)[0], StandardCharsets.US_ASCII))) {
            throw new Refusal(UNKNOWN_AAID, "AAID not accepted");
        }
        if (!Arrays.equals(sha256(fcParams.getBytes(StandardCharsets.UTF_8)), need(fields, TAG_FINAL_CHALLENGE_HASH)[0])) {
            throw new Refusal(CHECK_FAILED, "final challenge hash does not match fcParams");
        }
    }

    private static void verify(PublicKey key, byte[] data, byte[] signature, String what) {
        boolean good;
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            good = verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            good = false;
        }
        if (!good) {
            throw new Refusal(CHECK_FAILED, what + " signature does not verify");
        }
    }

    // ---- UAF TLV ----

    /**
     * The items of a run of TLVs by tag: {value, whole item}. Tags must not repeat; lengths must
     * fit.
     */
    static Map<Integer, byte[][]> tlvs(byte[] data) {
        Map<Integer, byte[][]> items = new LinkedHashMap<>();
        int pos = 0;
        while (pos < data.length) {
            if (pos + 4 > data.length) {
                throw new Refusal(BAD_REQUEST, "truncated TLV header");
            }
            int tag = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
            int length = (data[pos + 2] & 0xff) | (data[pos + 3] & 0xff) << 8;
            if (pos + 4 + length > data.length) {
                throw new Refusal(BAD_REQUEST, "TLV 0x" + Integer.toHexString(tag) + " longer than its data");
            }
            if (items.put(tag, new byte[][] {Arrays.copyOfRange(data, pos + 4, pos + 4 + length),
                    Arrays.copyOfRange(data, pos, pos + 4 + length)}) != null) {
                throw new Refusal(BAD_REQUEST, "TLV 0x" + Integer.toHexString(tag) + " repeated");
            }
            pos += 4 + length;
        }
        return items;
    }

    /** The value of data that must be exactly one item with this tag. */
    private static byte[] single(byte[] data, int tag) {
        Map<Integer, byte[][]> items = tlvs(data);
        if (items.size() != 1 || !items.containsKey(tag)) {
            throw new Refusal(BAD_REQUEST, "expected one TLV 0x" + Integer.toHexString(tag));
        }
        return items.get(tag)[0];
    }

    private static byte[][] need(Map<Integer, byte[][]> items, int tag) {
        byte[][] item = items.get(tag);
        if (item == null) {
            throw new Refusal(BAD_REQUEST, "TLV 0x" + Integer.toHexString(tag) + " missing");
        }
        return item;
    }

    private byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        random.nextBytes(bytes);
        return bytes;
    }

    static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
