/*
 * Wraps data or error JSON in an NcResult, converting plain JSONObjects to NcJSONObject first.
 * Each error overload builds its error object through NcJSONObject. All of them end in
 * buildError(JSONObject), which leaves data null.
 */
package com.sybenex.android.mop.utils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcResult;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the NcResult that a public API passes to its callback. Errors are {domain, error,
 * message, extras}.
 */
public class NcResultBuilder {

    private static final String TAG = NcResultBuilder.class.getSimpleName();

    private NcResultBuilder() {
    }

    public static NcResult build(JSONObject data, JSONObject error) {
        return new NcResult(toNcJson(data), toNcJson(error));
    }

    public static NcResult buildSuccess() {
        return new NcResult(new NcJSONObject(), null);
    }

    public static NcResult buildSuccess(JSONObject data) {
        // Null data becomes an empty object, so this overload never gives a success with null
        // data.
        return new NcResult(data == null ? new NcJSONObject() : toNcJson(data), null);
    }

    /**
     * The data given as JSON text.
     */
    public static NcResult buildSuccess(String data) {
        try {
            // Example: text such as "[1,2]", or null, does not build an object, so the result is
            // an INVALID_JSON_DATA error under domain 0.
            return new NcResult(new NcJSONObject(data), null);
        } catch (JSONException | NullPointerException e) {
            LogUtils.e(TAG, "buildSuccess: not a JSON object: %s", data);
            return buildError(0, NcError.Error.INVALID_JSON_DATA);
        }
    }

    public static NcResult buildError(int domain, NcError.Error error) {
        return buildError(NcJSONObject.buildError(domain, error));
    }

    public static NcResult buildError(int domain, NcError.Error error, String message) {
        return buildError(NcJSONObject.buildError(domain, error, message));
    }

    public static NcResult buildError(int domain, int error, String message) {
        return buildError(NcJSONObject.buildError(domain, error, message));
    }

    public static NcResult buildError(int domain, int error, String message, JSONObject extras) {
        return buildError(NcJSONObject.buildError(domain, error, message, extras));
    }

    /**
     * The server's error {error, text, ...} of a failed API call, under the caller's domain.
     */
    public static NcResult buildError(int domain, HttpResponse response) {
        return buildError(NcJSONObject.buildNpError(domain, response));
    }

    public static NcResult buildError(JSONObject error) {
        return new NcResult(null, toNcJson(error));
    }

    private static NcJSONObject toNcJson(JSONObject json) {
        // A null stays null and an NcJSONObject passes through as the same instance; only other
        // JSONObjects are converted.
        if (json == null || json instanceof NcJSONObject) {
            return (NcJSONObject) json;
        }
        try {
            return new NcJSONObject(json);
        } catch (JSONException e) {
            LogUtils.e(TAG, "toNcJson", e);
            // A failed conversion yields an empty object rather than null, so the slot it fills is
            // never null because of a conversion error.
            return new NcJSONObject();
        }
    }
}
