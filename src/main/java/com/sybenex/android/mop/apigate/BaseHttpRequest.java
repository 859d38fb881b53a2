/*
 * Builds one Volley string request per instance from a method, relative URL, JSON params and
 * access token, sends it on one of two shared queues, and reports the result to a Listener.
 * execute or executeMapRequest stores the MetaData and picks a queue. executeRequestInternal then
 * checks the host, calls onStart and hands off to doApiRequest, whose headers carry an
 * Authorization value chosen by the request-type bit flags. Volley delivers the outcome to the
 * HttpResponseHandler made in the constructor, which calls onResponse here; that closes the API
 * log entry and notifies the listener. setHost, setRetry and setTimeout only take effect when
 * called before execute.
 */
package com.sybenex.android.mop.apigate;

import android.text.TextUtils;

import com.sybenex.android.mop.ApiLogManager;
import com.sybenex.android.mop.ConsoleManager;
import com.sybenex.android.mop.MetaData;
import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHttpRequest {

    private static final String TAG = BaseHttpRequest.class.getSimpleName();
    private static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * Two shared queues, each created on first use and then kept, each with its own Volley
     * dispatchers: one serves execute and the other executeMapRequest.
     */
    private static RequestQueue mRequestQueue;
    private static RequestQueue mMapRequestQueue;
    /**
     * Shared by all instances: each constructor takes the next value, starting at 0, as mTxId, so
     * the bracketed number in log lines tells requests apart.
     */
    private static AtomicLong mMaxTransactionId = new AtomicLong(0);

    private ResponseType mResponseType;
    private int mRequestType;
    private int mMethod, mLogSequenceId;
    protected String mUrl;
    private String mHost;
    private String mMethodString;
    private String mAppId;
    private String mAppSignature;
    /**
     * Written only by setRefreshed and read only by isRefreshed; nothing else in this class
     * consults it.
     */
    private AtomicBoolean refreshed = new AtomicBoolean(false);
    protected NcAccessToken mAccessToken;
    private JSONObject mParams;
    private HttpResponseHandler mResponseHandler;
    private int mTimeout;
    private long mTxId;
    private Listener mListener;
    /**
     * Set by parseNetworkResponse on Volley's network thread; null until a response has been
     * parsed or when the server sends no Date header.
     */
    private String mResponseServerDate;
    private MetaData mMetaData;

    public static final int MAX_RETRY_COUNT = 2;
    public static final String HTTP_DATE_HEADER = "Date";

    /**
     * Tells HttpResponseHandler how to parse a success body: object parses it as one JSON object,
     * while array wraps a JSON array under NcJSONObject.KEY_ARRAY.
     */
    public enum ResponseType {
        object,
        array
    }

    /**
     * Bit flags OR-ed into mRequestType and tested by hasFlagBit. jwt or bearer picks the
     * Authorization scheme, header signs the params into the JWT, and body sends them as the
     * request body. For example jwt|body is 33: a JWT signed over an empty request object, with
     * the params in the body.
     */
    public class RequestType {
        public static final int jwt = 1;
        public static final int bearer = 2;
        public static final int header = 16;
        public static final int body = 32;
    }

    public static final int FLAG_NULL = 0;

    /**
     * Maximum retry count for DefaultRetryPolicy; it stays 0 unless setRetry is called, so by
     * default a failed attempt is not retried.
     */
    private int mRetryCount = 0;

    //B3 X_TRACE_ID 생성 관련
    private final String BIT_TRACE_SAMPLED = "1";


    /**
     * A null requestType defaults to jwt|header (17), which signs the params into the JWT and
     * sends no body; a null responseType defaults to object. Host, app id and signature are read
     * from the SDK now, so this instance keeps them unless setHost or setAppInfo replaces them.
     */
    public BaseHttpRequest(int method, String url, JSONObject json, NcAccessToken accessToken, Integer requestType, ResponseType responseType, int timeout, Listener listener) {
        mTxId = mMaxTransactionId.getAndIncrement();

        // Get Url, params setting
        this.mMethod = method;
        this.mUrl = url;
        this.mParams = json;

        if(requestType == null)
            this.mRequestType = RequestType.jwt | RequestType.header;
        else
            this.mRequestType = requestType.intValue();

        this.mAccessToken = accessToken;
        this.mListener = listener;

        if(responseType == null)
            this.mResponseType = ResponseType.object;
        else
            this.mResponseType = responseType;

        this.mTimeout = timeout;
        // The handler keeps a reference to this instance; doApiRequest passes it to Volley as both
        // the success listener and the error listener.
        mResponseHandler = new HttpResponseHandler(this);

        // Server URL setting
        this.mHost = NcEnvironment.get().getApiUrl(); // default setting
        // AppId, Sign key setting
        this.mAppId = NcPlatformSdk.getAppIdInternal();
        this.mAppSignature = NcPlatformSdk.getAppSignatureInternal();

        this.mResponseServerDate = null;

        // mMethodString only labels the API log entry as METHOD|host+url; any other Volley method
        // constant gets the fallback label.
        switch (method) {
            case Request.Method.GET:
                mMethodString = "GET";
                break;
            case Request.Method.POST:
                mMethodString = "POST";
                break;
            case Request.Method.PUT:
                mMethodString = "PUT";
                break;
            case Request.Method.DELETE:
                mMethodString = "DELETE";
                break;
            default:
                mMethodString = "DEPRECATED_GET_OR_POST";
        }
    }

    /**
     * super.retry counts the attempt and throws once none remain, so the log line is only written
     * for retries that really happen.
     */
    private DefaultRetryPolicy buildRetryPolicy(int timeout, int retryCount, float multiplier) {
        return new DefaultRetryPolicy(timeout, retryCount, multiplier) {
            @Override
            public void retry(VolleyError error) throws VolleyError {
                super.retry(error);
                LogUtils.n(TAG, "DefaultRetryPolicy Retry = " + getCurrentRetryCount());
            }
        };
    }

    /**
     * Targets mHost + contextPath, logs the request and opens an API log entry when logging is
     * active, then queues the request and returns it. Volley calls getBody, getHeaders and
     * parseNetworkResponse later on its network thread, so these overrides read params, the token
     * and the flag bits at send time.
     */
    private StringRequest doApiRequest(RequestQueue requestQueue,
                                      int method,
                                      String contextPath,
                                      final JSONObject params,
                                      final NcAccessToken accessToken) {

        String apiUrl = mHost + contextPath;

        StringRequest request = new StringRequest(method, apiUrl, mResponseHandler, mResponseHandler) {

            @Override
            public byte[] getBody() {
                // A body is sent only when params exist and the body flag is set; returning null
                // sends no body at all.
                if (params != null && hasFlagBit(RequestType.body)) {
                    try {
                        return params.toString().getBytes(DEFAULT_ENCODING);
                    } catch (UnsupportedEncodingException e) {
                        LogUtils.e(TAG, "UnsupportedEncodingException : ", e);
                    }
                }
                return null;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=" + DEFAULT_ENCODING;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                // With the header flag the params go into the JWT payload; otherwise an empty
                // object is signed instead.
                JSONObject signParameters = hasFlagBit(RequestType.header) ? params : null;
                String authorization = null;
                // jwt is checked first, so bearer only applies when the jwt bit is clear;
                // buildJwtHeader returns null if signing fails.
                if(hasFlagBit(RequestType.jwt)) {
                    authorization = HttpHelper.buildJwtHeader(accessToken,
                        signParameters == null ? new JSONObject() : signParameters, mAppId, mAppSignature);
                } else if (hasFlagBit(RequestType.bearer)) {
                    authorization = HttpHelper.buildBearerHeader(accessToken.getValue());
                }
                headers.put("Authorization", authorization);
                headers.put("charset",DEFAULT_ENCODING);

                //User-Agent 설정
                String userAgent = HttpHelper.buildUserAgent();
                headers.put("User-Agent", userAgent);
                //Accept-Encoding 설정
                headers.put("Accept-Encoding", "identity");
                //Accept-Language 설정 (예 : ko, en, ja)
                String languageCode = NcPlatformSdk.getLanguageCodeInternal();
                headers.put("Accept-Language", languageCode);

                // The log shows only whether an Authorization value exists, never the value
                // itself.
                log("API Authorization", authorization == null ? null : "<redacted>");
                log("API User-Agent", userAgent);
                log("API Accept-Language", languageCode);

                // 콘솔 활성화 상태인 경우에만 B3 헤더 적용
                if (ConsoleManager.get().getActivationStatus()) {
                    String traceId = Utils.getRandomHexString(16);
                    String spanId = Utils.getRandomHexString(8);
                    String sampled = BIT_TRACE_SAMPLED;

                    headers.put("X-B3-TraceId", traceId);
                    headers.put("X-B3-SpanId", spanId);
                    headers.put("X-B3-Sampled", sampled);

                    log("API X_B3_TRACEID", headers.get("X-B3-TraceId"));
                    log("API X_B3_SPANID", headers.get("X-B3-SpanId"));
                    log("API X_B3_SAMPLED", headers.get("X-B3-Sampled"));
                }
                return headers;
            }

            // Runs before the response is delivered and stores the Date header for
            // getResponseServerDate; any exception is only logged, so normal string parsing still
            // proceeds.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                try {
                    String dateHeader = response.headers.get(HTTP_DATE_HEADER);
                    log("parseNetworkResponse headers getDate : ", dateHeader);
                    mResponseServerDate = dateHeader;
                } catch (Exception e) {
                    LogUtils.e(TAG, "parseNetworkResponse Exception: ", e);
                }
                return super.parseNetworkResponse(response);
            }
        };

        log("API URL", apiUrl);
        log("API Method", String.valueOf(method));
        log("API Params", params == null ? "" : params.toString());

        // For nplog, 네트워크 로그 관련
        JSONObject data = new JSONObject();
        try {
            Map<String, String> loggedHeaders = request.getHeaders();
            // Only this copy is changed: each getHeaders call builds a new map, so the request
            // that is sent keeps its real Authorization value.
            if (loggedHeaders.get("Authorization") != null)
                loggedHeaders.put("Authorization", "<redacted>");
            data.put("header", new JSONObject(loggedHeaders));
            data.put("body", params);
        }
        catch(JSONException | AuthFailureError e) {}

        // The sequence id is taken only when logging is active for mMetaData, and onResponse
        // reuses it to close the same entry.
        if(ApiLogManager.get().isActive(mMetaData)) {
            mLogSequenceId = mMetaData.nextLogSequenceId();
            ApiLogManager.get().npLogStart(mLogSequenceId, getApiGroupName(), mMethodString + "|" + mHost + mUrl, data, mMetaData);
        }

        // Caching is off, so every call reaches the server. The policy uses mTimeout in
        // milliseconds, mRetryCount retries and a backoff multiplier of 0, so each retry keeps the
        // same timeout.
        request.setShouldCache(false);
        request.setRetryPolicy(buildRetryPolicy(mTimeout, mRetryCount, 0));

        requestQueue.add(request); //request 요청 구간
        return request;
    }

    /**
     * Returns the first non-empty path segment. For example "/user/v1/info" splits into "",
     * "user", "v1", "info" and yields "user", while "/" or "" yields null.
     */
    private String getApiGroupName() {
        String[] callPathList = mUrl.split("/");
        if(callPathList != null && callPathList.length > 0) {
            for(String path : callPathList) {
                if(!TextUtils.isEmpty(path))
                    return path;
            }
        }

        return null;
    }

    /**
     * Built once from the SDK application context and then reused by every instance that calls
     * execute.
     */
    private RequestQueue getRequestQueue() {
        if(mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(NcPlatformSdk.getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * Created the same lazy way as getRequestQueue but is a separate queue, used only by
     * executeMapRequest.
     */
    private RequestQueue getMapRequestQueue() {
        if(mMapRequestQueue == null) {
            mMapRequestQueue = Volley.newRequestQueue(NcPlatformSdk.getApplicationContext());
        }
        return mMapRequestQueue;
    }

    private void executeRequestInternal(RequestQueue requestQueue) {
        // With an empty host the listener gets a NOT_SET_SERVER_URL error at once: nothing is
        // queued, onStart is not called and no API log entry is opened.
        if(TextUtils.isEmpty(mHost)) {
            LogUtils.e(TAG, "Http host is not set.");
            if(mListener != null) {
                NcJSONObject errorData = NcError.buildErrorJsonObject(NcError.Error.NOT_SET_SERVER_URL, "Http host is not set.");
                HttpResponse response = new HttpResponse(this, null, errorData);
                mListener.onError(response);
            }
            return;
        }
        // Hook for subclasses, run just before the request is built and queued.
        onStart();
        doApiRequest(requestQueue, mMethod, mUrl, mParams, mAccessToken);
    }

    public void execute(MetaData metaData) {
        // MetaData must be stored first, because doApiRequest and onResponse pass it to the API
        // log manager.
        mMetaData = metaData;
        RequestQueue requestQueue = getRequestQueue();
        executeRequestInternal(requestQueue);
    }

    public void executeMapRequest(MetaData metaData) {
        mMetaData = metaData;
        RequestQueue requestQueue = getMapRequestQueue();
        executeRequestInternal(requestQueue);
    }

    protected void onStart() {
    }

    /**
     * HttpResponseHandler always passes one of data or error as null, and a non-null error takes
     * precedence. The method closes the log entry under the sequence id from doApiRequest, marked
     * as success or failure, notifies the listener and returns the same response.
     */
    public HttpResponse onResponse(NcJSONObject data, NcJSONObject error) {
        HttpResponse response;
        if(error != null) {
            response = new HttpResponse(this, null, error);
            if(response != null && ApiLogManager.get().isActive(mMetaData))
                ApiLogManager.get().npLogEnd(mLogSequenceId, getApiGroupName(), mMethodString + "|" + mHost + mUrl, false, response.getError(), mMetaData);
            if (mListener != null) {
                mListener.onError(response);
            }
        }
        else {
            response = new HttpResponse(this, data, null);
            if(response != null && ApiLogManager.get().isActive(mMetaData))
                ApiLogManager.get().npLogEnd(mLogSequenceId, getApiGroupName(), mMethodString + "|" + mHost + mUrl, true, response.getData(), mMetaData);
            if (mListener != null) {
                mListener.onResponse(response);
            }
        }
        return response;
    }

    private long getTxId() {
        return mTxId;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    // public function
    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setAppInfo(String appId, String appSignature) {
        this.mAppId = appId;
        this.mAppSignature = appSignature;
    }

    public void setRefreshed() {
        this.refreshed.set(true);
    }

    /**
     * Writes only when the environment enables logging; each line reads header[txId]: value, for
     * example "API URL[3]: ..." for the fourth request created.
     */
    public void log(String header, String value) {
        if(NcEnvironment.get().getCurrentEnableLog()) {
            LogUtils.d(TAG, String.format("%s[%d]: %s", header, getTxId(), value));
        }
    }

    public Listener getListener() {
        return this.mListener;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public String getHost() {
        return this.mHost;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public int getTimeout() {
        return this.mTimeout;
    }

    public boolean isRefreshed() {
        return this.refreshed.get();
    }

    public void setResponseType(ResponseType responseType) {
        this.mResponseType = responseType;
    }

    public ResponseType getResponseType() {
        return this.mResponseType;
    }

    public void setRetry(int retryCount) {
        this.mRetryCount = retryCount;
    }

    public void setTimeout(int timeout) {
        this.mTimeout = timeout;
    }

    public String getResponseServerDate() {
        return this.mResponseServerDate;
    }

    /**
     * True only when every bit of requestTypeBit is set; with 17 (jwt|header), hasFlagBit(16) is
     * true and hasFlagBit(32) is false.
     */
    private boolean hasFlagBit(int requestTypeBit) {
        if (((this.mRequestType & requestTypeBit) == requestTypeBit)) {
            return true;
        }
        return false;
    }


    // Interface
    public interface Listener {
        /**
         * Gets the result of one request; onError also covers the host-not-set case, which is
         * raised before any network call.
         */
        void onResponse(HttpResponse response);
        void onError(HttpResponse response);
    }
}
