/*
 * Fetches remote app configuration and maintenance status from a configuration server, where both
 * arrive as encrypted payloads, and applies them. Each flow first runs getPolicyKey. That method
 * fetches an RSA-encrypted symmetric key, decrypts it with a private key from Constants, and
 * caches it in instance fields along with the app id, config type and server URL it was fetched
 * for. getConfiguration then requests the config, AES-decrypts it with that cached key, and pushes
 * its values into NcEnvironment through processConfigurationData and getMobileCustomData.
 * getMaintenanceInfo decrypts maintenance JSON the same way, and showMaintenanceInfo turns it into
 * a non-cancelable dialog. Results reach callers through NcCallback, and the shared cached key
 * makes getPolicyKey the required first step of each payload request.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.ConfigRequest;
import com.sybenex.android.mop.cligate.common.Environment;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through get(). The private constructor stops other code from
 * creating a second instance, which would hold its own separate key cache.
 */
class ConfigManager extends BaseManager {

    private static final String TAG = ConfigManager.class.getSimpleName();
    /**
     * Created lazily by get() and null until its first call.
     */
    private static ConfigManager mInstance;
    /**
     * Plain-text symmetric key from the last successful getPolicyKey. It is null until then and
     * after clearSymmetricKey. getDecryptData uses it for both the configuration and the
     * maintenance payloads.
     */
    private String mSymmetricKey;
    /**
     * This field and the two below record the app id, the config type (as a string) and the
     * configuration server URL in effect when mSymmetricKey was decrypted. getPolicyKey reuses the
     * key only when all three still match the current values.
     */
    private String mAppIdForSymmetricKey;
    private String mAppConfigTypeForSymmetricKey;
    private String mConfigurationServerUrlForSymmetricKey;

    /**
     * Compared against trimmed, lowercased flag values in getMobileCustomData. Only an exact match
     * switches the related logging behaviour.
     */
    private static final String ENABLE_LOG_HIDDEN_KEY = "eoqkrskfk1!";

    /**
     * Error code looked for in the error field of a failed maintenance result. showMaintenanceInfo
     * answers it with its own dialog and rebuilds the error with this code.
     */
    private static final int ERR_NOT_EXISTED_VERSION = 13001;

    private ConfigManager() {

    }

    /**
     * Decrypts AES/CBC/PKCS5 data. Exceptions from bad keys, padding or block sizes propagate to
     * the caller, where getConfiguration and getMaintenanceInfo turn them into DECRYPTION_FAIL.
     */
    private byte[] decryptAES(byte[] data, byte[] iv) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec keySpec = new SecretKeySpec(iv, "AES");
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);

        // doFinal removes the PKCS5 padding, so the result can be up to one block shorter than
        // data.
        return cipher.doFinal(data);
    }

    /**
     * Double-checked lazy creation. The unsynchronized test skips the lock once the instance
     * exists. The second test inside the lock stops two threads that both saw null from creating
     * two instances.
     */
    public static ConfigManager get() {
        if (mInstance == null) {
            synchronized (ConfigManager.class) {
                if (mInstance == null) {
                    mInstance = new ConfigManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Maps the active store type to the config type sent with each ConfigRequest and recorded in
     * the key cache: 5 for the Samsung store, else 3 for ONE store, else 2. Samsung is tested
     * first, so it wins if both checks report true.
     */
    private int getAppConfigType() {
        int type = 2;
        if (NcEnvironment.get().isUsingStoreTypeSamsung()) {
            type = 5;
        } else if (NcEnvironment.get().isUsingStoreTypeOnestore()) {
            type = 3;
        }
        return type;
    }

    /**
     * Copies the ncmobile_custom_data block into NcEnvironment, plus one value into NcPreference
     * and one into Environment. When the block is absent nothing changes, so earlier settings
     * stay. When it is present, most keys apply only if non-empty, but the three log flags, both
     * timeouts, immersive mode and notch screen are reset to defaults whenever their keys are
     * missing.
     */
    private void getMobileCustomData(JSONObject data) {
        JSONObject mobileCustomData = data.optJSONObject("ncmobile_custom_data");
        if (mobileCustomData != null) {
            // Internal logging turns on only when the trimmed, lowercased value equals
            // ENABLE_LOG_HIDDEN_KEY. Lowercasing the input makes the match case-insensitive. Any
            // other value, or a missing one, turns logging off.
            String enableLog = mobileCustomData.optString("enable_log");
            if (!TextUtils.isEmpty(enableLog)) {
                String realKey = enableLog.trim().toLowerCase();
                NcEnvironment.get().setInternalEnableLog(realKey.equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setInternalEnableLog(false);
            }

            // Inverse of enable_log. A value matching ENABLE_LOG_HIDDEN_KEY disables map logging;
            // anything else, including a missing key, leaves it enabled.
            String useMapLog = mobileCustomData.optString("use_map_log");
            if (!TextUtils.isEmpty(useMapLog)) {
                String realKey = useMapLog.trim().toLowerCase();
                NcEnvironment.get().setEnableMapLog(!realKey.equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setEnableMapLog(true);
            }

            // Same inverted rule as use_map_log, applied to the SDK map custom log.
            String usePrivateCustomLog = mobileCustomData.optString("use_private_custom_log");
            if (!TextUtils.isEmpty(usePrivateCustomLog)) {
                String realKey = usePrivateCustomLog.trim().toLowerCase();
                NcEnvironment.get().setEnableSdkMapCustomLog(!realKey.equals(ENABLE_LOG_HIDDEN_KEY));
            } else {
                NcEnvironment.get().setEnableSdkMapCustomLog(true);
            }

            // optInt returns 0 when the key is missing or not numeric, so any value under 1000
            // falls back to the default. For example, 500 becomes 30000 ms, while 45000 is used as
            // is.
            if (mobileCustomData.optInt("api_gate_timeout") >= 1000) {
                NcEnvironment.get().setApiGateTimeout(mobileCustomData.optInt("api_gate_timeout"));
            } else {
                NcEnvironment.get().setApiGateTimeout(30 * 1000);
            }

            // Same rule with a 5000 ms default: 999 becomes 5000, while 1000 is kept.
            if (mobileCustomData.optInt("api_gate_map_log_timeout") >= 1000) {
                NcEnvironment.get().setApiGateMapLogTimeout(mobileCustomData.optInt("api_gate_map_log_timeout"));
            } else {
                NcEnvironment.get().setApiGateMapLogTimeout(5 * 1000);
            }

            String refundContactUrl = mobileCustomData.optString("refund_contact_url");
            if (!TextUtils.isEmpty(refundContactUrl)) {
                NcEnvironment.get().setRefundContactUrl(refundContactUrl);
            }

            // Only a case-insensitive true or false changes the setting. Any other text, such as
            // yes or a value with surrounding spaces, leaves the current value untouched, because
            // unlike the log flags this value is not trimmed.
            String refundContactUrlSsoEnabled = mobileCustomData.optString("refund_contact_url_sso_enabled");
            if (!TextUtils.isEmpty(refundContactUrlSsoEnabled)) {
                if (refundContactUrlSsoEnabled.equalsIgnoreCase("false")) {
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(false);
                } else if (refundContactUrlSsoEnabled.equalsIgnoreCase("true")) {
                    NcEnvironment.get().setRefundContactUrlSsoEnabled(true);
                }
            }

            // A value of 0, which optInt also returns for a missing key, means no change.
            int pgId = mobileCustomData.optInt("pg_id");
            if (pgId != 0) {
                NcEnvironment.get().setPgId(pgId);
            }

            String storeAppUrl = mobileCustomData.optString("store_app_url");
            if (!TextUtils.isEmpty(storeAppUrl)) {
                NcEnvironment.get().setStoreAppUrl(storeAppUrl);
            }

            String storeWebUrl = mobileCustomData.optString("store_web_url");
            if (!TextUtils.isEmpty(storeWebUrl)) {
                NcEnvironment.get().setStoreWebUrl(storeWebUrl);
            }

            // Applied only when no URL is set yet. processConfigurationData sets the top-level
            // thirdparty_auth_web_url before calling this method, so a non-empty top-level value
            // takes precedence over this one.
            String thirdpartyAuthWebUrl = mobileCustomData.optString("thirdparty_auth_web_url");
            if (!TextUtils.isEmpty(thirdpartyAuthWebUrl)) {
                if (TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl())) {
                    NcEnvironment.get().setThirdpartyAuthWebUrl(thirdpartyAuthWebUrl);
                }
            }

            String oneStoreAid = mobileCustomData.optString("one_store_aid");
            if (!TextUtils.isEmpty(oneStoreAid)) {
                // Stored upper-cased, whatever case the server sends.
                NcEnvironment.get().setOneStoreAID(oneStoreAid.toUpperCase());
            }

            // Test payment is on only when the trimmed, lowercased text is true. Any other
            // non-empty value turns it off, and a missing key leaves it unchanged.
            String oneStoreTestPayment = mobileCustomData.optString("one_store_test_payment");
            if (!TextUtils.isEmpty(oneStoreTestPayment)) {
                String realKey = oneStoreTestPayment.trim().toLowerCase();
                NcEnvironment.get().setOneStoreTestPayment(realKey.equals("true"));
            }

            String oneStoreLicenseKey = mobileCustomData.optString("one_store_license_key");
            if (!TextUtils.isEmpty(oneStoreLicenseKey)) {
                NcEnvironment.get().setOneStoreLicenseKey(oneStoreLicenseKey);
            }

            // Same parsing as one_store_test_payment, applied to the Samsung store flag.
            String samsungTestPayment = mobileCustomData.optString("samsung_test_payment");
            if (!TextUtils.isEmpty(samsungTestPayment)) {
                String realKey = samsungTestPayment.trim().toLowerCase();
                NcEnvironment.get().setSamsungTestPayment(realKey.equals("true"));
            }

            // Only positive counts are applied, and they go to both NcEnvironment and
            // NcPreference. Zero or a negative count leaves both untouched.
            int mapLogMaxCount = mobileCustomData.optInt("map_log_max_count");
            if (mapLogMaxCount > 0) {
                NcEnvironment.get().setMapLogMaxCount(mapLogMaxCount);
                NcPreference.putMapLogMaxCount(mapLogMaxCount);
            }

            String latencyServerUrl = mobileCustomData.optString("latency_server_url");
            if (!TextUtils.isEmpty(latencyServerUrl)) {
                NcEnvironment.get().setLatencyServerUrl(latencyServerUrl);
            }

            // Same true-only parsing as the test payment flags.
            String enableHashingMapLogAdid = mobileCustomData.optString("enable_hashing_map_log_adid");
            if (!TextUtils.isEmpty(enableHashingMapLogAdid)) {
                NcEnvironment.get().setEnableHashingMapLogAdid(enableHashingMapLogAdid.trim().toLowerCase().equals("true"));
            }

            // Goes to the Environment class from the cligate package, not to NcEnvironment.
            String cliGateUrl = mobileCustomData.optString("cli_gate_url");
            if (!TextUtils.isEmpty(cliGateUrl)) {
                Environment.get().setCliGateUrl(cliGateUrl);
            }

            // optBoolean supplies the default when the key is missing. So each time this block is
            // present, immersive mode reverts to true and notch screen to false unless the server
            // sends them.
            boolean immersiveModeEnabled = mobileCustomData.optBoolean("immersive_mode_enabled", true);
            NcEnvironment.get().setImmersiveModeEnabled(immersiveModeEnabled);

            boolean notchScreen = mobileCustomData.optBoolean("notch_screen", false);
            NcEnvironment.get().setNotchScreen(notchScreen);

            // Same fill-only-if-empty rule as thirdparty_auth_web_url. The top-level
            // sign_up_policy_url, set earlier in processConfigurationData, wins when it is
            // present.
            String signUpPolicyUrl = mobileCustomData.optString("sign_up_policy_url");
            if (!TextUtils.isEmpty(signUpPolicyUrl)) {
                if (TextUtils.isEmpty(NcEnvironment.get().getSignUpPolicyUrl())) {
                    NcEnvironment.get().setSignUpPolicyUrl(signUpPolicyUrl);
                }
            }
        }
    }

    /**
     * Makes sure mSymmetricKey holds a decrypted key before a payload request. A cached key is
     * reused without any request. Otherwise the server's RSA-encrypted, Base64 key is fetched for
     * the current config type, decrypted and cached. The callback gets success, an error built
     * from the HTTP response, or INVALID_RESPONSE_DATA, CRYPTO_KEY_NOT_FOUND or DECRYPTION_FAIL.
     */
    private void getPolicyKey(final NcCallback callback, final MetaData meta) {
        // The cache is valid only if a key exists and the app id, config type and configuration
        // server URL are unchanged since it was decrypted. Changing any of them, or calling
        // clearSymmetricKey, forces a new fetch.
        if (!TextUtils.isEmpty(mSymmetricKey) && TextUtils.equals(mAppIdForSymmetricKey, NcPlatformSdk.getAppIdInternal())
                && TextUtils.equals(mAppConfigTypeForSymmetricKey, String.valueOf(getAppConfigType()))
                && TextUtils.equals(mConfigurationServerUrlForSymmetricKey, NcConfiguration.getConfigurationServerUrl())) {
            LogUtils.d(TAG, "symmetricKey is cached");
            NcResult ncResult = NcResultBuilder.buildSuccess();
            callback.onCompleted(ncResult);
            return;
        }

        NcHttpRequest req = ConfigRequest.getPolicyKey(getAppConfigType(), new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse response) {
                LogUtils.e(TAG, "getPolicyKey onError", response.getError().toString());
                if (callback != null) {
                    NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), response);
                    callback.onCompleted(ncResult);
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (response.hasError()) {
                    return;
                }

                try {
                    // The encrypted key is a Base64 string under value. An empty or missing string
                    // counts as invalid response data, and no decryption is tried.
                    String encryptedKey = response.getData().optString("value");
                    if (TextUtils.isEmpty(encryptedKey)) {
                        if (callback != null) {
                            NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA);
                            callback.onCompleted(ncResult);
                        }
                    } else {
                        // Base64-decodes both the response value and the PKCS#8 private key before
                        // RSA decryption. A decode or cipher exception lands in the catch below
                        // and is reported as DECRYPTION_FAIL.
                        mSymmetricKey = new String(decryptRSA(Base64.decode(encryptedKey, Base64.NO_WRAP), Base64.decode(Constants.getConfigPrivateKey(), Base64.NO_WRAP)));
                        if (TextUtils.isEmpty(mSymmetricKey)) {
                            if (callback != null) {
                                NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.CRYPTO_KEY_NOT_FOUND);
                                callback.onCompleted(ncResult);
                            }
                        } else {
                            // Recorded only once a non-empty key is in place. This way the cache
                            // check in getPolicyKey compares against the settings this key was
                            // actually fetched for.
                            mAppIdForSymmetricKey = NcPlatformSdk.getAppIdInternal();
                            mAppConfigTypeForSymmetricKey = String.valueOf(getAppConfigType());
                            mConfigurationServerUrlForSymmetricKey = NcConfiguration.getConfigurationServerUrl();

                            if (callback != null) {
                                NcResult ncResult = NcResultBuilder.buildSuccess();
                                callback.onCompleted(ncResult);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogUtils.e(TAG, "getPolicyKey decryption fail", e);
                    if (callback != null) {
                        NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DECRYPTION_FAIL);
                        callback.onCompleted(ncResult);
                    }
                }
            }
        });
        req.execute(meta);
    }

    /**
     * Applies decrypted config JSON in three parts. Non-empty top-level URLs and ids overwrite
     * NcEnvironment. custom_data is filtered into the success payload. ncmobile_custom_data is
     * applied through getMobileCustomData. A null data object is reported as INVALID_JSON_DATA.
     */
    private void processConfigurationData(JSONObject data, List<String> customFieldKeys, final NcCallback callback, MetaData meta) {
        try {
            if (data == null) {
                if (callback != null) {
                    NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA);
                    callback.onCompleted(ncResult);
                }
            } else {
                LogUtils.d(TAG, "config json : %s", data.toString());

                // optString returns an empty string for missing keys, so absent values leave the
                // current environment settings in place.
                String apiUrl = data.optString("api_gate");
                String loginWebUrl = data.optString("login_web");
                String playncAppId = data.optString("plaync_app_id");
                String signUpPolicyUrl = data.optString("sign_up_policy_url");
                String thirdpartyAuthWebUrl = data.optString("thirdparty_auth_web_url");

                if (!TextUtils.isEmpty(apiUrl)) {
                    NcEnvironment.get().setApiUrl(apiUrl);
                }

                if (!TextUtils.isEmpty(loginWebUrl)) {
                    NcEnvironment.get().setLoginWebUrl(loginWebUrl);
                }

                if (!TextUtils.isEmpty(playncAppId)) {
                    NcEnvironment.get().setPlayncAppId(playncAppId);
                }

                if (!TextUtils.isEmpty(signUpPolicyUrl)) {
                    NcEnvironment.get().setSignUpPolicyUrl(signUpPolicyUrl);
                }

                if (!TextUtils.isEmpty(thirdpartyAuthWebUrl)) {
                    NcEnvironment.get().setThirdpartyAuthWebUrl(thirdpartyAuthWebUrl);
                }

                // Starts empty, so a config without custom_data still succeeds, with an empty
                // extra object.
                NcJSONObject extra = new NcJSONObject();
                JSONObject customData = data.optJSONObject("custom_data");
                if (customData != null) {
                    // A null key list copies the whole custom_data object. Otherwise only listed
                    // keys are kept, and each value is turned into a string with optString. For
                    // example, custom_data {a:1, b:x} with keys [a, c] yields {a:"1"}: b is not
                    // listed and c is absent.
                    if (customFieldKeys == null) {
                        extra = new NcJSONObject(customData);
                    } else {
                        Iterator<?> keys = customData.keys();

                        while (keys.hasNext()) {
                            String key = keys.next().toString();
                            if (customFieldKeys.contains(key)) {
                                extra.put(key, customData.optString(key));
                            }
                        }
                    }
                }

                // Runs after the top-level URLs are set. That order is what lets top-level values
                // take precedence over the fill-only-if-empty keys inside ncmobile_custom_data.
                getMobileCustomData(data);

                if (callback != null) {
                    NcResult ncResult = NcResultBuilder.buildSuccess(extra);
                    callback.onCompleted(ncResult);
                }
            }
        } catch (JSONException e) {
            // A JSONException raised while building extra is reported as INVALID_JSON_DATA instead
            // of a partial success.
            LogUtils.e(TAG, "processConfigurationData JSONException : ", e);
            if (callback != null) {
                NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA);
                callback.onCompleted(ncResult);
            }
        }
    }

    /**
     * Drops only the key. The recorded app id, type and URL stay, but the emptiness check in
     * getPolicyKey now fails, so the next request fetches the key again.
     */
    public void clearSymmetricKey() {
        mSymmetricKey = null;
    }

    /**
     * Decrypts data with an RSA private key given as PKCS#8 DER bytes, using PKCS#1 v1.5 padding.
     * A malformed key throws InvalidKeySpecException from generatePrivate.
     */
    byte[] decryptRSA(byte[] data, byte[] privateKey) throws
            InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKey));
        cipher.init(Cipher.DECRYPT_MODE, privKey);
        return cipher.doFinal(data);
    }

    /**
     * Fetches the app configuration for appVersion. getPolicyKey runs first, and the config is
     * requested only if it succeeds, so mSymmetricKey is set by the time the response is
     * decrypted. A failed key step is passed to the callback unchanged.
     */
    void getConfiguration(final String appVersion, final List<String> customFieldKeys, final NcCallback callback, final MetaData meta) {
        getPolicyKey(new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    NcHttpRequest req = ConfigRequest.getConfiguration(getAppConfigType(), appVersion, new BaseHttpRequest.Listener() {
                        @Override
                        public void onError(HttpResponse response) {
                            if (callback != null) {
                                NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), response);
                                callback.onCompleted(ncResult);
                            }
                        }

                        @Override
                        public void onResponse(HttpResponse response) {
                            try {
                                // An empty payload under value means INVALID_RESPONSE_DATA, and
                                // decryption is not tried.
                                String encryptedData = response.getData().optString("value");
                                if (TextUtils.isEmpty(encryptedData)) {
                                    if (callback != null) {
                                        NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA);
                                        callback.onCompleted(ncResult);
                                    }
                                } else {
                                    // Base64 decoding, AES decryption and JSON parsing happen in
                                    // one expression. A parse failure is caught as JSONException
                                    // and reported as INVALID_JSON_DATA. Any other exception, such
                                    // as bad padding or bad Base64, becomes DECRYPTION_FAIL. The
                                    // JSONException catch must come before the general Exception
                                    // catch, since Java rejects a subclass catch placed after its
                                    // superclass.
                                    NcJSONObject configJson = new NcJSONObject(getDecryptData(encryptedData, mSymmetricKey));
                                    processConfigurationData(configJson, customFieldKeys, callback, meta);
                                }
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "getConfiguration JSONException : ", e);
                                if (callback != null) {
                                    NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA);
                                    callback.onCompleted(ncResult);
                                }
                            } catch (Exception e) {
                                LogUtils.e(TAG, "getConfiguration decryption fail", e);
                                if (callback != null) {
                                    NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DECRYPTION_FAIL);
                                    callback.onCompleted(ncResult);
                                }
                            }
                        }
                    });
                    req.execute(meta);
                } else {
                    if (callback != null) {
                        callback.onCompleted(ncResult);
                    }
                }
            }
        }, meta);
    }

    /**
     * Base64-decodes the payload, AES-decrypts it with the bytes of symmetricKey, and returns the
     * plain text. symmetricKey must not be null, because getBytes is called on it directly. Both
     * getBytes and new String use the platform default charset.
     */
    String getDecryptData(String encryptedData, String symmetricKey) throws
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] data = decryptAES(Base64.decode(encryptedData, Base64.NO_WRAP), symmetricKey.getBytes());
        return (data == null) ? null : new String(data);
    }

    /**
     * Fetches maintenance status in three chained steps: the key through getPolicyKey, then the
     * advertising id, then the maintenance request. The decrypted JSON becomes the success data. A
     * failure at either of the first two steps passes that step's own result to the callback
     * unchanged.
     */
    public void getMaintenanceInfo(final String gameVersion, final String languageCode, final NcCallback callback, final MetaData meta) {
        getPolicyKey(new NcCallback() {
            @Override
            public void onCompleted(NcResult ncResult) {
                if (ncResult.isSucceed()) {
                    NcUtil.getAdvertisingId(NcPlatformSdk.getApplicationContext(), new NcCallback() {
                        @Override
                        public void onCompleted(NcResult ncResult) {
                            if (ncResult.isSucceed()) {
                                // A missing adid becomes an empty string and is still sent.
                                final String advertisingId = ncResult.getData().optString("adid");

                                // An empty gameVersion falls back to the app version known to
                                // NcPlatformSdk.
                                NcHttpRequest req = ConfigRequest.getMaintenanceInfo(getAppConfigType(), TextUtils.isEmpty(gameVersion) ? NcPlatformSdk.getAppVersionInternal() : gameVersion, languageCode, advertisingId, new BaseHttpRequest.Listener() {
                                    @Override
                                    public void onError(HttpResponse response) {
                                        if (callback != null) {
                                            NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), response);
                                            callback.onCompleted(ncResult);
                                        }
                                    }

                                    @Override
                                    public void onResponse(HttpResponse response) {
                                        try {
                                            String encryptedData = response.getData().optString("value");
                                            if (TextUtils.isEmpty(encryptedData)) {
                                                if (callback != null) {
                                                    NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA);
                                                    callback.onCompleted(ncResult);
                                                }
                                            } else {
                                                // Same catch split as getConfiguration: malformed
                                                // JSON gives INVALID_JSON_DATA, and other failures
                                                // give DECRYPTION_FAIL. The whole decrypted object,
                                                // not a filtered part, becomes the success data.
                                                NcJSONObject maintenanceJson = new NcJSONObject(getDecryptData(encryptedData, mSymmetricKey));
                                                if (maintenanceJson != null) {
                                                    LogUtils.d(TAG, "maintenanceJson : %s", maintenanceJson.toString());
                                                }
                                                if (callback != null) {
                                                    NcResult ncResult = NcResultBuilder.buildSuccess(maintenanceJson);
                                                    callback.onCompleted(ncResult);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            LogUtils.e(TAG, "getMaintenanceInfo JSONException : ", e);
                                            if (callback != null) {
                                                NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA);
                                                callback.onCompleted(ncResult);
                                            }
                                        } catch (Exception e) {
                                            LogUtils.e(TAG, "getMaintenanceInfo decryption fail", e);
                                            if (callback != null) {
                                                NcResult ncResult = NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DECRYPTION_FAIL);
                                                callback.onCompleted(ncResult);
                                            }
                                        }
                                    }
                                });
                                req.execute(meta);
                            } else {
                                if (callback != null) {
                                    callback.onCompleted(ncResult);
                                }
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onCompleted(ncResult);
                    }
                }
            }
        }, meta);
    }

    /**
     * Turns the result of getMaintenanceInfo into a non-cancelable dialog on activity. Status 1
     * reports straight to the callback with no dialog. Other statuses show a dialog whose confirm
     * button reports the result and may open landing_url. The not-existed-version error gets its
     * own dialog, and other errors go straight to the callback.
     */
    void showMaintenanceInfo(final String gameVersion, final String languageCode, final Activity activity, final NcCallback callback, final MetaData meta) {
       final String version = TextUtils.isEmpty(gameVersion) ? NcPlatformSdk.getAppVersionInternal() : gameVersion;
       getMaintenanceInfo(version, languageCode, new NcCallback() {
           @Override
           public void onCompleted(final NcResult ncResult) {
               // Created before the result is read because the status branches add buttons to it.
               // It is tied to activity, which must still be able to show a dialog when this
               // callback runs.
               AlertDialog.Builder builder = new AlertDialog.Builder(activity); 
               // Not cancelable, so the back key and outside taps cannot close it. A button is the
               // only way to finish and reach the callback.
               builder.setCancelable(false);

               String title = null;
               String message = null;

               if (ncResult.isSucceed()) {
                   // optInt returns 0 for a missing status. Zero, or any value other than 1 to 4,
                   // matches no case, so the dialog shows only the message and the confirm button,
                   // with no title.
                   int status = ncResult.getData().optInt("service_status");
                   message = ncResult.getData().optString("message");

                   // Declared final so the confirm listener below can use it.
                   final String landingUrl = ncResult.getData().optString("landing_url");

                   // service_status: 1 open, 2 maintenance, 3 notice, 4 notice with cancel option
                   switch (status) {
                   case 2:
                       title = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_maintenance");
                       break;

                   case 3:
                       title = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice");
                       break;

                   // Only status 4 adds a cancel button. It reports the same success result as
                   // confirm but only dismisses the dialog, without opening landing_url.
                   case 4:
                       title = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_notice");
                       builder.setNegativeButton(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_cancel"), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                                if (callback != null) {
                                    callback.onCompleted(ncResult);
                                }
                                dialog.dismiss();
                           }
                       });
                       break;

                   // The open status returns before builder.show(), so no dialog appears.
                   case 1:
                       if (callback != null) {
                           callback.onCompleted(ncResult);
                       }
                       return;
                   }

                   // The callback runs before any navigation. With a landing URL, a view intent is
                   // started and the dialog is left open; without one, the dialog is dismissed. If
                   // startActivity fails, for example because no app can handle the URL, the error
                   // is only logged.
                   builder.setPositiveButton(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_confirm"), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int which) {
                           if (callback != null) {
                               callback.onCompleted(ncResult);
                           }

                           if (!TextUtils.isEmpty(landingUrl)) {
                               try {
                                   Intent i = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse(landingUrl));
                                   activity.startActivity(i);
                               } catch (Exception e) {
                                   LogUtils.e(TAG, "showMaintenanceInfo landingUrl Exception", e);
                               }
                           } else {
                               dialog.dismiss();
                           }
                       }
                   });

               } else {
                   // Replaces the server text with local resource strings. The callback waits
                   // until confirm and then receives a rebuilt error carrying
                   // ERR_NOT_EXISTED_VERSION.
                   if (ncResult.getError().optInt("error") == ERR_NOT_EXISTED_VERSION) {
                       title = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_maintenance");
                       message = ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_maintenance_not_found");

                       builder.setPositiveButton(ResourceUtils.getString(NcPlatformSdk.getApplicationContext(), "ncmop_common_confirm"), new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int which) {
                               dialog.dismiss();

                               if (callback != null) {
                                   NcResult errorResult = NcResultBuilder.buildError(meta.getApiDomain(), ERR_NOT_EXISTED_VERSION, "ERR_NOT_EXISTED_VERSION");
                                   callback.onCompleted(errorResult);
                               }
                           }
                       });

                   } else {
                       // Any other error is rebuilt from its error code and message and returned
                       // without showing a dialog.
                       if (callback != null) {
                           NcResult errorResult = NcResultBuilder.buildError(meta.getApiDomain(), ncResult.getError().optInt("error"), ncResult.getError().optString("message"));
                           callback.onCompleted(errorResult);
                       }

                       return;
                   }
               }

               // title stays null only for a success status outside 2 to 4. message is always set
               // on the paths that reach here, but it can be an empty string when the server sent
               // none.
               if (title != null) {
                   builder.setTitle(title);
               }

               if (message != null) {
                   builder.setMessage(message);
               }

               // Reached only for success statuses other than 1 and for the not-existed-version
               // error. The callback then fires from a button press, not from this method.
               builder.show();
           }
       }, meta);
    }
}
