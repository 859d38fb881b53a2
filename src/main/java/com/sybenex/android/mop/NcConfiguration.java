/*
 * Static entry points for remote configuration and maintenance info: each short overload passes a
 * null MetaData, and each full overload tags the MetaData with its name and a domain constant,
 * validates, then delegates to ConfigManager or NcEnvironment. Asynchronous calls wrap the
 * callback with ApiLogHelper before validation and leave the result to the manager. The two server
 * URL accessors take no callback, so they build Validate from the MetaData alone and record the
 * end of the call themselves with ApiLogManager.end. setConfigurationServerUrl stores the URL in
 * NcEnvironment, and getConfigurationServerUrl reads it back from there.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;

public class NcConfiguration {
    private static final String TAG = NcConfiguration.class.getSimpleName();

    /**
     * 게임에 동적으로 필요할만한 변수 값을 조회된다.
     * @param appVersion 게임의 버전
     * @param customFieldKeys 필요하다 변수 ID 리스트
     * @param callback 조회 결과가 전달되는 콜백
     */
    public static void getConfiguration(String appVersion, List<String> customFieldKeys, NcCallback callback) {
        getConfiguration(appVersion, customFieldKeys, callback, null);
    }

    /** @exclude */
    public static void getConfiguration(String appVersion, List<String> customFieldKeys, NcCallback callback,
                                        MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getConfiguration", NcDomain.NcConfiguration_GetConfiguration);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // No validator is added, so appVersion and customFieldKeys are only logged and may reach
        // ConfigManager as null.
        validate.setLog("appVersion=%s, customFieldKeys=%s", appVersion, customFieldKeys);
        if (validate.isValid() == false)
            return;

        ConfigManager.get().getConfiguration(appVersion, customFieldKeys, callback, metaData);
    }

    /**
     * Configuration API 를 호출할 때 사용되는 Server URL 을 설정한다.
     * @param configurationServerUrl Configuration 요청을 처리하는 URL
     */
    public static void setConfigurationServerUrl(String configurationServerUrl) {
        setConfigurationServerUrl(configurationServerUrl, null);
    }

    /** @exclude */
    public static void setConfigurationServerUrl(String configurationServerUrl,
                                                 MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "setConfigurationServerUrl",
                NcDomain.NcConfiguration_SetConfigurationServerUrl);

        Validate validate = new Validate(metaData);
        // An empty or null URL fails here and NcEnvironment keeps its current value.
        validate.addValidator(new NotEmptyValidator("configurationServerUrl", configurationServerUrl));
        if (validate.isValid() == false)
            return;

        NcEnvironment.get().setConfigurationServerUrl(configurationServerUrl);
        ApiLogManager.get().end(metaData);
    }

    /**
     * 현재 설정된 Configuration 서버 URL 을 가져온다.
     * @return Configuration 서버 URL
     */
    public static String getConfigurationServerUrl() {
        return getConfigurationServerUrl(null);
    }

    /** @exclude */
    public static String getConfigurationServerUrl(MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getConfigurationServerUrl",
                NcDomain.NcConfiguration_GetConfigurationServerUrl);

        Validate validate = new Validate(metaData);
        if (validate.isValid() == false)
            return null;

        String configurationServerUrl = NcEnvironment.get().getConfigurationServerUrl();
        LogUtils.d(TAG, "getConfigurationServerUrl{configurationServerUrl=%s}", configurationServerUrl);
        // The URL is passed to end so the returned value is recorded along with the end of the
        // call.
        ApiLogManager.get().end(configurationServerUrl, metaData);

        return configurationServerUrl;
    }

    /**
     * 점검 정보를 조회한다.
     */
    public static void getMaintenanceInfo(String appVersion, String languageCode, NcCallback callback) {
        getMaintenanceInfo(appVersion, languageCode, callback, null);
    }

    /** @exclude */
    public static void getMaintenanceInfo(String appVersion, String languageCode,
                                          NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "getMaintenanceInfo",
                NcDomain.NcConfiguration_GetMaintenanceInfo);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // As in getConfiguration, both strings are only logged and not checked.
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        if (validate.isValid() == false)
            return;

        ConfigManager.get().getMaintenanceInfo(appVersion, languageCode, callback, metaData);
    }

    /**
     * 점검 정보를 화면에 보여준다.
     */
    public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode,
                                           NcCallback callback) {
        showMaintenanceInfo(activity, appVersion, languageCode, callback, null);
    }

    /** @exclude */
    public static void showMaintenanceInfo(Activity activity, String appVersion, String languageCode,
                                           NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "showMaintenanceInfo",
                NcDomain.NcConfiguration_ShowMaintenanceInfo);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("appVersion=%s, languageCode=%s", appVersion, languageCode);
        // Only the activity is validated; appVersion and languageCode pass through as given.
        validate.addValidator(new NotNullValidator("activity", activity));
        if (validate.isValid() == false)
            return;

        // ConfigManager takes the activity after languageCode, unlike this method's own order.
        ConfigManager.get().showMaintenanceInfo(appVersion, languageCode, activity, callback, metaData);
    }
}
