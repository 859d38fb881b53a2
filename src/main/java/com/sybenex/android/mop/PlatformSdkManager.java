/*
 * Forwards session-authenticated API calls, allowed only for a fixed allowlist of server paths.
 * callApi needs a stored session, checks the path against the prefixes and for dot segments, maps
 * the method name to a numeric code and runs NcHttpRequest. Errors pass through checkSessionError
 * before reaching the callback, and a missing session leads to logoutInternalWithCallback instead
 * of a request.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

class PlatformSdkManager extends BaseManager {

    /**
     * Sentinel outside the valid method codes 0 to 3.
     */
    private static final int INVALID_HTTP_METHOD = -9999;

    private static volatile PlatformSdkManager mInstance;

    private List<String> mWhiteListPath;

    {
        // A path passes when it equals one of these prefixes or continues it with "/" or "?",
        // and has no "." or ".." segments.
        mWhiteListPath = new ArrayList<String>() {
            {
                add("/mobile_trade");
                add("/yeti/v1.0/push/request_push");
            }
        };
    }

    /**
     * Double-checked locking on a volatile field creates the single instance once.
     */
    static PlatformSdkManager get() {
        if (mInstance == null) {
            synchronized (PlatformSdkManager.class) {
                if (mInstance == null)
                    mInstance = new PlatformSdkManager();
            }
        }
        return mInstance;
    }

    /**
     * method and path must be non-null, since they are lower-cased and compared without checks;
     * the callback gets at most one result.
     */
    void callApi(String method, String path, JSONObject params, final NcCallback callback, final MetaData meta) {
        final String session = NcPreference.getSession();
        if (!TextUtils.isEmpty(session)) {
            final NcAccessToken tokenInfo = new NcAccessToken(NcAccessToken.Type.SESSION, session);

            boolean isWhiteList = false;
            for (String each : mWhiteListPath) {
                // "/mobile_trade/x" and "/mobile_trade?x=1" pass, "/mobile_tradex" fails, and
                // "/mobile_trade/../admin" fails on the dot-segment check.
                if ((path.equals(each) || path.startsWith(each + "/") || path.startsWith(each + "?"))
                        && !hasDotSegment(path)) {
                    isWhiteList = true;
                    break;
                }
            }

            if (!isWhiteList) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.CALL_API_INVALID_PATH));
                }
                return;
            }

            // HTTP method codes: 0 = GET, 1 = POST, 2 = PUT, 3 = DELETE
            int httpMethod;
            // Case-insensitive, so "Post" is accepted; GET discards params so none are sent.
            switch (method.toLowerCase()) {
                case "get":
                    httpMethod = 0;
                    params = null;
                    break;
                case "post":
                    httpMethod = 1;
                    break;
                case "put":
                    httpMethod = 2;
                    break;
                case "delete":
                    httpMethod = 3;
                    break;
                default:
                    httpMethod = INVALID_HTTP_METHOD;
                    break;
            }

            if (httpMethod == INVALID_HTTP_METHOD) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_PARAMETER));
                }
                return;
            }

            new NcHttpRequest(httpMethod, path, params, tokenInfo, Integer.valueOf(33), new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject result = response.getData();
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildSuccess(result));
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    // checkSessionError receives the failed response and hands back the error to
                    // report.
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse error) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), error));
                            }
                        }
                    }, meta);
                }
            }).execute(meta);
        } else {
            // Without a session no request is made and the session is torn down through the logout
            // path.
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        }
    }

    /**
     * Only the part before the first '?' is examined, split on '/' or '\'. Each segment is
     * lower-cased and "%2e" decoded, so "/a/%2E%2e/b" gives segment ".." and returns true.
     */
    private static boolean hasDotSegment(String path) {
        int end = path.indexOf('?');
        for (String segment : (end < 0 ? path : path.substring(0, end)).split("[/\\\\]")) {
            String s = segment.toLowerCase().replace("%2e", ".");
            if (s.equals(".") || s.equals("..")) {
                return true;
            }
        }
        return false;
    }
}
