package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.BaseHttpRequest;

import org.json.JSONObject;

/**
 * An API gate request. The short constructors default to JWT auth with the params signed in the
 * token (request type null), an object reply and the environment's API gate timeout.
 */
public class NcHttpRequest extends BaseHttpRequest {

    /**
     * A path with one %s that takes the session token, re-filled when the session is refreshed.
     */
    public static class UrlFormatWithSession {
        private final String mFormat;

        public UrlFormatWithSession(String format) {
            mFormat = format;
        }

        String format(String session) {
            return String.format(mFormat, session);
        }
    }

    private UrlFormatWithSession mUrlFormat;

    public NcHttpRequest(int method, String url, JSONObject params, NcAccessToken accessToken, Listener listener) {
        this(method, url, params, accessToken, null, listener);
    }

    public NcHttpRequest(int method, String url, JSONObject params, NcAccessToken accessToken, Integer requestType, Listener listener) {
        this(method, url, params, accessToken, requestType, null, listener);
    }

    public NcHttpRequest(int method, String url, JSONObject params, NcAccessToken accessToken, Integer requestType, ResponseType responseType, Listener listener) {
        this(method, url, params, accessToken, requestType, responseType, NcEnvironment.get().getApiGateTimeout(), listener);
    }

    public NcHttpRequest(int method, String url, JSONObject params, NcAccessToken accessToken, Integer requestType, ResponseType responseType, int timeout, Listener listener) {
        super(method, url, params, accessToken, requestType, responseType, timeout, listener);
    }

    public NcHttpRequest(int method, UrlFormatWithSession urlFormat, JSONObject params, NcAccessToken accessToken, Listener listener) {
        this(method, urlFormat.format(accessToken == null ? null : accessToken.getValue()), params, accessToken, listener);
        mUrlFormat = urlFormat;
    }

    /**
     * The session token this request is sent with.
     */
    public String getSession() {
        return mAccessToken == null ? null : mAccessToken.getValue();
    }

    /**
     * Marks the request as sent again after a session refresh, with the new session token in its
     * token and, for a session path, in its URL.
     */
    public void setRefreshed(String newSession) {
        setRefreshed();
        NcAccessToken.Type type = mAccessToken == null ? NcAccessToken.Type.SESSION : mAccessToken.getType();
        mAccessToken = new NcAccessToken(type, newSession);
        if (mUrlFormat != null) {
            mUrl = mUrlFormat.format(newSession);
        }
    }
}
