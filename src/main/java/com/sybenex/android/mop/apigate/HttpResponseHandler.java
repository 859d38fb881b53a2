/*
 * Turns Volley outcomes for one BaseHttpRequest into calls to its onResponse. Network failures and
 * HTTP errors become error objects from NcError with a specific error code. Success bodies are
 * parsed as a JSON object or as a wrapped array, according to the request's ResponseType. Every
 * path that reports a result first writes it through the request's log method.
 */
package com.sybenex.android.mop.apigate;

import android.text.TextUtils;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcError.Error;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONArray;
import org.json.JSONException;

public class HttpResponseHandler implements Response.ErrorListener, Response.Listener<String> {

    private static final String TAG = HttpResponseHandler.class.getSimpleName();

    private BaseHttpRequest mRequest;

    public HttpResponseHandler(BaseHttpRequest request) {
        this.mRequest = request;
    }

    /**
     * Builds the error payload from a code and message, logs it, and passes it to the request as
     * the error side.
     */
    private void onError(Error error, String message) {
        NcJSONObject errorData = NcError.buildErrorJsonObject(error, message);
        mRequest.log("API Error", errorData.toString());
        mRequest.onResponse(null, errorData);
    }


    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // A null error is dropped, so the request's listener hears nothing for it.
        if (volleyError == null) {
            return;
        }

        // NoConnectionError is a subclass of Volley's NetworkError, so it must be checked before
        // the general NetworkError branch.
        if (volleyError instanceof NoConnectionError) {
            onError(Error.NETWORK_NO_CONNECTION, volleyError.getMessage());
        } else if (volleyError instanceof TimeoutError) {
            onError(Error.NETWORK_TIMEOUT, volleyError.getMessage());
        } else if (volleyError instanceof NetworkError) {
            onError(Error.NETWORK_ERROR, volleyError.getMessage());
        } else if (volleyError instanceof ServerError) {
            boolean hasReportedError = false;

            if (volleyError.networkResponse != null) {
                // Only 503, 504 and 500 get specific codes; any other status, or a missing
                // networkResponse, falls through to UNAVAILABLE_SERVER with the raw body text.
                switch (volleyError.networkResponse.statusCode) {
                    case 503:
                        // A 503 with x-envoy-overloaded set to "true" is reported as
                        // CIRCUIT_BREAKING; any other 503 is reported as SERVICE_UNAVAILABLE.
                        String overload = volleyError.networkResponse.headers.get("x-envoy-overloaded");
                        if (TextUtils.equals(overload, "true")) {
                            onError(Error.CIRCUIT_BREAKING, volleyError.getMessage());
                        } else {
                            onError(Error.SERVICE_UNAVAILABLE, volleyError.getMessage());
                        }
                        hasReportedError = true;
                        break;
                    case 504:
                        onError(Error.GATEWAY_TIMEOUT, volleyError.getMessage());
                        hasReportedError = true;
                        break;
                    case 500:
                        // A 500 body that is valid JSON is passed on as the error object itself;
                        // unparsable text becomes INVALID_JSON_DATA, and a null body ends in
                        // UNKNOWN.
                        String data = null;
                        try {
                            data = new String(volleyError.networkResponse.data);
                            mRequest.log("API Error", data);
                            NcJSONObject jsonData = new NcJSONObject(data);
                            mRequest.onResponse(null, jsonData);
                        } catch(JSONException e) {
                            onError(Error.INVALID_JSON_DATA, data);
                        } catch(Exception e) {
                            onError(Error.UNKNOWN, e.getMessage());
                        }
                        hasReportedError = true;
                        break;
                }
            }

            if (!hasReportedError) {
                String data = null;
                if(volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
                    data = new String(volleyError.networkResponse.data);
                }
                onError(Error.UNAVAILABLE_SERVER, data);
            }
        } else {
            onError(Error.UNKNOWN, volleyError.getMessage());
        }
    }

    @Override
    public void onResponse(String data) {
        try {
            mRequest.log("API Success", data);
            NcJSONObject jsonData;
            // A null or empty body counts as success and yields an empty object.
            if(TextUtils.isEmpty(data)) {
                jsonData = new NcJSONObject();
            }
            else {
                if (mRequest.getResponseType() == BaseHttpRequest.ResponseType.object) {
                    jsonData = new NcJSONObject(data);
                } else {
                    // For array responses the list goes under KEY_ARRAY, so a body of [1,2]
                    // becomes an object whose KEY_ARRAY entry is [1,2].
                    jsonData = new NcJSONObject();
                    JSONArray jsonArrayData = new JSONArray(data); // list response.

                    jsonData.put(NcJSONObject.KEY_ARRAY, jsonArrayData);
                }
            }
            mRequest.onResponse(jsonData, null);
        } catch(JSONException e) {
            // A body that does not parse as the expected shape, such as an object when an array is
            // expected, is reported as INVALID_JSON_DATA with the raw text.
            LogUtils.e(TAG, "JSONException : ", e);
            onError(Error.INVALID_JSON_DATA, data);
        }
    }
}
