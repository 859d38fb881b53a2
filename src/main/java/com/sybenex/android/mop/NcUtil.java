/*
 * Static utility calls for device and app details, each with an overload that omits MetaData and
 * passes null in its place. The MetaData form tags the call with its API info, builds a Validate
 * and does its work only when validation passes. The emulator check, model name and time zone
 * offset return their value directly. The advertising id, device resource and app settings calls
 * report through an NcCallback wrapped by ApiLogHelper. getDeviceResource registers an internal
 * callback under GET_DEVICE_RESOURCE before it starts DeviceResourceFragment, and that callback
 * turns an args array into a success or error NcResult.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.DeviceResourceFragment;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NcUtil {

    /**
     * The simple class name, used both as the log tag and as the class name passed to setApiInfo
     * in every API method.
     */
    private static final String TAG = NcUtil.class.getSimpleName();

    /**
     * 안드로이드 단말 에뮬레이터 여부를 검사한다.
     *
     * @return 안드로이드 에뮬레이터 여부
     */
    public static boolean checkAndroidEmulator() {
        return NcUtil.checkAndroidEmulator(null);
    }

    /**
     * 안드로이드 단말 에뮬레이터 여부를 검사한다.
     *
     * @return 유효성 검사를 통과하고 저장된 에뮬레이터명이 있으면 true
     */
    public static boolean checkAndroidEmulator(MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "checkAndroidEmulator", NcDomain.NcUtil_CheckAndroidEmulator);

        Validate validate = new Validate(meta);
        // Any non-null stored name counts as an emulator, so true needs both a passing validation
        // and a saved preference value.
        return validate.isValid() && NcPreference.getAndroidEmulatorName() != null;
    }

    /**
     * 구글 광고 ID를 획득한다.
     *
     * @param context 컨텍스트
     * @param callback NcCallback
     */
    public static void getAdvertisingId(Context context, NcCallback callback) {
        NcUtil.getAdvertisingId(context, callback, null);
    }

    /**
     * 구글 광고 ID를 획득한다.
     *
     * @param context 컨텍스트
     * @param callback NcCallback
     * @param metaData MetaData
     */
    public static void getAdvertisingId(Context context, NcCallback callback, MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getAdvertisingId", NcDomain.NcUtil_GetAdvertisingId);
        final NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);

        // This Validate gets no callback, so when context is null this method does not call
        // ncCallback at all.
        Validate validate = new Validate(meta, false);
        validate.addValidator(new NotNullValidator("context", context));

        if (validate.isValid()) {
            NcUtil.getAdvertisingIdInternal(context, ncCallback);
        }
    }

    /**
     * Runs the lookup on THREAD_POOL_EXECUTOR, so it does not queue behind other AsyncTasks on the
     * default serial executor. getAdvertisingIdInfo blocks and must not run on the main thread.
     */
    static void getAdvertisingIdInternal(final Context context, final NcCallback callback) {
        // execute AsyncTask in executor!
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // A null Info, a null id and every caught exception all end as an empty
                    // string, so callers cannot tell a failed lookup from a missing id.
                    if (adInfo == null) return "";

                    final String adId = adInfo.getId();
                    return adId != null ? adId : "";
                } catch (IOException e) {
                    LogUtils.w(TAG, "IOException : ", e);
                } catch (GooglePlayServicesNotAvailableException e) {
                    LogUtils.w(TAG, "GooglePlayServicesNotAvailableException : ", e);
                } catch (GooglePlayServicesRepairableException e) {
                    LogUtils.w(TAG, "GooglePlayServicesRepairableException : ", e);
                } catch (Exception e) {
                    LogUtils.w(TAG, "Exception : ", e);
                }

                return "";
            }

            @SuppressWarnings("deprecation")
            @Override
            protected void onPostExecute(String adId) {
                // Runs on the main thread and always builds a success result, with "adid" holding
                // the id or an empty string.
                if (callback != null) {
                    NcJSONObject result = new NcJSONObject();
                    result.put("adid", adId);
                    callback.onCompleted(NcResultBuilder.buildSuccess(result));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 저장된 안드로이드 에뮬레이터명을 가져온다.
     *
     * @return 저장된 에뮬레이터명
     */
    private static String getAndroidEmulatorName() {
        // Reads the same preference as checkAndroidEmulator, but skips validation and API logging.
        LogUtils.d(TAG, "getAndroidEmulatorName");
        return NcPreference.getAndroidEmulatorName();
    }

    /**
     * 단말 모델명을 가져온다.
     *
     * @return 단말 모델명
     */
    public static String getDeviceModelName() {
        return NcUtil.getDeviceModelName(null);
    }

    /**
     * 단말 모델명을 가져온다.
     *
     * @return 단말 모델명
     */
    public static String getDeviceModelName(MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getDeviceModelName", NcDomain.NcUtil_GetDeviceModelName);

        Validate validate = new Validate(meta);
        if (!validate.isValid()) {
            // Returns null when validation fails, so callers must check for null before using the
            // name.
            return null;
        }

        String modelName = null;
        try {
            modelName = android.os.Build.MODEL;
            // The model is assigned before the log call, so an exception thrown by end() is only
            // logged and the model is still returned.
            ApiLogManager.get().end(modelName, meta);
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e); // 일반적인 exception만 처리한다.
        }

        return modelName;
    }

    /**
     * 단말 고유 정보를 가져온다.
     *
     * @param activity Activity
     * @param type 고유 정보 타입 (0 또는 1)
     * @param options 고유 정보 옵션
     * @param callback NcCallback
     */
    public static void getDeviceResource(final Activity activity, final int type, Map<String, Object> options, NcCallback callback) {
        NcUtil.getDeviceResource(activity, type, options, callback, null);
    }

    /**
     * 단말 고유 정보를 가져온다.
     *
     * @param activity Activity
     * @param type 고유 정보 타입 (0 또는 1)
     * @param options 고유 정보 옵션
     * @param callback NcCallback
     * @param metaData MetaData
     */
    public static void getDeviceResource(final Activity activity, final int type, Map<String, Object> options, final NcCallback callback, MetaData metaData) {
        final MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getDeviceResource", NcDomain.NcUtil_GetDevicelResource);
        final NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);

        // Type must lie in 0..1 and activity must not be null, or nothing is registered or
        // started.
        Validate validate = new Validate(ncCallback, meta);
        validate.setLog("type=%s, options=%s", type, options);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new RangeValidator("type", type).setMin(0).setMax(1));

        if (validate.isValid()) {
            // Registered before the fragment starts, so that both the fragment and the image_size
            // error path below can deliver their result through it.
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, new InternalCallback() {
                @Override
                public Object callback(Object... args) {
                    // Args layout: args[0] is the Boolean success flag. On success args[1] is the
                    // resource String. On failure args[1] is the Integer error code and args[2] is
                    // the message.
                    boolean success = (Boolean) args[0];
                    NcResult result = null;
                    if (success) {
                        JSONObject data = new JSONObject();
                        try {
                            // Reports the caller's type, 0 or 1, not the mapped 1000 or 1001 value
                            // sent to the fragment.
                            data.put("type", type);
                            data.put("resource", (String) args[1]);
                        } catch (JSONException ignore) {
                        }
                        result = NcResultBuilder.buildSuccess(data);
                    } else {
                        int errorCode = (Integer) args[1];
                        String errorMessage = (String) args[2];
                        // The error carries the API domain set in setApiInfo, so errors are tagged
                        // with the getDeviceResource domain.
                        result = NcResultBuilder.buildError(meta.getApiDomain(), errorCode, errorMessage);
                    }
                    if (ncCallback != null) {
                        ncCallback.onCompleted(result);
                    }
                    return null;
                }
            });

            // devicerResourceFramgment params
            Bundle bundle = new Bundle();
            // Maps type 0 to 1000 and type 1 to 1001. The 0 default cannot be used here because
            // RangeValidator has already rejected other values.
            int nType = 0;
            switch (type) {
            case 0:
                nType = 1000;
                break;
            case 1:
                nType = 1001;
                break;
            }
            bundle.putInt("type", nType);
            // Options are read only when the map is non-empty. With null or empty options the
            // bundle holds only "type".
            if (options != null && options.size() > 0 && (type == 0 || type == 1)) {
                Object imageSize = options.get("image_size");
                String imageFormat = (String) options.get("image_format");
                LogUtils.d(TAG, "temp ImageSize=%s, ImageFormat=%s", imageSize, imageFormat);

                // Any value whose toString is integer text is accepted, for example 512 or "512".
                // When the key is absent, the size is 0. Any other value, such as 512.0 or "large",
                // answers INVALID_PARAMETER and starts nothing.
                int size;
                try {
                    size = imageSize != null ? Integer.valueOf(imageSize.toString()) : 0;
                } catch (NumberFormatException e) {
                    // Follows the failure args layout (false, code, message), so ncCallback
                    // receives an INVALID_PARAMETER error. The return then skips startNcActivity.
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GET_DEVICE_RESOURCE, false,
                            NcError.Error.INVALID_PARAMETER.getErrorCode(), "Argument image_size is " + imageSize + ". Must be an integer.");
                    return;
                }
                String format = null;
                // String.matches needs the whole lowercased string to match, so "PNG" or "Jpg"
                // passes and keeps its original casing, while "gif" or "png2" leaves format null
                // in the bundle.
                if (imageFormat != null && imageFormat.toLowerCase().matches("png|jpeg|jpg")) {
                    format = imageFormat;
                }
                bundle.putInt("image_size", size);
                bundle.putString("image_format", format);
            }
            Utils.startNcActivity(activity, DeviceResourceFragment.class, bundle);
        }
    }

    /**
     * 단말의 타임존 오프셋을 가져온다.
     *
     * @return 타임존 오프셋 (+HH:MM 형식)
     */
    public static String getTimeZoneOffset() {
        return NcUtil.getTimeZoneOffset(null);
    }

    /**
     * 단말의 타임존 오프셋을 가져온다.
     *
     * @return 타임존 오프셋 (+HH:MM 형식)
     */
    public static String getTimeZoneOffset(MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "getTimeZoneOffset", NcDomain.NcUtil_GetTimeZoneOffset);

        Validate validate = new Validate(meta);
        if (!validate.isValid()) {
            return null;
        }

        final String timeZoneOffset = NcUtil.getTimeZoneOffsetInternal();
        ApiLogManager.get().end(timeZoneOffset, meta);

        return timeZoneOffset;
    }

    /**
     * Uses the offset at the current instant, so daylight saving time is included. For example,
     * 32400000 ms gives 9 hours and 540 % 60 = 0 minutes, which is "+09:00". For -12600000 ms,
     * division truncates to -3 and -210 % 60 = -30, and abs() of each gives "-03:30".
     */
    static String getTimeZoneOffsetInternal() {
        TimeZone tz = TimeZone.getDefault();
        Calendar cal = GregorianCalendar.getInstance(tz);
        int offsetInMillis = tz.getOffset(cal.getTimeInMillis());

        String offset = String.format("%02d:%02d",
                Math.abs(offsetInMillis / 3600000),
                Math.abs((offsetInMillis / 60000) % 60));
        // The sign is added separately because abs() strips it from both fields. A zero offset
        // gets "+", which gives "+00:00".
        offset = (offsetInMillis >= 0 ? "+" : "-") + offset;

        LogUtils.d(TAG, "getTimeZoneOffset{timeZoneOffset=%s}", offset);
        return offset;
    }

    /**
     * 앱 설정 페이지를 나타낸다.
     *
     * @param activity Activity
     * @param callback NcCallback
     */
    public static void openAppSettings(Activity activity, NcCallback callback) {
        NcUtil.openAppSettings(activity, callback, null);
    }

    /**
     * 앱 설정 페이지를 나타낸다.
     *
     * @param activity Activity
     * @param callback NcCallback
     * @param metaData MetaData
     */
    public static void openAppSettings(Activity activity, NcCallback callback, MetaData metaData) {
        MetaData meta = MetaData.get(metaData).setApiInfo(TAG, "openAppSettings", NcDomain.NcUtil_OpenAppSettings);
        NcCallback ncCallback = ApiLogHelper.wrap(callback, meta);

        Validate validate = new Validate(ncCallback, meta);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (validate.isValid()) {
            // The API end log and the success callback both happen before startActivity, so
            // success is reported even if the settings screen then fails to open.
            ApiLogManager.get().end(meta);
            if (ncCallback != null) {
                ncCallback.onCompleted(NcResultBuilder.buildSuccess());
            }
            // Opens the system details screen for this app's own package, named with the
            // "package:" scheme.
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
    }
}
