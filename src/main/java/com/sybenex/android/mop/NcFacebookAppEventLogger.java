package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * SYBENEX Media Open Platform의 페이스북 앱 이벤트 로거 기능 모음.
 */
public class NcFacebookAppEventLogger {
    /**
     * Every API here tags its MetaData with this class name and an NcDomain constant before
     * validating, so logs and errors name the API that was called.
     */
    private static final String TAG = NcFacebookAppEventLogger.class.getSimpleName();

    /**
     * 앱 사용 상태의 시작을 기록한다.
     * 
     * @param activity 액티비티
     */
    public static void activateApp(Activity activity) {
        activateApp(activity, null);
    }

    /**
     * 앱 사용 상태의 시작을 기록한다.
     * 
     * @param activity 액티비티
     * @param metaData 메타 데이터
     */
    public static void activateApp(Activity activity, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "activateApp", NcDomain.NcFacebookAppEventLogger_ActivateApp);
        // No callback is given to Validate, so when activity is null the call is skipped and the
        // caller gets no result.
        Validate validator = new Validate(metaData, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (validator.isValid()) {
            FacebookAppEventLoggerManager.get().activateApp(activity);
        }
    }

    /**
     * 앱 사용 상태의 종료를 기록한다.
     * 
     * @param activity 액티비티
     */
    public static void deactivateApp(Activity activity) {
        deactivateApp(activity, null);
    }

    /**
     * 앱 사용 상태의 종료를 기록한다.
     * 
     * @param activity 액티비티
     * @param metaData 메타 데이터
     */
    public static void deactivateApp(Activity activity, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "deactivateApp", NcDomain.NcFacebookAppEventLogger_DeactivateApp);
        // As in activateApp, a null activity skips the call without any result.
        Validate validator = new Validate(metaData, false);
        validator.addValidator(new NotNullValidator("activity", activity));
        if (validator.isValid()) {
            FacebookAppEventLoggerManager.get().deactivateApp(activity);
        }
    }

    /**
     * 메트릭 로깅(Metric Logging)을 수행한다.(사용자 정의 이벤트 전송)
     * 
     * @param activity 액티비티
     * @param eventName 이벤트 이름
     * @param valueToSum 더할 값
     * @param parameters 매개 변수
     * @param callback 콜백 핸들러
     */
    public static void logEvent(final Activity activity, final String eventName, final Double valueToSum,
            final Bundle parameters, final NcCallback callback) {
        logEvent(activity, eventName, valueToSum, parameters, callback, null);
    }

    /**
     * 메트릭 로깅(Metric Logging)을 수행한다.(사용자 정의 이벤트 전송)
     * 
     * @param activity 액티비티
     * @param eventName 이벤트 이름
     * @param valueToSum 더할 값
     * @param parameters 매개 변수
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void logEvent(final Activity activity, final String eventName, final Double valueToSum, Bundle parameters,
            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "logEvent", NcDomain.NcFacebookAppEventLogger_LogEvent);
        // The callback is wrapped before validation, so every result below, including the
        // parameter-type error, reaches the caller through the wrapped callback.
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData, false);
        validator.setLog("valueToSum=%f, parameters=%s", valueToSum, parameters);
        validator.addValidator(new NotNullValidator("activity", activity));
        validator.addValidator(new NotEmptyValidator("eventName", eventName));
        if (validator.isValid()) {
            // Every Bundle value must be a String or a Number. The first other value, a null value
            // included, stops the whole event with INVALID_PARAMETER and nothing is sent. For
            // example, {"level": 3, "vip": true} is rejected because of the Boolean.
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    // Accepted values take the empty branch, and the loop moves on to the next
                    // key.
                    if (parameters.get(key) instanceof String || parameters.get(key) instanceof Number) {
                    } else {
                        // A null valueToSum is logged as 0.
                        LogUtils.w(TAG, "logEvent : eventName=%s, valueToSum=%f, parameters=%s", eventName,
                                (valueToSum == null ? 0 : valueToSum.doubleValue()), (parameters == null ? "null" : parameters.toString()));
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER,
                                    String.format("Parameter value should be Number or String only [%s]", parameters.toString())));
                        }
                        // Returns after the first bad value, so only one error is reported and the
                        // manager is never called.
                        return;
                    }
                }
            }
            // parameters may still be null here; only a non-null bundle is checked.
            FacebookAppEventLoggerManager.get().logEvent(activity, eventName, valueToSum, parameters, callback, metaData);
        }
    }

    /**
     * 결제 로깅(Purchase Logging)을 수행한다.
     *
     * @param activity 액티비티
     * @param purchaseAmount 지불 금액
     * @param currencyCode 지불 통화
     * @param parameters 매개 변수
     * @param callback 콜백 핸들러
     */
    public static void logPurchase(final Activity activity, final Double purchaseAmount, final String currencyCode, final Bundle parameters, final NcCallback callback) {
        logPurchase(activity, purchaseAmount, currencyCode, parameters, callback, null);
    }

    /**
     * 결제 로깅(Purchase Logging)을 수행한다.
     *
     * @param activity 액티비티
     * @param purchaseAmount 지불 금액
     * @param currencyCode 지불 통화 코드
     * @param parameters 매개 변수
     * @param callback 콜백 핸들러
     * @param metaData 메타 데이터
     */
    public static void logPurchase(final Activity activity, final Double purchaseAmount, final String currencyCode, Bundle parameters, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData).setApiInfo(TAG, "logPurchase", NcDomain.NcFacebookAppEventLogger_LogPurchase);
        callback = ApiLogHelper.wrap(callback, metaData);
        Validate validator = new Validate(callback, metaData, false);
        validator.setLog("parameters=%s", parameters);
        validator.addValidator(new NotNullValidator("activity", activity));
        // purchaseAmount must be non-null and currencyCode non-empty. The format of the currency
        // code is not checked here.
        validator.addValidator(new NotNullValidator("purchaseAmount", purchaseAmount));
        validator.addValidator(new NotEmptyValidator("currencyCode", currencyCode));
        if (validator.isValid()) {
            // The same value rule as logEvent applies. One value that is not a String or Number, a
            // null value included, cancels the purchase log with INVALID_PARAMETER.
            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    if (parameters.get(key) instanceof String || parameters.get(key) instanceof Number) {
                    } else {
                        // purchaseAmount needs no null guard in this log because validation has
                        // already rejected null.
                        LogUtils.w(TAG, "logPurchase : purchaseAmount=%f, currencyCode=%s, parameters=%s", purchaseAmount, currencyCode, (parameters == null ? "null" : parameters.toString()));
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER,
                                    String.format("Parameter value should be Number or String only [%s]", parameters.toString())));
                        }
                        return;
                    }
                }
            }
            FacebookAppEventLoggerManager.get().logPurchase(activity, purchaseAmount, currencyCode, parameters, callback, metaData);
        }
    }
}
