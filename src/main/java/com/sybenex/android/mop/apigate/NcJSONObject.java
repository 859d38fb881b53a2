/*
 * A JSONObject whose put overloads log a JSONException and return null instead of throwing it. It
 * also builds error objects with the keys domain, error, message and extras. The buildError
 * overloads resolve enum-typed domains and errors to their int codes, and fill in a default
 * message when none is given. buildNpError reads the code and text from a server error body,
 * removes a fixed set of keys from that body, and keeps what remains as extras.
 */
package com.sybenex.android.mop.apigate;

import android.text.TextUtils;

import com.sybenex.android.mop.NcDomain;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NcJSONObject extends JSONObject {

    private static final String TAG = NcJSONObject.class.getSimpleName();
    public static final String KEY_ARRAY = "_KEY_ARRAY_" + TAG;

    public NcJSONObject() {
        super();
    }

    public NcJSONObject(String json) throws JSONException {
        super(json);
    }

    public NcJSONObject(Map copyFrom) {
        super(copyFrom);
    }

    /**
     * The copy goes through toString and a fresh parse, so the new object shares no nested objects
     * with the source; it throws if the text cannot be parsed.
     */
    public NcJSONObject(JSONObject jsonObject) throws JSONException {
        this(jsonObject.toString());
    }

    public static NcJSONObject buildError(int domain, int error, String errorMessage) {
        return buildError(domain, error, errorMessage, null);
    }

    public static NcJSONObject buildError(int domain, int error, String errorMessage, JSONObject extras) {
        NcJSONObject errorJSONObject = new NcJSONObject();
        errorJSONObject.put("domain", domain);
        errorJSONObject.put("error", error);
        errorJSONObject.put("message", errorMessage);
        // Android's JSONObject.put removes the key when the value is null, so a null extras or
        // message leaves that key out instead of storing null.
        errorJSONObject.put("extras", extras);
        return errorJSONObject;
    }

    public static NcJSONObject buildError(int domain, NcError.Error error) {
        return buildError(domain, error, null);
    }

    public static NcJSONObject buildError(int domain, NcError.Error error, String message) {
        // An empty or null message becomes text such as "(domain : 3, error : <error's string
        // form>)", so the result always carries a message.
        if (TextUtils.isEmpty(message)) {
            message = String.format("(domain : %s, error : %s)", domain, error);
        }
        return buildError(domain, error.getErrorCode(), message, null);
    }

    public static NcJSONObject buildError(NcDomain domain, NcError.Error error) {
        return buildError(domain, error, null);
    }

    public static NcJSONObject buildError(NcDomain domain, NcError.Error error, String message) {
        if (TextUtils.isEmpty(message)) {
            message = String.format("(domain : %s, error : %s)", domain, error);
        }
        return buildError(domain.getCode(), error.getErrorCode(), message, null);
    }

    public static NcJSONObject buildNpError(int domain, HttpResponse httpResponse) {
        NcJSONObject error = httpResponse.getError();
        return buildNpError(domain, error);
    }

    /**
     * Mutates errorBody: the six listed keys are removed from the caller's object. E.g.
     * {"error":5,"text":"bad","line":10,"code":"x"} gives error 5, message "bad" and extras
     * {"code":"x"}.
     */
    public static NcJSONObject buildNpError(int domain, NcJSONObject errorBody) {
        int error = 0;
        String message = null;

        JSONObject extras = null;
        if (errorBody != null) {
            // optInt gives 0 when "error" is missing or not numeric, and optString gives an empty
            // string, not null, when "text" is missing.
            error = errorBody.optInt("error");
            message = errorBody.optString("text");

            errorBody.remove("error");
            errorBody.remove("text");
            errorBody.remove("line");
            errorBody.remove("module");
            errorBody.remove("product");
            errorBody.remove("server");

            try {
                // extras is a separate parsed copy, so later changes to errorBody do not affect
                // it.
                extras = new JSONObject(errorBody.toString());
            } catch (JSONException je) {
                LogUtils.e(TAG, "JSONException : ", je);
            }
        }

        // With a null errorBody the result has only domain and error 0, because the null message
        // and extras are dropped by put.
        return buildError(domain, error, message, extras);
    }

    public static NcJSONObject buildNpError(NcDomain domain, NcJSONObject errorBody) {
        int error = 0;
        String message = null;

        JSONObject extras = null;
        if (errorBody != null) {
            error = errorBody.optInt("error");
            message = errorBody.optString("text");

            errorBody.remove("error");
            errorBody.remove("text");
            errorBody.remove("line");
            errorBody.remove("module");
            errorBody.remove("product");
            errorBody.remove("server");

            try {
                extras = new JSONObject(errorBody.toString());
            } catch (JSONException je) {
                LogUtils.e(TAG, "JSONException : ", je);
            }
        }

        // Same extraction as the int-domain overload, but the domain code comes from
        // NcDomain.getCode.
        return buildError(domain.getCode(), error, message, extras);
    }

    public static NcJSONObject toNcJsonObject(JSONObject json) throws JSONException {
        return new NcJSONObject(json);
    }

    @Override
    public JSONObject put(String name, double value) {
        // JSONObject throws for a null name, so such a call logs and returns null, not this
        // object, and chained put calls would then fail.
        JSONObject returnJsonObject = null;
        try {
            // Non-finite values such as NaN make JSONObject throw; the value is not stored and
            // null is returned.
            returnJsonObject = super.put(name, value);
        } catch (JSONException je) {
            LogUtils.e(TAG, "JSONException : ", je);
        }
        return returnJsonObject;
    }

    @Override
    public JSONObject put(String name, int value) {
        JSONObject returnJsonObject = null;
        try {
            returnJsonObject = super.put(name, value);
        } catch (JSONException je) {
            LogUtils.e(TAG, "JSONException : ", je);
        }
        return returnJsonObject;
    }

    @Override
    public JSONObject put(String name, long value) {
        JSONObject returnJsonObject = null;
        try {
            returnJsonObject = super.put(name, value);
        } catch (JSONException je) {
            LogUtils.e(TAG, "JSONException : ", je);
        }
        return returnJsonObject;
    }

    @Override
    public JSONObject put(String name, Object value) {
        JSONObject returnJsonObject = null;
        try {
            // This overload also stores nested objects and arrays; a null value removes the key
            // rather than failing.
            returnJsonObject = super.put(name, value);
        } catch (JSONException je) {
            LogUtils.e(TAG, "JSONException : ", je);
        }
        return returnJsonObject;
    }

    @Override
    public JSONObject put(String name, boolean value) {
        JSONObject returnJsonObject = null;
        try {
            returnJsonObject = super.put(name, value);
        } catch (JSONException je) {
            LogUtils.e(TAG, "JSONException : ", je);
        }
        return returnJsonObject;
    }
}
