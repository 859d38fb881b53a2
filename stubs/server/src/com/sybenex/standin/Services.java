/*
 * The services part of the stand-in server: the API gate's push devices (/mobile_push) and the
 * user-to-user push message, coupons, daily stamps, friends, the user's storage buckets and the
 * extra paths (geolocation, device factors, abuse reports); the latency servers that NcLogger's
 * latency log measures (no API gate: a plain JSON list and a page to time); and the checks the
 * map-log server makes of each log entry. StandInServer calls it under its lock.
 *
 * Every answer comes from what is held here and what the call carries: each user's push devices
 * and messages sent to them, the coupons (added by tests) and who redeemed them, the stamp policy
 * and each user's stamps and rewards, the friendships (added by tests), the buckets and objects,
 * the device factors and reports received. Error codes: 4412 (no such push device) is the one
 * PushManager acts on, 3010 the API gate's KEY_NOT_FOUND and 8000x the map-log server's; the
 * others (duplicated, coupon used, reward taken) were chosen here.
 */
package com.sybenex.standin;

import static com.sybenex.standin.Accounts.str;
import static com.sybenex.standin.StandInServer.ERR_BAD_REQUEST;
import static com.sybenex.standin.StandInServer.asList;
import static com.sybenex.standin.StandInServer.asMap;
import static com.sybenex.standin.StandInServer.isEmpty;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Fail;
import com.sybenex.standin.StandInServer.Json;
import com.sybenex.standin.StandInServer.Reply;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Services {

    static final int ERR_NO_AUTHORIZATION = 49;
    static final int ERR_KEY_NOT_FOUND = 3010;
    static final int ERR_DEVICE_NOT_FOUND = 4412;
    static final int ERR_DUPLICATED = 4409;
    static final int ERR_COUPON_USED = 4601;
    static final int ERR_REWARD_TAKEN = 4701;
    static final int ERR_MAP_INVALID_PARAMETER = 80002;
    static final int ERR_MAP_MISSING_USER_INFO = 80005;

    private static final Pattern REDEEM = Pattern.compile("/mobile_coupon/v1\\.0/coupon/([^/]+)/redeem");
    private static final Pattern FRIENDS = Pattern.compile("/friends/v1\\.0/([^/]+)/friends");
    private static final Pattern STORAGE =
            Pattern.compile("/storage/v1\\.0/my/buckets(?:/([^/]+)(/objects(?:/([^/]+))?)?)?");
    private static final String[] DEVICE_INFO = {"os", "osver", "did", "md", "ctver", "country", "store", "emul"};
    private static final Pattern LOG_TIME = Pattern.compile("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}");

    static final class Coupon {
        String key;
        String name;
        String usedBy;
        Map<String, Object> redemption;
    }

    /** A user's stamps on one dashboard, the rewards earned and not yet taken, and those taken. */
    static final class Stamps {
        int count;
        LocalDate last;
        final List<Map<String, Object>> earned = new ArrayList<>();
        final List<Map<String, Object>> taken = new ArrayList<>();
    }

    static final class Bucket {
        String name;
        Object metadata;
        long createdAt;
        final Map<String, Map<String, Object>> objects = new LinkedHashMap<>();
    }

    private final StandInServer server;
    private final Accounts accounts;
    /** Each user's push devices: {app_id, push_provider_code, device_token, options...}. */
    final Map<String, List<Map<String, Object>>> pushDevices = new HashMap<>();
    /** The push messages sent to devices, in order: {device_token, app_id, payload, push_type, ...}. */
    final List<Map<String, Object>> pushMessages = new ArrayList<>();
    final Map<String, Coupon> coupons = new LinkedHashMap<>();
    /** The stamp policy: {daily_dash_id, name, rewards:[{day, item_name, item_count}]}. */
    final List<Map<String, Object>> dashes = new ArrayList<>();
    private final Map<String, Map<Integer, Stamps>> stamps = new HashMap<>();
    final Map<String, List<String>> friends = new HashMap<>();
    private final Map<String, Map<String, Bucket>> storage = new HashMap<>();
    String geoCountry = "KR";
    String geoCity = "Seoul";
    Map<String, Object> deviceFactors;
    final List<Map<String, Object>> reports = new ArrayList<>();
    int latencyPings;

    Services(StandInServer server, Accounts accounts) {
        this.server = server;
        this.accounts = accounts;
        List<Object> rewards = new ArrayList<>();
        for (int day = 1; day <= 7; day++) {
            rewards.add(obj("day", day, "item_name", day == 7 ? "Chest" : "Gold", "item_count", day == 7 ? 1 : day * 100));
        }
        dashes.add(obj("daily_dash_id", 1, "name", "Daily attendance", "rewards", rewards));
    }

    /** The reply for a services path, or null when the path is not one. */
    Reply route(Call call) {
        String m = call.method;
        String p = call.path;
        Matcher match;
        if (p.startsWith("/mobile_push/v1.0/")) {
            return pushDevice(call);
        } else if (m.equals("POST") && p.equals("/users/v1.0/user/device/message")) {
            return pushMessage(call);
        } else if (m.equals("POST") && (match = REDEEM.matcher(p)).matches()) {
            return redeem(call, match.group(1));
        } else if (m.equals("GET") && p.equals("/mobile_coupon/v1.0/user_coupons")) {
            return userCoupons(call);
        } else if (m.equals("POST") && p.startsWith("/daily_stamp/v1.0/")) {
            return dailyStamp(call);
        } else if (m.equals("GET") && (match = FRIENDS.matcher(p)).matches()) {
            return friendsOf(call, match.group(1));
        } else if ((match = STORAGE.matcher(p)).matches()) {
            return storage(call, match.group(1), match.group(3), match.group(2) != null);
        } else if (m.equals("POST") && p.equals("/storage/v1.0/my/objects")) {
            return multipleObjects(call);
        } else if (p.startsWith("/extra/v1.0/")) {
            return extra(call);
        }
        return null;
    }

    // ---- push devices and messages ----

    private Reply pushDevice(Call call) {
        boolean list = call.path.equals("/mobile_push/v1.0/devices");
        if (!list && !call.path.equals("/mobile_push/v1.0/device")) {
            return null;
        }
        Map<String, ?> sent = call.method.equals("GET") ? call.query : call.params;
        Accounts.User user = accounts.sessionUser(call);
        if (!user.id.equals(str(sent.get("user_key"))) && !user.gameAccountId.equals(str(sent.get("game_account_id")))) {
            throw new Fail(ERR_NO_AUTHORIZATION, "user_key or game_account_id is not the session's user");
        }
        String appId = str(sent.get("app_id"));
        String token = str(sent.get("device_token"));
        if (isEmpty(appId) || isEmpty(token) || !"GCM".equals(sent.get("push_provider_code"))) {
            throw new Fail(ERR_BAD_REQUEST, "app_id, device_token and push_provider_code GCM are required");
        }
        List<Map<String, Object>> devices = pushDevices.computeIfAbsent(user.id, k -> new ArrayList<>());
        Map<String, Object> device = null;
        for (Map<String, Object> each : devices) {
            if (appId.equals(each.get("app_id")) && token.equals(each.get("device_token"))) {
                device = each;
            }
        }
        if (list && call.method.equals("POST")) {
            if (device != null) {
                throw new Fail(ERR_DUPLICATED, "device already registered");
            }
            device = obj("app_id", appId);
            devices.add(device);
        } else if (device == null) {
            throw new Fail(ERR_DEVICE_NOT_FOUND, "device not registered");
        }
        switch (call.method) {
            case "GET": {
                Map<String, Object> shown = new LinkedHashMap<>(device);
                shown.remove("app_id");
                return Reply.json(obj("devices", List.of(shown)), "push device of " + user.id);
            }
            case "POST":
            case "PUT":
                for (Map.Entry<String, ?> e : sent.entrySet()) {
                    if (!e.getKey().equals("user_key") && !e.getKey().equals("game_account_id")) {
                        device.put(e.getKey(), e.getValue());
                    }
                }
                return Reply.json(Map.of(), (call.method.equals("POST") ? "registered" : "updated") + " push device of " + user.id);
            case "DELETE":
                devices.remove(device);
                return Reply.json(Map.of(), "push device of " + user.id + " removed");
            default:
                throw new Fail(ERR_BAD_REQUEST, "unknown method");
        }
    }

    /** Sends the payload to each device of the user (user_key or game_account_id) for the app. */
    private Reply pushMessage(Call call) {
        accounts.sessionUser(call);
        String userKey = str(call.params.get("user_key"));
        String gameAccountId = str(call.params.get("game_account_id"));
        Accounts.User target = null;
        for (Accounts.User each : accounts.users.values()) {
            if (each.id.equals(userKey) || each.gameAccountId.equals(gameAccountId)) {
                target = each;
            }
        }
        if (target == null) {
            throw new Fail(ERR_KEY_NOT_FOUND, "no such user");
        }
        int sent = 0;
        for (Map<String, Object> device : pushDevices.getOrDefault(target.id, List.of())) {
            if (str(device.get("app_id")).equalsIgnoreCase(str(call.params.get("app_id")))) {
                Map<String, Object> message = new LinkedHashMap<>(call.params);
                message.put("device_token", device.get("device_token"));
                pushMessages.add(message);
                sent++;
            }
        }
        if (sent == 0) {
            throw new Fail(ERR_DEVICE_NOT_FOUND, "the user has no device for the app");
        }
        return Reply.json(obj("sent_count", sent), sent + " push messages to " + target.id);
    }

    // ---- coupons ----

    private Reply redeem(Call call, String key) {
        Accounts.User user = accounts.sessionUser(call);
        Coupon coupon = coupons.get(key);
        if (coupon == null) {
            throw new Fail(ERR_KEY_NOT_FOUND, "unknown coupon");
        }
        if (coupon.usedBy != null) {
            throw new Fail(ERR_COUPON_USED, "coupon already used");
        }
        coupon.usedBy = user.id;
        coupon.redemption = obj("coupon_key", key, "coupon_name", coupon.name, "redeemed_at", System.currentTimeMillis());
        for (String field : new String[] {"game_server_id", "char_key", "char_name"}) {
            if (call.params.containsKey(field)) {
                coupon.redemption.put(field, call.params.get(field));
            }
        }
        return Reply.json(coupon.redemption, "coupon " + key + " redeemed by " + user.id);
    }

    private Reply userCoupons(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        List<Object> redeemed = new ArrayList<>();
        for (Coupon coupon : coupons.values()) {
            if (user.id.equals(coupon.usedBy)) {
                redeemed.add(coupon.redemption);
            }
        }
        return Reply.json(obj("total_count", redeemed.size(), "user_coupons", page(redeemed, call)),
                "coupons of " + user.id);
    }

    /** The page_index-th (from 1) page of page_size items. */
    static List<Object> page(List<Object> all, Call call) {
        int index = number(call.query.get("page_index"), "page_index");
        int size = number(call.query.get("page_size"), "page_size");
        if (index < 1 || size < 1) {
            throw new Fail(ERR_BAD_REQUEST, "page_index and page_size start at 1");
        }
        long from = (long) (index - 1) * size;
        return from >= all.size() ? List.of() : all.subList((int) from, (int) Math.min(all.size(), from + size));
    }

    private static int number(Object value, String name) {
        try {
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(str(value));
        } catch (NumberFormatException e) {
            throw new Fail(ERR_BAD_REQUEST, name + " must be a number");
        }
    }

    // ---- daily stamps ----

    private Reply dailyStamp(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        Map<Integer, Stamps> mine = stamps.computeIfAbsent(user.id, k -> new HashMap<>());
        switch (call.path) {
            case "/daily_stamp/v1.0/policies": {
                boolean compact = Boolean.TRUE.equals(call.params.get("is_compact"));
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> dash : chosenDashes(call)) {
                    Map<String, Object> shown = new LinkedHashMap<>(dash);
                    shown.put("total_days", asList(dash.get("rewards")).size());
                    if (compact) {
                        shown.remove("rewards");
                    }
                    out.add(shown);
                }
                return Reply.json(obj("daily_dashes", out), out.size() + " stamp policies");
            }
            case "/daily_stamp/v1.0/me/dashboards": {
                List<Object> out = new ArrayList<>();
                for (Map<String, Object> dash : chosenDashes(call)) {
                    int id = number(dash.get("daily_dash_id"), "daily_dash_id");
                    List<Object> rewards = asList(dash.get("rewards"));
                    Stamps s = mine.computeIfAbsent(id, k -> new Stamps());
                    if (!LocalDate.now().equals(s.last) && s.count < rewards.size()) {
                        Map<String, Object> reward = new LinkedHashMap<>(asMap(rewards.get(s.count)));
                        reward.put("daily_dash_id", id);
                        s.earned.add(reward);
                        s.count++;
                        s.last = LocalDate.now();
                    }
                    out.add(obj("daily_dash_id", id, "name", dash.get("name"), "stamp_count", s.count,
                            "last_stamped_date", String.valueOf(s.last),
                            "user_non_providing_reward_list", new ArrayList<>(s.earned),
                            "provided_reward_count", s.taken.size()));
                }
                return Reply.json(obj("my_daily_dashes", out), "dashboards of " + user.id);
            }
            case "/daily_stamp/v1.0/me/rewards":
                return takeRewards(call, user, mine);
            default:
                return null;
        }
    }

    private List<Map<String, Object>> chosenDashes(Call call) {
        Object ids = call.params.get("daily_dash_id_list");
        if (ids == null) {
            return dashes;
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : asList(ids)) {
            out.add(dash(number(id, "daily_dash_id")));
        }
        return out;
    }

    private Map<String, Object> dash(int id) {
        for (Map<String, Object> dash : dashes) {
            if (number(dash.get("daily_dash_id"), "daily_dash_id") == id) {
                return dash;
            }
        }
        throw new Fail(ERR_KEY_NOT_FOUND, "no daily dash " + id);
    }

    /** Gives every reward asked for ({daily_dash_id, day}) or, if one is not owed, none. */
    private Reply takeRewards(Call call, Accounts.User user, Map<Integer, Stamps> mine) {
        List<Object> asked = asList(call.params.getOrDefault("user_non_providing_reward_list", List.of()));
        if (asked.isEmpty()) {
            throw new Fail(ERR_BAD_REQUEST, "user_non_providing_reward_list is required");
        }
        List<Map<String, Object>> owed = new ArrayList<>();
        for (Object item : asked) {
            Map<String, Object> want = asMap(item);
            int id = number(want.get("daily_dash_id"), "daily_dash_id");
            int day = number(want.get("day"), "day");
            dash(id);
            Stamps s = mine.get(id);
            Map<String, Object> reward = s == null ? null : find(s.earned, day);
            if (reward == null) {
                boolean taken = s != null && find(s.taken, day) != null;
                throw new Fail(taken ? ERR_REWARD_TAKEN : ERR_KEY_NOT_FOUND,
                        "reward of day " + day + (taken ? " already taken" : " not earned"));
            }
            owed.add(reward);
        }
        for (Map<String, Object> reward : owed) {
            Stamps s = mine.get(number(reward.get("daily_dash_id"), "daily_dash_id"));
            s.earned.remove(reward);
            s.taken.add(reward);
        }
        return Reply.json(obj("provided_reward_list", owed), owed.size() + " rewards to " + user.id);
    }

    private static Map<String, Object> find(List<Map<String, Object>> rewards, int day) {
        for (Map<String, Object> reward : rewards) {
            if (number(reward.get("day"), "day") == day) {
                return reward;
            }
        }
        return null;
    }

    // ---- friends ----

    private Reply friendsOf(Call call, String gameAccountId) {
        Accounts.User user = accounts.sessionUser(call);
        if (!user.gameAccountId.equals(gameAccountId) || isEmpty(call.query.get("app_id"))) {
            throw new Fail(ERR_NO_AUTHORIZATION, "not the session's game account, or no app_id");
        }
        List<Object> all = new ArrayList<>();
        for (String id : friends.getOrDefault(user.id, List.of())) {
            Accounts.User friend = accounts.user(id);
            all.add(obj("game_account_id", friend.gameAccountId, "privacy_relationship", "friend",
                    "friend_image_uri", server.getBaseUrl() + "/web/profile/" + friend.gameAccountId,
                    "friend_user_alias", friend.userName));
        }
        return Reply.json(obj("total_count", all.size(), "game_friends", page(all, call)), "friends of " + user.id);
    }

    // ---- storage ----

    private Reply storage(Call call, String bucketName, String objectName, boolean objects) {
        Accounts.User user = accounts.sessionUser(call);
        Map<String, Bucket> buckets = storage.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
        String m = call.method;
        if (bucketName == null) {
            if (m.equals("GET")) {
                List<Object> all = new ArrayList<>();
                buckets.values().forEach(b -> all.add(bucketJson(b)));
                return Reply.json(obj("total_count", all.size(), "buckets", slice(all, call)), "buckets of " + user.id);
            }
            String name = str(call.params.get("bucket_name"));
            if (!m.equals("POST") || isEmpty(name)) {
                throw new Fail(ERR_BAD_REQUEST, "a POST with bucket_name");
            }
            if (buckets.containsKey(name)) {
                throw new Fail(ERR_DUPLICATED, "bucket " + name + " exists");
            }
            return Reply.json(bucketJson(addBucket(buckets, name, call.params.get("bucket_metadata"))), "bucket " + name + " added");
        }
        Bucket bucket = buckets.get(bucketName);
        if (bucket == null && objects && m.equals("POST") && call.params.get("bucket_metadata") != null) {
            bucket = addBucket(buckets, bucketName, call.params.get("bucket_metadata"));
        }
        if (bucket == null) {
            throw new Fail(ERR_KEY_NOT_FOUND, "no bucket " + bucketName);
        }
        purgeExpired(bucket);
        if (!objects) {
            if (m.equals("DELETE")) {
                buckets.remove(bucketName);
                return Reply.json(Map.of(), "bucket " + bucketName + " removed");
            }
            return Reply.json(bucketJson(bucket), "bucket " + bucketName);
        }
        if (objectName == null) {
            if (m.equals("GET")) {
                List<Object> all = new ArrayList<>(bucket.objects.values());
                return Reply.json(obj("total_count", all.size(), "objects", slice(all, call)), "objects of " + bucketName);
            }
            String name = str(call.params.get("object_name"));
            if (isEmpty(name)) {
                throw new Fail(ERR_BAD_REQUEST, "object_name is required");
            }
            if (bucket.objects.containsKey(name)) {
                throw new Fail(ERR_DUPLICATED, "object " + name + " exists");
            }
            Map<String, Object> object = obj("bucket_name", bucketName, "object_name", name);
            bucket.objects.put(name, setValue(object, call.params.get("object_value"), -1));
            return Reply.json(object, "object " + name + " added");
        }
        Map<String, Object> object = bucket.objects.get(objectName);
        if (object == null) {
            throw new Fail(ERR_KEY_NOT_FOUND, "no object " + objectName + " in " + bucketName);
        }
        switch (m) {
            case "PUT":
                return Reply.json(setValue(object, call.params.get("object_value"),
                        number(call.params.getOrDefault("expiration_seconds", -1), "expiration_seconds")), "object " + objectName + " updated");
            case "DELETE":
                bucket.objects.remove(objectName);
                return Reply.json(Map.of(), "object " + objectName + " removed");
            default:
                return Reply.json(object, "object " + objectName);
        }
    }

    private static Bucket addBucket(Map<String, Bucket> buckets, String name, Object metadata) {
        Bucket bucket = new Bucket();
        bucket.name = name;
        bucket.metadata = metadata;
        bucket.createdAt = System.currentTimeMillis();
        buckets.put(name, bucket);
        return bucket;
    }

    private static Map<String, Object> bucketJson(Bucket bucket) {
        return obj("bucket_name", bucket.name, "bucket_metadata", bucket.metadata, "object_count", bucket.objects.size(),
                "created_at", bucket.createdAt);
    }

    /** Sets the value; expires in that many seconds, or never (-1). */
    private static Map<String, Object> setValue(Map<String, Object> object, Object value, int expirationSeconds) {
        if (isEmpty(str(value))) {
            throw new Fail(ERR_BAD_REQUEST, "object_value is required");
        }
        long now = System.currentTimeMillis();
        object.put("object_value", value);
        object.put("expiration_seconds", expirationSeconds);
        object.put("expires_at", expirationSeconds < 0 ? -1 : now + expirationSeconds * 1000L);
        object.put("updated_at", now);
        return object;
    }

    private static void purgeExpired(Bucket bucket) {
        long now = System.currentTimeMillis();
        bucket.objects.values().removeIf(o -> ((Number) o.get("expires_at")).longValue() >= 0
                && ((Number) o.get("expires_at")).longValue() <= now);
    }

    /** The count items from offset (from 0). */
    private static List<Object> slice(List<Object> all, Call call) {
        int offset = number(call.query.get("offset"), "offset");
        int count = number(call.query.get("count"), "count");
        if (offset < 0 || count < 1) {
            throw new Fail(ERR_BAD_REQUEST, "offset from 0 and count from 1");
        }
        return offset >= all.size() ? List.of() : all.subList(offset, Math.min(all.size(), offset + count));
    }

    /** Each of the bucket_object_names that is held; those that are not are left out. */
    private Reply multipleObjects(Call call) {
        Accounts.User user = accounts.sessionUser(call);
        Map<String, Bucket> buckets = storage.getOrDefault(user.id, Map.of());
        List<Object> found = new ArrayList<>();
        for (Object item : asList(call.params.getOrDefault("bucket_object_names", List.of()))) {
            Map<String, Object> name = asMap(item);
            Bucket bucket = buckets.get(str(name.get("bucket_name")));
            if (bucket != null) {
                purgeExpired(bucket);
                Map<String, Object> object = bucket.objects.get(str(name.get("object_name")));
                if (object != null) {
                    found.add(object);
                }
            }
        }
        return Reply.json(obj("objects", found), found.size() + " objects of " + user.id);
    }

    // ---- extra ----

    private Reply extra(Call call) {
        switch (call.method + " " + call.path) {
            case "GET /extra/v1.0/geolocation":
                if (call.session != null) {
                    accounts.sessionUser(call);
                }
                return Reply.json(obj("country", geoCountry, "city", geoCity), "geolocation " + geoCountry);
            case "POST /extra/v1.0/device_factors":
                if (isEmpty(str(call.params.get("platform"))) || isEmpty(str(call.params.get("device_id")))) {
                    throw new Fail(ERR_BAD_REQUEST, "platform and device_id are required");
                }
                deviceFactors = new LinkedHashMap<>(call.params);
                return Reply.json(obj("device_id", call.params.get("device_id"), "factor_count", call.params.size()),
                        call.params.size() + " device factors");
            case "POST /extra/v1.0/reports":
            case "POST /extra/v1.0/reports/state":
                return report(call, call.path.endsWith("/state"));
            default:
                return null;
        }
    }

    /** A report of an abuser, or whether the user has reported that abuser in that category. */
    private Reply report(Call call, boolean state) {
        Accounts.User user = accounts.sessionUser(call);
        for (String key : new String[] {"category_type", "actor_type", "channel_id"}) {
            if (number(call.params.get(key), key) < 1) {
                throw new Fail(ERR_BAD_REQUEST, key + " must be 1 or more");
            }
        }
        Map<String, Object> kind = obj("reporter_user_id", user.id, "category_type", call.params.get("category_type"),
                "actor_type", call.params.get("actor_type"), "channel_id", call.params.get("channel_id"),
                "abuser_info", call.params.get("abuser_info"));
        if (!state) {
            Map<String, Object> report = new LinkedHashMap<>(kind);
            report.put("report_id", reports.size() + 1);
            report.put("reporter_info", call.params.get("reporter_info"));
            report.put("extra_data", call.params.get("extra_data"));
            reports.add(report);
            return Reply.json(obj("report_id", report.get("report_id")), "report " + report.get("report_id"));
        }
        int count = 0;
        for (Map<String, Object> report : reports) {
            if (kind.entrySet().stream().allMatch(e -> Json.write(e.getValue()).equals(Json.write(report.get(e.getKey()))))) {
                count++;
            }
        }
        return Reply.json(obj("is_reported", count > 0, "report_count", count), count + " such reports");
    }

    // ---- latency servers (no API gate) ----

    /** GET /latency/servers lists this machine's one latency server; GET /latency/ping is timed. */
    Reply latency(String path) {
        if (path.equals("/latency/servers")) {
            Map<String, Object> local = obj("region_code", "local", "url", server.getBaseUrl() + "/latency/ping",
                    "ping", false, "http_ping", true);
            return Reply.json(obj("target_server_list", List.of(local)), "latency servers");
        }
        if (path.equals("/latency/ping")) {
            latencyPings++;
            return new Reply(200, "text/plain; charset=utf-8", "pong " + latencyPings, "latency ping " + latencyPings);
        }
        return new Reply(404, "text/plain; charset=utf-8", "unknown path", "unknown path");
    }

    // ---- map-log checks ----

    /**
     * Checks each entry of one map-log upload for the fields of its logid, and gives the entries
     * completed with the timezone and device info that the SDK sends only on the batch's first;
     * a missing or bad field refuses the batch with the map-log server's code.
     */
    static List<Object> checkMapLogs(List<Object> entries) {
        List<Object> out = new ArrayList<>();
        Map<String, Object> first = null;
        for (Object item : entries) {
            Map<String, Object> entry = new LinkedHashMap<>(asMap(item));
            if (!(entry.get("info") instanceof Map)) {
                throw mapFail(ERR_MAP_MISSING_USER_INFO, "no info");
            }
            Map<String, Object> info = new LinkedHashMap<>(asMap(entry.get("info")));
            if (first != null) {
                entry.putIfAbsent("timezone", first.get("timezone"));
                for (String key : new String[] {"os", "osver", "did", "md", "ctver", "country", "store", "emul", "emulnm"}) {
                    if (!info.containsKey(key) && asMap(first.get("info")).containsKey(key)) {
                        info.put(key, asMap(first.get("info")).get(key));
                    }
                }
            }
            entry.put("info", info);
            for (String key : DEVICE_INFO) {
                if (!(info.get(key) instanceof String) || (!key.equals("store") && isEmpty((String) info.get(key)))) {
                    throw mapFail(ERR_MAP_MISSING_USER_INFO, "info." + key);
                }
            }
            if ("true".equals(info.get("emul")) && isEmpty(str(info.get("emulnm")))) {
                throw mapFail(ERR_MAP_MISSING_USER_INFO, "info.emulnm");
            }
            if (!LOG_TIME.matcher(str(entry.get("time"))).matches() || !(entry.get("timezone") instanceof String)
                    || !(entry.get("seq") instanceof Number) || !(entry.get("logid") instanceof Number)) {
                throw mapFail(ERR_MAP_INVALID_PARAMETER, "time, timezone, seq and logid");
            }
            checkLogBody(entry, ((Number) entry.get("logid")).intValue());
            if (first == null) {
                first = entry;
            }
            out.add(entry);
        }
        return out;
    }

    private static void checkLogBody(Map<String, Object> entry, int logId) {
        switch (logId) {
            case 1001: need(entry, "install", "adid"); break;
            case 1003: need(entry, "start"); break;
            case 1004: need(entry, "end"); break;
            case 1005: {
                Map<String, Object> p = need(entry, "purchase", "goodscd", "goodsnm", "currency");
                if (!(p.get("amount") instanceof Number) || number(p.get("goodscnt"), "goodscnt") < 1) {
                    throw mapFail(ERR_MAP_INVALID_PARAMETER, "purchase.amount and goodscnt");
                }
                break;
            }
            case 1006:
            case 20001:
            case 20002: nonEmpty(need(entry, "custom", "nm"), "custom", "nm"); break;
            case 1007: nonEmpty(need(entry, "ab", "tid", "nm"), "ab", "tid", "nm"); break;
            case 3000: {
                Map<String, Object> l = need(entry, "latency", "sdkver", "network", "target", "telecom");
                if (!Set.of("wifi", "mobile").contains(l.get("network"))
                        || !(l.get("pingvalue") instanceof Number) || !(l.get("httpvalue") instanceof Number)) {
                    throw mapFail(ERR_MAP_INVALID_PARAMETER, "latency network, pingvalue and httpvalue");
                }
                break;
            }
            default: throw mapFail(ERR_MAP_INVALID_PARAMETER, "unknown logid " + logId);
        }
    }

    /** The entry's object of that name, which must hold those keys. */
    private static Map<String, Object> need(Map<String, Object> entry, String name, String... keys) {
        if (!(entry.get(name) instanceof Map)) {
            throw mapFail(ERR_MAP_INVALID_PARAMETER, "no " + name);
        }
        Map<String, Object> body = asMap(entry.get(name));
        for (String key : keys) {
            if (!body.containsKey(key)) {
                throw mapFail(ERR_MAP_INVALID_PARAMETER, name + "." + key);
            }
        }
        return body;
    }

    private static void nonEmpty(Map<String, Object> body, String name, String... keys) {
        for (String key : keys) {
            if (isEmpty(str(body.get(key)))) {
                throw mapFail(ERR_MAP_INVALID_PARAMETER, name + "." + key + " is empty");
            }
        }
    }

    /** The map-log server's error: its text is JSON with the code, as MapManager reads it. */
    private static Fail mapFail(int code, String what) {
        return new Fail(code, Json.write(obj("code", code, "message", "bad map log: " + what)));
    }
}
