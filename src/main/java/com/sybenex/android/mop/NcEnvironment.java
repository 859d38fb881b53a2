/*
 * Holds the app's process-wide configuration (server URLs, app id, store type, payment test flags,
 * log switches and timeouts) in one lazily created instance returned by get(). Values start from
 * the defaults the constructor assigns. They change either one at a time through setters, several
 * of which drop a trailing slash or ignore out-of-range input, or in bulk through setEnvironment,
 * which checks every key and value of a string map before writing any of them. getEnvironment
 * reports the current values back as a string map keyed by the Key constants, and getKeys lists
 * the keys setEnvironment accepts.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.cligate.common.Environment;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 앱 환경설정 - 서버 URL, App ID 관련
 */
public class NcEnvironment {
    /**
     * Log tag passed to all LogUtils calls in this class.
     */
    private static final String TAG = NcEnvironment.class.getSimpleName();
    /**
     * Initial value of mPlayncAppId. It stays in place until setPlayncAppId receives a non-empty
     * id or setEnvironment supplies plaync_app_id.
     */
    private static final String PLAYNC_APP_ID = "YOUR_PLAYNC_APP_ID";

    /**
     * Volatile so that a thread that reads a non-null reference in get() without holding the lock
     * also sees the fields the constructor wrote.
     */
    private static volatile NcEnvironment mInstance;

    private String mConfigurationServerUrl;
    private String mApiUrl;
    private String mLoginWebUrl;
    private String mPlayncAppId = PLAYNC_APP_ID;

    private String mStoreAppUrl;
    private String mStoreWebUrl;
    private String mThirdpartyAuthWebUrl; // 외부 인증하기 링크
    private String mRefundContactUrl;
    private String mSignUpPolicyUrl;

    private boolean mImmersiveModeEnabled;
    private boolean mNotchScreen;
    private boolean mEnableLog = false;
    /**
     * Second log switch alongside mEnableLog. It has no Key constant, so only setInternalEnableLog
     * changes it, and getCurrentEnableLog reports logging as on when either switch is true.
     */
    private boolean mInternalEnableLog = false;
    private boolean mEnableActionLog;
    private boolean mEnableSdkMapCustomLog;
    private boolean mEnableMapLog;
    /**
     * Both timeouts start at 30000 and 5000, and every path that writes them requires at least
     * DEFAULT_MIN_TIMEOUT.
     */
    private int mApiGateTimeout;
    private int mApiGateMapLogTimeout;
    /**
     * Holds one of the IdType strings in lower case when set through setEnvironment;
     * isBasedOnUserId compares it exactly against user_id.
     */
    private String mIdType;
    private boolean mRefundContactUrlSsoEnabled;
    /**
     * Starts at 1. Only 1, 3, 4, 5 or 6 pass setEnvironment's check, while setPgId stores any int
     * unchecked.
     */
    private int mPgId;
    private String mOneStoreAID;
    private String mLatencyServerUrl;
    private boolean mOneStoreTestPayment;
    private boolean mSamsungTestPayment;
    private String mOneStoreLicenseKey;
    private boolean mIsPersistent;
    /**
     * Starts as playstore, and setEnvironment lowercases any store_type before storing it so the
     * StoreType comparisons match.
     */
    private String mStoreType;
    private String mConfigurationBucketName;
    private int mMapLogMaxCount;
    private boolean mEnableHashingMapLogAdid;

    /**
     * Public defaults that the constructor copies into the fields.
     */
    public static final boolean DEFAULT_ENABLE_LOG = false;
    public static final boolean DEFAULT_ENABLE_ACTION_LOG = true;
    public static final boolean DEFAULT_ENABLE_SDK_MAP_CUSTOM_LOG = true;
    public static final boolean DEFAULT_ENABLE_MAP_LOG = true;
    public static final int DEFAULT_API_GATE_TIMEOUT = 30000;
    /**
     * Lower bound shared by both timeout setters and by setEnvironment's timeout validation:
     * smaller values are ignored by the setters and rejected by setEnvironment.
     */
    public static final int DEFAULT_MIN_TIMEOUT = 1000;
    public static final int DEFAULT_API_GATE_MAP_LOG_TIMEOUT = 5000;
    public static final boolean DEFAULT_IS_PERSISTENT = true;
    public static final boolean DEFAULT_IMMERSIVE_MODE = true;
    public static final boolean DEFAULT_NOTCH_SCREEN = false;
    public static final int DEFAULT_MAP_LOG_MAX_COUNT = 100;

    /**
     * DEFAULT is the same string as GAME_ACCOUNT_ID, so an instance that never receives id_type is
     * not based on user id.
     */
    public class IdType {
        public static final String DEFAULT = "game_account_id";
        public static final String GAME_ACCOUNT_ID = "game_account_id";
        public static final String USER_ID = "user_id";
    }

    /**
     * Map keys understood by setEnvironment and produced by getEnvironment. A key outside getKeys
     * makes setEnvironment reject the whole map.
     */
    public class Key {
        public static final String CONFIGURATION_SERVER_URL = "configuration_server_url";
        public static final String API_URL = "api_url";
        public static final String LOGIN_WEB_URL = "login_web_url";
        public static final String PLAYNC_APP_ID = "plaync_app_id";
        public static final String API_GATE_TIMEOUT = "api_gate_timeout";
        public static final String API_GATE_MAP_LOG_TIMEOUT = "api_gate_map_log_timeout";
        public static final String REFUND_CONTACT_URL = "refund_contact_url";
        public static final String REFUND_CONTACT_URL_SSO_ENABLED = "refund_contact_url_sso_enabled";
        public static final String PG_ID = "pg_id";
        public static final String ONESTORE_AID = "one_store_aid";
        public static final String ONESTORE_TEST_PAYMENT = "one_store_test_payment";
        public static final String SAMSUNG_TEST_PAYMENT = "samsung_test_payment";
        public static final String STORE_APP_URL = "store_app_url";
        public static final String STORE_WEB_URL = "store_web_url";
        public static final String THIRDPARTY_AUTH_WEB_URL = "thirdparty_auth_web_url";
        public static final String ENABLE_LOG = "enable_log";
        public static final String ENABLE_SDK_MAP_CUSTOM_LOG = "enable_sdk_map_custom_log";
        public static final String ENABLE_MAP_LOG = "enable_map_log";
        public static final String ID_TYPE = "id_type";
        public static final String IS_PERSISTENT = "is_persistent";
        public static final String STORE_TYPE = "store_type";
        public static final String IMMERSIVE_MODE_ENABLED = "immersive_mode_enabled";
        public static final String NOTCH_SCREEN = "notch_screen";
        public static final String ONE_STORE_LICENSE_KEY = "one_store_license_key";
        public static final String MAP_LOG_MAX_COUNT = "map_log_max_count";
        public static final String LATENCY_SERVER_URL = "latency_server_url";
        public static final String CLI_GATE_URL = "cli_gate_url";
        public static final String SIGN_UP_POLICY_URL = "sign_up_policy_url";
    }

    /**
     * Accepted store_type values; setEnvironment compares the lower-cased input against these
     * three and stores the lower-cased form.
     */
    public class StoreType {
        public static final String PLAYSTORE = "playstore";
        public static final String ONESTORE = "onestore";
        public static final String SAMSUNG = "samsung";
    }


    /**
     * Double-checked lazy creation: the unlocked null test avoids taking the class lock once the
     * instance exists, and the second test inside the lock stops two threads that both saw null
     * from each building an instance.
     */
    public static NcEnvironment get() {
        if (mInstance == null) {
            synchronized (NcEnvironment.class) {
                if (mInstance == null) {
                    mInstance = new NcEnvironment();
                }
            }
        }

        return mInstance;
    }

    /**
     * Assigns the defaulted fields. The URL fields, the OneStore AID and license key, the latency
     * server URL and the bucket name are left null, and mPlayncAppId keeps its field initializer.
     */
    private NcEnvironment() {

        mEnableLog = DEFAULT_ENABLE_LOG;

        mInternalEnableLog = false;

        mEnableActionLog = DEFAULT_ENABLE_ACTION_LOG;

        mEnableSdkMapCustomLog = DEFAULT_ENABLE_SDK_MAP_CUSTOM_LOG;

        mEnableMapLog = DEFAULT_ENABLE_MAP_LOG;

        mApiGateTimeout = DEFAULT_API_GATE_TIMEOUT;

        mApiGateMapLogTimeout = DEFAULT_API_GATE_MAP_LOG_TIMEOUT;

        mIdType = IdType.DEFAULT;

        mIsPersistent = DEFAULT_IS_PERSISTENT;

        mStoreType = StoreType.PLAYSTORE;

        mImmersiveModeEnabled = DEFAULT_IMMERSIVE_MODE;

        mNotchScreen = DEFAULT_NOTCH_SCREEN;

        // Refund contact SSO starts enabled, and PG id starts at 1, which is one of the values
        // setEnvironment's pg_id check accepts.
        mRefundContactUrlSsoEnabled = true;

        mPgId = 1;

        mOneStoreTestPayment = false;

        mSamsungTestPayment = false;

        mMapLogMaxCount = DEFAULT_MAP_LOG_MAX_COUNT;

        mEnableHashingMapLogAdid = false;

    }

    /**
     * Stores the URL minus one trailing slash: base/path/ becomes base/path, while base/path//
     * keeps one slash. There is no empty check here, so an empty string is stored as empty. A null
     * argument throws a NullPointerException inside the try, which is logged and leaves the
     * previous value.
     */
    public void setConfigurationServerUrl(String url) {
        LogUtils.d(TAG, "setConfigurationServerUrl[configurationServerUrl=%s]", url);

        try {
            mConfigurationServerUrl = url.substring(0, url.length() - (url.endsWith("/") ? 1 : 0));
        } catch (Exception e) {
            LogUtils.e(TAG, "setConfigurationServerUrl Exception : ", e);
        }
    }

    public String getConfigurationServerUrl() {
        return mConfigurationServerUrl;
    }

    /**
     * Null or empty input is ignored so the current URL survives; otherwise one trailing slash is
     * removed, as in setConfigurationServerUrl.
     */
    public void setApiUrl(String url) {
        LogUtils.d(TAG, "setApiUrl[apiUrl=%s]", url);
        if (!TextUtils.isEmpty(url)) {
            try {
                mApiUrl = url.substring(0, url.length() - (url.endsWith("/") ? 1 : 0));
            } catch (Exception e) {
                LogUtils.e(TAG, "setApiUrl Exception : ", e);
            }
        }
    }

    public String getApiUrl() {
        return mApiUrl;
    }

    /**
     * Same rule as setApiUrl: null or empty leaves the field as is, and a single trailing slash is
     * dropped before storing.
     */
    public void setLoginWebUrl(String url) {
        LogUtils.d(TAG, "setLoginWebUrl[loginWebUrl=%s]", url);
        if (!TextUtils.isEmpty(url)) {
            try {
                mLoginWebUrl = url.substring(0, url.length() - (url.endsWith("/") ? 1 : 0));
            } catch (Exception e) {
                LogUtils.e(TAG, "setLoginWebUrl Exception : ", e);
            }
        }
    }

    public String getLoginWebUrl() {
        return mLoginWebUrl;
    }

    /**
     * Ignores null or empty ids, so this setter cannot clear mPlayncAppId.
     */
    public void setPlayncAppId(String appId) {
        LogUtils.d(TAG, "setPlayncAppId[playncAppId=%s]", appId);
        if (!TextUtils.isEmpty(appId)) {
            mPlayncAppId = appId;
        }
    }

    public String getPlayncAppId() {
        return mPlayncAppId;
    }

    /**
     * Values below DEFAULT_MIN_TIMEOUT are dropped without error. For example, 500 leaves the
     * current value (30000 by default) while 1000 is stored; the debug log shows the requested
     * value either way.
     */
    public void setApiGateTimeout(int timeout) {
        LogUtils.d(TAG, "setApiGateTimeout[apiGateTimeout=%d]", timeout);
        if (timeout >= DEFAULT_MIN_TIMEOUT) {
            mApiGateTimeout = timeout;
        }
    }

    public int getApiGateTimeout() {
        return mApiGateTimeout;
    }

    /**
     * Same floor as setApiGateTimeout: a request of 999 keeps the current value, which is 5000 by
     * default.
     */
    public void setApiGateMapLogTimeout(int timeout) {
        LogUtils.d(TAG, "setApiGateMapLogTimeout[apiGateMapLogTimeout=%d]", timeout);
        if (timeout >= DEFAULT_MIN_TIMEOUT) {
            mApiGateMapLogTimeout = timeout;
        }
    }

    public int getApiGateMapLogTimeout() {
        return mApiGateMapLogTimeout;
    }

    /**
     * Stored as given, with no empty check or slash trimming, so passing null clears it.
     */
    public void setRefundContactUrl(String url) {
        mRefundContactUrl = url;
    }

    public String getRefundContactUrl() {
        return mRefundContactUrl;
    }

    public void setSignUpPolicyUrl(String url) {
        mSignUpPolicyUrl = url;
    }

    public String getSignUpPolicyUrl() {
        return mSignUpPolicyUrl;
    }

    public void setRefundContactUrlSsoEnabled(boolean enabled) {
        mRefundContactUrlSsoEnabled = enabled;
    }

    public boolean isRefundContactUrlSsoEnabled() {
        return mRefundContactUrlSsoEnabled;
    }

    /**
     * No range check here, unlike the pg_id rule in setEnvironment.
     */
    public void setPgId(int pgId) {
        mPgId = pgId;
    }

    public int getPgId() {
        return mPgId;
    }

    public void setOneStoreAID(String aid) {
        mOneStoreAID = aid;
    }

    public String getOneStoreAID() {
        return mOneStoreAID;
    }

    public void setOneStoreTestPayment(boolean isTest) {
        mOneStoreTestPayment = isTest;
    }

    public boolean isOneStoreTestPayment() {
        return mOneStoreTestPayment;
    }

    public void setSamsungTestPayment(boolean isTest) {
        mSamsungTestPayment = isTest;
    }

    public boolean isSamsungTestPayment() {
        return mSamsungTestPayment;
    }

    /**
     * Both store URLs are stored verbatim, and passing null clears them.
     */
    public void setStoreAppUrl(String url) {
        mStoreAppUrl = url;
    }

    public String getStoreAppUrl() {
        return mStoreAppUrl;
    }

    public void setStoreWebUrl(String url) {
        mStoreWebUrl = url;
    }

    public String getStoreWebUrl() {
        return mStoreWebUrl;
    }

    /**
     * Null or empty input leaves the previous link; otherwise one trailing slash is removed before
     * storing.
     */
    public void setThirdpartyAuthWebUrl(String url) {
        LogUtils.d(TAG, "setThirdpartyAuthWebUrl[thirdpartyAuthWebUrl=%s]", url);
        if (!TextUtils.isEmpty(url)) {
            try {
                mThirdpartyAuthWebUrl = url.substring(0, url.length() - (url.endsWith("/") ? 1 : 0));
            } catch (Exception e) {
                LogUtils.e(TAG, "setThirdpartyAuthWebUrl Exception: ", e);
            }
        }
    }

    public String getThirdpartyAuthWebUrl() {
        return mThirdpartyAuthWebUrl;
    }

    /**
     * Sets only the public switch; getCurrentEnableLog combines it with the internal one.
     */
    public void setEnableLog(boolean enableLog) {
        LogUtils.d(TAG, "setEnableLog[enableLog=%b]", enableLog);
        mEnableLog = enableLog;
    }

    public boolean getEnableLog() {
        return mEnableLog;
    }

    public void setInternalEnableLog(boolean internalEnableLog) {
        LogUtils.d(TAG, "setInternalEnableLog[internalEnableLog=%b]", internalEnableLog);
        mInternalEnableLog = internalEnableLog;
    }

    public boolean getInternalEnableLog() {
        return mInternalEnableLog;
    }

    /**
     * True when either switch is on: enable_log false with the internal switch true still yields
     * true.
     */
    public boolean getCurrentEnableLog() {
        return mEnableLog || mInternalEnableLog;
    }

    public void setEnableActionLog(boolean actionLog) {
        LogUtils.d(TAG, "setEnableActionLog[enableActionLog=%b]", actionLog);
        mEnableActionLog = actionLog;
    }

    public boolean getEnableActionLog() {
        return mEnableActionLog;
    }

    public void setEnableSdkMapCustomLog(boolean enableSdkMapCustomLog) {
        LogUtils.d(TAG, "setEnableSdkMapCustomLog[enableSdkMapCustomLog=%b]", enableSdkMapCustomLog);
        mEnableSdkMapCustomLog = enableSdkMapCustomLog;
    }

    /**
     * The custom-log flag only counts while map logging is on. With enable_sdk_map_custom_log true
     * and enable_map_log false this returns false, whereas getEnableMapLog reports the raw map-log
     * flag alone.
     */
    public boolean getEnableSdkMapCustomLog() {
        return mEnableSdkMapCustomLog && mEnableMapLog;
    }

    public void setEnableMapLog(boolean enableMapLog) {
        LogUtils.d(TAG, "setEnableMapLog[enableMapLog=%b]", enableMapLog);
        mEnableMapLog = enableMapLog;
    }

    public boolean getEnableMapLog() {
        return mEnableMapLog;
    }

    public boolean isImmersiveModeEnabled() {
        return mImmersiveModeEnabled;
    }

    public void setImmersiveModeEnabled(boolean immersiveModeEnabled) {
        LogUtils.d(TAG, "setImmersiveModeEnabled[immersiveModeEnabled=%b]", immersiveModeEnabled);
        mImmersiveModeEnabled = immersiveModeEnabled;
    }

    public boolean isNotchScreen() {
        return mNotchScreen;
    }

    public void setNotchScreen(boolean notchScreen) {
        LogUtils.d(TAG, "setNotchScreen[notchScreen=%b", notchScreen);
        mNotchScreen = notchScreen;
    }

    /**
     * Package-private and unchecked; setEnvironment is the path that validates and lowercases the
     * value first.
     */
    void setIdType(String idType) {
        mIdType = idType;
    }

    /**
     * Exact, case-sensitive comparison, which is why setEnvironment lowercases id_type before
     * storing; a null id type compares unequal and gives false.
     */
    boolean isBasedOnUserId() {
        return TextUtils.equals(mIdType, IdType.USER_ID);
    }

    String getIdType() {
        return mIdType;
    }

    /**
     * There is no setter, so is_persistent passed to setEnvironment is the only way to change the
     * default of true.
     */
    public boolean isPersistent() {
        return mIsPersistent;
    }

    void setOneStoreLicenseKey(String value) {
        mOneStoreLicenseKey = value;
    }

    String getOneStoreLicenseKey() {
        return mOneStoreLicenseKey;
    }

    void setStoreType(String storeType) {
        mStoreType = storeType;
    }

    String getStoreType() {
        return mStoreType;
    }

    /**
     * Like isBasedOnUserId, this relies on the stored value being lower case: a store_type of
     * OneStore passed to setEnvironment is stored as onestore and makes this true.
     */
    boolean isUsingStoreTypeOnestore() {
        return TextUtils.equals(mStoreType, StoreType.ONESTORE);
    }

    boolean isUsingStoreTypeSamsung() {
        return TextUtils.equals(mStoreType, StoreType.SAMSUNG);
    }

    public String getConfigurationBucketName() {
        return mConfigurationBucketName;
    }

    public int getMapLogMaxCount() {
        return mMapLogMaxCount;
    }

    /**
     * Stored without a range check. setEnvironment only admits strings of digits, so values set
     * through that path are never negative.
     */
    public void setMapLogMaxCount(int mapLogMaxCount) {
        mMapLogMaxCount = mapLogMaxCount;
    }

    public boolean isEnableHashingMapLogAdid() {
        return mEnableHashingMapLogAdid;
    }

    /**
     * Has no Key, and getEnvironment does not report it; only this setter changes it.
     */
    public void setEnableHashingMapLogAdid(boolean enableHashingMapLogAdid) {
        mEnableHashingMapLogAdid = enableHashingMapLogAdid;
    }

    public String getLatencyServerUrl() {
        return mLatencyServerUrl;
    }

    /**
     * Stored as given; setEnvironment also writes it from latency_server_url.
     */
    public void setLatencyServerUrl(String latencyServerUrl) {
        mLatencyServerUrl = latencyServerUrl;
    }

    /**
     * Applies a key-to-string map in two passes. First every entry is checked, and only if all
     * pass are the fields written, so a single bad entry leaves the whole configuration unchanged
     * and returns false. A null map counts as success with nothing changed. Keys absent from the
     * map keep their current values.
     */
    boolean setEnvironment(Map<String, String> environment) {
        if (environment == null) {
            return true;
        }

        LogUtils.d(TAG, "setEnvironment : %s", environment.toString());

        // Fresh list of all accepted keys; each entry's key is tested against it.
        List<String> validKeyList = getKeys();

        boolean invalid = false;
        // The loop keeps going after a failure, so every unknown key and bad value in the map is
        // logged in one call.
        for (String key : environment.keySet()) {
            if (!validKeyList.contains(key)) {
                invalid = true;

                LogUtils.force(TAG, "setEnvironment invalid key : %s", key);
            } else {
                // A null value is treated as an empty string, and every branch below rejects an
                // empty value. So any key mapped to null or to whitespace fails the whole map,
                // which also means the apply pass can call trim on each present value.
                final String value = environment.get(key) == null ? "" : environment.get(key).trim();

                switch (key) {
                    case Key.API_GATE_TIMEOUT:
                    case Key.API_GATE_MAP_LOG_TIMEOUT:
                        // Digits only, so signs, inner spaces and decimals fail. For example, 2500
                        // passes, 0999 parses to 999 and fails the minimum, and -5 fails the
                        // pattern.
                        if (!value.matches("\\d+")) {
                            invalid = true;
                            logInvalidValue("can be 1000 or more integer number", key, value);
                        } else {
                            if (Integer.parseInt(value) < DEFAULT_MIN_TIMEOUT) {
                                invalid = true;
                                logInvalidValue("can be 1000 or more integer number", key, value);
                            }
                        }
                        break;

                    case Key.PG_ID:
                        // matches needs the whole string to match, so 1 passes but 2, 11 or 01
                        // fail.
                        if (!value.matches("(1|3|4|5|6)")) {
                            invalid = true;
                            logInvalidValue("can be integer 1 or 3 or 4 or 5 or 6", key, value);
                        }
                        break;

                    case Key.ONESTORE_TEST_PAYMENT:
                    case Key.SAMSUNG_TEST_PAYMENT:
                    case Key.ENABLE_LOG:

                    case Key.ENABLE_MAP_LOG:
                    case Key.ENABLE_SDK_MAP_CUSTOM_LOG:
                    case Key.REFUND_CONTACT_URL_SSO_ENABLED:
                    case Key.IS_PERSISTENT:
                    case Key.IMMERSIVE_MODE_ENABLED:
                    case Key.NOTCH_SCREEN:
                        // Case-insensitive: TRUE and False pass, and the later parse ignores case
                        // too, while yes, 1 or an empty value fail.
                        if (!TextUtils.equals(value.toLowerCase(), "true") && !TextUtils.equals(value.toLowerCase(), "false")) {
                            invalid = true;
                            logInvalidValue("can be 'true' or 'false'", key, value);
                        }
                        break;

                    case Key.MAP_LOG_MAX_COUNT:
                        // Any run of digits, including 0, passes; no upper bound is checked here.
                        if (!value.matches("\\d+")) {
                            invalid = true;
                            logInvalidValue("can be integer number", key, value);
                        }
                        break;

                    case Key.ID_TYPE:
                        // Compared in lower case so USER_ID is accepted; the apply pass lowercases
                        // it again before storing.
                        if (!TextUtils.equals(value.toLowerCase(), NcEnvironment.IdType.GAME_ACCOUNT_ID) && !TextUtils.equals(value.toLowerCase(), NcEnvironment.IdType.USER_ID)) {
                            invalid = true;
                            logInvalidValue("can be 'game_account_id' or 'user_id'", key, value);
                        }
                        break;

                    case Key.STORE_TYPE:
                        if (!TextUtils.equals(value.toLowerCase(), NcEnvironment.StoreType.PLAYSTORE) && !TextUtils.equals(value.toLowerCase(), NcEnvironment.StoreType.ONESTORE) && !TextUtils.equals(value.toLowerCase(), NcEnvironment.StoreType.SAMSUNG)) {
                            invalid = true;
                            logInvalidValue("can be 'playstore', 'onestore' or 'samsung'", key, value);
                        }
                        break;

                    // The remaining keys are free-form strings such as URLs, ids and the license
                    // key. The only rule is that the trimmed value is not empty, so a value made
                    // only of spaces fails.
                    default:
                        if (TextUtils.isEmpty(value)) {
                            invalid = true;
                            logInvalidValue("can not be null or empty", key, value);
                        }
                        break;
                }
            }
        }

        // Nothing has been written yet at this point, so returning here leaves every field as it
        // was.
        if (invalid) {
            return false;
        }

        // Apply pass. String values are stored exactly as given, without the trimming or slash
        // removal some individual setters do. Numeric, boolean, id-type and store-type values are
        // trimmed before parsing so they match what validation accepted.
        if (environment.containsKey(Key.CONFIGURATION_SERVER_URL)) mConfigurationServerUrl = environment.get(Key.CONFIGURATION_SERVER_URL);
        if (environment.containsKey(Key.API_URL)) mApiUrl = environment.get(Key.API_URL);
        if (environment.containsKey(Key.LOGIN_WEB_URL)) mLoginWebUrl = environment.get(Key.LOGIN_WEB_URL);
        if (environment.containsKey(Key.PLAYNC_APP_ID)) mPlayncAppId = environment.get(Key.PLAYNC_APP_ID);
        // Validation has already confirmed the trimmed value is all digits and at least
        // DEFAULT_MIN_TIMEOUT.
        if (environment.containsKey(Key.API_GATE_TIMEOUT)) mApiGateTimeout = Integer.parseInt(environment.get(Key.API_GATE_TIMEOUT).trim());
        if (environment.containsKey(Key.API_GATE_MAP_LOG_TIMEOUT)) mApiGateMapLogTimeout = Integer.parseInt(environment.get(Key.API_GATE_MAP_LOG_TIMEOUT).trim());
        if (environment.containsKey(Key.REFUND_CONTACT_URL)) mRefundContactUrl = environment.get(Key.REFUND_CONTACT_URL);
        if (environment.containsKey(Key.REFUND_CONTACT_URL_SSO_ENABLED)) mRefundContactUrlSsoEnabled = Boolean.valueOf(environment.get(Key.REFUND_CONTACT_URL_SSO_ENABLED).trim());
        if (environment.containsKey(Key.PG_ID)) mPgId = Integer.parseInt(environment.get(Key.PG_ID).trim());
        if (environment.containsKey(Key.ONESTORE_AID)) mOneStoreAID = environment.get(Key.ONESTORE_AID);
        if (environment.containsKey(Key.ONESTORE_TEST_PAYMENT)) mOneStoreTestPayment = Boolean.parseBoolean(environment.get(Key.ONESTORE_TEST_PAYMENT).trim());
        if (environment.containsKey(Key.SAMSUNG_TEST_PAYMENT)) mSamsungTestPayment = Boolean.parseBoolean(environment.get(Key.SAMSUNG_TEST_PAYMENT).trim());
        if (environment.containsKey(Key.STORE_APP_URL)) mStoreAppUrl = environment.get(Key.STORE_APP_URL);
        if (environment.containsKey(Key.STORE_WEB_URL)) mStoreWebUrl = environment.get(Key.STORE_WEB_URL);
        if (environment.containsKey(Key.THIRDPARTY_AUTH_WEB_URL)) mThirdpartyAuthWebUrl = environment.get(Key.THIRDPARTY_AUTH_WEB_URL);
        if (environment.containsKey(Key.ENABLE_LOG)) mEnableLog = Boolean.parseBoolean(environment.get(Key.ENABLE_LOG).trim());
        if (environment.containsKey(Key.ENABLE_MAP_LOG)) mEnableMapLog = Boolean.parseBoolean(environment.get(Key.ENABLE_MAP_LOG).trim());
        if (environment.containsKey(Key.ENABLE_SDK_MAP_CUSTOM_LOG)) mEnableSdkMapCustomLog = Boolean.parseBoolean(environment.get(Key.ENABLE_SDK_MAP_CUSTOM_LOG).trim());
        // Lower-cased here so the later exact comparisons in isBasedOnUserId and the store-type
        // checks match the constants.
        if (environment.containsKey(Key.ID_TYPE)) setIdType(environment.get(Key.ID_TYPE).trim().toLowerCase());
        if (environment.containsKey(Key.STORE_TYPE)) setStoreType(environment.get(Key.STORE_TYPE).trim().toLowerCase());
        if (environment.containsKey(Key.ONE_STORE_LICENSE_KEY)) setOneStoreLicenseKey(environment.get(Key.ONE_STORE_LICENSE_KEY));
        if (environment.containsKey(Key.IS_PERSISTENT)) mIsPersistent = Boolean.parseBoolean(environment.get(Key.IS_PERSISTENT).trim());
        if (environment.containsKey(Key.MAP_LOG_MAX_COUNT)) mMapLogMaxCount = Integer.parseInt(environment.get(Key.MAP_LOG_MAX_COUNT).trim());
        if (environment.containsKey(Key.LATENCY_SERVER_URL)) mLatencyServerUrl = environment.get(Key.LATENCY_SERVER_URL);
        // The CLI gate URL goes to the Environment singleton instead of a field here, so
        // getEnvironment does not report it.
        if (environment.containsKey(Key.CLI_GATE_URL)) Environment.get().setCliGateUrl(environment.get(Key.CLI_GATE_URL));
        if (environment.containsKey(Key.IMMERSIVE_MODE_ENABLED)) mImmersiveModeEnabled = Boolean.valueOf(environment.get(Key.IMMERSIVE_MODE_ENABLED).trim());
        if (environment.containsKey(Key.NOTCH_SCREEN)) mNotchScreen = Boolean.valueOf(environment.get(Key.NOTCH_SCREEN).trim());
        if (environment.containsKey(Key.SIGN_UP_POLICY_URL)) mSignUpPolicyUrl = environment.get(Key.SIGN_UP_POLICY_URL);

        LogUtils.d(TAG, "getEnvironment : %s", environment.toString());

        return true;
    }

    /**
     * Builds a new HashMap on each call, so callers can change it freely. Unset string fields
     * appear as keys with null values, and numbers and booleans are rendered with String.valueOf,
     * for example 30000 and true. Passing this map back to setEnvironment fails while any string
     * field is still null, because null values are rejected there.
     */
    Map<String, String> getEnvironment() {
        Map<String, String> environment = new HashMap<>();
        environment.put(Key.CONFIGURATION_SERVER_URL, mConfigurationServerUrl);
        environment.put(Key.API_URL, mApiUrl);
        environment.put(Key.LOGIN_WEB_URL, mLoginWebUrl);
        environment.put(Key.PLAYNC_APP_ID, mPlayncAppId);
        environment.put(Key.API_GATE_TIMEOUT, String.valueOf(mApiGateTimeout));
        environment.put(Key.API_GATE_MAP_LOG_TIMEOUT, String.valueOf(mApiGateMapLogTimeout));
        environment.put(Key.REFUND_CONTACT_URL, getRefundContactUrl());
        environment.put(Key.REFUND_CONTACT_URL_SSO_ENABLED, String.valueOf(mRefundContactUrlSsoEnabled));
        environment.put(Key.PG_ID, String.valueOf(mPgId));
        environment.put(Key.ONESTORE_AID, mOneStoreAID);
        environment.put(Key.ONESTORE_TEST_PAYMENT, String.valueOf(mOneStoreTestPayment));
        environment.put(Key.SAMSUNG_TEST_PAYMENT, String.valueOf(mSamsungTestPayment));
        environment.put(Key.STORE_APP_URL, mStoreAppUrl);
        environment.put(Key.STORE_WEB_URL, mStoreWebUrl);
        environment.put(Key.THIRDPARTY_AUTH_WEB_URL, mThirdpartyAuthWebUrl);
        environment.put(Key.ENABLE_LOG, String.valueOf(mEnableLog));
        environment.put(Key.ENABLE_SDK_MAP_CUSTOM_LOG, String.valueOf(mEnableSdkMapCustomLog));
        environment.put(Key.ENABLE_MAP_LOG, String.valueOf(mEnableMapLog));
        environment.put(Key.ID_TYPE, mIdType);
        environment.put(Key.IS_PERSISTENT, String.valueOf(mIsPersistent));
        environment.put(Key.STORE_TYPE, mStoreType);
        environment.put(Key.ONE_STORE_LICENSE_KEY, mOneStoreLicenseKey);
        environment.put(Key.MAP_LOG_MAX_COUNT, String.valueOf(mMapLogMaxCount));
        environment.put(Key.LATENCY_SERVER_URL, mLatencyServerUrl);
        environment.put(Key.IMMERSIVE_MODE_ENABLED, String.valueOf(mImmersiveModeEnabled));
        environment.put(Key.NOTCH_SCREEN, String.valueOf(mNotchScreen));
        environment.put(Key.SIGN_UP_POLICY_URL, mSignUpPolicyUrl);

        return environment;
    }

    /**
     * Returns a new mutable list on each call. It holds every Key constant, including
     * cli_gate_url, which getEnvironment does not emit.
     */
    public List<String> getKeys() {
        return new ArrayList<String>(
                Arrays.asList(Key.CONFIGURATION_SERVER_URL, Key.LOGIN_WEB_URL,
                        Key.API_URL,
                        Key.ID_TYPE, Key.PLAYNC_APP_ID,
                        Key.API_GATE_TIMEOUT,
                        Key.API_GATE_MAP_LOG_TIMEOUT,
                        Key.REFUND_CONTACT_URL, Key.REFUND_CONTACT_URL_SSO_ENABLED,
                        Key.PG_ID, Key.ONESTORE_AID,
                        Key.ONESTORE_TEST_PAYMENT, Key.SAMSUNG_TEST_PAYMENT,
                        Key.STORE_APP_URL, Key.STORE_WEB_URL,
                        Key.THIRDPARTY_AUTH_WEB_URL,
                        Key.ENABLE_LOG,
                        Key.ENABLE_SDK_MAP_CUSTOM_LOG, Key.ENABLE_MAP_LOG,
                        Key.IS_PERSISTENT, Key.STORE_TYPE,
                        Key.ONE_STORE_LICENSE_KEY,
                        Key.MAP_LOG_MAX_COUNT, Key.LATENCY_SERVER_URL,Key.CLI_GATE_URL,
                        Key.IMMERSIVE_MODE_ENABLED, Key.NOTCH_SCREEN, Key.SIGN_UP_POLICY_URL));
    }

    /**
     * Shared report for rejected values. It is written through LogUtils.force like the unknown-key
     * message and names the key, the offending value and the accepted form.
     */
    private static void logInvalidValue(String message, String key, String value) {
        LogUtils.force(TAG, "setEnvironment invalid value for %s : %s (%s %s)", key, value, key, message);
    }
}
