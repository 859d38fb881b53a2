/*
 * Holds the SCV logging policy that comes from the config server, and decides for each request
 * whether SCV logging is active. Both the last-updated check and the policy fetch first go through
 * getSymmetricKey. It records the advertising id and, unless a key for the current API key is
 * already cached, fetches an RSA-encrypted symmetric key that later decrypts the server responses.
 * needToRefreshPolicy marks a refresh as due once the refresh period has passed.
 * getLastUpdatedTime then compares the server's last-updated value with the stored one, and
 * getPolicy parses and installs a full policy. isActivatedByPolicy reads the installed policy: a
 * matching target turns logging on, and otherwise a per-API or default rate samples requests.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;
import android.util.Base64;
import android.util.SparseArray;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.model.ScvMonitoring;
import com.sybenex.android.mop.apigate.model.ScvPolicy;
import com.sybenex.android.mop.apigate.model.ScvTarget;
import com.sybenex.android.mop.apigate.model.ScvTargetCondition;
import com.sybenex.android.mop.apigate.requests.ConfigRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the SCV logging policy.
 */
public class ScvConfigManager extends BaseManager {
    private static final String TAG = ScvConfigManager.class.getSimpleName();

    /**
     * Milliseconds per minute; the server sends the refresh period in minutes and it is scaled by
     * this before it is stored.
     */
    private static final int UNIT_OF_MINUTES = 60 * 1000; // 1 minute

    private static final String KEY_ENABLE_SCV_LOG = "enable_scv_log";
    private static final String KEY_SCV_LOGGING_MONITORING = "scv_logging_monitoring";
    private static final String KEY_RATE = "rate";
    private static final String KEY_SPECIAL_APIS = "special_apis";
    private static final String KEY_SCV_LOGGING_TARGET = "scv_logging_target";
    private static final String KEY_POLICY_REFRESH_PERIOD = "policy_refresh_period";
    private static final String KEY_SCV_CONSOLE_API_KEY = "scv_console_api_key";
    private static final String KEY_LAST_UPDATED = "last_updated";
    private static final String KEY_ADID = "adid";
    private static final String KEY_VALUE = "value";
    private static final String KEY_SCV_LOG_URL = "scv_log_url";
    /**
     * Key under which getLastUpdatedTime reports a boolean: true when the server's last-updated
     * value differs from the one stored with the current policy.
     */
    static final String KEY_POLICY_CHANGED = "policy_changed";

    private static final String TYPE_USER_ID = "USER_ID";
    private static final String TYPE_GAME_ACCOUNT_ID = "GAME_ACCOUNT_ID";
    private static final String TYPE_ADID = "ADID";
    private static final String TYPE_UDID = "UDID";
    private static final String TYPE_MAC = "MAC";

    /**
     * volatile so that the double-checked locking in get() publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ScvConfigManager mInstance = null;
    /**
     * Symmetric key decrypted from the server response; it is used to decrypt both the
     * last-updated and the policy payloads.
     */
    private String mSymmetricKey;
    /**
     * API key that mSymmetricKey was fetched for; a different current API key forces a new key
     * fetch.
     */
    private String mScvApiKeyForSymmetricKey;
    /**
     * Advertising id recorded by getSymmetricKey; it is also matched against ADID target
     * conditions.
     */
    private String mCachedAdid;
    /**
     * Starts as a default policy, so refresh and activation checks read default values until
     * getPolicy installs one from the server.
     */
    private ScvPolicy mScvPolicy = new ScvPolicy();
    /**
     * Time of the last completed check or fetch; with the policy's refresh period it decides when
     * needToRefreshPolicy reports a refresh as due.
     */
    private long mLastLocalUpdateCheckTimestamp;
    /**
     * Set by needToRefreshPolicy when a refresh is due, and cleared by the check and fetch paths
     * that end a refresh.
     */
    private boolean flagDuringRefreshPolicy = false;

    /**
     * Returns a singleton instance of the ScvConfigManager.
     *
     * @return The singleton instance of the ScvConfigManager.
     */
    public static ScvConfigManager get() {
        // The first check skips locking once the instance exists; the second, inside the lock,
        // stops two threads from both creating one.
        if (mInstance == null) {
            synchronized (ScvConfigManager.class) {
                if (mInstance == null) {
                    mInstance = new ScvConfigManager();
                }
            }
        }
        return mInstance;
    }

    private ScvConfigManager() {
    }


    /**
     * Reports whether a refresh started by needToRefreshPolicy has not yet been ended by a check
     * or fetch path.
     */
    boolean checkDuringRefreshPolicy() {
        return flagDuringRefreshPolicy;
    }

    String getCachedAdid() {
        return mCachedAdid;
    }

    /**
     * Returns the cached advertising id, or fetches it when none is cached yet.
     *
     * @param callback wanted callback when this method was completed.
     */
    private void getAdId(NcCallback callback) {
        // With a cached id the callback gets an immediate success, in the adid-keyed form that
        // getSymmetricKey reads, without another lookup.
        if (mCachedAdid != null) {
            NcJSONObject data = new NcJSONObject();
            data.put(KEY_ADID, mCachedAdid);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess(data));
            }
        } else {
            NcUtil.getAdvertisingIdInternal(ConsoleManager.get().getContext(), callback);
        }
    }

    // Converts a percentage rate into the modulus used to sample transaction ids.
    private int getOperandForModular(float floatNumber) {
        // Turns the percentage into a fraction, e.g. 25 becomes 0.25, and then scales it until it
        // is a whole multiple of ten.
        BigDecimal bigDecimal = new BigDecimal(floatNumber).multiply(new BigDecimal("0.01"));
        BigDecimal bigDecimalTen = new BigDecimal(10);
        BigDecimal bigDecimalZero = new BigDecimal(0);
        BigDecimal bigDecimalResult = new BigDecimal(1);
        // Each pass multiplies both the fraction and the result by ten. For 25: 0.25→2.5 (10),
        // 2.5→25 (100), 25→250 (1000), and the loop stops because 250 % 10 == 0.
        while (bigDecimal.remainder(bigDecimalTen).compareTo(bigDecimalZero) != 0) {
            bigDecimal = bigDecimal.multiply(bigDecimalTen);
            bigDecimalResult = bigDecimalResult.multiply(bigDecimalTen);
        }
        // Divides the accumulated power of ten by the scaled fraction with zero decimals: 1000 /
        // 250 = 4, so a 25% rate samples every 4th transaction id. For 10 it gives 100 / 10 = 10,
        // and for 1 it gives 1000 / 10 = 100.
        bigDecimalResult = bigDecimalResult.divide(bigDecimal, 0, RoundingMode.HALF_EVEN);
        return bigDecimalResult.intValue();
    }

    /**
     * Makes sure mSymmetricKey is ready for the current API key, and reports success or a typed
     * error to callback. The advertising id is looked up first, and a failed lookup does not stop
     * the key step.
     */
    private void getSymmetricKey(final NcCallback callback, final MetaData meta) {
        getAdId(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.isSucceed()) {
                    // Only a successful lookup overwrites the cached id; on failure the previous
                    // value, possibly null, is kept.
                    mCachedAdid = result.getData().optString(KEY_ADID);
                }
                // The cached key is reused only when it is non-empty and was fetched for the API
                // key that is current now. After an API key change the branch falls through to a
                // new request.
                if (!TextUtils.isEmpty(mSymmetricKey)
                        && TextUtils.equals(mScvApiKeyForSymmetricKey, ConsoleManager.get().getApiKey())) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    }
                    return;
                }

                ConfigRequest.getSymmetricKeyWithScvApiKey(ConsoleManager.get().getScvConfigServerHost(), ConsoleManager.get().getApiKey(),
                        new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                if (!response.hasError()) {
                                    try {
                                        // The server returns the key RSA-encrypted and
                                        // Base64-encoded under the value key; an empty value is
                                        // reported as INVALID_RESPONSE_DATA.
                                        String encData = response.getData().optString(KEY_VALUE);
                                        if (TextUtils.isEmpty(encData)) {
                                            if (callback != null) {
                                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
                                            }
                                            return;
                                        }
                                        byte[] encryptedData = Base64.decode(encData, Base64.NO_WRAP);
                                        // The private key used for RSA decryption is
                                        // Base64-decoded from Constants before use.
                                        byte[] privateBase64 = Base64.decode(Constants.getConfigPrivateKey(), Base64.NO_WRAP);

                                        //symmetric key is decrypted
                                        mSymmetricKey = new String(ConfigManager.get().decryptRSA(encryptedData, privateBase64));
                                        // An empty decryption result is treated as a missing key,
                                        // and the API key is not recorded, so the next call
                                        // retries the fetch.
                                        if (TextUtils.isEmpty(mSymmetricKey)) {
                                            if (callback != null) {
                                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.CRYPTO_KEY_NOT_FOUND));
                                            }
                                        } else {
                                            // Recording the API key both on the policy and in
                                            // mScvApiKeyForSymmetricKey lets later calls skip the
                                            // fetch while the API key stays the same.
                                            mScvPolicy.setScvConsoleApiKey(ConsoleManager.get().getApiKey());
                                            mScvApiKeyForSymmetricKey = ConsoleManager.get().getApiKey();
                                            if (callback != null) {
                                                callback.onCompleted(NcResultBuilder.buildSuccess());
                                            }
                                        }
                                    } catch (JSONException e) {
                                        LogUtils.e(TAG, "getSymmetricKey JSONException", e);
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                        }
                                    } catch (Exception e) {
                                        // Catches anything other than JSON errors, such as a
                                        // failing RSA decryption or invalid Base64, and reports it
                                        // as DECRYPTION_FAIL.
                                        LogUtils.e(TAG, "getSymmetricKey decryption fail", e);
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DECRYPTION_FAIL));
                                        }
                                    }
                                } else {
                                    LogUtils.e(TAG, "getSymmetricKey response has error");
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
                                    }
                                }
                            }

                            @Override
                            public void onError(HttpResponse error) {
                                LogUtils.e(TAG, "getSymmetricKey onError", error.getError().toString());
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), error));
                                }
                            }
                        }).execute(meta);
            }
        });
    }

    /**
     * Asks the server whether the policy changed since the stored last-updated value and reports
     * the answer under policy_changed. When unchanged, the check time is reset and the refresh
     * flag cleared. When changed, the flag stays set; the new value is stored with the policy
     * itself, so a failed fetch is retried at the next check.
     */
    void getLastUpdatedTime(final NcCallback callback, final MetaData meta) {
        getSymmetricKey(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.isSucceed()) {
                    ConfigRequest.getScvPolicyLastUpdated(ConsoleManager.get().getScvConfigServerHost(), ConsoleManager.get().getApiKey(), new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            try {
                                // The last-updated value arrives encrypted with the symmetric key
                                // that was obtained just before.
                                String encData = response.getData().optString(KEY_VALUE);
                                if (TextUtils.isEmpty(encData)) {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
                                    }
                                    return;
                                }

                                String decData = ConfigManager.get().getDecryptData(encData, mSymmetricKey);
                                LogUtils.d(TAG, "last updated decData: " + decData);
                                NcJSONObject jsonObject = new NcJSONObject(decData);
                                // The value is compared as a string with the one stored by the
                                // last successful getPolicy. A missing last_updated key throws
                                // JSONException and is reported as INVALID_JSON_DATA.
                                String updatedIso8601Type = String.valueOf(jsonObject.get(KEY_LAST_UPDATED));
                                NcJSONObject retJsonObj = new NcJSONObject();
                                if (TextUtils.equals(mScvPolicy.getLastUpdatedIso8601Type(), updatedIso8601Type)) {
                                    retJsonObj.put(KEY_POLICY_CHANGED, false);
                                    // An unchanged policy counts as a completed check: the refresh
                                    // period restarts now and the refresh ends.
                                    mLastLocalUpdateCheckTimestamp = System.currentTimeMillis();
                                    flagDuringRefreshPolicy = false;
                                } else {
                                    retJsonObj.put(KEY_POLICY_CHANGED, true);
                                }
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(retJsonObj));
                                }
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "checkPolicyLastUpdated JSONException: ", e);
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                }
                            } catch (Exception e) {
                                LogUtils.e(TAG, "checkPolicyLastUpdated decryption was failed: ", e);
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DECRYPTION_FAIL));
                                }
                            }
                        }

                        @Override
                        public void onError(HttpResponse error) {
                            // A failed request still moves the check time forward and ends the
                            // refresh, so the next attempt waits a full refresh period. Parse and
                            // decryption failures in onResponse do not move it.
                            mLastLocalUpdateCheckTimestamp = System.currentTimeMillis();
                            flagDuringRefreshPolicy = false;
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), error));
                            }
                        }
                    }).execute(meta);
                } else {
                    // A failed symmetric-key step also counts as a check and ends the refresh, and
                    // its error result is passed through unchanged.
                    mLastLocalUpdateCheckTimestamp = System.currentTimeMillis();
                    flagDuringRefreshPolicy = false;
                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                }
            }
        }, meta);
    }

    /**
     * Fetches, decrypts, parses and installs the full SCV policy. It reports success only after
     * all of it is stored, and on failure it leaves the previous policy and the refresh flag as
     * they were.
     */
    void getPolicy(final NcCallback callback, final MetaData meta) {
        getSymmetricKey(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.isSucceed()) {
                    ConfigRequest.getScvPolicy(ConsoleManager.get().getScvConfigServerHost(), ConsoleManager.get().getApiKey(), new BaseHttpRequest.Listener() {
                        @Override
                        public void onResponse(HttpResponse response) {
                            LogUtils.d(TAG,"check getScvPolicy completed: "+response);
                            try {
                                String encData = response.getData().optString(KEY_VALUE);
                                if (TextUtils.isEmpty(encData)) {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
                                    }
                                    return;
                                }

                                // The decrypted payload carries the policy as a nested JSON string
                                // under value, next to metadata fields that are read separately.
                                String decData = ConfigManager.get().getDecryptData(encData, mSymmetricKey);
                                LogUtils.d(TAG, "decData: " + decData);
                                NcJSONObject jsonObject = new NcJSONObject(decData);

                                // getString, getBoolean and getLong throw JSONException when a key
                                // is missing or mistyped. Every field here is required, and a
                                // missing one ends in INVALID_JSON_DATA.
                                String scvPolicy = jsonObject.getString(KEY_VALUE);
                                String scvConsoleApiKey = jsonObject.getString(KEY_SCV_CONSOLE_API_KEY);
                                boolean enableScvLog = jsonObject.getBoolean(KEY_ENABLE_SCV_LOG);
                                // In minutes; it is converted to milliseconds when stored, e.g. 30
                                // becomes 1,800,000.
                                long policyRefreshPeriod = jsonObject.getLong(KEY_POLICY_REFRESH_PERIOD);
                                String lastUpdatedIso8601Type = jsonObject.getString(KEY_LAST_UPDATED);
                                String scvLogUrl = jsonObject.getString(KEY_SCV_LOG_URL);

                                LogUtils.d(TAG, "SCV Console API Key: " + scvConsoleApiKey);
                                LogUtils.d(TAG, "SCV enableScvLog: " + enableScvLog);

                                JSONObject policyJsonObject = new JSONObject(scvPolicy);
                                LogUtils.d(TAG, "policyJson: " + policyJsonObject.toString());

                                //scvMonitoring parsing
                                JSONObject scvMonitoringJsonObject = policyJsonObject.getJSONObject(KEY_SCV_LOGGING_MONITORING);
                                // Default sampling rate in percent, used for any API domain
                                // without its own entry in special_apis.
                                float rate = (float) scvMonitoringJsonObject.getDouble(KEY_RATE);
                                SparseArray<Float> specialApiRateList = new SparseArray<>();
                                // special_apis is optional, but when present it must hold at least
                                // one entry; an empty object rejects the whole policy.
                                if (!scvMonitoringJsonObject.isNull(KEY_SPECIAL_APIS)) {
                                    JSONObject specialApisJsonObject = scvMonitoringJsonObject.getJSONObject(KEY_SPECIAL_APIS);
                                    Iterator<String> keys = specialApisJsonObject.keys();
                                    if (!keys.hasNext()) {
                                        LogUtils.e(TAG, "special apis must have at least one child.");
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA,
                                                    "Special apis must have at least one child."));
                                        }
                                        return;
                                    }
                                    while (keys.hasNext()) {
                                        String key = keys.next();
                                        // Each key is an API domain number. A non-numeric key
                                        // throws NumberFormatException, which reaches the generic
                                        // catch and is reported as DECRYPTION_FAIL.
                                        int keyToApiDomain = Integer.parseInt(key);
                                        float value = (float) specialApisJsonObject.getDouble(String.valueOf(keyToApiDomain));
                                        specialApiRateList.append(keyToApiDomain, value);
                                    }
                                }

                                ScvMonitoring scvMonitoring = new ScvMonitoring(rate, specialApiRateList);

                                // scvTargetList parsing
                                ArrayList<ScvTarget> scvTargetList = new ArrayList<>();
                                // The target list is optional, but when present it must be
                                // non-empty, and so must each target object.
                                if (!policyJsonObject.isNull(KEY_SCV_LOGGING_TARGET)) {
                                    JSONArray scvTargetJsonArray = policyJsonObject.getJSONArray(KEY_SCV_LOGGING_TARGET);
                                    if (scvTargetJsonArray.length() < 1) {
                                        LogUtils.e(TAG, "Target list must have at least one child.");
                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA,
                                                    "Target list must have at least one child."));
                                        }
                                        return;
                                    }
                                    for (int i = 0; i < scvTargetJsonArray.length(); i++) {
                                        // A non-object array element fails the cast; the generic
                                        // catch reports it as DECRYPTION_FAIL.
                                        JSONObject targetJson = (JSONObject) scvTargetJsonArray.get(i);

                                        ArrayList<ScvTargetCondition> scvTargetConditionList = new ArrayList<>();
                                        Iterator<String> keys = targetJson.keys();
                                        if (!keys.hasNext()) {
                                            LogUtils.e(TAG, "Condition keys must have at least one child.");
                                            if (callback != null) {
                                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA,
                                                        "Condition keys must have at least one child."));
                                            }
                                            return;
                                        }
                                        // Each key/value pair of a target object becomes one
                                        // condition (type, value). All of a target's conditions
                                        // must match for the target to match.
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            String value = targetJson.getString(key);
                                            ScvTargetCondition scvTargetCondition = new ScvTargetCondition(key, value);
                                            scvTargetConditionList.add(scvTargetCondition);
                                        }
                                        ScvTarget target = new ScvTarget(scvTargetConditionList);
                                        scvTargetList.add(target);
                                    }
                                }

                                // set current policy
                                mScvPolicy.setLastUpdatedIso8601Type(lastUpdatedIso8601Type);
                                mScvPolicy.setEnableScvLog(enableScvLog);
                                mScvPolicy.setPolicyRefreshPeriod(policyRefreshPeriod * UNIT_OF_MINUTES);
                                mScvPolicy.setScvLogUrl(scvLogUrl);
                                mScvPolicy.setScvMonitoring(scvMonitoring);
                                mScvPolicy.setScvTargetList(scvTargetList);
                                // A successful fetch restarts the refresh period and ends the
                                // refresh.
                                mLastLocalUpdateCheckTimestamp = System.currentTimeMillis();
                                flagDuringRefreshPolicy = false;
                                LogUtils.d(TAG, "mScvPolicy: " + mScvPolicy);

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess());
                                }
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "checkPolicyLastUpdated JSONException: ", e);
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                }
                            } catch (Exception e) {
                                LogUtils.e(TAG, "checkPolicyLastUpdated decryption was failed: ", e);
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DECRYPTION_FAIL));
                                }
                            }
                        }

                        @Override
                        public void onError(HttpResponse error) {
                            // Counts as a check, as a failed last-updated request does, and ends
                            // the refresh.
                            mLastLocalUpdateCheckTimestamp = System.currentTimeMillis();
                            flagDuringRefreshPolicy = false;
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), error));
                            }
                        }
                    }).execute(meta);
                } else {
                    // Unlike getLastUpdatedTime, a failed key step here leaves the check time and
                    // the refresh flag unchanged.
                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                }
            }
        }, meta);
    }

    String getScvLogServerUrl() {
        return mScvPolicy.getScvLogUrl();
    }

    /**
     * Decides whether SCV logging is on for one request. Targets are checked first, then a rate
     * taken from the request's API domain. A disabled or absent policy gives false.
     */
    boolean isActivatedByPolicy(MetaData meta) {
        boolean isActivated = false;
        if (mScvPolicy != null && mScvPolicy.isEnableScvLog()) {
            // check target first
            if (mScvPolicy.getScvTargetList() != null) {
                boolean isEligible = false;
                for (ScvTarget target : mScvPolicy.getScvTargetList()) {
                    int conditionCheckCount = 0;
                    for (ScvTargetCondition condition : target.getConditionList()) {
                        // Condition values are compared case-sensitively with lowercased ids, so a
                        // condition value that contains uppercase letters never matches. Types
                        // with no case here, and UDID and MAC, add nothing to the count, so a
                        // target with such a condition never matches.
                        switch (condition.getType()) {
                            case TYPE_USER_ID:
                                String userId = UserManager.get().getUserId() != null ? UserManager.get().getUserId().toLowerCase() : null;
                                if (TextUtils.equals(condition.getValue(), userId)) {
                                    conditionCheckCount++;
                                }
                                break;
                            case TYPE_GAME_ACCOUNT_ID:
                                String gameAccountId = UserManager.get().getGameAccountId() != null ? UserManager.get().getGameAccountId().toLowerCase() : null;
                                if (TextUtils.equals(condition.getValue(), gameAccountId)) {
                                    conditionCheckCount++;
                                }
                                break;
                            case TYPE_ADID:
                                // Uses the id recorded by getSymmetricKey; before any lookup
                                // succeeds it is null, and ADID conditions do not match.
                                String adid = mCachedAdid != null ? mCachedAdid.toLowerCase() : null;
                                if (TextUtils.equals(condition.getValue(), adid)) {
                                    conditionCheckCount++;
                                }
                                break;
                            case TYPE_UDID:
                                break;
                            case TYPE_MAC:
                                break;
                        }
                    }
                    // a target matches only when it has conditions and all of them match
                    if (conditionCheckCount > 0 && conditionCheckCount == target.getConditionList().size()) {
                        isEligible = true;
                        break;
                    }
                }
                // A targeted user is logged on every request, and rate sampling is skipped.
                if (isEligible) {
                    return true;
                }
            }

            // A default MetaData stands in when none is given, so that the API domain and
            // transaction id below can still be read.
            if (meta == null) meta = new MetaData();

            // check log rate
            float logRate = 1;
            if (mScvPolicy.getScvMonitoring() != null) {
                if (mScvPolicy.getScvMonitoring().getSpecialApiRates() != null) {
                    // SparseArray.get returns null for an API domain without its own entry, so the
                    // default rate is used.
                    if (mScvPolicy.getScvMonitoring().getSpecialApiRates().get(meta.getApiDomain()) != null) {
                        logRate = mScvPolicy.getScvMonitoring().getSpecialApiRates().get(meta.getApiDomain());
                    } else {
                        logRate = mScvPolicy.getScvMonitoring().getRate();
                    }
                } else {
                    logRate = mScvPolicy.getScvMonitoring().getRate();
                }
            }

            // Rates above 50 are sampled at random: nextInt(100) + 1 gives 1..100, so a rate of 75
            // activates roughly three requests in four.
            if (logRate > 50) {
                int number = new Random().nextInt(100) + 1;
                isActivated = number > 0 && number <= (int) logRate;
            } else if (logRate <= 0) {
                isActivated = false;
            } else {
                // Rates from just above 0 up to 50 are sampled by transaction id rather than at
                // random, so the same id always gets the same answer. For a rate of 25 the modulus
                // is 4, and only ids divisible by 4 are logged.
                int finalStep = getOperandForModular(logRate);
                isActivated = (meta.getCalculableTid() % finalStep) == 0;
                LogUtils.d(TAG, "final_step: " + finalStep + "(" + isActivated + ")");
            }
        }
        return isActivated;
    }

    /**
     * Reports whether the refresh period has passed since the last check, and marks a refresh as
     * in progress when it has. It is synchronized, so concurrent callers see a consistent flag
     * update.
     */
    synchronized boolean needToRefreshPolicy() {
        // E.g. with the last check at T and a period of 1,800,000 ms, this becomes true once the
        // clock passes T + 30 minutes. The timestamp starts at 0, so before the first check the
        // sum is compared with the epoch clock.
        boolean isRefresh = (mLastLocalUpdateCheckTimestamp + mScvPolicy.getPolicyRefreshPeriod() < System.currentTimeMillis());
        LogUtils.d(TAG, "timecheck: " + ((mLastLocalUpdateCheckTimestamp + mScvPolicy.getPolicyRefreshPeriod()) - System.currentTimeMillis()) + " || " + isRefresh);
        // The flag is only set here; it stays set until a check or fetch path clears it.
        if (isRefresh) flagDuringRefreshPolicy = true;
        return isRefresh;
    }
}
