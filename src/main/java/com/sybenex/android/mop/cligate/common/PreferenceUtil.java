/*
 * Static wrapper around one private SharedPreferences file holding app flags, counters,
 * identifiers and JSON text. init must run first, because every access goes through get(), which
 * uses the stored application context. Private typed helpers do all reads and writes, and each
 * write commits synchronously and returns whether it succeeded. Public accessors add fixed keys,
 * defaults and, for some keys, a caller-supplied suffix. A list of strings is stored as a single
 * JSON array string and rewritten whole on each change.
 */
package com.sybenex.android.mop.cligate.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.sybenex.android.mop.cligate.model.AccountData;
import com.sybenex.android.mop.cligate.model.AppConfigData;
import com.sybenex.android.mop.cligate.model.CoordinateData;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferenceUtil {

    private static final String TAG = PreferenceUtil.class.getSimpleName();

    private static final String PREFERENCE_NAME = "mplayer.preferences";
    /**
     * An application context, so keeping it in a static field does not hold on to an activity.
     */
    private static Context mAppContext;

    private static final String KEY_ACCOUNT_DATA = "mplayer.account_data";

    /**
     * The coordinate, coachmark and timestamp keys are prefixes: a caller's key is appended, so
     * KEY_COACHMARK with home gives mplayer.coachmark_home, one entry per suffix.
     */
    private static final String KEY_ACTION_BUTTON_COORDINATE = "mplayer.action_button_coordinate_";
    private static final String KEY_AD_PUSH_ENABLE = "mplayer.ad_push_enable";
    private static final String KEY_APIGATE_WEBSOCKET_SESSION = "mplayer.apigate_websocket_session";

    private static final String KEY_APP_CONFIG = "mplayer.app_config";

    private static final String KEY_BADGE_COUNT = "mplayer.badge";

    private static final String KEY_COACHMARK = "mplayer.coachmark_";

    private static final String KEY_DEVICE_ALIAS = "mplayer.device_alias";

    private static final String KEY_FCM_MESSAGES = "ncmop.fcm_messages";

    private static final String KEY_LAST_GAME_INDEX = "mplayer.last_game_index";
    private static final String KEY_LAST_PLAY_APP_ID = "mplayer.last_play_app_id";
    private static final String KEY_LAST_TIMESTAMP = "mplayer.last_timestamp_";

    private static final String KEY_NIGHT_PUSH_ENABLE = "mplayer.night_push_enable";
    private static final String KEY_AGREE_DIALOG_SHOWN = "mplayer.agree_dialog_shown";
    private static final String KEY_PERMISSION_DIALOG_SHOWN = "mplayer.permission_dialog_shown";
    private static final String KEY_PLAY_APP_ID = "mplayer.play_app_id";

    private static final String KEY_SEND_INSTALL_LOG = "mplayer.send_install_log";
    private static final String KEY_SEND_LOGIN_LOG = "mplayer.send_login_log";

    /**
     * Skips a value that is already present, but writes the list back in either case and returns
     * the commit result.
     */
    private static boolean addStringToArrayList(String key, String value) {
        ArrayList<String> list = getStringArrayList(key);
        if (list != null && !list.contains(value)) {
            list.add(value);
        }
        return putStringArrayList(key, list);
    }

    /**
     * Inserts at position and shifts later entries. A duplicate is skipped, and a position below 0
     * or above the list size makes add throw IndexOutOfBoundsException.
     */
    private static boolean addStringToArrayList(String key, String value, int position) {
        ArrayList<String> list = getStringArrayList(key);
        if (list != null && !list.contains(value)) {
            list.add(position, value);
        }
        return putStringArrayList(key, list);
    }

    /**
     * Looks up the preferences on every call; throws NullPointerException if init has not run.
     */
    private static SharedPreferences get() {
        return mAppContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored and after logout, because putAccountData(null) stores
     * the text null, which Gson reads back as null.
     */
    public static AccountData getAccountData() {
        return new Gson().fromJson(getString(KEY_ACCOUNT_DATA, null), AccountData.class);
    }

    public static String getActionButtonCoordinate(String key) {
        return getString(KEY_ACTION_BUTTON_COORDINATE + key, CoordinateData.getDefaultJsonString());
    }

    public static boolean getAgreeDialogShown(boolean def) {
        LogUtils.d(TAG, "getAgreeDialogShown defaultValue : " + def);
        return getBoolean(KEY_AGREE_DIALOG_SHOWN, def);
    }

    public static String getApiGateWebSocketSession(String defaultValue) {
        return getString(KEY_APIGATE_WEBSOCKET_SESSION, defaultValue);
    }

    /**
     * The stored text is a JSON object whose data field holds the config. Missing, empty or
     * unparsable text gives a default with resolution 2 and enableAudio 1. Otherwise data is
     * parsed by Gson and these defaults are not applied.
     */
    public static AppConfigData getAppConfig() {
        String configString = getString(KEY_APP_CONFIG, null);
        if (!TextUtils.isEmpty(configString)) {
            JSONObject jsonObject;
            try {
                jsonObject = new JSONObject(configString);
            } catch (JSONException e) {
                AppConfigData defaultData = new AppConfigData();
                defaultData.setResolution(2);
                defaultData.setEnableAudio(1);
                return defaultData;
            }
            return new Gson().fromJson(jsonObject.optString("data"), AppConfigData.class);
        } else {
            AppConfigData defaultData = new AppConfigData();
            defaultData.setResolution(2);
            defaultData.setEnableAudio(1);
            return defaultData;
        }
    }

    /**
     * Returns the raw stored text, including the outer object, or null when nothing is set.
     */
    public static String getAppConfigAll() {
        return getString(KEY_APP_CONFIG, null);
    }

    public static int getBadgeCount() {
        return getInt(KEY_BADGE_COUNT, 0);
    }

    private static boolean getBoolean(String key, boolean defaultValue) {
        return get().getBoolean(key, defaultValue);
    }

    public static boolean getCoachMarkShown(String key) {
        return getBoolean(KEY_COACHMARK + key, false);
    }

    public static boolean getDayPushEnable() {
        return getBoolean(KEY_AD_PUSH_ENABLE, false);
    }

    public static String getDeviceAlias() {
        return getString(KEY_DEVICE_ALIAS, null);
    }

    public static ArrayList<String> getFcmMessages() {
        return getStringArrayList(KEY_FCM_MESSAGES);
    }

    private static int getInt(String key, int defaultValue) {
        LogUtils.d(TAG, "getInt key : " + key + "defaultValue : " + defaultValue);
        return get().getInt(key, defaultValue);
    }

    public static int getLastGameIndex() {
        return getInt(KEY_LAST_GAME_INDEX, 0);
    }

    public static String getLastPlayAppId() {
        // The default is an empty string, not null.
        return getString(KEY_LAST_PLAY_APP_ID, "");
    }

    /**
     * Returns 0 when nothing was stored for this suffix, otherwise the epoch milliseconds written
     * by putLastTimestamp.
     */
    public static long getLastTimestamp(String key) {
        return getLong(KEY_LAST_TIMESTAMP + key, 0);
    }

    private static long getLong(String key, long defaultValue) {
        LogUtils.d(TAG, "getLong key : " + key + "defaultValue : " + defaultValue);
        return get().getLong(key, defaultValue);
    }

    public static boolean getNightPushEnable() {
        return getBoolean(KEY_NIGHT_PUSH_ENABLE, false);
    }

    public static boolean getPermissionDialogShown(boolean def) {
        LogUtils.d(TAG, "putPermissionDialogShown defaultValue : " + def);
        return getBoolean(KEY_PERMISSION_DIALOG_SHOWN, def);
    }

    public static String getPlayAppId(String defaultValue) {
        return getString(KEY_PLAY_APP_ID, defaultValue);
    }

    public static boolean getSendInstallLog() {
        return getBoolean(KEY_SEND_INSTALL_LOG, false);
    }

    public static boolean getSendLoginLog() {
        return getBoolean(KEY_SEND_LOGIN_LOG, false);
    }

    private static String getString(String key, String defaultValue) {
        return get().getString(key, defaultValue);
    }

    /**
     * Never returns null: a missing or empty entry gives an empty list, and text that cannot be
     * parsed as a JSON array is logged and also gives an empty list.
     */
    private static ArrayList<String> getStringArrayList(String key) {
        ArrayList<String> result = new ArrayList<>();
        try {
            String jsonData = getString(key, "");
            JSONArray array = (TextUtils.isEmpty(jsonData)) ? new JSONArray() : new JSONArray(jsonData);
            int length = array.length();
            for (int i = 0; i < length; i++) {
                result.add(array.optString(i));
            }
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException : ", e);
        }
        return result;
    }

    public static void init(Context context) {
        LogUtils.d(TAG, "PreferenceUtil init");
        // Keeps only the application context; call this before any other method.
        mAppContext = context.getApplicationContext();
    }

    /**
     * Clears the account, resets the badge to 0 and deletes the FCM message list, using three
     * separate commits.
     */
    public static void logout() {
        putAccountData(null);
        putBadgeCount(0);
        removeFcmMessages();
    }

    public static void putAccountData(AccountData accountData) {
        putString(KEY_ACCOUNT_DATA, new Gson().toJson(accountData));
    }

    public static void putActionButtonCoordinate(String key, String value) {
        putString(KEY_ACTION_BUTTON_COORDINATE + key, value);
    }

    public static void putAgreeDialogShown(boolean value) {
        putBoolean(KEY_AGREE_DIALOG_SHOWN, value);
    }

    public static void putApiGateWebSocketSession(String session) {
        putString(KEY_APIGATE_WEBSOCKET_SESSION, session);
    }

    public static void putAppConfigAll(String appConfig) {
        putString(KEY_APP_CONFIG, appConfig);
    }

    public static void putBadgeCount(int value) {
        putInt(KEY_BADGE_COUNT, value);
    }

    /**
     * Commits synchronously on the calling thread and returns whether the write reached storage;
     * putInt, putLong, putString and remove work the same way.
     */
    private static boolean putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    public static void putCoachMarkShown(String key, boolean value) {
        putBoolean(KEY_COACHMARK + key, value);
    }

    public static void putDayPushEnable(boolean value) {
        putBoolean(KEY_AD_PUSH_ENABLE, value);
    }

    public static void putDeviceAlias(String alias) {
        putString(KEY_DEVICE_ALIAS, alias);
    }

    public static void putFcmMessage(String json) {
        // Inserts at index 0 so the list reads newest first; a JSON string identical to one
        // already stored is not added again.
        addStringToArrayList(KEY_FCM_MESSAGES, json, 0);
    }

    private static boolean putInt(String key, int value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putInt(key, value);
        return editor.commit();
    }

    public static void putLastGameIndex(int value) {
        putInt(KEY_LAST_GAME_INDEX, value);
    }

    public static void putLastPlayAppId(String value) {
        putString(KEY_LAST_PLAY_APP_ID, value);
    }

    public static void putLastTimestamp(String key) {
        putLong(KEY_LAST_TIMESTAMP + key, System.currentTimeMillis());
    }

    private static boolean putLong(String key, long value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putLong(key, value);
        return editor.commit();
    }

    public static void putNightPushEnable(boolean value) {
        putBoolean(KEY_NIGHT_PUSH_ENABLE, value);
    }

    public static void putPermissionDialogShown(boolean value) {
        putBoolean(KEY_PERMISSION_DIALOG_SHOWN, value);
    }

    public static void putPlayAppId(String value) {
        putString(KEY_PLAY_APP_ID, value);
    }

    public static void putSendInstallLog(boolean value) {
        putBoolean(KEY_SEND_INSTALL_LOG, value);
    }

    public static void putSendLoginLog(boolean value) {
        putBoolean(KEY_SEND_LOGIN_LOG, value);
    }

    private static boolean putString(String key, String value) {
        SharedPreferences.Editor editor = get().edit();
        editor.putString(key, value);
        return editor.commit();
    }

    private static boolean putStringArrayList(String key, ArrayList<String> list) {
        // Stores the list as JSON array text, so the strings a and b are saved as ["a","b"].
        JSONArray array = new JSONArray(list);
        return putString(key, array.toString());
    }

    private static boolean remove(String key) {
        SharedPreferences.Editor editor = get().edit();
        editor.remove(key);
        return editor.commit();
    }

    public static void removeFcmMessages() {
        remove(KEY_FCM_MESSAGES);
    }

    /**
     * Removes only the first equal entry, and rewrites the list even when the value was absent.
     * Unlike the add helpers it is public and accepts any key.
     */
    public static boolean removeStringFromArrayList(String key, String value) {
        ArrayList<String> list = getStringArrayList(key);
        if (list != null && list.contains(value)) {
            list.remove(value);
        }
        return putStringArrayList(key, list);
    }
}
