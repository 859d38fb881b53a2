/*
 * A stand-in for the servers the app talks to: the configuration server, the API gate (with the
 * session, user, device, backup-auth and FIDO paths), the login web pages, the FIDO UAF relying
 * party and the crash-report server; it runs on this machine for the start command and the tests.
 *
 * All share one loopback port and one base URL: the API gate at the root, the web pages under
 * /web (the NC login, the Apple ID and other third-party logins, the SSO and backup-auth pages),
 * the relying party under /rp and the crash server under /cr. Every answer is built from the
 * state held here (the symmetric key, the maintenance status, the placements, the crash
 * properties, the users, sessions, SMS codes, FIDO keys and sign-in requests) and from what the
 * request carries; tests read what was sent and change what is answered through the public
 * methods below. Accounts.java holds the users, sessions, login pages and backup auth,
 * UserServices.java the sign-up with its guardian consent, game-account moves, game accounts and
 * profile images, DeviceAuth.java the device and secondary authentication, FidoRp.java the relying
 * party and the sign-in requests, Services.java the SDK's service paths (push, coupons, daily
 * stamps, friends, storage, extra, latency), Platform.java the trade policies and push requests of
 * NcPlatformSdk.callApi, Social.java the Facebook friends path and Scv.java the console's SCV
 * policy and log servers; all run under this server's lock. CliGateServer.java is the CliGate signalling server beside it.
 */
package com.sybenex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    /** The error the configuration server gives for a version it does not know (ConfigManager). */
    public static final int ERR_NOT_EXISTED_VERSION = 13001;
    /** Given by policy and maintenance when no key was fetched for that app and config type. */
    public static final int ERR_NO_POLICY_KEY = 13002;
    public static final int ERR_BAD_REQUEST = 400;
    public static final int ERR_UNAUTHORIZED = 401;
    public static final int ERR_UNKNOWN_PATH = 404;
    public static final int ERR_SERVER = 500;

    public static final String PLAYNC_APP_ID = "STANDIN-PLAYNC-APP";
    public static final String KEY_FILE = "config-public.key";

    private static final Pattern MAP_LOGS = Pattern.compile("/logs/v1\\.0/([^/]+)/logs");
    private static final Pattern PLACEMENTS = Pattern.compile("/campaigns/v1\\.0/([^/]+)/placements");
    private static final Pattern CAMPAIGNS = Pattern.compile("/campaigns/v1\\.0/([^/]+)");
    private static final Pattern CRASH_PROPERTIES = Pattern.compile("/cr/v1\\.0/([^/]+):1/properties");
    private static final Pattern CRASH_POST = Pattern.compile("/cr/v1\\.0/(crash|run-info)/?");

    private final int requestedPort;
    private final SecureRandom random = new SecureRandom();
    private final Accounts accounts = new Accounts(this);
    private final FidoRp rp = new FidoRp(this, accounts);
    private final Services services = new Services(this, accounts);
    private final Scv scv = new Scv(this);
    private final UserServices userServices = new UserServices(this, accounts);
    private final DeviceAuth deviceAuth = new DeviceAuth(this, accounts);
    private final Platform platform = new Platform(accounts);
    private final Social social = new Social(accounts);
    private final String symmetricKey = randomText(16);
    private HttpServer server;
    private ExecutorService executor;
    private int port = -1;
    private volatile boolean echo;

    // State, guarded by this.
    private final List<String> received = new ArrayList<>();
    private final Set<String> keyedApps = new HashSet<>();
    private final Set<String> issuedTokens = new HashSet<>();
    private final Map<String, Object[]> failures = new HashMap<>();
    private final List<Object> mapLogs = new ArrayList<>();
    private final Map<String, List<String>> crashReports = new HashMap<>();
    private List<Object> placements;
    private int serviceStatus = 1;
    private String maintenanceMessage = "";
    private int samplingRate = 100;
    private boolean isLive = false;
    private boolean skipBadEmulators = false;
    private String lastJwtPayload;
    private String lastAuthorization;
    private String lastRequestBody;
    private long inquiryMaxBytes = 1024 * 1024;
    private String inquiryFileName;
    private byte[] inquiryFile;

    public StandInServer(int port) {
        this.requestedPort = port;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        server.setEcho(true);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("stand-in server at " + server.getBaseUrl());
    }

    // ---- lifecycle ----

    /** Prints one line per request handled. */
    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        port = server.getAddress().getPort();
        if (placements == null) {
            placements = defaultPlacements();
        }
        server.start();
    }

    /** Stops serving; what was received stays readable. */
    public void stop() {
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
            executor.shutdownNow();
        }
    }

    /** The bound port, kept after stop; -1 before start. */
    public synchronized int getPort() {
        return port;
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    // ---- what tests set ----

    public synchronized void setServiceStatus(int status) {
        serviceStatus = status;
    }

    public synchronized void setMaintenanceMessage(String message) {
        maintenanceMessage = message;
    }

    /** Replaces the placements: a JSON array of {placement, display, campaigns:[...]}. */
    public synchronized void setPlacements(String json) {
        placements = asList(Json.parse(json));
    }

    public synchronized void setCrashProperties(int samplingRate, boolean isLive, boolean skipBadEmulators) {
        this.samplingRate = samplingRate;
        this.isLive = isLive;
        this.skipBadEmulators = skipBadEmulators;
    }

    /** The next configuration, API-gate or SCV call to path (no query) answers 500 {"error", "text"}. */
    public synchronized void failNext(String path, int error, String text) {
        failures.put(path, new Object[] {error, text});
    }

    /** The largest attachment the inquiry upload takes (1 MB by default). */
    public synchronized void setInquiryMaxBytes(long bytes) {
        inquiryMaxBytes = bytes;
    }

    /** The filename of the attachment last kept by the inquiry upload, or null. */
    public synchronized String inquiryFileName() {
        return inquiryFileName;
    }

    /** The bytes of the attachment last kept by the inquiry upload, or null. */
    public synchronized byte[] inquiryFile() {
        return inquiryFile;
    }

    // ---- users, sessions and backup auth (Accounts) ----

    /** Makes an NC account that the login page accepts with this password; returns its user_id. */
    public synchronized String createUser(String loginName, String password) {
        return accounts.createUser(loginName, password).id;
    }

    /** The user_id of an NC login name, or null. */
    public synchronized String userIdFor(String loginName) {
        Accounts.User user = accounts.byLoginName(loginName);
        return user == null ? null : user.id;
    }

    /** An authn token of this user for the login_session call, as a login page would hand out. */
    public synchronized String issueAuthnToken(String userId) {
        return accounts.grant(accounts.user(userId), null);
    }

    /** Whether /users/v1.0/me/user_profile has a profile (else error 6411); none by default. */
    public synchronized void setUserProfile(String userId, boolean present) {
        accounts.user(userId).hasProfile = present;
    }

    /** The backup_auth_level of the SMS info ("mobile" by default, or "all", ...). */
    public synchronized void setBackupAuthLevel(String userId, String level) {
        accounts.user(userId).backupLevel = level;
    }

    /** The user's phone, e.g. ("82", "01012345678"); the E.164 form drops the leading 0. */
    public synchronized void setPhoneNumber(String userId, String countryCode, String nationalNumber) {
        Accounts.User user = accounts.user(userId);
        user.phoneCountry = countryCode;
        user.phoneNational = nationalNumber;
    }

    /** login_session for this user answers this error (e.g. 3746 banned, 3764 withdrawn); 0 clears. */
    public synchronized void setLoginError(String userId, int error) {
        accounts.user(userId).loginError = error;
    }

    /** Lifetime of the sessions made from now on; 3600 s by default. */
    public synchronized void setSessionLifetimeSeconds(int seconds) {
        accounts.sessionLifetimeMillis = seconds * 1000L;
    }

    /** Makes the session expired: calls with it answer 3325 until it is refreshed. */
    public synchronized void expireSession(String session) {
        Objects.requireNonNull(accounts.sessions.get(session), "unknown session").expiresAt = 0;
    }

    /** Ends the session on the server, as a logout elsewhere does: calls with it answer 3101. */
    public synchronized void endSession(String session) {
        accounts.sessions.remove(session);
    }

    /** True while the session is known and not expired. */
    public synchronized boolean isSessionActive(String session) {
        Accounts.Session s = accounts.sessions.get(session);
        return s != null && s.expiresAt > System.currentTimeMillis();
    }

    /** The code of the user's latest SMS auth session, or null. */
    public synchronized String smsCodeFor(String userId) {
        Accounts.Sms sms = accounts.latestSms(userId);
        return sms == null ? null : sms.code;
    }

    /** The code of the latest SMS sent to anyone, or null. */
    public synchronized String lastSmsCode() {
        return accounts.lastSms == null ? null : accounts.lastSms.code;
    }

    /** How long SMS codes sent from now on stay valid; 180 s by default. */
    public synchronized void setSmsExpirySeconds(int seconds) {
        accounts.smsLifetimeMillis = seconds * 1000L;
    }

    /** How many SMS a user may be sent before auth;start (and info) answer 12011; 5 by default. */
    public synchronized void setSmsSendLimit(int limit) {
        accounts.smsSendLimit = limit;
    }

    /** How many wrong codes a session takes before every try answers 12012; 5 by default. */
    public synchronized void setSmsVerifyLimit(int limit) {
        accounts.smsVerifyLimit = limit;
    }

    public synchronized int smsSendCount(String userId) {
        return accounts.user(userId).smsSends;
    }

    /** A backup-auth token_id of this user, as the SMS check or the backup-auth page would give. */
    public synchronized String issueBackupToken(String userId) {
        return accounts.backupToken(accounts.user(userId));
    }

    /** The user's SMS opt-in as JSON object text ({mobile_phone_number, opt_in_sms}), or null. */
    public synchronized String smsOptInOf(String userId) {
        Map<String, Object> optIn = accounts.user(userId).smsOptIn;
        return optIn == null ? null : Json.write(optIn);
    }

    /** The push devices registered for the user, each as JSON object text. */
    public synchronized List<String> devicesOf(String userId) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> device : accounts.user(userId).devices) {
            out.add(Json.write(device));
        }
        return out;
    }

    // ---- sign-up, guest, game accounts, profile images, device auth (Accounts, UserServices, DeviceAuth) ----

    /**
     * The sign-up the user owes: "web" (the sign-up page), "policy" (POST /users/v1.0/signup),
     * "market" (the market policies of an existing account) or null.
     */
    public synchronized void setSignUp(String userId, String step) {
        accounts.user(userId).signUp = step;
    }

    /**
     * The age the server knows of the user (30 by default), or 0 for none: a sign-up under the
     * guardian policy's age limit (14), or with no age known, needs a guardian's consent.
     */
    public synchronized void setAge(String userId, int age) {
        accounts.user(userId).age = age;
    }

    /** The guardian email the user's sign-up was consented from, or null. */
    public synchronized String guardianOf(String userId) {
        return userServices.guardianOf(userId);
    }

    /** The code of the latest guardian email sent, or null. */
    public synchronized String lastGuardianCode() {
        return userServices.lastGuardianCode;
    }

    /** Deletes the user's guest account tokens: logging in with one answers 3002. */
    public synchronized void deleteGuest(String userId) {
        accounts.deleteGuestTokens(userId);
    }

    /** The user's game account id, or null once it moved away. */
    public synchronized String gameAccountIdOf(String userId) {
        return accounts.user(userId).gameAccountId;
    }

    /** The user_id that holds this game account, or null. */
    public synchronized String userOfGameAccount(String gameAccountId) {
        for (Accounts.User user : accounts.users.values()) {
            if (gameAccountId.equals(user.gameAccountId)) {
                return user.id;
            }
        }
        return null;
    }

    /** Adds an account of the user in the game of this code, as that game made it; gives its game_account_id. */
    public synchronized String addGameAccount(String userId, String gameCode, String characterName) {
        return userServices.addGameAccount(accounts.user(userId), gameCode, characterName);
    }

    /** The ids of the devices registered for the user's device and secondary authentication. */
    public synchronized List<String> authDevicesOf(String userId) {
        List<String> ids = new ArrayList<>();
        deviceAuth.devices.values().stream().filter(d -> d.registered && d.userId.equals(userId)).forEach(d -> ids.add(d.id));
        return ids;
    }

    /** The national phone number the user's SMS backup auth is registered to, or null. */
    public synchronized String phoneOf(String userId) {
        return accounts.user(userId).phoneNational;
    }

    // ---- FIDO relying party and sign-in requests (FidoRp) ----

    /**
     * The appID of the UAF requests: "" by default (the launcher then uses the app's facet id and
     * any fcParams appID is taken); a URL such as getBaseUrl() + "/rp/facetIdList" makes the
     * launcher check /rp/facetIdList, and fcParams must then carry that appID.
     */
    public synchronized void setFidoAppId(String appId) {
        rp.appId = appId;
    }

    /** Adds a facet id ("android:apk-key-hash:...") to /rp/facetIdList; the list starts empty. */
    public synchronized void addTrustedFacetId(String facetId) {
        rp.trustedFacetIds.add(facetId);
    }

    /** The base64url KeyIDs of the user's registered FIDO keys. */
    public synchronized List<String> registeredKeyIds(String userId) {
        return new ArrayList<>(rp.keysOf(userId).keySet());
    }

    /**
     * Makes a pending sign-in request of the user for the app, which /fido/v1.0/my/auth;next then
     * returns, and gives the FCM data the server would push for it.
     */
    public synchronized Map<String, String> raiseSignInRequest(String userId, String appName) {
        return rp.raiseSignInRequest(accounts.user(userId), appName);
    }

    /** The token of the user's latest sign-in request, or null. */
    public synchronized String latestSignInToken(String userId) {
        return rp.latestSignInToken(userId);
    }

    /**
     * "pending", "approved", "cancelled", "expired" or "rejected: <why>"; null for an unknown
     * token.
     */
    public synchronized String signInOutcome(String token) {
        return rp.outcome(token);
    }

    /** Lifetime of the sign-in requests raised from now on; 180 s by default. */
    public synchronized void setSignInLifetimeSeconds(int seconds) {
        rp.signInLifetimeMillis = seconds * 1000L;
    }

    // ---- push devices, coupons, friends, extra and latency (Services) ----

    /** The user's mobile_push devices, each as JSON object text with its app_id and options. */
    public synchronized List<String> pushDevicesOf(String userId) {
        List<String> out = new ArrayList<>();
        services.pushDevices.getOrDefault(userId, List.of()).forEach(d -> out.add(Json.write(d)));
        return out;
    }

    /** The push messages sent to devices, each as JSON object text with its device_token. */
    public synchronized List<String> pushMessages() {
        List<String> out = new ArrayList<>();
        services.pushMessages.forEach(m -> out.add(Json.write(m)));
        return out;
    }

    /** A coupon that redeem takes once. */
    public synchronized void addCoupon(String key, String name) {
        Services.Coupon coupon = new Services.Coupon();
        coupon.key = key;
        coupon.name = name;
        services.coupons.put(key, coupon);
    }

    /** The user_id of the coupon's redeemer, or null. */
    public synchronized String couponUsedBy(String key) {
        return services.coupons.get(key).usedBy;
    }

    /** Makes the two users friends of each other. */
    public synchronized void addFriend(String userId, String friendUserId) {
        services.friends.computeIfAbsent(userId, k -> new ArrayList<>()).add(accounts.user(friendUserId).id);
        services.friends.computeIfAbsent(friendUserId, k -> new ArrayList<>()).add(accounts.user(userId).id);
    }

    /** What /extra/v1.0/geolocation answers. */
    public synchronized void setGeoLocation(String country, String city) {
        services.geoCountry = country;
        services.geoCity = city;
    }

    /** The device factors last received, as JSON object text, or null. */
    public synchronized String deviceFactors() {
        return services.deviceFactors == null ? null : Json.write(services.deviceFactors);
    }

    /** The abuse reports received, each as JSON object text. */
    public synchronized List<String> reports() {
        List<String> out = new ArrayList<>();
        services.reports.forEach(r -> out.add(Json.write(r)));
        return out;
    }

    /** How many times the latency server's page was asked for. */
    public synchronized int latencyPings() {
        return services.latencyPings;
    }

    // ---- the console's SCV servers (Scv) and the CliGate stand-in (CliGateServer) ----

    /**
     * Sets the SCV policy of an API key: whether logging is on, and the policy JSON text
     * ({"scv_logging_monitoring":{"rate", "special_apis"}, "scv_logging_target":[...]}); its
     * last-updated time is now. Unknown keys are refused.
     */
    public synchronized void setScvPolicy(String apiKey, boolean enableScvLog, String policyJson) {
        scv.setPolicy(apiKey, enableScvLog, policyJson);
    }

    /** The minutes between the SDK's checks of its SCV policy that each policy asks for (30 by default). */
    public synchronized void setScvRefreshMinutes(int minutes) {
        scv.refreshMinutes = minutes;
    }

    /** The API-trace logs posted with this X-API-KEY, each as JSON object text, in arrival order. */
    public synchronized List<String> scvLogs(String apiKey) {
        return scv.logs(apiKey);
    }

    /** Answers an API-gate call made on this machine, as one that came over HTTP is answered. */
    synchronized Reply answer(Call call) {
        return route(call);
    }

    // ---- platform calls: trade policies and push requests (Platform) ----

    /** Replaces what GET /mobile_trade/v2.0/policies answers: a JSON object. */
    public synchronized void setTradePolicies(String json) {
        platform.tradePolicies = asMap(Json.parse(json));
    }

    /** The push requests received, each as JSON object text with its request_id and user_id. */
    public synchronized List<String> pushRequests() {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> request : platform.pushRequests) {
            out.add(Json.write(request));
        }
        return out;
    }

    // ---- Facebook friends (Social) ----

    /** The friends Facebook's Graph API gives for this Facebook user: their Facebook user ids. */
    public synchronized void setFacebookFriends(String facebookUserId, List<String> friendIds) {
        social.facebookFriends.put(facebookUserId, new ArrayList<>(friendIds));
    }

    /** Whether the configuration server issued this app a key. */
    synchronized boolean knowsApp(String appId) {
        return keyedApps.stream().anyMatch(k -> k.startsWith(appId + "|"));
    }

    // ---- what tests read ----

    /** Every request handled, as "METHOD path" without the query. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized int mapLogCount() {
        return mapLogs.size();
    }

    /** Each received map-log entry as JSON object text, in arrival order. */
    public synchronized List<String> mapLogs() {
        List<String> out = new ArrayList<>();
        for (Object entry : mapLogs) {
            out.add(Json.write(entry));
        }
        return out;
    }

    /** All received map-log entries as one JSON array text. */
    public synchronized String mapLogsJson() {
        return Json.write(mapLogs);
    }

    /** The gunzipped JSON bodies received for kind "crash" or "run-info". */
    public synchronized List<String> crashReports(String kind) {
        return new ArrayList<>(crashReports.getOrDefault(kind, List.of()));
    }

    public synchronized String lastJwtPayload() {
        return lastJwtPayload;
    }

    public synchronized String lastAuthorization() {
        return lastAuthorization;
    }

    public synchronized String lastRequestBody() {
        return lastRequestBody;
    }

    /** The 16-character key that /MobileAppConfigSdk/app/key hands out and the policy uses. */
    public String symmetricKey() {
        return symmetricKey;
    }

    // ---- dispatch ----

    /** A reply: status, content type, body, the outcome echoed, and extra headers. */
    record Reply(int status, String type, String body, String outcome, Map<String, String> headers) {
        Reply(int status, String type, String body, String outcome) {
            this(status, type, body, outcome, Map.of());
        }

        static Reply json(Object value, String outcome) {
            return new Reply(200, "application/json; charset=utf-8", Json.write(value), outcome);
        }

        static Reply error(int error, String text) {
            return new Reply(500, "application/json; charset=utf-8", Json.write(obj("error", error, "text", text)),
                    "error " + error + " " + text);
        }
    }

    /** One incoming request, with its parameters taken from the JWT or the body. */
    static final class Call {
        String method;
        String path;
        Map<String, String> query = new HashMap<>();
        Map<String, Object> params = new LinkedHashMap<>();
        String issuer;
        /** The JWT access_token claim: a session or login session. */
        String session;
    }

    /** Thrown by a handler to answer 500 {"error", "text"}. */
    static final class Fail extends RuntimeException {
        final int error;

        Fail(int error, String text) {
            super(text);
            this.error = error;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                received.add(method + " " + path);
                if (method.equals("POST") && path.equals("/web/inquiry/upload")) {
                    reply = inquiryUpload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                } else if (path.startsWith("/profileimage/files/")) {
                    reply = userServices.fileServer(method, path, exchange.getRequestHeaders().getFirst("Content-Type"), body);
                } else if (path.startsWith("/web")) {
                    reply = accounts.webPage(path, parseQuery(exchange.getRequestURI().getRawQuery()),
                            exchange.getRequestHeaders().getFirst("Cookie"));
                    if (reply == null) {
                        reply = webPage(path);
                    }
                } else if (path.startsWith("/rp/")) {
                    reply = rp.handle(method, path, body);
                } else if (path.startsWith("/cr/")) {
                    reply = crashServer(exchange, method, path, body);
                } else if (path.startsWith("/latency/")) {
                    reply = services.latency(path);
                } else if (path.startsWith("/MobileAppConfigSdk/scv/") || path.equals(Scv.LOG_PATH)) {
                    Reply failure = failNextReply(path);
                    reply = failure != null ? failure
                            : scv.handle(method, path, exchange.getRequestHeaders().getFirst("X-API-KEY"), body);
                } else {
                    reply = apiGate(exchange, method, path, body);
                }
            }
        } catch (Fail e) {
            reply = Reply.error(e.error, e.getMessage());
        } catch (RuntimeException e) {
            reply = Reply.error(ERR_BAD_REQUEST, String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body().getBytes(reply.type().startsWith("image/") ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        reply.headers().forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        if (echo) {
            System.out.println(method + " " + path + " -> " + reply.status() + " " + reply.outcome());
        }
    }

    private Reply apiGate(HttpExchange exchange, String method, String path, byte[] body) {
        Call call = new Call();
        call.method = method;
        call.path = path;
        call.query = parseQuery(exchange.getRequestURI().getRawQuery());
        lastRequestBody = new String(body, StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        lastAuthorization = authorization;
        if (authorization == null) {
            return Reply.error(ERR_UNAUTHORIZED, "no authorization");
        }
        if (authorization.startsWith("JWT ")) {
            String[] parts = authorization.substring(4).split("\\.");
            if (parts.length < 2) {
                return Reply.error(ERR_UNAUTHORIZED, "malformed jwt");
            }
            lastJwtPayload = new String(Base64.getUrlDecoder().decode(parts[1].trim()), StandardCharsets.UTF_8);
            Map<String, Object> payload = asMap(Json.parse(lastJwtPayload));
            call.issuer = (String) payload.get("iss");
            call.session = payload.get("access_token") instanceof String ? (String) payload.get("access_token") : null;
            if (payload.get("request") instanceof Map) {
                call.params = asMap(payload.get("request"));
            }
        } else if (authorization.startsWith("Bearer ")) {
            if (!issuedTokens.contains(authorization.substring(7))) {
                return Reply.error(ERR_UNAUTHORIZED, "unknown access token");
            }
        } else {
            return Reply.error(ERR_UNAUTHORIZED, "unknown authorization scheme");
        }
        if (!lastRequestBody.isBlank()) {
            Map<String, Object> sent = asMap(Json.parse(lastRequestBody));
            if (!sent.isEmpty()) {
                call.params = sent;
            }
        }
        Reply failure = failNextReply(path);
        return failure != null ? failure : route(call);
    }

    /** The error that failNext set for path, used up, or null. */
    private Reply failNextReply(String path) {
        Object[] failure = failures.remove(path);
        return failure != null ? Reply.error((Integer) failure[0], (String) failure[1]) : null;
    }

    private Reply route(Call call) {
        boolean get = call.method.equals("GET");
        boolean post = call.method.equals("POST");
        if (get && call.path.equals("/MobileAppConfigSdk/app/key")) {
            return policyKey(call);
        } else if (get && call.path.equals("/MobileAppConfigSdk/app/policy")) {
            return policy(call);
        } else if (post && call.path.equals("/MobileAppConfigSdk/app/policy/maintenance")) {
            return maintenance(call);
        } else if (post && call.path.equals("/oauth2/v1.0/token")) {
            return oauthToken(call);
        } else if (post && MAP_LOGS.matcher(call.path).matches()) {
            return mapLog(call);
        } else if (get && PLACEMENTS.matcher(call.path).matches()) {
            return prefetchCampaigns(call);
        } else if (get && CAMPAIGNS.matcher(call.path).matches()) {
            return placementCampaigns(call);
        }
        Reply reply = accounts.route(call);
        if (reply == null) {
            reply = rp.route(call);
        }
        if (reply == null) {
            reply = services.route(call);
        }
        if (reply == null) {
            reply = userServices.route(call);
        }
        if (reply == null) {
            reply = deviceAuth.route(call);
        }
        if (reply == null) {
            reply = platform.route(call);
        }
        if (reply == null) {
            reply = social.route(call);
        }
        return reply != null ? reply : Reply.error(ERR_UNKNOWN_PATH, "unknown path");
    }

    // ---- configuration server ----

    private Reply policyKey(Call call) {
        String appId = call.query.get("app_id");
        String type = call.query.get("app_config_type");
        if (isEmpty(appId) || isEmpty(type)) {
            return Reply.error(ERR_BAD_REQUEST, "app_id and app_config_type are required");
        }
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, readPublicKey());
            byte[] sealed = rsa.doFinal(symmetricKey.getBytes(StandardCharsets.US_ASCII));
            keyedApps.add(appId + "|" + type);
            return Reply.json(obj("value", Base64.getEncoder().encodeToString(sealed)), "key for " + appId);
        } catch (Exception e) {
            return Reply.error(ERR_SERVER, "cannot seal key: " + e);
        }
    }

    private Reply policy(Call call) {
        String appId = call.query.get("app_id");
        String type = call.query.get("app_config_type");
        if (!keyedApps.contains(appId + "|" + type)) {
            return Reply.error(ERR_NO_POLICY_KEY, "no key issued for " + appId);
        }
        if (isEmpty(call.query.get("app_version"))) {
            return Reply.error(ERR_NOT_EXISTED_VERSION, "not existed version");
        }
        String base = getBaseUrl();
        Map<String, Object> custom = obj(
                "cs_web_url", base + "/web/cs",
                "account_web_url", base + "/web/account",
                "policy_game_web_url", base + "/web/policy/game",
                "policy_mobile_privacy_web_url", base + "/web/policy/mobile-privacy",
                "policy_privacy_web_url", base + "/web/policy/privacy",
                "backup_auth_web_url", base + "/web/backup-auth",
                "rp_server_url", base + "/rp",
                "pw_change_web_url", base + "/web/pw-change",
                "license_web_url", base + "/web/license");
        Map<String, Object> policy = obj("api_gate", base, "login_web", base + "/web",
                "thirdparty_auth_web_url", base + "/web/thirdparty", "sign_up_policy_url", base + "/web/signup",
                "plaync_app_id", PLAYNC_APP_ID, "custom_data", custom,
                "ncmobile_custom_data", obj("latency_server_url", base + "/latency/servers"));
        return sealed(policy, "policy for " + appId + " " + call.query.get("app_version"));
    }

    private Reply maintenance(Call call) {
        String appId = String.valueOf(call.params.get("app_id"));
        String type = String.valueOf(call.params.get("app_config_type"));
        if (!keyedApps.contains(appId + "|" + type)) {
            return Reply.error(ERR_NO_POLICY_KEY, "no key issued for " + appId);
        }
        Object version = call.params.get("app_version");
        if (version == null || version.toString().isEmpty()) {
            return Reply.error(ERR_NOT_EXISTED_VERSION, "not existed version");
        }
        Map<String, Object> info = obj("service_status", serviceStatus, "message", maintenanceMessage,
                "landing_url", getBaseUrl() + "/web/store");
        return sealed(info, "maintenance status " + serviceStatus);
    }

    /** {"value": base64(AES/CBC/PKCS5Padding(json))} with the symmetric key as key and IV. */
    Reply sealed(Object value, String outcome) {
        try {
            byte[] key = symmetricKey.getBytes(StandardCharsets.US_ASCII);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
            byte[] data = aes.doFinal(Json.write(value).getBytes(StandardCharsets.UTF_8));
            return Reply.json(obj("value", Base64.getEncoder().encodeToString(data)), outcome);
        } catch (Exception e) {
            return Reply.error(ERR_SERVER, "cannot seal: " + e);
        }
    }

    static PublicKey readPublicKey() throws Exception {
        String text = Files.readString(findKeyFile()).replaceAll("\\s", "");
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(text)));
    }

    /**
     * The key file: in the directory named by the system property standin.dir, else
     * stubs/server/config-public.key under the working directory or any parent of it or of the
     * place this class was loaded from.
     */
    static Path findKeyFile() {
        String dir = System.getProperty("standin.dir");
        if (dir != null) {
            return Paths.get(dir, KEY_FILE);
        }
        List<Path> starts = new ArrayList<>();
        starts.add(Paths.get("").toAbsolutePath());
        try {
            starts.add(Paths.get(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (Exception ignored) {
            // no code source: only the working directory is searched
        }
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                Path candidate = p.resolve("stubs/server").resolve(KEY_FILE);
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
                if (Files.isRegularFile(p.resolve(KEY_FILE)) && p.endsWith("stubs/server")) {
                    return p.resolve(KEY_FILE);
                }
            }
        }
        throw new IllegalStateException("stubs/server/" + KEY_FILE + " not found; set -Dstandin.dir");
    }

    // ---- API gate ----

    private Reply oauthToken(Call call) {
        Object grant = call.params.get("grant_type");
        Object appId = call.params.get("app_id");
        if (grant == null || !grant.toString().equals("2") || appId == null) {
            return Reply.error(ERR_BAD_REQUEST, "grant_type 2 and app_id are required");
        }
        if (call.issuer != null && !call.issuer.equals(appId)) {
            return Reply.error(ERR_UNAUTHORIZED, "app_id does not match the token issuer");
        }
        String token = "app-" + randomText(24);
        issuedTokens.add(token);
        return Reply.json(obj("access_token", token), "app token for " + appId);
    }

    private Reply mapLog(Call call) {
        if (!(call.params.get("log") instanceof List)) {
            return Reply.error(ERR_BAD_REQUEST, "log array is required");
        }
        List<Object> entries = Services.checkMapLogs(asList(call.params.get("log")));
        mapLogs.addAll(entries);
        return Reply.json(Map.of(), entries.size() + " log entries, " + mapLogs.size() + " in all");
    }

    private Reply prefetchCampaigns(Call call) {
        Set<String> wanted = splitLower(call.query.get("place"));
        List<Object> out = new ArrayList<>();
        for (Object item : placements) {
            Map<String, Object> placement = asMap(item);
            String name = String.valueOf(placement.get("placement")).toLowerCase();
            if (wanted.isEmpty() || wanted.contains(name)) {
                out.add(withoutExcepted(placement, call.query.get("except")));
            }
        }
        return Reply.json(out, out.size() + " placements");
    }

    private Reply placementCampaigns(Call call) {
        String place = call.query.getOrDefault("place", "");
        for (Object item : placements) {
            Map<String, Object> placement = asMap(item);
            if (String.valueOf(placement.get("placement")).equalsIgnoreCase(place)) {
                return Reply.json(withoutExcepted(placement, call.query.get("except")), "placement " + place);
            }
        }
        return Reply.json(obj("placement", place, "campaigns", List.of()), "no placement " + place);
    }

    /** A copy of the placement without the campaigns whose id is in the comma-separated list. */
    private static Map<String, Object> withoutExcepted(Map<String, Object> placement, String except) {
        Set<String> excepted = new HashSet<>();
        if (!isEmpty(except)) {
            excepted.addAll(List.of(except.split(",")));
        }
        List<Object> kept = new ArrayList<>();
        Object campaigns = placement.get("campaigns");
        for (Object campaign : campaigns instanceof List ? asList(campaigns) : List.of()) {
            if (!excepted.contains(String.valueOf(asMap(campaign).get("id")))) {
                kept.add(campaign);
            }
        }
        Map<String, Object> copy = new LinkedHashMap<>(placement);
        copy.put("campaigns", kept);
        return copy;
    }

    private List<Object> defaultPlacements() {
        List<Object> list = new ArrayList<>();
        list.add(webPlacement("app_launch", "1", "Welcome"));
        list.add(webPlacement("reg_complete", "2", "Registration complete"));
        return list;
    }

    /** A display "sdk" placement holding one web campaign (eType 1) of template 10. */
    private Map<String, Object> webPlacement(String name, String id, String title) {
        Map<String, Object> values = obj("url", getBaseUrl() + "/web/campaign/" + id,
                "uTitle", "Do not show for a day", "bTitle", title, "uDate", 1);
        Map<String, Object> campaign = obj("id", id, "eType", 1, "order", 1, "template", 10, "alpha", 100,
                "contentMode", 1,
                "padding", obj("top", 10, "bottom", 10, "left", 5, "right", 5),
                "aspectToFit", obj("width", 360, "height", 640, "scale", 100, "topMarginRate", 50, "leftMarginRate", 50),
                "values", values);
        return obj("placement", name, "display", "sdk", "campaigns", List.of(campaign));
    }

    // ---- web pages ----

    private static Reply webPage(String path) {
        String name = path.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + name
                + "</title></head><body><h1>" + name + "</h1><p>Stand-in page.</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html, "page");
    }

    // ---- inquiry upload (the customer-service page's attachment) ----

    /**
     * A multipart/form-data POST whose file part is named "attachment": keeps its filename and
     * bytes, and answers {"successed":"true", file_name, file_size, file_url}, or "successed" set to
     * INVALID_REQUEST (no such part), INVALID_FILE_TYPE (not a PNG, JPEG or GIF by its name and
     * bytes) or EXCEED_FILE_SIZE (over the limit).
     */
    private Reply inquiryUpload(String contentType, byte[] body) {
        Upload upload = attachment(contentType, body);
        String name = upload == null ? null : upload.name();
        byte[] bytes = upload == null ? null : upload.bytes();
        String outcome;
        if (bytes == null) {
            outcome = "INVALID_REQUEST";
        } else if (!name.toLowerCase().matches(".*\\.(png|jpe?g|gif)") || !isImage(bytes)) {
            outcome = "INVALID_FILE_TYPE";
        } else if (bytes.length > inquiryMaxBytes) {
            outcome = "EXCEED_FILE_SIZE";
        } else {
            inquiryFileName = name;
            inquiryFile = bytes;
            return Reply.json(obj("successed", "true", "file_name", name, "file_size", bytes.length,
                    "file_url", getBaseUrl() + "/web/inquiry/files/" + name), "kept " + name);
        }
        return Reply.json(obj("successed", outcome), outcome);
    }

    /** A file part of a multipart/form-data body. */
    record Upload(String name, byte[] bytes) {
    }

    /** The file part named "attachment" of a multipart/form-data body, or null. */
    static Upload attachment(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Upload upload = null;
        if (b.find()) {
            for (String part : text.split("--" + Pattern.quote(b.group(1)))) {
                int end = part.indexOf("\r\n\r\n");
                Matcher m = Pattern.compile("name=\"attachment\"; filename=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
                if (m.find()) {
                    String data = part.substring(end + 4);
                    upload = new Upload(m.group(1), data.substring(0, data.endsWith("\r\n") ? data.length() - 2 : data.length())
                            .getBytes(StandardCharsets.ISO_8859_1));
                }
            }
        }
        return upload;
    }

    static boolean isImage(byte[] b) {
        String head = new String(b, 0, Math.min(b.length, 4), StandardCharsets.ISO_8859_1);
        return head.equals("\u0089PNG") || head.startsWith("\u00ff\u00d8") || head.startsWith("GIF8");
    }

    // ---- crash-report server ----

    private Reply crashServer(HttpExchange exchange, String method, String path, byte[] body) {
        Matcher m;
        if (method.equals("GET") && (m = CRASH_PROPERTIES.matcher(path)).matches()) {
            Map<String, Object> properties = obj("samplingRate", samplingRate, "isLive", isLive,
                    "skipBadEmulators", skipBadEmulators);
            return Reply.json(properties, "properties for " + m.group(1));
        }
        if (method.equals("POST") && (m = CRASH_POST.matcher(path)).matches()) {
            String text;
            try {
                boolean gzip = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                        || (body.length > 1 && (body[0] & 0xff) == 0x1f && (body[1] & 0xff) == 0x8b);
                InputStream in = new ByteArrayInputStream(body);
                text = new String(gzip ? new GZIPInputStream(in).readAllBytes() : body, StandardCharsets.UTF_8);
                Json.parse(text);
            } catch (IOException | RuntimeException e) {
                return new Reply(400, "text/plain; charset=utf-8", "bad report: " + e.getMessage(), "bad report");
            }
            crashReports.computeIfAbsent(m.group(1), k -> new ArrayList<>()).add(text);
            return Reply.json(Map.of(), m.group(1) + " report kept");
        }
        return new Reply(404, "text/plain; charset=utf-8", "unknown path", "unknown path");
    }

    // ---- helpers ----

    /** An ordered JSON object from name, value pairs. */
    static Map<String, Object> obj(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    int randomInt(int bound) {
        return random.nextInt(bound);
    }

    String randomText(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return text.toString();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Set<String> splitLower(String list) {
        Set<String> out = new HashSet<>();
        if (!isEmpty(list)) {
            for (String s : list.split(",")) {
                out.add(s.trim().toLowerCase());
            }
        }
        return out;
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object value) {
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("expected a JSON object");
        }
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object value) {
        if (!(value instanceof List)) {
            throw new IllegalArgumentException("expected a JSON array");
        }
        return (List<Object>) value;
    }

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json reader = new Json(text);
            Object value = reader.value();
            reader.skipSpace();
            if (reader.pos != text.length()) {
                throw reader.fail("trailing text");
            }
            return value;
        }

        private Object value() {
            skipSpace();
            if (pos >= text.length()) {
                throw fail("unexpected end");
            }
            char c = text.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return word("true", Boolean.TRUE);
                case 'f': return word("false", Boolean.FALSE);
                case 'n': return word("null", null);
                default: return number();
            }
        }

        private Map<String, Object> object() {
            Map<String, Object> map = new LinkedHashMap<>();
            pos++;
            skipSpace();
            if (peek() == '}') {
                pos++;
                return map;
            }
            while (true) {
                skipSpace();
                if (peek() != '"') {
                    throw fail("expected a name");
                }
                String name = string();
                skipSpace();
                expect(':');
                map.put(name, value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect('}');
                    return map;
                }
            }
        }

        private List<Object> array() {
            List<Object> list = new ArrayList<>();
            pos++;
            skipSpace();
            if (peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value());
                skipSpace();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(']');
                    return list;
                }
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) {
                    throw fail("unterminated string");
                }
                char c = text.charAt(pos++);
                if (c == '"') {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(pos++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: out.append(e);
                }
            }
        }

        private Object number() {
            int start = pos;
            while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
                pos++;
            }
            String n = text.substring(start, pos);
            if (n.isEmpty()) {
                throw fail("unexpected character");
            }
            return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
        }

        private Object word(String word, Object value) {
            if (!text.startsWith(word, pos)) {
                throw fail("unexpected word");
            }
            pos += word.length();
            return value;
        }

        private char peek() {
            return pos < text.length() ? text.charAt(pos) : '\0';
        }

        private void expect(char c) {
            if (peek() != c) {
                throw fail("expected '" + c + "'");
            }
            pos++;
        }

        private void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        private IllegalArgumentException fail(String what) {
            return new IllegalArgumentException("bad JSON at " + pos + ": " + what);
        }

        static String write(Object value) {
            StringBuilder out = new StringBuilder();
            write(value, out);
            return out.toString();
        }

        private static void write(Object value, StringBuilder out) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                quote((String) value, out);
            } else if (value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else if (value instanceof Map) {
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    out.append(first ? "" : ",");
                    quote(String.valueOf(e.getKey()), out);
                    out.append(':');
                    write(e.getValue(), out);
                    first = false;
                }
                out.append('}');
            } else if (value instanceof List) {
                out.append('[');
                boolean first = true;
                for (Object item : (List<?>) value) {
                    out.append(first ? "" : ",");
                    write(item, out);
                    first = false;
                }
                out.append(']');
            } else {
                throw new IllegalArgumentException("cannot write " + value.getClass());
            }
        }

        private static void quote(String s, StringBuilder out) {
            out.append('"');
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) {
                            out.append(String.format("\\u%04x", (int) c));
                        } else {
                            out.append(c);
                        }
                }
            }
            out.append('"');
        }
    }
}
