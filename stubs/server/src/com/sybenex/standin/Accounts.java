/*
 * The accounts part of the stand-in server: the users, the session paths of the API gate
 * (AuthRequest's login_session, login_session;finish, session;refresh, authn_token, and verify and
 * logout on /sessions/v1.0/{session}), guest tokens, the user and push-device paths, the external
 * accounts linked to a user, backup authentication by SMS (auth, register and unregister), and the
 * web pages that hand out authn tokens: the NC login page, the third-party (Apple ID, Line,
 * Twitter) login page, the sign-up page, the SSO page and the backup-auth page. StandInServer calls
 * it under its lock.
 *
 * A user may owe a sign-up (terms not yet agreed): "web" makes login_session answer 24900 with a
 * signup_session, which the sign-up page takes; "policy" makes login_session;finish answer
 * next_step "signup" with that session as policy_session, which POST /users/v1.0/signup
 * (UserServices) takes. Either ends with a login_token of the user. A user may also owe the market
 * policies: "market" makes login_session;finish answer next_step "market_policy" with a
 * policy_session and keep the login session, which finishes once PUT /users/v1.0/agreements/
 * {policy_session}/market_policies (UserServices) has taken them.
 *
 * A login page answers a form sent by GET with a 302 to its return URL carrying authn_token, so a
 * test can follow it by URL and feed the redirect to the app's WebViewClient. Facebook and Google
 * stand-in tokens ("fb-standin-<user>.<random>", "google-standin-<user>.<random>", the latter also
 * Base64 of "id_token=..." or "code=...") are taken as those providers' proof of the user they
 * carry, as the real server asks the provider whose token it is: each provider user has one
 * platform account, made on first sight, or the account that linked that user.
 */
package com.sybenex.standin;

import static com.sybenex.standin.StandInServer.ERR_BAD_REQUEST;
import static com.sybenex.standin.StandInServer.isEmpty;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Fail;
import com.sybenex.standin.StandInServer.Reply;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Accounts {

    /** NcError.NP codes the SDK acts on. */
    static final int ERR_SESSION_INVALID = 3101;
    static final int ERR_SESSION_EXPIRED = 3325;
    static final int ERR_KEY_NOT_FOUND = 3010;
    static final int ERR_TOKEN_INVALID = 3303;
    static final int ERR_INVALID_PASSWORD = 11;
    static final int ERR_ACCOUNT_NOT_FOUND = 3002;
    static final int ERR_TOKEN_NOT_FOUND = 3301;
    static final int ERR_NEED_SIGNUP = 24900;
    static final int ERR_CREDENTIAL_DUPLICATED = 7604;
    /** The app's ErrorCodes.ApiCodes: no user profile, and the SMS codes. */
    static final int ERR_NO_PROFILE = 6411;
    static final int ERR_SMS_CODE_MISMATCH = 12003;
    static final int ERR_SMS_CODE_EXPIRED = 12005;
    static final int ERR_SMS_SESSION_EXPIRED = 12009;
    static final int ERR_SMS_SEND_LIMIT = 12011;
    static final int ERR_SMS_VERIFY_LIMIT = 12012;

    private static final Pattern SESSION_PATH = Pattern.compile("/sessions/v1\\.0/([^/;]+)");
    private static final Pattern BACKUP_PATH =
            Pattern.compile("/backup_auth/v1\\.0/my/auth_types(?:/([^/]+)/(info|(auth|register|unregister);(start|finish)))?");
    private static final Pattern THIRD_PARTY_PAGE = Pattern.compile("/web/thirdparty/([^/]+)/login/authntoken(/submit)?");
    private static final String SSO_COOKIE = "standin_sso";
    private static final long LOGIN_SESSION_MILLIS = 300_000;
    private static final long GRANT_MILLIS = 600_000;
    private static final long BACKUP_TOKEN_MILLIS = 600_000;

    static final class User {
        final String id = UUID.randomUUID().toString().toUpperCase();
        /** Null once moved to another user. */
        String gameAccountId = UUID.randomUUID().toString().toUpperCase();
        /** "plaync" or the external provider's code. */
        String provider;
        String loginName;
        String userName;
        String password;
        String externalName;
        String externalKey;
        String phoneCountry = "82";
        String phoneNational;
        String backupLevel = "mobile";
        boolean hasProfile;
        /** The SMS opt-in sent last ({mobile_phone_number, opt_in_sms}), or null. */
        Map<String, Object> smsOptIn;
        int loginError;
        int smsSends;
        /** The sign-up the user still owes: null, "web" or "policy". */
        String signUp;
        /**
         * The age the server knows, or 0 when it knows none; under the guardian policy's age limit,
         * or unknown, the sign-up needs a guardian.
         */
        int age = 30;
        /** Sessions made for the user. */
        int logins;
        final List<Map<String, Object>> devices = new ArrayList<>();
        /** External accounts linked later: {auth_provider_code, external_account_name, external_account_key}. */
        final List<Map<String, Object>> links = new ArrayList<>();
    }

    static final class Session {
        String token;
        String secret;
        String userId;
        long expiresAt;
    }

    record LoginSession(String id, String userId, long expiresAt) {
    }

    /** An authn token: whose, for which provider (null: any), until when. */
    record Grant(String userId, String provider, long expiresAt) {
    }

    static final class Sms {
        String session;
        String userId;
        /** "auth", "register" (to phoneNational) or "unregister". */
        String purpose;
        String phoneNational;
        String code;
        long expiresAt;
        int wrongTries;
        boolean done;
    }

    record BackupToken(String userId, long expiresAt) {
    }

    private final StandInServer server;
    final Map<String, User> users = new LinkedHashMap<>();
    /** Users by "plaync|login name" or "provider|external key". */
    final Map<String, User> identities = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, LoginSession> loginSessions = new HashMap<>();
    private final Map<String, Grant> grants = new HashMap<>();
    private final Map<String, String> webSessions = new HashMap<>();
    private final Map<String, Sms> smsSessions = new LinkedHashMap<>();
    private final Map<String, BackupToken> backupTokens = new HashMap<>();
    private final Map<String, String> guestTokens = new HashMap<>();
    private final Map<String, String> signUpSessions = new HashMap<>();
    Sms lastSms;
    long sessionLifetimeMillis = 3_600_000;
    long smsLifetimeMillis = 180_000;
    int smsSendLimit = 5;
    int smsVerifyLimit = 5;

    Accounts(StandInServer server) {
        this.server = server;
    }

    // ---- users ----

    User createUser(String loginName, String password) {
        if (identities.containsKey("plaync|" + loginName)) {
            throw new IllegalArgumentException("login name taken: " + loginName);
        }
        User user = newUser("plaync", loginName, loginName);
        user.loginName = loginName;
        user.password = password;
        int at = loginName.indexOf('@');
        user.userName = at > 0 ? loginName.substring(0, at) : loginName;
        return user;
    }

    User byLoginName(String loginName) {
        return identities.get("plaync|" + loginName);
    }

    /** The user of an external identity, made on first sight. */
    private User externalUser(String provider, String key, String name) {
        User user = identities.get(provider + "|" + key);
        if (user == null) {
            user = newUser(provider, key, name);
            user.externalKey = key;
            user.externalName = name;
            user.loginName = name;
            user.userName = provider + " user " + users.size();
        }
        return user;
    }

    private User newUser(String provider, String key, String name) {
        User user = new User();
        user.provider = provider;
        user.phoneNational = String.format("010%08d", 10_000_000 + users.size());
        users.put(user.id, user);
        identities.put(provider + "|" + key, user);
        return user;
    }

    User user(String userId) {
        User user = users.get(userId);
        if (user == null) {
            throw new IllegalArgumentException("unknown user " + userId);
        }
        return user;
    }

    /** Hands out an authn token of the user for that provider family (null: any). */
    String grant(User user, String provider) {
        String token = "authn-" + server.randomText(32);
        grants.put(token, new Grant(user.id, provider, now() + GRANT_MILLIS));
        return token;
    }

    String backupToken(User user) {
        String token = "bat-" + server.randomText(32);
        backupTokens.put(token, new BackupToken(user.id, now() + BACKUP_TOKEN_MILLIS));
        return token;
    }

    /** The user of an unexpired backup-auth token_id, or null. */
    User backupTokenUser(String token) {
        BackupToken backup = token == null ? null : backupTokens.get(token);
        return backup == null || backup.expiresAt() < now() ? null : users.get(backup.userId());
    }

    /** The user of the call's session; 3101 when unknown, 3325 when expired. */
    User sessionUser(Call call) {
        Session session = call.session == null ? null : sessions.get(call.session);
        if (session == null) {
            throw new Fail(ERR_SESSION_INVALID, "unknown session");
        }
        if (session.expiresAt <= now()) {
            throw new Fail(ERR_SESSION_EXPIRED, "session expired");
        }
        return users.get(session.userId);
    }

    /** Drops the user's guest tokens, as when the server deletes a guest account. */
    void deleteGuestTokens(String userId) {
        guestTokens.values().removeIf(userId::equals);
    }

    /** The user's signup_session, made on first need. */
    String signUpSession(User user) {
        for (Map.Entry<String, String> e : signUpSessions.entrySet()) {
            if (e.getValue().equals(user.id)) {
                return e.getKey();
            }
        }
        String session = "su-" + server.randomText(32);
        signUpSessions.put(session, user.id);
        return session;
    }

    /** The user owing the sign-up of this session; 3301 when unknown. */
    User signUpUser(String session) {
        User user = session == null ? null : users.get(signUpSessions.get(session));
        if (user == null || user.signUp == null) {
            throw new Fail(ERR_TOKEN_NOT_FOUND, "unknown signup_session");
        }
        return user;
    }

    /** The sign-up is done: its session ends and a login_token of the user is handed out. */
    String finishSignUp(User user) {
        endPolicyStep(user);
        return grant(user, "plaync");
    }

    /** The user owes no sign-up or market policies any more: the policy session ends. */
    void endPolicyStep(User user) {
        user.signUp = null;
        signUpSessions.values().removeIf(user.id::equals);
    }

    /** A 500 answer {error, text, extras...}, as the API gate gives errors that carry data. */
    static Reply failure(int error, String text, Object... extras) {
        Map<String, Object> body = obj("error", error, "text", text);
        body.putAll(obj(extras));
        return new Reply(500, "application/json; charset=utf-8", StandInServer.Json.write(body), "error " + error + " " + text);
    }

    Sms latestSms(String userId) {
        Sms latest = null;
        for (Sms sms : smsSessions.values()) {
            if (sms.userId.equals(userId)) {
                latest = sms;
            }
        }
        return latest;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---- API gate ----

    /** The reply for an accounts path, or null when the path is not one. */
    Reply route(Call call) {
        String m = call.method;
        String p = call.path;
        Matcher match;
        if (m.equals("POST")) {
            switch (p) {
                case "/sessions/v1.0/login_session": return loginSession(call);
                case "/sessions/v1.0/login_session;finish": return loginFinish(call);
                case "/sessions/v1.0/session;refresh": return refresh(call);
                case "/sessions/v1.0/authn_token": return authnToken(call);
                case "/sessions/v1.0/guest_token": return guestToken(call);
                case "/users/v1.0/me/account/credentials":
                case "/users/v1.0/me/external_account/link": return link(call);
                case "/users/v1.0/user/devices": return registerDevice(call);
                default: break;
            }
        }
        if (m.equals("PUT") && p.equals("/account/v1.0/my/contacts/sms_optin")) {
            return smsOptIn(call);
        } else if (m.equals("GET") && p.equals("/users/v1.0/me")) {
            return me(call);
        } else if (m.equals("GET") && p.equals("/users/v1.0/me/user_profile")) {
            User user = sessionUser(call);
            if (!user.hasProfile) {
                throw new Fail(ERR_NO_PROFILE, "no user profile");
            }
            return Reply.json(obj("user_id", user.id, "user_name", user.userName, "login_name", user.loginName),
                    "profile of " + user.id);
        } else if (m.equals("DELETE") && p.equals("/users/v1.0/user/device")) {
            return unregisterDevice(call);
        } else if ((m.equals("GET") || m.equals("DELETE")) && (match = SESSION_PATH.matcher(p)).matches()) {
            return m.equals("GET") ? verify(match.group(1)) : logout(match.group(1));
        } else if ((match = BACKUP_PATH.matcher(p)).matches()) {
            return backupAuth(call, match.group(1), match.group(2));
        }
        return null;
    }

    /** The user's SMS opt-in: the mobile number and whether SMS may be sent to it. */
    private Reply smsOptIn(Call call) {
        User user = sessionUser(call);
        String number = str(call.params.get("mobile_phone_number"));
        if (isEmpty(number) || !(call.params.get("opt_in_sms") instanceof Number)) {
            throw new Fail(ERR_BAD_REQUEST, "mobile_phone_number and opt_in_sms are required");
        }
        user.smsOptIn = obj("mobile_phone_number", number, "opt_in_sms", ((Number) call.params.get("opt_in_sms")).intValue());
        return Reply.json(user.smsOptIn, "sms opt-in of " + user.id);
    }

    private Reply loginSession(Call call) {
        String token = str(call.params.get("authn_token"));
        String provider = str(call.params.get("auth_provider_code"));
        if (isEmpty(token)) {
            throw new Fail(ERR_BAD_REQUEST, "authn_token is required");
        }
        User user = authnTokenUser(token, provider);
        if (user.loginError != 0) {
            throw new Fail(user.loginError, "user may not log in");
        }
        if ("web".equals(user.signUp)) {
            return failure(ERR_NEED_SIGNUP, "sign-up required", "signup_session", signUpSession(user));
        }
        String loginSession = "ls-" + server.randomText(32);
        String id = server.randomText(16);
        loginSessions.put(loginSession, new LoginSession(id, user.id, now() + LOGIN_SESSION_MILLIS));
        return Reply.json(obj("session", loginSession, "login_session_id", id), "login session of " + user.id);
    }

    /**
     * The platform user of the Facebook or Google user that a stand-in token carries (the account
     * that linked it, or its own, made on first sight); else null.
     */
    private User externalIdentity(String provider, String token) {
        String facebook = provider.equals("facebook") ? tokenUser(token, "fb-standin-") : null;
        if (facebook != null) {
            return externalUser("facebook", facebook, facebook + "@facebook.standin");
        }
        String google = provider.equals("google") ? googleUser(token) : null;
        return google == null ? null : externalUser("google", google, google + "@gmail.standin");
    }

    /** The provider's user that a stand-in token "<prefix><user>.<random>" carries, else null. */
    static String tokenUser(String token, String prefix) {
        int end = token == null ? -1 : token.lastIndexOf('.');
        return end > prefix.length() && token.startsWith(prefix) ? token.substring(prefix.length(), end) : null;
    }

    /** The user an authn token proves, for the provider code sent; the token is used up. */
    private User authnTokenUser(String token, String provider) {
        if (provider.equals("guest")) {
            User guest = users.get(guestTokens.get(token));
            if (guest == null) {
                throw new Fail(ERR_ACCOUNT_NOT_FOUND, "no guest account for this token");
            }
            return guest;
        }
        User external = externalIdentity(provider, token);
        if (external != null) {
            return external;
        }
        Grant grant = grants.remove(token);
        if (grant == null || grant.expiresAt() < now()) {
            throw new Fail(ERR_TOKEN_INVALID, "unknown, used or expired authn token");
        }
        String family = provider.isEmpty() || provider.equals("np:account") ? "plaync" : provider;
        if (grant.provider() != null && !grant.provider().equals(family)) {
            throw new Fail(ERR_TOKEN_INVALID, "authn token is not for " + family);
        }
        return users.get(grant.userId());
    }

    /** The Google user of a stand-in Google token, raw or Base64 of "id_token=..." or "code=...", else null. */
    private static String googleUser(String token) {
        String text = token;
        try {
            text = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            // not Base64: the raw token
        }
        text = text.startsWith("id_token=") ? text.substring(9) : text.startsWith("code=") ? text.substring(5) : text;
        return tokenUser(text, "google-standin-");
    }

    private Reply loginFinish(Call call) {
        LoginSession loginSession = call.session == null ? null : loginSessions.remove(call.session);
        if (loginSession == null || loginSession.expiresAt() < now()) {
            throw new Fail(ERR_SESSION_INVALID, "unknown or expired login session");
        }
        if (!loginSession.id().equals(str(call.params.get("login_session_id")))) {
            throw new Fail(ERR_SESSION_INVALID, "login_session_id does not match");
        }
        User user = users.get(loginSession.userId());
        if ("policy".equals(user.signUp)) {
            return Reply.json(obj("next_step", "signup", "policy_session", signUpSession(user)), "sign-up owed by " + user.id);
        }
        if ("market".equals(user.signUp)) {
            loginSessions.put(call.session, loginSession);
            return Reply.json(obj("next_step", "market_policy", "policy_session", signUpSession(user)),
                    "market policies owed by " + user.id);
        }
        return Reply.json(sessionInfo(user, newSession(user)), "logged in " + user.id);
    }

    private Session newSession(User user) {
        Session session = new Session();
        session.token = "s-" + server.randomText(40);
        session.secret = server.randomText(32);
        session.userId = user.id;
        session.expiresAt = now() + sessionLifetimeMillis;
        sessions.put(session.token, session);
        user.logins++;
        return session;
    }

    private static Map<String, Object> sessionInfo(User user, Session session) {
        Map<String, Object> info = obj("user_id", user.id, "game_account_id", user.gameAccountId);
        if (session != null) {
            info.put("session", session.token);
            info.put("session_secret", session.secret);
        }
        info.putAll(obj("user_name", user.userName, "login_name", user.loginName,
                "external_account", obj("auth_provider_code", user.provider)));
        return info;
    }

    private Reply refresh(Call call) {
        Session old = sessions.get(str(call.params.get("session")));
        if (old == null || !old.secret.equals(str(call.params.get("session_secret")))) {
            throw new Fail(ERR_SESSION_INVALID, "unknown session or wrong secret");
        }
        sessions.remove(old.token);
        User user = users.get(old.userId);
        return Reply.json(sessionInfo(user, newSession(user)), "refreshed session of " + user.id);
    }

    private Reply verify(String token) {
        Call call = new Call();
        call.session = token;
        User user = sessionUser(call);
        return Reply.json(sessionInfo(user, null), "session of " + user.id);
    }

    private Reply logout(String token) {
        if (sessions.remove(token) == null) {
            throw new Fail(ERR_SESSION_INVALID, "unknown session");
        }
        return Reply.json(Map.of(), "logged out");
    }

    private Reply authnToken(Call call) {
        User user = sessionUser(call);
        return Reply.json(obj("authn_token", grant(user, null)), "authn token of " + user.id);
    }

    /** A new guest user and its guest token, which logs in as often as it is sent. */
    private Reply guestToken(Call call) {
        if (isEmpty(str(call.params.get("app_id")))) {
            throw new Fail(ERR_BAD_REQUEST, "app_id is required");
        }
        String token = "guest-" + server.randomText(32);
        User user = externalUser("guest", token, "guest-" + shortHash(token));
        guestTokens.put(token, user.id);
        return Reply.json(obj("authn_token", token), "guest " + user.id);
    }

    /**
     * Links an external account to the session's user: a Facebook or Google stand-in token, or an
     * authn token that a provider's page gave for its account (any provider). An account that has
     * logged in as a user of its own answers 7604.
     */
    private Reply link(Call call) {
        User user = sessionUser(call);
        String provider = str(call.params.get("auth_provider_code"));
        String token = str(call.params.get("authn_token"));
        User holder = externalIdentity(provider, token);
        if (holder == null) {
            Grant grant = grants.remove(token);
            holder = grant == null || grant.expiresAt() < now() ? null : users.get(grant.userId());
            if (holder == null || !provider.equals(holder.provider) || holder.externalKey == null) {
                throw new Fail(ERR_TOKEN_INVALID, "not an authn token of a " + provider + " account");
            }
        }
        if (holder != user) {
            if (holder.logins > 0) {
                throw new Fail(ERR_CREDENTIAL_DUPLICATED, "the " + provider + " account belongs to another user");
            }
            identities.put(provider + "|" + holder.externalKey, user);
            user.links.removeIf(l -> provider.equals(l.get("auth_provider_code")));
            user.links.add(obj("auth_provider_code", provider, "external_account_name", holder.externalName,
                    "external_account_key", holder.externalKey));
        }
        return Reply.json(obj("auth_provider_code", provider, "external_account_name", holder.externalName),
                provider + " linked to " + user.id);
    }

    private Reply me(Call call) {
        User user = sessionUser(call);
        List<Object> external = new ArrayList<>();
        if (user.externalKey != null) {
            external.add(obj("auth_provider_code", user.provider, "external_account_name", user.externalName,
                    "external_account_key", user.externalKey));
        }
        external.addAll(user.links);
        return Reply.json(obj("user_id", user.id, "user_name", user.userName, "login_name", user.loginName,
                "is_login_name_validated", user.password != null ? "1" : "0", "external_accounts", external),
                "user " + user.id);
    }

    private Reply registerDevice(Call call) {
        User user = sessionUser(call);
        String token = str(call.params.get("device_token"));
        if (isEmpty(token) || !user.id.equals(str(call.params.get("user_key")))) {
            throw new Fail(ERR_BAD_REQUEST, "device_token and the session's user_key are required");
        }
        user.devices.removeIf(d -> token.equals(d.get("device_token")) && equal(d.get("app_id"), call.params.get("app_id")));
        user.devices.add(new LinkedHashMap<>(call.params));
        return Reply.json(Map.of(), "device of " + user.id + ", " + user.devices.size() + " in all");
    }

    private Reply unregisterDevice(Call call) {
        User user = sessionUser(call);
        Object token = call.params.get("device_token");
        if (!user.devices.removeIf(d -> equal(d.get("device_token"), token) && equal(d.get("app_id"), call.params.get("app_id")))) {
            throw new Fail(ERR_KEY_NOT_FOUND, "device not registered");
        }
        return Reply.json(Map.of(), "device of " + user.id + " removed");
    }

    // ---- backup auth by SMS ----

    /**
     * The SMS backup auth: auth;start|finish checks the registered phone and gives a token_id;
     * register;start sends the code to the phone in the params ({country_code?,
     * national_phone_number}) and register;finish makes it the user's; unregister;start|finish
     * checks the registered phone and removes it.
     */
    private Reply backupAuth(Call call, String type, String action) {
        User user = sessionUser(call);
        if (type == null) {
            return Reply.json(obj("auth_types", List.of(obj("auth_type", "sms", "backup_auth_level", user.backupLevel,
                    "is_registered", user.phoneNational != null))), "auth types of " + user.id);
        }
        if (!type.equals("sms")) {
            throw new Fail(ERR_BAD_REQUEST, "unknown auth type " + type);
        }
        if (action.equals("info")) {
            if (user.phoneNational == null) {
                throw new Fail(ERR_KEY_NOT_FOUND, "no phone registered");
            }
            if (user.smsSends >= smsSendLimit) {
                throw new Fail(ERR_SMS_SEND_LIMIT, "SMS send limit reached");
            }
            String national = user.phoneNational;
            String e164 = "+" + user.phoneCountry + (national.startsWith("0") ? national.substring(1) : national);
            return Reply.json(obj("backup_auth_level", user.backupLevel, "phone_number",
                    obj("e164", e164, "country_code", user.phoneCountry, "national_phone_number", national)),
                    "SMS info of " + user.id);
        }
        if (!call.method.equals("POST")) {
            return null;
        }
        String purpose = action.substring(0, action.indexOf(';'));
        if (action.endsWith(";start")) {
            String phone = purpose.equals("register") ? str(call.params.get("national_phone_number")) : user.phoneNational;
            if (isEmpty(phone)) {
                throw purpose.equals("register") ? new Fail(ERR_BAD_REQUEST, "national_phone_number is required")
                        : new Fail(ERR_KEY_NOT_FOUND, "no phone registered");
            }
            if (user.smsSends >= smsSendLimit) {
                throw new Fail(ERR_SMS_SEND_LIMIT, "SMS send limit reached");
            }
            Sms sms = new Sms();
            sms.session = "sms-" + server.randomText(24);
            sms.userId = user.id;
            sms.purpose = purpose;
            sms.phoneNational = phone;
            sms.code = String.format("%06d", server.randomInt(1_000_000));
            sms.expiresAt = now() + smsLifetimeMillis;
            smsSessions.put(sms.session, sms);
            lastSms = sms;
            user.smsSends++;
            if (purpose.equals("register") && !isEmpty(str(call.params.get("country_code")))) {
                user.phoneCountry = str(call.params.get("country_code"));
            }
            System.out.println("SMS code for " + user.id + ": " + sms.code);
            return Reply.json(obj("session", sms.session), "SMS " + user.smsSends + " sent to " + user.id);
        }
        Sms sms = smsSessions.get(str(call.params.get("session")));
        if (sms == null || sms.done || !sms.userId.equals(user.id) || !sms.purpose.equals(purpose)) {
            throw new Fail(ERR_SMS_SESSION_EXPIRED, "unknown or finished SMS session");
        }
        if (sms.wrongTries >= smsVerifyLimit) {
            throw new Fail(ERR_SMS_VERIFY_LIMIT, "too many wrong codes");
        }
        if (sms.expiresAt <= now()) {
            throw new Fail(ERR_SMS_CODE_EXPIRED, "SMS code expired");
        }
        if (!sms.code.equals(str(call.params.get("verification_code")))) {
            sms.wrongTries++;
            throw new Fail(ERR_SMS_CODE_MISMATCH, "wrong code, try " + sms.wrongTries + " of " + smsVerifyLimit);
        }
        sms.done = true;
        switch (purpose) {
            case "register":
                user.phoneNational = sms.phoneNational;
                return Reply.json(obj("auth_type", type, "national_phone_number", sms.phoneNational), "SMS registered for " + user.id);
            case "unregister":
                user.phoneNational = null;
                return Reply.json(obj("auth_type", type), "SMS unregistered for " + user.id);
            default:
                return Reply.json(obj("token_id", backupToken(user)), "SMS check of " + user.id + " passed");
        }
    }

    // ---- web pages ----

    /** The login, SSO and backup-auth pages; null for any other page. */
    Reply webPage(String path, Map<String, String> q, String cookie) {
        switch (path) {
            case "/web/login/signin": return signinPage(q);
            case "/web/login/signin/submit": return signinSubmit(q);
            case "/web/login/sso": return sso(q);
            case "/web/signup/signup/proc": return signUpPage(q, false);
            case "/web/signup/signup/proc/submit": return signUpPage(q, true);
            case "/web/backup-auth": return backupAuthPage(q, cookie, false);
            case "/web/backup-auth/confirm": return backupAuthPage(q, cookie, true);
            default: break;
        }
        Matcher m = THIRD_PARTY_PAGE.matcher(path);
        if (!m.matches()) {
            return null;
        }
        String provider = m.group(1);
        String returnUri = q.get("return_uri");
        if (isEmpty(returnUri)) {
            return page(400, "Sign in", "<p>return_uri is required.</p>", "no return_uri");
        }
        if (m.group(2) == null) {
            return page(200, provider + " sign-in", "<form method=\"get\" action=\"/web/thirdparty/" + esc(provider)
                    + "/login/authntoken/submit\">" + hidden("return_uri", returnUri) + hidden("app_id", q.get("app_id"))
                    + "<input type=\"email\" name=\"account\" placeholder=\"" + esc(provider) + " account\">"
                    + "<button type=\"submit\">Continue</button></form>", provider + " sign-in page");
        }
        String account = q.getOrDefault("account", "");
        User user = externalUser(provider, account.isEmpty() ? provider + "-user@standin.example" : account,
                account.isEmpty() ? provider + "-user@standin.example" : account);
        return redirect(withParam(returnUri, "authn_token", grant(user, provider)), provider + " sign-in of " + user.id);
    }

    private Reply signinPage(Map<String, String> q) {
        String returnUrl = q.get("return_url");
        if (isEmpty(returnUrl)) {
            return page(400, "Sign in", "<p>return_url is required.</p>", "no return_url");
        }
        String error = q.get("login_error_code");
        String notice = isEmpty(error) ? ""
                : "<p class=\"error\">" + (error.equals("3101") ? "Your session has ended; please sign in again."
                : "Sign-in failed (" + esc(error) + ").") + "</p>";
        return page(200, "Sign in", notice + "<form method=\"get\" action=\"/web/login/signin/submit\">"
                + hidden("return_url", returnUrl) + hidden("app_id", q.get("app_id"))
                + "<input type=\"email\" name=\"login_name\" value=\"" + esc(q.getOrDefault("login_name", "")) + "\">"
                + "<input type=\"password\" name=\"password\"><button type=\"submit\">Sign in</button></form>",
                "sign-in page");
    }

    /** Makes the user on first sign-in; a known name needs its password. */
    private Reply signinSubmit(Map<String, String> q) {
        String returnUrl = q.get("return_url");
        String name = q.getOrDefault("login_name", "");
        String password = q.getOrDefault("password", "");
        if (isEmpty(returnUrl)) {
            return page(400, "Sign in", "<p>return_url is required.</p>", "no return_url");
        }
        User user = byLoginName(name);
        int error = name.isEmpty() || password.isEmpty() ? ERR_BAD_REQUEST
                : user != null && !user.password.equals(password) ? ERR_INVALID_PASSWORD : 0;
        if (error != 0) {
            String signin = server.getBaseUrl() + "/web/login/signin?app_id=" + enc(q.getOrDefault("app_id", ""));
            String back = withParam(withParam(withParam(signin,
                    "return_url", returnUrl), "login_name", name), "login_error_code", String.valueOf(error));
            return redirect(back, "sign-in refused, " + error);
        }
        if (user == null) {
            user = createUser(name, password);
        }
        return redirect(withParam(returnUrl, "authn_token", grant(user, "plaync")), "signed in " + user.id);
    }

    /**
     * The sign-up page of a signup_session: its form agrees to the terms, which ends the sign-up
     * and goes on to signup_return_url with a login_token of the user.
     */
    private Reply signUpPage(Map<String, String> q, boolean agreed) {
        String session = q.getOrDefault("signup_session", "");
        String returnUrl = q.get("signup_return_url");
        String userId = signUpSessions.get(session);
        if (userId == null || isEmpty(returnUrl)) {
            return page(400, "Sign up", "<p>The sign-up link is not valid.</p>", "no sign-up");
        }
        if (!agreed) {
            return page(200, "Sign up", "<form method=\"get\" action=\"/web/signup/signup/proc/submit\">"
                    + hidden("signup_session", session) + hidden("signup_return_url", returnUrl)
                    + "<label><input type=\"checkbox\" name=\"agree\" value=\"yes\">I agree to the terms</label>"
                    + "<button type=\"submit\">Sign up</button></form>", "sign-up page of " + userId);
        }
        if (!"yes".equals(q.get("agree"))) {
            return page(400, "Sign up", "<p>Please agree to the terms.</p>", "terms not agreed");
        }
        return redirect(withParam(returnUrl, "login_token", finishSignUp(users.get(userId))), "signed up " + userId);
    }

    /** Takes an authn token, opens a web session and goes on to return_url with it. */
    private Reply sso(Map<String, String> q) {
        Grant grant = grants.remove(q.getOrDefault("authn_token", ""));
        String returnUrl = q.get("return_url");
        if (grant == null || grant.expiresAt() < now() || isEmpty(returnUrl)) {
            return page(403, "Sign in", "<p>The sign-in link is not valid (error " + ERR_TOKEN_INVALID + ").</p>",
                    "SSO refused");
        }
        String webSession = server.randomText(32);
        webSessions.put(webSession, grant.userId());
        Reply reply = redirect(withParam(returnUrl, "sso_session", webSession), "SSO of " + grant.userId());
        return new Reply(reply.status(), reply.type(), reply.body(), reply.outcome(),
                Map.of("Location", reply.headers().get("Location"), "Set-Cookie", SSO_COOKIE + "=" + webSession + "; Path=/"));
    }

    /**
     * The identity check a web session leads to; confirming it ends on
     * authenticator://backupauth?token=<token_id>&wv_close=yes.
     */
    private Reply backupAuthPage(Map<String, String> q, String cookie, boolean confirm) {
        String webSession = q.get("sso_session");
        if (webSession == null && cookie != null) {
            for (String part : cookie.split(";")) {
                if (part.trim().startsWith(SSO_COOKIE + "=")) {
                    webSession = part.trim().substring(SSO_COOKIE.length() + 1);
                }
            }
        }
        User user = webSession == null ? null : users.get(webSessions.get(webSession));
        if (user == null) {
            return page(403, "Identity check", "<p>Please sign in first.</p>", "no web session");
        }
        if (!confirm) {
            return page(200, "Identity check", "<p>Confirm that you are " + esc(user.loginName) + ".</p>"
                    + "<a href=\"/web/backup-auth/confirm?sso_session=" + enc(webSession) + "\">Confirm</a>",
                    "identity check of " + user.id);
        }
        webSessions.remove(webSession);
        return redirect("authenticator://backupauth?token=" + enc(backupToken(user)) + "&wv_close=yes",
                "identity of " + user.id + " confirmed");
    }

    private static Reply page(int status, String title, String body, String outcome) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
        return new Reply(status, "text/html; charset=utf-8", html, outcome);
    }

    private static Reply redirect(String location, String outcome) {
        return new Reply(302, "text/html; charset=utf-8", "<a href=\"" + esc(location) + "\">continue</a>", outcome,
                Map.of("Location", location));
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + esc(value == null ? "" : value) + "\">";
    }

    // ---- helpers ----

    /** The URL with name=value added to its query. */
    static String withParam(String url, String name, String value) {
        return url + (url.contains("?") ? "&" : "?") + name + "=" + enc(value);
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String str(Object value) {
        return value == null ? "" : value.toString();
    }

    private static boolean equal(Object a, Object b) {
        return str(a).equals(str(b));
    }

    private static String shortHash(String s) {
        return Integer.toHexString(s.hashCode());
    }
}
