/*
 * Reads and writes the SDK's persisted values in one private SharedPreferences file, through small
 * static getters and setters keyed by fixed names. Lists and maps are stored as JSON text. Each
 * read parses the text into a new collection, and each change rewrites the whole text, so a
 * changed list persists only if it is put back. Writes use apply, which updates the in-memory
 * values at once and writes to disk in the background. Per-id values are stored under a fixed
 * prefix followed by the id.
 */
package com.sybenex.android.mop;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The SDK's persisted state in the app's SharedPreferences "ncmop": the app and device values,
 * the session and its user, the saved user list, the device-auth values, FCM data, campaign
 * exclusions and the map-log state. Lists and maps are kept as JSON text.
 */
class NcPreference {

    private static final String TAG = NcPreference.class.getSimpleName();
    private static final String PREF_NAME = "ncmop";

    /**
     * The key names are the stored format; renaming one leaves values saved under the old name
     * unread.
     */
    private static final String KEY_APP_VERSION = "app_version";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_LANGUAGE_CODE = "language_code";
    private static final String KEY_EMULATOR_NAME = "android_emulator_name";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_DEVICE_TAG = "device_tag";
    private static final String KEY_SESSION = "session";
    private static final String KEY_SESSION_SECRET = "session_secret";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_GAME_ACCOUNT_ID = "game_account_id";
    private static final String KEY_AUTH_PROVIDER_CODE = "auth_provider_code";
    private static final String KEY_GUEST_TOKEN = "guest_token";
    private static final String KEY_USER_LIST = "user_list";
    /**
     * These are prefix keys with the id appended, e.g. id u1 gives device_auth_device_id_u1, so
     * each id keeps its own set of values.
     */
    private static final String KEY_DEVICE_AUTH_DEVICE_ID = "device_auth_device_id_";
    private static final String KEY_DEVICE_AUTH_IV = "device_auth_iv_";
    private static final String KEY_DEVICE_AUTH_NONCE = "device_auth_nonce_";
    /**
     * removeAllIncompletedPaymentIds drops every stored key that starts with this prefix.
     */
    private static final String KEY_INCOMPLETED_PAYMENT_PREFIX = "incompleted_payment_";
    private static final String KEY_FCM_DEVICE_TOKEN = "fcm_device_token";
    private static final String KEY_FCM_MESSAGES = "fcm_messages";
    private static final String KEY_EXCEPT_CAMPAIGN = "except_campaign";
    private static final String KEY_LOG_SEQ = "log_seq";
    private static final String KEY_MAP_DEVICE_ID = "map_device_id";
    private static final String KEY_MAP_LOG_LIMIT_SIZE = "map_log_limit_size";
    private static final String KEY_MAP_LOG_OVERFLOW_POLICY = "map_log_overflow_policy";
    private static final String KEY_MAP_LOG_MAX_COUNT = "map_log_max_count";
    private static final String KEY_LOG_LIST = "log_list";
    private static final String KEY_SMS_AGREEMENT_SENT = "sms_agreement_sent_to_server";

    private NcPreference() {
    }

    /**
     * Looked up on each call, so NcPlatformSdk must already hold an application context.
     */
    private static SharedPreferences prefs() {
        return NcPlatformSdk.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        // Returns null when the key was never written or has been removed.
        return prefs().getString(key, null);
    }

    private static void putString(String key, String value) {
        // apply returns before the disk write, but a getString right after it already sees the new
        // value.
        prefs().edit().putString(key, value).apply();
    }

    private static void remove(String key) {
        prefs().edit().remove(key).apply();
    }

    // app and device

    static String getAppVersion() { return getString(KEY_APP_VERSION); }
    static void putAppVersion(String appVersion) { putString(KEY_APP_VERSION, appVersion); }
    static String getCountryCode() { return getString(KEY_COUNTRY_CODE); }
    static void putCountryCode(String countryCode) { putString(KEY_COUNTRY_CODE, countryCode); }
    static String getLanguageCode() { return getString(KEY_LANGUAGE_CODE); }
    static void putLanguageCode(String languageCode) { putString(KEY_LANGUAGE_CODE, languageCode); }
    static String getAndroidEmulatorName() { return getString(KEY_EMULATOR_NAME); }
    static void putAndroidEmulatorName(String name) { putString(KEY_EMULATOR_NAME, name); }
    static String getDeviceId() { return getString(KEY_DEVICE_ID); }
    static void putDeviceId(String deviceId) { putString(KEY_DEVICE_ID, deviceId); }
    static String getDeviceTag() { return getString(KEY_DEVICE_TAG); }

    // session and its user

    static String getSession() { return getString(KEY_SESSION); }
    static void putSession(String session) { putString(KEY_SESSION, session); }
    static void removeSession() { remove(KEY_SESSION); }
    static String getSessionSecret() { return getString(KEY_SESSION_SECRET); }
    static void putSessionSecret(String secret) { putString(KEY_SESSION_SECRET, secret); }
    static void removeSessionSecret() { remove(KEY_SESSION_SECRET); }
    static String getUserId() { return getString(KEY_USER_ID); }
    static void putUserId(String userId) { putString(KEY_USER_ID, userId); }
    static void removeUserId() { remove(KEY_USER_ID); }
    static String getGameAccountId() { return getString(KEY_GAME_ACCOUNT_ID); }
    static void putGameAccountId(String gameAccountId) { putString(KEY_GAME_ACCOUNT_ID, gameAccountId); }
    static void removeGameAccountId() { remove(KEY_GAME_ACCOUNT_ID); }
    static String getAuthProviderCode() { return getString(KEY_AUTH_PROVIDER_CODE); }
    static void putAuthProviderCode(String code) { putString(KEY_AUTH_PROVIDER_CODE, code); }

    /**
     * The id that the environment's id type names: the user id or the game account id.
     */
    static String getIdByIdType() {
        // The choice is read from NcEnvironment on every call, so the answer follows its current
        // setting.
        return NcEnvironment.get().isBasedOnUserId() ? getUserId() : getGameAccountId();
    }

    // guest

    static String getGuestToken() { return getString(KEY_GUEST_TOKEN); }
    static void putGuestToken(String token) { putString(KEY_GUEST_TOKEN, token); }

    /**
     * True when a token was stored.
     */
    static boolean removeGuestToken() {
        // Checked before removing, because remove gives no sign of whether the key existed.
        boolean had = getGuestToken() != null;
        remove(KEY_GUEST_TOKEN);
        return had;
    }

    /**
     * Takes the guest entries out of the saved user list.
     */
    static void removeGuestUser() {
        ArrayList<JSONObject> users = getUserList();
        Iterator<JSONObject> it = users.iterator();
        while (it.hasNext()) {
            // Entries are matched on their auth_provider_code field against the Guest provider's
            // code. Removing through the Iterator lets the loop drop entries while walking the
            // list.
            if (TextUtils.equals(it.next().optString(KEY_AUTH_PROVIDER_CODE), NcAuthProvider.Guest.getCode())) {
                it.remove();
            }
        }
        // The list is written back even when nothing matched.
        putUserList(users);
    }

    // saved users

    /**
     * Never null.
     */
    static ArrayList<JSONObject> getUserList() {
        return getObjectList(KEY_USER_LIST);
    }

    /** The JSON objects kept as an array under this key; never null. */
    private static ArrayList<JSONObject> getObjectList(String key) {
        // The list starts empty, so a missing key or unreadable text yields an empty list rather
        // than null.
        ArrayList<JSONObject> list = new ArrayList<>();
        String json = getString(key);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    // getJSONObject throws on an element that is not an object; the entries read
                    // before it are kept and the rest are skipped.
                    list.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "getObjectList %s", key, e);
            }
        }
        return list;
    }

    static void putUserList(ArrayList<JSONObject> userList) {
        // Overwrites the whole stored list with this one.
        putString(KEY_USER_LIST, new JSONArray(userList).toString());
    }

    static JSONObject getUser(String userId) {
        // Returns the first match as a freshly parsed copy. Changing it leaves the stored list as
        // it was unless it goes back through putUserList.
        for (JSONObject user : getUserList()) {
            if (TextUtils.equals(user.optString(KEY_USER_ID), userId)) {
                return user;
            }
        }
        return null;
    }

    static void removeUser(String userId) {
        ArrayList<JSONObject> users = getUserList();
        Iterator<JSONObject> it = users.iterator();
        while (it.hasNext()) {
            // Every entry with this user id is removed, not just the first.
            if (TextUtils.equals(it.next().optString(KEY_USER_ID), userId)) {
                it.remove();
            }
        }
        putUserList(users);
    }

    static void updateUserMemo(String userId, String memo) {
        ArrayList<JSONObject> users = getUserList();
        for (JSONObject user : users) {
            // Every entry with this id gets the memo, and the list is rewritten even if none
            // matched.
            if (TextUtils.equals(user.optString(KEY_USER_ID), userId)) {
                try {
                    user.put("memo", memo);
                } catch (JSONException e) {
                    LogUtils.e(TAG, "updateUserMemo", e);
                }
            }
        }
        putUserList(users);
    }

    // device auth, one set of values per id

    static String getDeviceAuthDeviceId(String id) { return getString(KEY_DEVICE_AUTH_DEVICE_ID + id); }
    static void putDeviceAuthDeviceId(String id, String deviceId) { putString(KEY_DEVICE_AUTH_DEVICE_ID + id, deviceId); }
    static void removeDeviceAuthDeviceId(String id) { remove(KEY_DEVICE_AUTH_DEVICE_ID + id); }
    static String getDeviceAuthInitializationVector(String id) { return getString(KEY_DEVICE_AUTH_IV + id); }
    static void putDeviceAuthInitializationVector(String id, String iv) { putString(KEY_DEVICE_AUTH_IV + id, iv); }
    static String getDeviceAuthNonce(String id) { return getString(KEY_DEVICE_AUTH_NONCE + id); }
    static void putDeviceAuthNonce(String id, String nonce) { putString(KEY_DEVICE_AUTH_NONCE + id, nonce); }

    static void removeAllIncompletedPaymentIds() {
        // One editor gathers all the removals so they are applied together.
        SharedPreferences.Editor editor = prefs().edit();
        for (String key : prefs().getAll().keySet()) {
            // Matched by prefix, so a payment key with any suffix is removed.
            if (key.startsWith(KEY_INCOMPLETED_PAYMENT_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    // FCM

    static String getFcmDeviceToken() { return getString(KEY_FCM_DEVICE_TOKEN); }
    static void putFcmDeviceToken(String token) { putString(KEY_FCM_DEVICE_TOKEN, token); }
    static void removeFcmDeviceToken() { remove(KEY_FCM_DEVICE_TOKEN); }

    static ArrayList<String> getFcmMessages() {
        ArrayList<String> messages = new ArrayList<>();
        String json = getString(KEY_FCM_MESSAGES);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    messages.add(array.getString(i));
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "getFcmMessages", e);
            }
        }
        return messages;
    }

    static void putFcmMessage(String message) {
        ArrayList<String> messages = getFcmMessages();
        // Appends to the end of the stored array and rewrites it whole, so getFcmMessages returns
        // messages in the order they were added.
        messages.add(message);
        putString(KEY_FCM_MESSAGES, new JSONArray(messages).toString());
    }

    static void removeFcmMessages() { remove(KEY_FCM_MESSAGES); }

    // campaigns not to show again: campaign id -> "days;shown millis"

    static Map<String, Object> getExceptCampaignData() {
        Map<String, Object> map = new HashMap<>();
        String json = getString(KEY_EXCEPT_CAMPAIGN);
        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each value comes back as a string, in the form written by
                    // putExceptCampaignData.
                    map.put(key, object.getString(key));
                }
            } catch (JSONException e) {
                LogUtils.e(TAG, "getExceptCampaignData", e);
            }
        }
        return map;
    }

    static void putAllExceptCampaignData(Map<String, Object> data) {
        // Replaces every stored exclusion with this map.
        putString(KEY_EXCEPT_CAMPAIGN, new JSONObject(data).toString());
    }

    static void putExceptCampaignData(String campaignId, int days, long millis) {
        Map<String, Object> data = getExceptCampaignData();
        // Days and millis are stored as one string, e.g. days 7 and millis 1000 give "7;1000". An
        // entry already there for the same campaign id is replaced.
        data.put(campaignId, days + ";" + millis);
        putAllExceptCampaignData(data);
    }

    // map logs

    static long getLogSeq() { return prefs().getLong(KEY_LOG_SEQ, 0); }
    /**
     * getLogSeq gives 0 until the first putLogSeq.
     */
    static void putLogSeq(long seq) { prefs().edit().putLong(KEY_LOG_SEQ, seq).apply(); }
    static String getMapDeviceId() { return getString(KEY_MAP_DEVICE_ID); }
    static void putMapDeviceId(String deviceId) { putString(KEY_MAP_DEVICE_ID, deviceId); }
    /**
     * The map-log integers default to 0 when unset, except the max count, which defaults to
     * NcEnvironment.DEFAULT_MAP_LOG_MAX_COUNT.
     */
    static int getMapLogLimitSize() { return prefs().getInt(KEY_MAP_LOG_LIMIT_SIZE, 0); }
    static void putMapLogLimitSize(int size) { prefs().edit().putInt(KEY_MAP_LOG_LIMIT_SIZE, size).apply(); }
    static int getMapLogOverflowPolicy() { return prefs().getInt(KEY_MAP_LOG_OVERFLOW_POLICY, 0); }
    static void putMapLogOverflowPolicy(int policy) { prefs().edit().putInt(KEY_MAP_LOG_OVERFLOW_POLICY, policy).apply(); }
    static int getMapLogMaxCount() { return prefs().getInt(KEY_MAP_LOG_MAX_COUNT, NcEnvironment.DEFAULT_MAP_LOG_MAX_COUNT); }
    static void putMapLogMaxCount(int count) { prefs().edit().putInt(KEY_MAP_LOG_MAX_COUNT, count).apply(); }

    /**
     * Logs kept in preferences before the log files were used.
     */
    static ArrayList<JSONObject> getLogList() {
        return getObjectList(KEY_LOG_LIST);
    }

    /**
     * Drops the whole older log list at once.
     */
    static void removeAllLogs() { remove(KEY_LOG_LIST); }

    static void putSmsAgreementSentToServer(boolean sent) {
        // Stored as a boolean, unlike the text values written through putString.
        prefs().edit().putBoolean(KEY_SMS_AGREEMENT_SENT, sent).apply();
    }
}
