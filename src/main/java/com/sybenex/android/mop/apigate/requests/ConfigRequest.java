package com.sybenex.android.mop.apigate.requests;

import android.text.TextUtils;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.NcUtil;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 게이트웨이 SDK/Configuration 서비스 API 요청을 만드는 클래스
 */
public class ConfigRequest {

    private static final String TAG = ConfigRequest.class.getSimpleName();

    /**
     * Sent as "platform_type" only in the maintenance request body. No other builder here sends
     * it.
     */
    private static final int PLATFORM_TYPE = 1;

    /**
     * <strong>서버 통신</strong><br>
     * 앱 실행을 위한 기본 정책 정보 API를 요청합니다.
     *
     * @param appConfigType 설정 타입
     * @param appVersion    App Version (optional)
     * @param listener      요청 리스너
     * @return NcHttpRequest NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getConfiguration(int appConfigType, String appVersion, BaseHttpRequest.Listener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", NcPlatformSdk.getAppIdInternal());
        params.put("app_config_type", String.valueOf(appConfigType));
        // A null or empty appVersion falls back to the SDK's own app version, so callers may omit
        // it. getMaintenanceInfo has no such fallback.
        params.put("app_version", TextUtils.isEmpty(appVersion) ? NcPlatformSdk.getAppVersionInternal() : appVersion);
        // All three values travel as query parameters, and the request carries no body.
        // appConfigType goes out as its decimal text, so 2 becomes "2".
        String serviceUri = Utils.addParameterToUrl("/MobileAppConfigSdk/app/policy", params);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(0, serviceUri, null, accessToken, listener);
        // The host is pinned to the configuration server of the current environment. The SCV
        // methods below take the host from the caller instead.
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        return request;
    }

    /**
     * <strong>서버 통신</strong><br>
     * 점검 정보 API를 요청합니다.
     *
     * @param appConfigType 설정 타입
     * @param appVersion    App Version
     * @param languageCode  언어 설정 코드
     * @param checkValue    점검확인 값
     * @param listener      요청 리스너
     * @return NcHttpRequest NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getMaintenanceInfo(int appConfigType, String appVersion, String languageCode, String checkValue, BaseHttpRequest.Listener listener) {
        // Read before the body is built because it is folded into check_value.
        final String macAddress = Utils.getMacAddress(NcPlatformSdk.getApplicationContext());

        JSONObject body = new NcJSONObject();
        // If any put throws, the error is only logged and the request is still built with the
        // fields put before the failure.
        try {
            body.put("app_id", NcPlatformSdk.getAppIdInternal());
            // Sent exactly as given, unlike getConfiguration, which substitutes the SDK version
            // when it is empty.
            body.put("app_version", appVersion);
            body.put("app_config_type", appConfigType);
            body.put("platform_type", PLATFORM_TYPE);
            body.put("language_code", languageCode);
            // Joins the caller's value and the MAC address with a pipe. "abc" and
            // "aa:bb:cc:dd:ee:ff" give "abc|aa:bb:cc:dd:ee:ff", and a null checkValue becomes the
            // text "null".
            body.put("check_value", String.format("%s|%s", checkValue, macAddress));
            body.put("time_zone", NcUtil.getTimeZoneOffset());
            // Sent as the string "1", not as a number.
            body.put("is_maintenance_time_required", "1");
        } catch (JSONException e) {
            LogUtils.e(TAG, "JSONException", e);
        }
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(1, "/MobileAppConfigSdk/app/policy/maintenance", body, accessToken, 33, null, listener);
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        return request;
    }

    /**
     * <strong>서버 통신</strong><br>
     * 정책키를 요청하는 API를 요청합니다.
     *
     * @param appConfigType 설정 타입
     * @param listener      요청 리스너
     * @return NcHttpRequest NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getPolicyKey(int appConfigType, BaseHttpRequest.Listener listener) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", NcPlatformSdk.getAppIdInternal());
        params.put("app_config_type", String.valueOf(appConfigType));
        String serviceUri = Utils.addParameterToUrl("/MobileAppConfigSdk/app/key", params);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(0, serviceUri, null, accessToken, listener);
        request.setHost(NcEnvironment.get().getConfigurationServerUrl());
        return request;
    }

    /**
     * <strong>서버 통신</strong><br>
     * 특정 SCV API 키를 통한 SCV 정책 정보를 요청하는 API를 요청합니다.
     *
     * @param configurationUrl 팀 별 Configuration Url (SCV 정책 정보 요청 시 사용).
     * @param scvApiKey        SCV API 키
     * @param listener         요청 리스너
     * @return NcHttpRequest NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getScvPolicy(String configurationUrl, String scvApiKey, BaseHttpRequest.Listener listener) {
        // scvApiKey is inserted into the path unencoded, and a null key yields the segment "null".
        // The three SCV builders differ only in the path suffix.
        String serviceUri = String.format("/MobileAppConfigSdk/scv/%s", scvApiKey);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(0, serviceUri, null, accessToken, 16, listener);
        // The host is the caller's per-team URL rather than NcEnvironment's, so a null or wrong
        // configurationUrl is passed through unchanged.
        request.setHost(configurationUrl);
        return request;
    }

    /**
     * <strong>서버 통신</strong><br>
     * SCV 정책 최종 업데이트 시간을 요청하는 API를 요청합니다.
     *
     * @param configurationUrl 팀 별 Configuration Url (SCV 정책 정보 요청 시 사용).
     * @param scvApiKey        SCV API 키
     * @param listener         요청 리스너
     * @return NcHttpRequest NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getScvPolicyLastUpdated(String configurationUrl, String scvApiKey, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/MobileAppConfigSdk/scv/%s/time", scvApiKey);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(0, serviceUri, null, accessToken, 16, listener);
        request.setHost(configurationUrl);
        return request;
    }

    /**
     * <strong>서버 통신</strong><br>
     * SCV API 키에 의한 대칭키를 요청하는 API를 요청합니다.
     *
     * @param configurationUrl 팀 별 Configuration Url (SCV 정책 정보 요청 시 사용).
     * @param scvApiKey        SCV API 키
     * @param listener         요청 리스너
     * @return NcHttpRequest NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getSymmetricKeyWithScvApiKey(String configurationUrl, String scvApiKey, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/MobileAppConfigSdk/scv/%s/key", scvApiKey);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcHttpRequest request = new NcHttpRequest(0, serviceUri, null, accessToken, 16, listener);
        request.setHost(configurationUrl);
        return request;
    }

}
