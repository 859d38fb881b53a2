/*
 * Sends multipart POST requests built by MultiPartRequest from string fields, headers and file
 * URIs, on its own Volley queue that uses MultiPartClientStack as the HTTP stack. Results go to
 * the caller's handler, or to a fallback that only logs them as warnings when none is given.
 * Nothing is returned, so callers learn of completion only through the handler.
 */
package com.sybenex.android.mop.apigate;

import android.net.Uri;

import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.Map;

public class MultiPartClient {

    private static final String TAG = MultiPartClient.class.getSimpleName();

    /**
     * Combines Volley's success and error listener types so that one object can serve as both.
     */
    public interface IResponseHandler extends Response.ErrorListener, Response.Listener<String> {
    }

    private static RequestQueue mRequestQueue;

    /**
     * @param url 요청 URI
     * @param strings 보내고자 하는 문자열 타입의 데이터셋
     * @param headers HTTP Header
     * @param files 보내고자 하는 파일형식의 데이터셋
     * @param handler HTTP Response Callback Handler
     */
    public static void executeMultiPartRequest(final String url,
                                               final Map<String, String> strings,
                                               final Map<String, String> headers,
                                               final Map<String, Uri> files,
                                               IResponseHandler handler) {
        // Without a handler, outcomes are only written to the warning log and nothing else is
        // told.
        if(handler == null) {
            handler = new IResponseHandler() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    LogUtils.w(TAG, "Default Response Handler onErrorResponse[error=%s]", volleyError.toString());
                }

                @Override
                public void onResponse(String response) {
                    LogUtils.w(TAG, "Default Response Handler onResponse[error=%s]", response);
                }
            };
        }

        // The same handler is passed as success and error listener; caching is off, so each upload
        // really goes to the server.
        MultiPartRequest request = new MultiPartRequest(Request.Method.POST, url, strings, headers, files, handler, handler);
        request.setShouldCache(false);

        getRequestQueue().add(request);
    }

    /**
     * Static and created on first use with the application context and MultiPartClientStack; this
     * queue is separate from the ones BaseHttpRequest uses.
     */
    public static RequestQueue getRequestQueue() {
        if(mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(NcPlatformSdk.getApplicationContext(), new MultiPartClientStack());
        }
        return mRequestQueue;
    }
}
