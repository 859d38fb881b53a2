/*
 * Collects argument validators for one API call and runs them in isValid, which also records the
 * call for logging and reports failures through an optional callback. Callers build a Validate,
 * add validators, optionally call setLog for extra logged values, and then call isValid once. The
 * validators and log data are shared fields read by getLog and getLogParams. isValid first logs,
 * then rejects the call if SDK initialization is required but not done. It then runs the
 * validators in the order they were added, stops at the first failure, and puts that failure's
 * message into an INVALID_PARAMETER error result.
 */
package com.sybenex.android.mop.internal.validate;

import android.text.TextUtils;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcCallback;
import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유효성 체크를 위한 클래스.
 */
public class Validate {

    private static final String TAG = Validate.class.getSimpleName();

    private NcCallback mCallback;
    private MetaData mMetaData;
    private String mFormat = null;
    private Object[] mArgs = null;
    private List<AbstractValidator> mValidatorList = new ArrayList<>();
    /**
     * Defaults to true in the constructors that do not take it. When false, isValid skips the
     * initialization check.
     */
    private boolean mSdkInitializationRequired;

    public Validate(MetaData metaData) {
        this(null, metaData, true);
    }

    public Validate(MetaData metaData, boolean sdkInitializationRequired) {
        this(null, metaData, sdkInitializationRequired);
    }

    public Validate(NcCallback callback, MetaData metaData) {
        this(callback, metaData, true);
    }

    public Validate(NcCallback callback, MetaData metaData, boolean sdkInitializationRequired) {
        mMetaData = metaData;
        mCallback = callback;

        // A null metadata is replaced here, so later code always has an object to read the API
        // class, method and domain from.
        if (mMetaData == null) {
            mMetaData = new MetaData();
        }
        mSdkInitializationRequired = sdkInitializationRequired;
    }

    /**
     * Builds a one-line summary such as 'method[a=1, b=x, extra]': each validator's name and
     * display value, followed by the setLog format applied to its arguments. A format that throws
     * is logged and left out, and the closing bracket is still added.
     */
    private String getLog() {
        if (mMetaData == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(mMetaData.getApiMethod());
        sb.append("[");

        int size = mValidatorList.size();
        for (int i = 0; i < size; i++) {
            AbstractValidator validator = mValidatorList.get(i);
            sb.append(validator.getName()).append("=").append(validator.getDisplayValue());

            if (i < size - 1) {
                sb.append(", ");
            }
        }

        if (!TextUtils.isEmpty(mFormat)) {
            if (size > 0) {
                sb.append(", ");
            }

            try {
                sb.append(String.format(mFormat, mArgs));
            } catch (Exception e) {
                LogUtils.e(TAG, "getLog() Exception", e);
            }
        }

        sb.append("]");

        return sb.toString();
    }

    private JSONObject getLogParams() {
        JSONObject logParams = new JSONObject();
        try {
            for (AbstractValidator validator : mValidatorList) {
                logParams.put(validator.getName(), validator.getJsonValue());
            }

            // Extra log values are named by splitting the format on commas and taking the text
            // before '=' in each part. With format 'id=%s, count=%d' and args (7, 3), this adds
            // the keys id and count. Parts and args are paired by index up to the shorter count.
            if (!TextUtils.isEmpty(mFormat) && mArgs != null) {
                String[] formatArray = mFormat.split(",");
                int formatLength = formatArray.length;
                int argLength = mArgs.length;
                int size = formatLength < argLength ? formatLength : argLength;
                for (int i = 0; i < size; i++) {
                    String name = formatArray[i].split("=")[0].trim();
                    String value = Utils.getJsonEscapedString(mArgs[i]);
                    if (name != null && value != null) {
                        logParams.put(name, value);
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.e(mMetaData.getApiClass(), "JSONException", e);
        }
        return logParams;
    }

    public void addValidator(AbstractValidator validator) {
        mValidatorList.add(validator);
    }

    public boolean isValid() {
        // Logging runs before any check, so a call that fails validation is still recorded.
        if (ApiLogManager.get().isActive(mMetaData)) {
            ApiLogManager.get().start(getLogParams(), mMetaData);
        }

        if (NcEnvironment.get().getCurrentEnableLog()) {
            if (mMetaData != null) {
                LogUtils.d(mMetaData.getApiClass(), getLog());
            } else {
                LogUtils.d("ApiCalled", getLog());
            }
        }

        if (mSdkInitializationRequired && !NcPlatformSdk.isInitialized()) {
            String error = "The SDK has not been initialized, make sure to call NcPlatformSdk.initialize() first.";
            if (mMetaData != null) {
                LogUtils.w(mMetaData.getApiClass(), String.format("%s Error : %s", mMetaData.getApiMethod(), error));
            }
            if (mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildError(
                        mMetaData != null ? mMetaData.getApiDomain() : NcDomain.NcPlatformSdk_Initialize.getCode(),
                        NcError.Error.NOT_INITIALIZED, error));
            }
            return false;
        }

        String error = null;
        boolean result = true;
        // Only the first failing validator's message is reported; validators after it are not run.
        for (AbstractValidator validator : mValidatorList) {
            if (!validator.isValid()) {
                result = false;
                error = validator.getDisplayErrorMessage();
                break;
            }
        }

        if (!result) {
            if (mMetaData != null) {
                LogUtils.w(mMetaData.getApiClass(), String.format("%s Error : %s", mMetaData.getApiMethod(), error));
            }

            if (mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildError(mMetaData != null ? mMetaData.getApiDomain() : NcDomain.NcPlatformSdk_Initialize.getCode(), NcError.Error.INVALID_PARAMETER, error));
            }
        }

        return result;
    }

    /**
     * validate시 로그로 출력하고 싶은 데이터. NcEnvironment.get().getCurrentEnableLog() 상태를 체크하기 때문에 boolean을 argument에 대해서는 해당 것을 사용하지 않아도 된다.
     *
     * @param format 로그 format. ex)ApiClass=Test, ApiMethod=test
     * @param args   format변환에 사용되는 객체
     */
    public void setLog(String format, Object... args) {
        // Values are stored only while logging is enabled, so calls made with logging off leave
        // getLog and getLogParams without format data. Null arguments are replaced in the caller's
        // array by the string 'null'.
        if (NcEnvironment.get().getCurrentEnableLog()) {
            for (int i = 0; i < args.length; i++) {
                if (args[i] == null) {
                    args[i] = "null";
                }
            }
            mFormat = format;
            mArgs = args;
        }
    }
}
