package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.sybenex.android.mop.internal.EmulatorDetector;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.RequestPermissionFragment;
import com.sybenex.android.mop.internal.WebViewReceiverHandler;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * The type Nc platform sdk.
 */
public class NcPlatformSdk {

    /**
     * The constant TAG.
     */
    private static final String TAG = NcPlatformSdk.class.getSimpleName();

    private static Context mContext = null;

    private static Boolean mInitialized = false;

    /**
     * 게임의 app id입니다.
     */
    private static String mAppId;

    /**
     * 게임의 app signature입니다.
     */
    private static String mAppSignature;

    /**
     * 게임의 app version입니다.
     */
    private static String mAppVersion;

    private static String mStore = "google"; // 공급사 구분
    private static Map<String, Object> mStoreExtraData; // 공급사마다 필요한 데이터를 담기 위한 Map
    /**
     * Matching is exact and case-sensitive on "language_COUNTRY". "ko", "ko-KR" and "ko_kr" are
     * not in the list and fall back to "en_US". Arrays.asList gives a fixed-size list, so entries
     * can be replaced but not added.
     */
    private static List<String> supportedLanguageList = Arrays.asList("en_US", "ja_JP", "ko_KR", "zh_CN", "zh_TW", "ru_RU", "id_ID", "th_TH", "tr_TR", "it_IT", "de_DE", "es_ES", "pt_PT");

    /**
     * Flag to force an error result on pay completion in debug builds.
     *
     * <p>Use NcPlatformSdk#setForceErrorPayComplete(boolean) to change this value.
     */
    private static boolean FORCE_ERROR_PAY_COMPLETE = false;

    /**
     * 디버깅 목적으로만 구현해주시면 됩니다.
     */
    static boolean isForceErrorPayComplete() {
        // Three gates apply: not initialized, no context, or not a debug build. Each one returns
        // false even when the flag was set, so the flag alone never changes pay results.
        if (!mInitialized || mContext == null) {
            return false;
        }

        if (!NcDeviceUtils.isDebugMode(mContext)) {
            return false;
        }

        return FORCE_ERROR_PAY_COMPLETE;
    }

    /**
     * 디버깅 목적으로만 사용해주세요. 디버그 모드에서만 적용됩니다.
     *
     * @param isForceErrorPayComplete the is force error pay complete
     */
    public static void setForceErrorPayComplete(boolean isForceErrorPayComplete) {
        // The flag is stored in any build. Only isForceErrorPayComplete() applies the debug-mode
        // gate.
        FORCE_ERROR_PAY_COMPLETE = isForceErrorPayComplete;
        // The flag is already assigned above, so an exception from the log line is logged and
        // ignored and does not undo the setting.
        try {
            LogUtils.force(TAG, "setForceErrorPayComplete[forceErrorPayComplete=%s, isDebugMode=%s]", isForceErrorPayComplete, NcDeviceUtils.isDebugMode(mContext));
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  Api
    //      callApi
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 플랫폼 API를 호출합니다.
     *
     * @param httpMethod HTTP 메서드
     * @param path       API 경로
     * @param body       요청 본문
     * @param callback   {@link NcCallback}. 처리 결과가 {@link NcResult} 형태로 리턴됨.
     */
    public static void callApi(String httpMethod, String path, JSONObject body, NcCallback callback) {
        callApi(httpMethod, path, body, callback, null);
    }

    /**
     * 플랫폼 API를 호출합니다.
     *
     * @param httpMethod HTTP 메서드
     * @param path       API 경로
     * @param body       요청 본문
     * @param callback   {@link NcCallback}. 처리 결과가 {@link NcResult} 형태로 리턴됨.
     * @param metaData   개별 Api Log 옵션입니다.
     */
    public static void callApi(String httpMethod, String path, JSONObject body, NcCallback callback, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "callApi", NcDomain.NcPlatformSdk_CallApi);
        NcCallback wrapCallback = ApiLogHelper.wrap(callback, matedata);
        Validate validate = new Validate(wrapCallback, matedata);
        validate.setLog("httpMethod=%s, path=%s, body=%s", httpMethod, path, body);
        validate.addValidator(new NotEmptyValidator("httpMethod", httpMethod));
        validate.addValidator(new NotEmptyValidator("path", path));
        if (!validate.isValid()) {
            return;
        }

        // Only non-empty httpMethod and path reach the manager. body is not validated and may be
        // null.
        PlatformSdkManager.get().callApi(httpMethod, path, body, wrapCallback, matedata);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  Android
    //      checkRuntimePermission
    //      checkRuntimePermissions
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 안드로이드에서 Runtime Permission을 체크 할 때 호출합니다. API 23 이상에서는 호출된 권한의 사용 여부를 판단하여 권한을 사용하지 않으면 사용자에게 권한을 요청합니다. 사용자가 권한을 체크하면 권한의 요청 결과를
     * 반환합니다. <p> Android에서는 targetSDK 22 이하일 때, 사용자에게 권한을 요청하지 않음
     *
     * @param activity   {@link NcResult} 리턴값을 받을 {@link Activity} 객체.
     * @param permission 요청할 권한 문자열.
     * @param callback   {@link NcCallback}. 권한 처리 결과가 {@link NcResult} 형태로 리턴됨.
     * @see "#checkRuntimePermissions"
     */
    public static void checkRuntimePermission(Activity activity, String permission, NcCallback callback) {
        checkRuntimePermission(activity, permission, callback, null);
    }

    /**
     * 안드로이드에서 Runtime Permission을 체크 할 때 호출합니다. API 23 이상에서는 호출된 권한의 사용 여부를 판단하여 권한을 사용하지 않으면 사용자에게 권한을 요청합니다. 사용자가 권한을 체크하면 권한의 요청 결과를
     * 반환합니다. <p> Android에서는 targetSDK 22 이하일 때, 사용자에게 권한을 요청하지 않음
     *
     * @param activity   {@link NcResult} 리턴값을 받을 {@link Activity} 객체.
     * @param permission 요청할 권한 문자열.
     * @param callback   {@link NcCallback}. 권한 처리 결과가 {@link NcResult} 형태로 리턴됨.
     * @param metaData 개별 Api Log 옵션입니다.
     * @see "#checkRuntimePermissions"
     */
    public static void checkRuntimePermission(Activity activity, String permission, NcCallback callback, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "checkRuntimePermissions", NcDomain.NcPlatformSdk_CheckRuntimePermission);
        // A single permission is wrapped in a one-element array and passed on with this method's
        // own domain set in the metadata.
        String[] permissions = new String[1];
        permissions[0] = permission;
        checkRuntimePermissions(activity, permissions, callback, matedata);
    }

    /**
     * 안드로이드에서 Runtime Permission을 체크 할 때 호출합니다. API 23 이상에서는 호출된 권한의 사용 여부를 판단하여 권한을 사용하지 않으면 사용자에게 권한을 요청합니다. 사용자가 권한을 체크하면 권한의 요청 결과를
     * 반환합니다. <p> Android에서는 targetSDK 22 이하일 때, 사용자에게 권한을 요청하지 않음
     *
     * @param activity    {@link NcResult} 리턴값을 받을 {@link Activity} 객체.
     * @param permissions 요청할 권한 목록 문자열 배열.
     * @param callback    {@link NcCallback}. 권한 처리 결과가 {@link NcResult} 형태로 리턴됨.
     */
    public static void checkRuntimePermissions(Activity activity, String[] permissions, NcCallback callback) {
        checkRuntimePermissions(activity, permissions, callback, null);
    }

    /**
     * 안드로이드에서 Runtime Permission을 체크 할 때 호출합니다. API 23 이상에서는 호출된 권한의 사용 여부를 판단하여 권한을 사용하지 않으면 사용자에게 권한을 요청합니다. 사용자가 권한을 체크하면 권한의 요청 결과를
     * 반환합니다.
     *
     * @param activity    {@link NcResult} 리턴값을 받을 {@link Activity} 객체.
     * @param permissions 요청할 권한 목록 문자열 배열.
     * @param callback    {@link NcCallback}. 권한 처리 결과가 {@link NcResult} 형태로 리턴됨.
     * @param metaData 개별 Api Log 옵션입니다.
     */
    public static void checkRuntimePermissions(Activity activity, String[] permissions, NcCallback callback, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "checkRuntimePermissions", NcDomain.NcPlatformSdk_CheckRuntimePermissions);
        NcCallback wrapCallback = ApiLogHelper.wrap(callback, matedata);
        Validate validate = new Validate(wrapCallback, matedata, false);

        if (permissions != null) {
            validate.setLog("permissions=%s", Arrays.toString(permissions));
        } else {
            validate.setLog("permissions=null");
        }

        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // 마시멜로 미만 버전이면 권한 요청 없이 성공 처리
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || NcDeviceUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M) {
            if (wrapCallback != null) {
                wrapCallback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
            }
            return;
        }

        // 마시멜로 이상, 권한이 있는지 확인
        try {
            // The loop does not stop at the first denied permission. Any single denied entry sends
            // the whole array, including already granted entries, to the request below.
            boolean isAllGranted = true;
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
            // 마시멜로 이상, 모든 권한이 허용되어 있으면 바로 성공을 리턴함.
            if (isAllGranted) {
                if (wrapCallback != null) {
                    wrapCallback.onCompleted(RequestPermissionFragment.buildSuccessAllGrantedPermission(permissions));
                }
                return;
            }
        }
        // 하위 버전의 경우 nosuchmethod exception 방어로직임.
        catch (NoSuchMethodError e) {
            if (wrapCallback != null) {
                wrapCallback.onCompleted(RequestPermissionFragment.buildSuccessLowerApi23());
            }
            return;
        }

        // 사용자에게 명시적으로 권한 요청하기.
        try {
            // IllegalArgumentException maps to INVALID_PERMISSION and any other exception maps to
            // UNKNOWN. Every completion path in this method checks the callback for null first.
            requestPermission(activity, permissions, wrapCallback);
        } catch (IllegalArgumentException e) {
            if (wrapCallback != null) {
                wrapCallback.onCompleted(NcResultBuilder.buildError(matedata.getApiDomain(), NcError.Error.INVALID_PERMISSION));
            }
        } catch (Exception e) {
            if (wrapCallback != null) {
                wrapCallback.onCompleted(NcResultBuilder.buildError(matedata.getApiDomain(), NcError.Error.UNKNOWN));
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  General
    //      getAppId
    //      getAppSignature
    //      getSdkVersion
    //      getAppVersion
    //      getEnvironment
    //      updateAppVersion
    //      getApplicationContext
    //      setEnvironment
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@link #initialize(Context, String, String, String)}을 통해 입력된 {@link #mAppId}를 반환합니다.
     */
    public static String getAppId() {
        return getAppId(null);
    }

    /**
     * {@link #initialize(Context, String, String, String)}을 통해 입력된 {@link #mAppId}를 반환합니다.
     */
    public static String getAppId(MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "getAppId", NcDomain.NcPlatformSdk_GetAppId);
        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        String result = getAppIdInternal();
        LogUtils.d(TAG, "getAppId[appVersion=%s]", result);
        ApiLogManager.get().end(result, matedata);
        return result;
    }

    public static String getAppIdInternal() {
        return mAppId;
    }

    /**
     * {@link #initialize(Context, String, String, String)}을 통해 입력된 {@link #mAppSignature}를 반환합니다.
     */
    public static String getAppSignature() {
        return getAppSignature(null);
    }

    /**
     * {@link #initialize(Context, String, String, String)}을 통해 입력된 {@link #mAppSignature}를 반환합니다.
     */
    public static String getAppSignature(MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "getAppSignature", NcDomain.NcPlatformSdk_GetAppSignature);
        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        // Internal accessors like this one skip validation and API logging and return null before
        // initialize.
        String result = getAppSignatureInternal();
        // 서명 값 자체는 로그에 남기지 않음
        LogUtils.d(TAG, "getAppSignature[hasAppSignature=%b]", !TextUtils.isEmpty(result));
        ApiLogManager.get().end(result, matedata);
        return result;
    }

    public static String getAppSignatureInternal() {
        return mAppSignature;
    }

    /**
     * 게임앱 버전을 반환합니다. 이 메서드는 {@link #initialize(Context, String, String, String)}에 입력된 값을 반환합니다. {@link #updateAppVersion(String)}적용 후에는 해당 값을
     * 반환합니다. 둘 다 적용되지 않았을 경우 {@link NcDeviceUtils#getAppVersionName(Context)}을 사용합니다.
     *
     * @return 게임 앱의 버전.
     */
    public static String getAppVersion() {
        return getAppVersion(null);
    }

    /**
     * 게임앱 버전을 반환합니다. 이 메서드는 {@link #initialize(Context, String, String, String)}에 입력된 값을 반환합니다. {@link #updateAppVersion(String)}적용 후에는 해당 값을
     * 반환합니다. 둘 다 적용되지 않았을 경우 {@link NcDeviceUtils#getAppVersionName(Context)}을 사용합니다.
     *
     * @param metaData the meta data
     * @return 게임 앱의 버전.
     */
    public static String getAppVersion(MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "getAppVersion", NcDomain.NcPlatformSdk_GetAppVersion);
        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        String result = getAppVersionInternal();
        LogUtils.d(TAG, "getAppVersion[appVersion=%s]", result);
        ApiLogManager.get().end(result, matedata);
        return result;
    }

    /**
     * The order is mAppVersion set by updateAppVersion in this process, then the stored
     * preference, then the package versionName. Without a context the result is null.
     */
    public static String getAppVersionInternal() {
        String appVersion = null;
        if (!hasContext()) {
            LogUtils.w(TAG, "getAppVersion Error : Context is not initialized");
        } else {
            if (!TextUtils.isEmpty(mAppVersion)) {
                appVersion = mAppVersion;
            } else {
                final String updatedAppVersion = NcPreference.getAppVersion();
                if (TextUtils.isEmpty(updatedAppVersion)) {
                    appVersion = NcDeviceUtils.getAppVersionName(mContext);
                } else {
                    appVersion = updatedAppVersion;
                }
            }
        }

        return appVersion;
    }

    /**
     * 게임앱의 {@link Context} 를 반환합니다. {@link #setApplicationContext(Context)} 호출 후에는 해당 context를 반환합니다.
     *
     * @return 게임앱의 {@link Context}.
     */
    public static Context getApplicationContext() {
        return mContext;
    }

    /**
     * country code
     *
     * @return String
     */
    public static String getCountryCode(){
        return getCountryCode(null);
    }

    /**
     * country code
     *
     * @param metaData the meta data
     * @return String
     */
    public static String getCountryCode(MetaData metaData) {
        String requestCountryCode = null;
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "getCountryCode", NcDomain.NcPlatformSdk_GetCountryCode);
        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        // The API log is ended only when a context exists. Without a context the method returns
        // null after a warning.
        if(!hasContext()) {
            LogUtils.w(TAG, "getCountryCode Error : Context is not initialized");
        } else {
            requestCountryCode = getCountryCodeInternal();
            LogUtils.d(TAG, "getCountryCode[countryCode=%s]", requestCountryCode);
            ApiLogManager.get().end(requestCountryCode, matedata);
        }

        return requestCountryCode;
    }

    public static String getCountryCodeInternal() {
        String requestCountryCode = null;
        if(!hasContext()) {
            LogUtils.w(TAG, "getCountryCode Error : Context is not initialized");
        } else {
            // The cached preference is used first. Because only non-empty codes are stored, a
            // failed lookup is retried on the next call instead of being cached.
            requestCountryCode = NcPreference.getCountryCode();
            if(TextUtils.isEmpty(requestCountryCode)) {
                requestCountryCode = refreshCountryCodeInternal();
            }
            LogUtils.d(TAG, "getCountryCode{countryCode=%s}", requestCountryCode);
        }
        return requestCountryCode;
    }

    /**
     * country code
     *
     * @return String
     */
    public static String refreshCountryCode(){
        return refreshCountryCode(null);
    }

    /**
     * country code
     *
     * @param metaData the meta data
     * @return String
     */
    public static String refreshCountryCode(MetaData metaData) {
        String requestCountryCode = null;
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "refreshCountryCode", NcDomain.NcPlatformSdk_RefreshCountryCode);
        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        if(!hasContext()) {
            LogUtils.w(TAG, "refreshCountryCode Error : Context is not initialized");
        } else {
            requestCountryCode = refreshCountryCodeInternal();
            LogUtils.d(TAG, "refreshCountryCode[refreshCountryCode=%s]", requestCountryCode);
            ApiLogManager.get().end(requestCountryCode, matedata);
        }
        return requestCountryCode;
    }

    public static String refreshCountryCodeInternal() {
        String countryCode = null;
        if(!hasContext()) {
            LogUtils.w(TAG, "refreshCountryCode Error : Context is not initialized");
        } else {
            // Any exception from the lookup is logged and swallowed, and the caller then gets
            // null.
            try {
                Context context = getApplicationContext();
                countryCode = Utils.getCountryCode(context);
                if (!TextUtils.isEmpty(countryCode)) {
                    NcPreference.putCountryCode(countryCode);
                }
            } catch(final Exception e) {
                LogUtils.e(TAG, "refreshCountryCode Exception : ", e);
            }
            LogUtils.d(TAG, "refreshCountryCode{countryCode=%s}", countryCode);
        }
        return countryCode;
    }

    /**
     * 현재 언어설정을 반환합니다.
     *
     * @return language code
     */
    public static String getLanguageCode(){
        return getLanguageCode(null);
    }

    /**
     * 현재 언어설정을 반환합니다.
     *
     * @param metaData the meta data
     * @return language code
     */
    public static String getLanguageCode(MetaData metaData) {
        String requestLanguageCode = null;
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "getLanguageCode", NcDomain.NcPlatformSdk_GetLanguageCode);

        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        if(!hasContext()) {
            LogUtils.w(TAG, "getLanguageCode Error : Context is not initialized");
        } else {
            requestLanguageCode = getLanguageCodeInternal();
            LogUtils.d(TAG, "getLanguageCode[languageCode=%s]", requestLanguageCode);
            ApiLogManager.get().end(requestLanguageCode, matedata);
        }

        return requestLanguageCode;
    }

    public static String getLanguageCodeInternal() {
        String requestLanguageCode = null;
        if(!hasContext()) {
            LogUtils.w(TAG, "getLanguageCode Error : Context is not initialized");
        } else {
            requestLanguageCode = NcPreference.getLanguageCode();
            if(TextUtils.isEmpty(requestLanguageCode)) {
                // The "en_US" fallback is returned but not stored, so the preference stays empty
                // until setLanguageCode is called.
                requestLanguageCode = "en_US";
            }
            LogUtils.d(TAG, "getLanguageCode{languageCode=%s}", requestLanguageCode);
        }
        return requestLanguageCode;
    }

    /**
     * SDK 버전을 반환합니다.
     *
     * @return the sdk version
     */
    public static String getSdkVersion() {
        return getSdkVersion(null);
    }

    /**
     * SDK 버전을 반환합니다.
     *
     * @param metaData the meta data
     * @return the sdk version
     */
    public static String getSdkVersion(MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "getSdkVersion", NcDomain.NcPlatformSdk_GetSdkVersion);
        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        String result = getSdkVersionInternal();
        LogUtils.d(TAG, "getSdkVersion[sdkVersion=%s]", result);
        ApiLogManager.get().end(result, matedata);
        return result;
    }

    /**
     * The value is constant and does not depend on initialization, so initialize() can log it
     * before any field is set.
     */
    public static String getSdkVersionInternal() {
        return "2.4.1";
    }

    /**
     * 앱 설정 환경(Environment)정보를 반환합니다. 앱의 설정정보를 관리하는 {@code Map<String, String>}정보를 반환합니다.
     *
     * @return Environment 에 대한 Map 객체
     * @see "#setEnvironment(Map)"
     */
    public static Map<String, String> getEnvironment() {
        return getEnvironment(null);
    }

    /**
     * 앱 설정 환경(Environment)정보를 반환합니다. 앱의 설정정보를 관리하는 {@code Map<String, String>}정보를 반환합니다.
     *
     * @param metaData the meta data
     * @return Environment 에 대한 Map 객체
     * @see "#setEnvironment(Map)"
     */
    public static Map<String, String> getEnvironment(MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "getEnvironment", NcDomain.NcPlatformSdk_GetEnvironment);
        Validate validate = new Validate(matedata, false);
        if (!validate.isValid()) {
            return null;
        }

        Map<String, String> result = NcEnvironment.get().getEnvironment();
        LogUtils.d(TAG, "getEnvironment[environment=%s]", result);
        ApiLogManager.get().end(result, matedata);
        return result;
    }

    /**
     * 필요 시 {@link Context} 를 업데이트 합니다. 이 메서드는 {@link Context}의 Application Context를 {@link #mContext}에 업데이트 시킵니다. SDK는 게임앱의 {@link Context}가 필요한 다양한
     * 작업에서 {@link #mContext} 의 값을 사용합니다.
     *
     * @param context 업데이트할 {@link #mContext}.
     */
    public static void setApplicationContext(Context context) {
        setApplicationContext(context, null);
    }

    /**
     * 필요 시 {@link Context} 를 업데이트 합니다. 이 메서드는 {@link Context}의 Application Context를 {@link #mContext}에 업데이트 시킵니다. SDK는 게임앱의 {@link Context}가 필요한 다양한
     * 작업에서 {@link #mContext} 의 값을 사용합니다.
     *
     * @param context  업데이트할 {@link #mContext}.
     * @param metaData the meta data
     */
    public static void setApplicationContext(Context context, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "setApplicationContext", NcDomain.NcPlatformSdk_SetApplicationContext);
        Validate validate = new Validate(matedata, false);
        validate.addValidator(new NotNullValidator("context", context));
        if (!validate.isValid()) {
            return;
        }

        setApplicationContextInternal(context);
        ApiLogManager.get().end(matedata);
    }

    /**
     * NC Platform에서 필요하게될 {@code context}를 설정합니다.
     *
     * @param context 설정되는 {@code context}
     */
    public static void setApplicationContextInternal(Context context) {
        // Only the application context is kept, so an Activity passed in is not retained. A null
        // argument throws NullPointerException here because this method does not validate it.
        mContext = context.getApplicationContext();
    }

    /**
     * 로그출력을 ON/OFF하는 함수입니다. {@code
     * true}로 설정하면 로그를 화면에 표시가 가능하며, {@code false}일 경우 표시가 안됩니다.
     *
     * @param isShow Logcat 출력 여부
     */
    public static void setEnableLog(boolean isShow) {
        setEnableLog(isShow, null);
    }

    /**
     * 로그출력을 ON/OFF하는 함수입니다. {@code
     * true}로 설정하면 로그를 화면에 표시가 가능하며, {@code false}일 경우 표시가 안됩니다.
     *
     * @param isShow   Logcat 출력 여부
     * @param metaData the meta data
     */
    public static void setEnableLog(boolean isShow, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "setEnableLog", NcDomain.NcPlatformSdk_SetEnableLog);
        Validate validate = new Validate(matedata, false);
        validate.setLog("isShow=%b", isShow);
        if (!validate.isValid()) {
            return;
        }

        NcEnvironment.get().setEnableLog(isShow);
        ApiLogManager.get().end(matedata);
    }

    /**
     * 로그 MAP 출력을 ON/OFF하는 함수입니다.
     * {@code true}로 설정하면 로그를 화면에 표시가 가능하며, {@code false}일 경우 표시가 안됩니다.
     *
     * @param isShow Map Logcat 출력 여부
     */
    public static void setEnableMapLog(boolean isShow) {
        setEnableMapLog(isShow, null);
    }

    /**
     * 로그 MAP 출력을 ON/OFF하는 함수입니다.
     * {@code true}로 설정하면 로그를 화면에 표시가 가능하며, {@code false}일 경우 표시가 안됩니다.
     *
     * @param isShow   Map Logcat 출력 여부
     * @param metaData the meta data
     */
    public static void setEnableMapLog(boolean isShow, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "setEnableMapLog", NcDomain.NcPlatformSdk_SetEnableMapLog);
        Validate validate = new Validate(matedata, false);
        validate.setLog("setEnableMapLog=%b", isShow);
        if (!validate.isValid()) {
            return;
        }

        NcEnvironment.get().setEnableMapLog(isShow);
        ApiLogManager.get().end(matedata);
    }

    /**
     * 앱 설정 환경(Environment)정보를 변경합니다. 앱의 설정정보를 관리하는 {@code Map<String, String>}정보를 설정 변경합니다.
     *
     * @param environment 설정하려는 Environment 에 대한 Map 객체
     * @return 성공 여부
     * @see "#getEnvironment()"
     */
    public static boolean setEnvironment(Map<String, String> environment) {
        return setEnvironment(environment, null);
    }

    /**
     * 앱 설정 환경(Environment)정보를 설정합니다. 앱의 설정정보를 관리하는 {@code Map<String, String>}정보를 변경합니다.
     *
     * @param environment 설정하려는 Environment 에 대한 Map 객체
     * @param metaData    the meta data
     * @return 성공 여부
     * @see "#getEnvironment()"
     */
    public static boolean setEnvironment(Map<String, String> environment, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "setEnvironment", NcDomain.NcPlatformSdk_SetEnvironment);
        Validate validate = new Validate(matedata, false);

        if (environment != null) {
            validate.setLog("environment=%s", environment.toString());
        } else {
            validate.setLog("environment=null");
        }

        if (!validate.isValid()) {
            return false;
        }

        // A null map is not rejected here. It is passed on, and the returned flag comes from
        // NcEnvironment.
        boolean result = NcEnvironment.get().setEnvironment(environment);
        LogUtils.d(TAG, "setEnvironment[isSuccess=%b]", result);
        ApiLogManager.get().end(result, matedata);
        return result;
    }

    /**
     * 게임앱 버전을 저장합니다. {@link #initialize(Context, String, String, String)} 적용 후게임앱 버전을 변경 할 수 있습니다.
     *
     * @param appVersion 업데이트 된 게임의 {@link String} 버전.
     */
    public static void updateAppVersion(String appVersion) {
        updateAppVersion(appVersion, null);
    }

    /**
     * 게임앱 버전을 저장합니다. {@link #initialize(Context, String, String, String)} 적용 후게임앱 버전을 변경 할 수 있습니다.
     *
     * @param appVersion 업데이트 된 게임의 {@link String} 버전.
     * @param metaData   the meta data
     */
    public static void updateAppVersion(String appVersion, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "updateAppVersion", NcDomain.NcPlatformSdk_UpdateAppVersion);
        Validate validate = new Validate(matedata, false);
        validate.setLog("appVersion=%s", appVersion);

        if (!validate.isValid()) {
            return;
        }

        // Without a context neither mAppVersion nor the preference changes, and the API log is not
        // ended.
        if (!hasContext()) {
            LogUtils.w(TAG, "updateAppVersion Error : Context is not initialized");
        } else {
            // Both the in-memory value and the preference are written. The in-memory value takes
            // precedence for the rest of the process, and the preference lets the version survive
            // a restart.
            mAppVersion = appVersion;
            updateAppVersionInternal(appVersion);
            ApiLogManager.get().end(matedata);
        }
    }

    /**
     * Update app version internal.
     *
     * @param appVersion the app version
     */
    public static void updateAppVersionInternal(String appVersion) {
        NcPreference.putAppVersion(appVersion);
    }

    /**
     * 표시 언어를 갱신한다.
     *
     * 디바이스 언어를 따라가는 인터페이스와는 다르게
     * 수동으로 설정된 언어를 지정한다.
     * 지원하지 않는 언어 코드는 en_US로 처리된다.
     *
     * @param languageCode the language code
     * @param metaData   the meta data
     */
    public static void setLanguageCode(String languageCode, MetaData metaData) {
        final MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "setLanguageCode", NcDomain.NcPlatformSdk_SetLanguageCode);
        final Validate validate = new Validate(matedata, false);
        validate.setLog("languageCode=%s", languageCode);

        if (!validate.isValid()) {
            return;
        }
        setLanguageCodeInternal(languageCode);
        ApiLogManager.get().end(matedata);
    }

    /**
     * 표시 언어를 갱신한다.
     *
     * 디바이스 언어를 따라가는 인터페이스와는 다르게
     * 수동으로 설정된 언어를 지정한다.
     * 지원하지 않는 언어 코드는 en_US로 처리된다.
     *
     * @param languageCode the language code
     */
    public static void setLanguageCode(String languageCode) {
        setLanguageCode(languageCode, null);
    }

    /**
     * 원하는 언어 설정 값으로 Locale을 변경한다.
     *
     * @param languageCode the language code
     */
    private static void setLanguageCodeInternal(String languageCode) {

        if(getApplicationContext() == null) {
            LogUtils.w(TAG, "setLanguageCodeInternal Error : Context is not initialized");
        } else {
            try {
                String currentLanguageCode = languageCode;

                // Unsupported codes, including null, are stored as "en_US". This keeps every
                // stored language code inside supportedLanguageList.
                if (!supportedLanguageList.contains(languageCode)) {
                    currentLanguageCode = "en_US";
                }

                // The preference is written before the locale change. If the resource update below
                // throws, the stored code and the active locale differ until the next initialize.
                NcPreference.putLanguageCode(currentLanguageCode);

                Context objContext = getApplicationContext();

                final Resources resources = objContext.getResources();
                final DisplayMetrics dm = resources.getDisplayMetrics();
                final Configuration conf = resources.getConfiguration();

                Locale languageLocale = getLocaleFromSupportedLanguage(currentLanguageCode);

                // This changes the configuration of the application context's resources.
                // Activities already created keep the resources they were inflated with.
                conf.locale = languageLocale;
                resources.updateConfiguration(conf, dm);
                LogUtils.d(TAG, "setLanguageCodeInternal locale : " + conf.locale);
            } catch (Exception e) {
                LogUtils.e(TAG, "setLanguageCodeInternal Exception : " + e.toString());
            }
        }
    }

    /**
     * 지원하는 언어셋에서 국가 코드에 해당하는 Locale을 찾아 리턴한다.
     *
     * @param languageCode the language code
     * @return 입력된 languageCode에 매칭하는지원 Locale
     */
    private static Locale getLocaleFromSupportedLanguage(String languageCode) {
        Locale languageLocale;
        if (!supportedLanguageList.contains(languageCode)) {
            // Codes outside the list get Locale.ENGLISH. setLanguageCodeInternal already
            // normalizes them to "en_US" before calling this.
            languageLocale = Locale.ENGLISH;
        } else {
            // Chinese keeps its region because simplified and traditional differ by region. For
            // every other code only the first two letters are used, so "pt_PT" becomes
            // Locale("pt", "") and the region is dropped.
            if (TextUtils.equals(languageCode, "zh_CN"))
                languageLocale =  Locale.SIMPLIFIED_CHINESE;
            else if (TextUtils.equals(languageCode, "zh_TW"))
                languageLocale =  Locale.TRADITIONAL_CHINESE;
            else
                languageLocale = new Locale(languageCode.substring(0, 2), "");
        }

        return languageLocale;
    }

    /**
     * {@link Context} 값이 초기화 됬는지 아닌지  판단합니다.
     *
     * @return 초기화 된 경우 true / else false
     */
    private static boolean hasContext() {
        // Only the context is checked, not mInitialized. After setApplicationContext alone, the
        // getters below already work, and getAppVersion then falls back to the preference or the
        // package version.
        if (mContext == null) {
            return false;
        } else {
            return true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  Initialize
    //      initialize
    //      isInitialized
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * sdk를 초기화 하는 함수입니다. NC Platform을 사용하려면 게임의 {@code appId} 와 {@code appSignature} 값이 필요합니다.
     *
     * @param mContextArg       NC Platform과 관련된 모든 작업을 수행하기 위해 필요한 {@link Context}.
     * @param mAppIdArg         게임의 {@code appId}.
     * @param mAppSignatureArg  게임의 {@code appSignature}.
     * @param mAppVersionArg    게임의 버전.
     */
    public static synchronized void initialize(Context mContextArg, String mAppIdArg, String mAppSignatureArg, String mAppVersionArg) {
        initialize(mContextArg, mAppIdArg, mAppSignatureArg, mAppVersionArg, null);
    }

    /**
     * sdk를 초기화 하는 함수입니다. NC Platform을 사용하려면 게임의 {@code appId} 와 {@code appSignature} 값이 필요합니다.
     *
     * @param mContextArg       NC Platform과 관련된 모든 작업을 수행하기 위해 필요한 {@link Context}.
     * @param mAppIdArg         게임의 {@code appId}.
     * @param mAppSignatureArg  게임의 {@code appSignature}.
     * @param mAppVersionArg    게임의 버전.
     * @param metaData the meta data
     */
    public static synchronized void initialize(Context mContextArg, String mAppIdArg, String mAppSignatureArg, String mAppVersionArg, MetaData metaData) {
        // The context is stored before validation and logging so that getAppVersionInternal() in
        // the log line below already has a context. It reads the stored or package version here,
        // not mAppVersionArg.
        mContext = mContextArg.getApplicationContext();
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "initialize", NcDomain.NcPlatformSdk_Initialize);
        Validate validate = new Validate(matedata, false);
        validate.setLog("appId=%s, appVersion=%s, sdkVersion=%s", mAppIdArg, getAppVersionInternal(), getSdkVersionInternal());
        if (!validate.isValid()) {
            return;
        }

        // These checks throw rather than reporting through a callback. They run before any field
        // below is assigned, so a rejected call leaves mAppId, mAppSignature and the stored
        // version as they were. mContext has already been replaced above.
        notNull(mContextArg, "context");
        notNullOrEmpty(mAppIdArg, "appId");
        notNullOrEmpty(mAppSignatureArg, "appSignature");
        notNullOrEmpty(mAppVersionArg, "appVersion");

        mAppId = mAppIdArg;
        // PEM 헤더/푸터와 줄바꿈을 제거한 키 본문만 저장
        mAppSignature = mAppSignatureArg.replaceAll("(-+BEGIN PRIVATE KEY-+\\r?\\n|-+END PRIVATE KEY-+\\r?\\n?|\\r?\\n)", "");

        // The initial version goes only to the preference, not to mAppVersion.
        // getAppVersionInternal() returns it unless updateAppVersion has set mAppVersion in this
        // process.
        updateAppVersionInternal(mAppVersionArg);
        // Detection runs on mContext, so it has to follow the assignment at the top of this
        // method. The preference is written only when a type is detected, so a value from an
        // earlier run is not cleared.
        updateAndroidCheckEmulator();

        LogUtils.force(TAG, "initialize[appId=%s, appVersion=%s, sdkVersion=%s]", mAppId, getAppVersionInternal(), getSdkVersionInternal());
        // The flag is set before the language is applied and before the API log ends.
        // isForceErrorPayComplete() returns false until this line runs.
        mInitialized = true;
        // This re-applies the stored language, or "en_US" when none is stored, to the application
        // resources on every initialize, so a manual choice survives restarts.
        setLanguageCodeInternal(getLanguageCodeInternal());
        ApiLogManager.get().end(matedata);
    }

    /**
     * Update android check emulator.
     */
    private static void updateAndroidCheckEmulator() {
        LogUtils.d(TAG, "updateAndroidCheckEmulator");
        EmulatorDetector.EmulatorType result = EmulatorDetector.get(mContext).detect();
        if (result != null) {
            LogUtils.d(TAG, "device emulator name : %s", result.getEmulatorName());
            NcPreference.putAndroidEmulatorName(result.getEmulatorName());
        }
    }

    /**
     * sdk 초기화가 완료되었는지 확인하기위한 API함수입니다.
     *
     * @return the boolean
     */
    public static synchronized boolean isInitialized() {
        // This method shares the class lock with initialize(), so a caller waits until a running
        // initialize() returns.
        return mInitialized;
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  UI & App Flow
    //      setOnWebViewEventListener
    //      showAgreement
    //      openWebView
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * {@link NcWebViewFragment}에서 발생한 이벤트를 받을 수 있도록 {@link OnWebViewEventListener}를 등록합니다.
     *
     * @param onWebViewEventListener 이벤트를 받을 리스너
     */
    public static void setOnWebViewEventListener(final OnWebViewEventListener onWebViewEventListener) {
        setOnWebViewEventListener(onWebViewEventListener, null);
    }

    /**
     * {@link NcWebViewFragment}에서 발생한 이벤트를 받을 수 있도록 {@link OnWebViewEventListener}를 등록합니다.
     *
     * @param onWebViewEventListener 이벤트를 받을 리스너
     * @param metaData the meta data
     */
    public static void setOnWebViewEventListener(final OnWebViewEventListener onWebViewEventListener, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "setOnWebViewEventListener", NcDomain.NcPlatformSdk_SetOnWebViewEventListener);
        Validate validate = new Validate(matedata, false);
        validate.addValidator(new NotNullValidator("onWebViewEventListener", onWebViewEventListener));

        if (!validate.isValid()) {
            return;
        }

        WebViewReceiverHandler.setWebViewEventListener(onWebViewEventListener);
    }

    /**
     * 이용 약관 화면을 표시합니다.
     *
     * @param activity      호출되는 액티비티를 넣어 주면 된다.
     * @param displayType   약관 표시 타입
     * @param params        추가 파라미터
     * @param callback      .onCompleted(NcResult)
     */
    public static void showAgreement(final Activity activity, final int displayType, final Map<String, String> params, final NcCallback callback) {
        showAgreement(activity, displayType, params, callback, null);
    }

    /**
     * 이용 약관 화면을 표시합니다.
     *
     * @param activity      호출되는 액티비티를 넣어 주면 된다.
     * @param displayType   약관 표시 타입
     * @param params        추가 파라미터
     * @param callback      .onCompleted(NcResult)
     * @param metaData the meta data
     */
    public static void showAgreement(final Activity activity, final int displayType, final Map<String, String> params, final NcCallback callback, MetaData metaData) {
        MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "showAgreement", NcDomain.NcPlatformSdk_ShowAgreement);
        NcCallback wrapCallback = ApiLogHelper.wrap(callback, matedata);
        Validate validate = new Validate(wrapCallback, matedata, false);
        validate.setLog("displayType=%d, urls=%s", displayType, params);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid()) {
            return;
        }

        AgreementManager.get().showAgreement(activity, displayType, params, wrapCallback, matedata);
    }

    /**
     * 웹뷰(WebView)를 화면에 표시합니다.
     *
     * @param activity 호출되는 항상 Activity
     * @param url      표시할 url
     * @see com.sybenex.android.mop.NcPlatformSdk#openWebView(Activity, String, boolean)
     * @deprecated
     */
    @Deprecated
    public static void openWebView(final Activity activity, final String url) {
        openWebView(activity, url, false);
    }

    /**
     * 웹뷰(WebView)를 화면에 표시합니다.
     *
     * @param activity     호출되는 항상 Activity
     * @param url          표시할 url
     * @param isAuthNeeded 인증 필요 여부
     * @deprecated
     */
    @Deprecated
    public static void openWebView(final Activity activity, final String url, final boolean isAuthNeeded) {
        openWebView(activity, url, isAuthNeeded, null);
    }

    /**
     * 웹뷰(WebView)를 화면에 표시합니다.
     *
     * @param activity     호출되는 항상 Activity
     * @param url          표시할 url
     * @param isAuthNeeded 인증 필요 여부
     * @param callback     웹뷰가 열린 이후 열렸다는 정보를 onCompleted(NcResult)으로 전달합니다.
     */
    public static void openWebView(final Activity activity, final String url, final boolean isAuthNeeded, final NcCallback callback) {
        openWebView(activity, url, isAuthNeeded, callback, null);
    }

    /**
     * 웹뷰(WebView)를 화면에 표시합니다.
     *
     * @param activity     호출되는 항상 Activity
     * @param url          표시할 url
     * @param isAuthNeeded 인증 필요 여부
     * @param callback     웹뷰가 열린 이후 열렸다는 정보를 onCompleted(NcResult)으로 전달합니다.
     * @param metaData     MetaData
     */
    public static void openWebView(final Activity activity, final String url, final boolean isAuthNeeded, final NcCallback callback, MetaData metaData) {
        final MetaData matedata = MetaData.get(metaData).setApiInfo(TAG, "openWebView", NcDomain.NcPlatformSdk_OpenWebView);
        final NcCallback wrapCallback = ApiLogHelper.wrap(callback, matedata);
        final Validate validate = new Validate(wrapCallback, matedata);
        validate.setLog("url=%s, authRequired=%b", url, isAuthNeeded);
        validate.addValidator(new NotNullValidator("activity", activity));

        if (!validate.isValid()) {
            return;
        }

        // The OPEN_WEB_VIEW receiver is registered before the activity starts. It reports success
        // when the web view opens, not when it closes.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.OPEN_WEB_VIEW, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                if (wrapCallback != null) {
                    wrapCallback.onCompleted(NcResultBuilder.buildSuccess());
                }

                return null;
            }
        });

        final Bundle bundle = new Bundle();
        bundle.putInt("extra_action", 50);
        bundle.putString("extra_key_custom_url", url);
        bundle.putBoolean("extra_key_custom_auth_required", isAuthNeeded);
        // MetaData goes into the Bundle through putSerializable, so it has to stay Serializable.
        bundle.putSerializable("extra_key_custom_metadata", matedata);
        Utils.startNcActivity(activity, NcWebViewFragment.class, bundle);
    }

    /**
     * 안드로이드에서 Runtime Permission을 체크후 사용자의 권한을 요청할 때 실제로 api를 호출하는 함수입니다.
     *
     * @param activity    {@link NcResult} 리턴값을 받을 {@link Activity} 객체.
     * @param permissions 요청할 권한 목록 문자열 배열.
     * @param callback    {@link NcCallback}. 권한 처리 결과가 {@link NcResult} 형태로 리턴됨.
     * @see #checkRuntimePermission(Activity, String, NcCallback, MetaData)
     * @see #checkRuntimePermissions(Activity, String[], NcCallback)
     * @see #checkRuntimePermissions(Activity, String[], NcCallback, MetaData)
     */
    private static void requestPermission(Activity activity, String[] permissions, NcCallback callback) {

        // The receiver is registered under the fixed REQUEST_PERMISSIONS id before the activity
        // starts, so the result has somewhere to go when the fragment reports back.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.REQUEST_PERMISSIONS, new InternalCallback() {
            @Override
            public Object callback(Object... objects) {
                if (callback != null) {
                    try {
                        // The first argument must be an NcResult. A wrong type or an empty
                        // argument list is caught and logged, and the caller's callback is then
                        // not invoked at all.
                        NcResult result = (NcResult) objects[0];
                        callback.onCompleted(result);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "Exception : ", e);
                    }
                }

                return null;
            }
        });

        final Bundle bundle = new Bundle();
        bundle.putStringArray("extra_key_permissions", permissions);
        Utils.startNcActivity(activity, RequestPermissionFragment.class, bundle);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    //  Utils
    //      setStoreInfo
    //      notNull, notNullOrEmpty
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * 공급사마다 다르게 처리하기 위한 값을 저장하기 위한 함수.
     *
     * @param storeStr  공급사 구분
     * @param extraData the extra data
     */
    public static void setStoreInfo(String storeStr, Map<String, Object> extraData) {

        // Both values are stored exactly as given, without validation. A null store replaces the
        // default "google".
        mStore = storeStr;
        mStoreExtraData = extraData;

        if (TextUtils.equals(mStore, "one")) {

        }
    }

    /**
     * 현재 설정된 마켓 스토어 반환
     *
     * @return 스토어 이름
     */
    public static String getStore() {
        return mStore;
    }

    /**
     * 파라미터가 not null인지 검사합니다.
     *
     * @param value the value
     * @param name  the name
     */
    public static void notNull(Object value, String name) {
        // These helpers throw instead of reporting through a callback. initialize() relies on that
        // to stop before assigning any field.
        if (value == null) {
            throw new NullPointerException("Parameter '" + name + "' cannot be null.");
        }
    }

    /**
     * 파라미터가 not null or empty string인지 검사합니다.
     *
     * @param value the value
     * @param name  the name
     */
    public static void notNullOrEmpty(String value, String name) {
        // TextUtils.isEmpty treats null and "" the same way. Whitespace-only strings pass.
        if (TextUtils.isEmpty(value)) {
            throw new IllegalArgumentException("Parameter '" + name + "' cannot be null or empty.");
        }
    }
}
