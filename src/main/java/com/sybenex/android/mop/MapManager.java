/*
 * Builds analytics log records as JSON, stores them through LogSaveHandler files, and uploads the
 * saved files one at a time to a logs endpoint. Each public sender checks an enable flag, builds a
 * common header with getDefaultRequestParams, adds its own subtree, and hands the record to
 * sendLog. sendLog runs on a new thread and waits on mLock and mLockerCondition while mNetworkFlag
 * marks an upload in progress. It then stores the record and, for realtime sends, starts the
 * sendLogByFile and sendNetworkLog chain, which ends with signalNetwork. Latency logging is a
 * separate asynchronous chain: geolocation, then the server list, then a ping, then the log.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.internal.LatencyInfo;
import com.sybenex.android.mop.internal.LogSaveHandler;
import com.sybenex.android.mop.internal.PingRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcDeviceUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.NetworkUtils;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that keeps the user and app attributes (store, referrer, user id, level, groups, A/B
 * ids) copied into every record's header. It also keeps the lock state that lets only one upload
 * chain run at a time.
 */
class MapManager extends BaseManager {
    private static final String TAG = MapManager.class.getSimpleName();
    /**
     * Filled during class initialization by calling get(); instance is still null at that moment,
     * so get() creates the single object right away.
     */
    private static MapManager instance = MapManager.get();

    /**
     * Values written into each record's logid field, one per record kind; sendLog receives the
     * same value only for its debug output.
     */
    private static final int LOG_ID_INSTALL = 1001;
    private static final int LOG_ID_SESSION_START = 1003;
    private static final int LOG_ID_SESSION_END = 1004;
    private static final int LOG_ID_PURCHASE = 1005;
    private static final int LOG_ID_CUSTOM = 1006;
    private static final int LOG_ID_AB = 1007;
    private static final int LOG_ID_LATENCY = 3000;
    private static final int LOG_ID_ACTION = 20001;
    private static final int LOG_ID_SDK_CUSTOM = 20002;
    private final int MAX_LOG_COUNT = 30;

    /**
     * Cached advertising id, set by the first successful lookup in getAdvertisingId and reused
     * after that, so the platform is asked only while it is empty.
     */
    private String mAdid;
    /**
     * Sent as info.ref only while first is still true; see getDefaultRequestParams.
     */
    private String mReferrer;
    private String mStore;
    private String mUserGroup1;
    private String mUserGroup2;
    private String mUserId;
    /**
     * Boxed so that null can mean "not set", in which case the ulv key is left out of the header.
     */
    private Integer mUserLevel;
    /**
     * Maps an A/B test name to its tid; sendAbLog refuses names that have no entry, and setAbInfo
     * replaces the whole map at once.
     */
    private Map<String, String> mAbInfo = new HashMap<String, String>();       // A/B 테스트 정보


    /**
     * mLock guards mNetworkFlag and the condition. A sendLog thread waits on mLockerCondition
     * while mNetworkFlag is true, and signalNetwork clears the flag and wakes the waiting threads.
     */
    private Lock mLock = new ReentrantLock();
    private Condition mLockerCondition = mLock.newCondition();
    /**
     * Set to true by sendLogByFile just before a file upload starts and cleared only by
     * signalNetwork. This flag, not the lock, keeps new sendLog threads waiting for the whole
     * length of an asynchronous upload chain.
     */
    private boolean mNetworkFlag = false;

    /**
     * True until the first session-start log after this instance was created. While true, headers
     * carry the referrer, and the start log that clears it carries the adid.
     */
    private boolean first = true;
    /**
     * Static, so it covers the whole process. sendLatencyLog sets it to true before the latency
     * chain starts, and this class never sets it back, so later calls get DUPLICATED_EXECUTION.
     */
    private static boolean sendLatency = false;

    /**
     * Receives the advertising id after the optional SHA-256 hashing; the value can be empty when
     * the lookup failed.
     */
    private interface RequestAdvertisingIdListener {
        void onComplete(final String adid);
    }

    /**
     * Receives the HTTP response from both the success and error paths, so one handler decides on
     * the outcome from response.hasError().
     */
    private interface OnCompleteListener {
        void onComplete(final HttpResponse response);
    }

    //region :: Constructor

    private MapManager() {
    }

    //endregion

    private NcJSONObject buildRequestParams(NcJSONObject... log) {

        // Wraps the records as {"log":[...]}. Each record is first copied by reparsing its string
        // form, so the caller's objects are not changed.
        NcJSONObject requestParams = new NcJSONObject();      //request
        JSONArray logArray = new JSONArray();

        for (int i = 0; i < log.length; i++)
        {
            try
            {
                JSONObject jsonLog = new JSONObject(log[i].toString());

                // Only the first record keeps the device-level fields; the later records in the
                // same batch drop them because they repeat the first record's values. For example,
                // with three records, log[1] and log[2] lose timezone, game and the nine info keys
                // below, and log[0] stays complete.
                if( i > 0 )
                {
                    jsonLog.remove("timezone");
                    jsonLog.remove("game");

                    // get throws when a record has no info object; the catch then skips the put,
                    // so that record is dropped from the batch instead of failing the whole
                    // request.
                    JSONObject info = (JSONObject)jsonLog.get("info");
                    info.remove("os");
                    info.remove("osver");
                    info.remove("did");
                    info.remove("md");
                    info.remove("ctver");
                    info.remove("country");
                    info.remove("store");
                    info.remove("emul");
                    info.remove("emulnm");
                }

                logArray.put(jsonLog);
            }
            catch (Exception e) {
                LogUtils.e(TAG, "remove duplicated fields in buildRequestParams", e);
            }

        }

        requestParams.put("log", logArray);

        return requestParams;
    }

    //region :: Singleton

    public static MapManager get() {
        // Double-checked creation under the class monitor, so threads that race here see a single
        // instance.
        if (instance == null) {
            synchronized (MapManager.class) {
                if (instance == null) {
                    instance = new MapManager();
                }
            }
        }
        return instance;
    }

    //endregion

    //region :: ADID (Advertising ID)
    private String getAdvertisingId() {
        // Returns the raw cached value, without the hashing that the listener overload applies.
        return mAdid;
    }

    private void getAdvertisingId(final RequestAdvertisingIdListener listener) {

        // When the id is already cached, the listener is called synchronously on the caller's
        // thread. Otherwise it is called later from the lookup callback.
        if (TextUtils.isEmpty(mAdid) == false) {
            String adid = mAdid;

            if( NcEnvironment.get().isEnableHashingMapLogAdid() )
                adid = Utils.toSHA256(mAdid);

            listener.onComplete(adid);
        } else {
            // On a failed lookup mAdid keeps its earlier value, but the listener is still called,
            // so install and start logs are sent even without an id.
            NcUtil.getAdvertisingId(NcPlatformSdk.getApplicationContext(), new NcCallback() {
                @Override
                public void onCompleted(NcResult result) {
                    if(result.isSucceed()) {
                        mAdid = result.getData().optString("adid");
                    }

                    String adid = mAdid;

                    if( NcEnvironment.get().isEnableHashingMapLogAdid() )
                        adid = Utils.toSHA256(mAdid);

                    listener.onComplete(adid);
                }
            });
        }
    }
    //endregion

    /**
     * 시퀀스 값을 증가하고, 이전 시퀀스 값을 가져온다.
     * @return 이전 시퀀스 값
     */
    private synchronized long getAndIncrementSeq() {
        // Synchronized, so concurrent header builds read and write the stored counter one at a
        // time and never get the same value. Example: stored 41 → stores 42 and returns 41.
        long before = NcPreference.getLogSeq();

        long seq = before + 1;
        NcPreference.putLogSeq(seq);

        return before;
    }

    private Integer getConfigurationValue(final Map<String, Object> params,
                                          final String keyValue) {
        Integer value = null;

        // Accepts any object type by converting it with String.valueOf, so both the Integer 512
        // and the string "512" give 512.
        Object parameter = params.get(keyValue);
        if (parameter != null) {
            String parameterValue = String.valueOf(parameter);

            // Allows an optional leading minus and then digits only. "-1" gives -1, while "1.5",
            // "" and "abc" give null. A digit string beyond the int range matches the pattern, and
            // parseInt then throws NumberFormatException.
            if (parameterValue.matches("^(|-)[0-9]+$")) {
                value = Integer.parseInt(parameterValue);
            }
        }

        return value;
    }

    //region :: API 인터페이스

    private NcJSONObject getDefaultRequestParams(int logId, Map<String, String> userStrings, Map<String, Long> userNumbers) {
        // Builds the header shared by every record kind: time, timezone, logid and seq at the top
        // level, and device and user attributes under info. The sequence number is taken when the
        // header is built, not when the record is uploaded.
        NcJSONObject logInfo = new NcJSONObject();

        logInfo.put("time", Utils.getFullDateTime(System.currentTimeMillis()));     //필수

        String timeZone = Utils.getTimeZone();
        logInfo.put("timezone", TextUtils.isEmpty(timeZone) ? "" : timeZone);       //필수
        logInfo.put("logid", logId);        //필수
        // Uses up one sequence number per built record, so seq follows the order of header builds
        // across all senders and threads.
        logInfo.put("seq", getAndIncrementSeq());         //필수

        // Both user maps are left out entirely when they are null or empty, rather than being sent
        // as empty objects.
        if ((userStrings != null) && (userStrings.size() > 0)) logInfo.put("user_s", Utils.mapToJson(userStrings));
        if ((userNumbers != null) && (userNumbers.size() > 0)) logInfo.put("user_n", Utils.mapToJson(userNumbers));

        // A non-empty stored emulator name switches emul to "true" and adds emulnm; otherwise emul
        // is "false" and emulnm is absent.
        String emulator = NcPreference.getAndroidEmulatorName();

        NcJSONObject info = new NcJSONObject();
        info.put("os", "Android");      //필수
        info.put("osver", NcDeviceUtils.getAndroidVersion());       //필수

        // The first call creates and stores a random device id, so did stays the same across
        // records and launches once it has been stored.
        String deviceId = getMapDeviceId();
        info.put("did", (TextUtils.isEmpty(deviceId) ? "" : deviceId));     //필수
        info.put("md", String.format("%s %s", NcDeviceUtils.getManufacturer(), NcDeviceUtils.getModel()));      //필수

        // Stays "-" only when getAppVersionInternal throws; the exception is logged and the header
        // is still built.
        String appVersion = "-";        //필수
        try {
            appVersion = NcPlatformSdk.getAppVersionInternal();
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
        info.put("ctver", appVersion);

        String issuerCountryCode = NcPlatformSdk.getCountryCodeInternal();      //필수
        info.put("country", issuerCountryCode);

        info.put("store", TextUtils.isEmpty(mStore) ? "" : mStore);  //필수    (setStore를 통해 설정받은 값이 없으면 빈문자열)

        // sendStartLog clears first before building its own header, so ref appears only on records
        // built before the first session-start record.
        if (TextUtils.isEmpty(mReferrer) == false) {
            if (first) {
                info.put("ref", mReferrer);
            }
        }

        if (TextUtils.isEmpty(mUserId) == false) info.put("uid", mUserId);
        LogUtils.d(TAG, "oauth is %s", NcPreference.getAuthProviderCode());
        info.put("oauth", NcPreference.getAuthProviderCode());
        if (mUserLevel != null) info.put("ulv", mUserLevel);
        if (TextUtils.isEmpty(mUserGroup1) == false) info.put("ug1", mUserGroup1);
        if (TextUtils.isEmpty(mUserGroup2) == false) info.put("ug2", mUserGroup2);

        if (TextUtils.isEmpty(emulator)) {
            info.put("emul", "false");      //필수
        } else {
            info.put("emul", "true");       //필수
            info.put("emulnm", emulator);   //필수
        }

        logInfo.put("info", info);

        return logInfo;
    }

    /**
     * First step of the latency chain. It resolves country and city and then hands a LatencyInfo
     * to getLatencyServerList. Every failure ends in one error callback: NETWORK_ERROR, or
     * NOT_FOUND_LOCATION when the response has no country.
     */
    private void getGeoLocation(final NcCallback callback, final MetaData meta) {
        final String session = NcPreference.getSession();
        BaseHttpRequest.Listener listener = new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse response) {
                // checkSessionError runs first; whatever it does, its callback then reports
                // NETWORK_ERROR for this request.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        LogUtils.d(TAG, "getGeolocations has error : %s", response.toString());
                        sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_ERROR, null, callback);
                    }
                }, meta);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (response.hasError() == false) {
                    String country = response.getData().optString("country");
                    String city = response.getData().optString("city");

                    if (TextUtils.isEmpty(country)) {
                        sendErrorCallback(meta.getApiDomain(), NcError.Error.NOT_FOUND_LOCATION, null, callback);
                    } else {
                        // A missing city is recorded as "unknown"; a missing country stops the
                        // chain, because country is required.
                        String cityValue = (TextUtils.isEmpty(city) ? "unknown" : city);

                        LatencyInfo latencyInfo = new LatencyInfo();
                        latencyInfo.setCountry(country);
                        latencyInfo.setCity(cityValue);
                        getLatencyServerList(latencyInfo, callback, meta);
                    }
                } else {
                    LogUtils.d(TAG, "getGeolocations has error : %s", response.getError());
                    sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_ERROR, null, callback);
                }
            }
        };

        // Without a stored session the sessionless variant is used, and it also receives the
        // caller's callback.
        if (TextUtils.isEmpty(session)) {
            ExtraManager.get().getGeoLocationWithoutSession(NcDomain.NcLogger_SendLatencyLog, listener, callback, meta);
        } else {
            ExtraManager.get().getGeoLocationWithSession(session, listener, meta);
        }
    }

    /**
     * Returns a value from 0 to range-1. The range must be positive, which the caller ensures by
     * checking that the list is not empty.
     */
    private int getRandom(int range) {
        Random random1 = new Random();
        return random1.nextInt(range);
    }

    private void getLatencyServerList(final LatencyInfo latencyInfo, final NcCallback callback, final MetaData meta) {

        // Fetches the server list with a Volley GET on a new request queue created for each call,
        // and picks one entry at random. An empty URL setting stops the chain with
        // NOT_SET_LATENCY_SERVER_URL before any request is made.
        String latencyServerUrl = NcEnvironment.get().getLatencyServerUrl();

        if (TextUtils.isEmpty(latencyServerUrl)) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.NOT_SET_LATENCY_SERVER_URL, null, callback);
        } else {
            final RequestQueue mRequestQueue = Volley.newRequestQueue(NcPlatformSdk.getApplicationContext());

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, latencyServerUrl, (JSONObject) null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject result) {
                            try {
                                // A missing target_server_list key, or a chosen entry without the
                                // fields that sendPing reads, throws JSONException and is reported
                                // as INVALID_JSON_DATA.
                                JSONArray list = result.getJSONArray("target_server_list");
                                if (list != null && list.length() > 0) {
                                    int randomIndex = getRandom(list.length());

                                    JSONObject randomServer = list.getJSONObject(randomIndex);
                                    sendPing(latencyInfo, randomServer, callback, meta);
                                } else {
                                    LogUtils.e(TAG, "Json No Data");
                                    sendErrorCallback(meta.getApiDomain(), NcError.Error.NO_DATA, null, callback);
                                }
                            } catch (JSONException e) {
                                LogUtils.e(TAG, "Json Exception : %s", e.getMessage());
                                sendErrorCallback(meta.getApiDomain(), NcError.Error.INVALID_JSON_DATA, null, callback);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Transport failures pass Volley's message through, so the caller gets
                    // NETWORK_ERROR with that text when there is one.
                    LogUtils.e(TAG, "VolleyError : %s", error.getMessage());
                    sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_ERROR, error.getMessage(), callback);
                }
            });

            mRequestQueue.add(jsonObjectRequest);
        }
    }

    /**
     * Does nothing when callback is null. An empty or null message picks the builder overload
     * without a message, so callers can pass null for "no detail".
     */
    private void sendErrorCallback(final int apiDomain, final NcError.Error errorCode, final String message, final NcCallback callback) {
        NcResult error;
        if (callback != null) {
            if (TextUtils.isEmpty(message)) {
                error = NcResultBuilder.buildError(apiDomain, errorCode);
            } else {
                error = NcResultBuilder.buildError(apiDomain, errorCode, message);
            }
            callback.onCompleted(error);
        }
    }

    /**
     * Last step of the latency chain. It adds a latency subtree to a standard header and sends it
     * as a realtime record. An empty operator name is recorded as "none".
     */
    private void sendLatencyMapLog(LatencyInfo latencyInfo, final NcCallback callback, final MetaData meta) {
        LogUtils.d(TAG, "latencyInfo : %s", latencyInfo.toString());

        NcJSONObject logParams = getDefaultRequestParams(LOG_ID_LATENCY, null, null);

        NcJSONObject latency = new NcJSONObject();
        latency.put("sdkver", NcPlatformSdk.getSdkVersionInternal());       //필수
        latency.put("network", latencyInfo.getNetwork());      //필수 mobile/wifi
        latency.put("target", latencyInfo.getRegionCode());     //타겟 지역
        latency.put("country", latencyInfo.getCountry());     //국가이름
        latency.put("city", latencyInfo.getCity());        //도시이름
        latency.put("pingvalue", latencyInfo.getSimplePingLatency());     //필수
        latency.put("httpvalue", latencyInfo.getHttpPingLatency());       //필수

        String netType = Utils.getNetworkOperatorName(NcPlatformSdk.getApplicationContext());
        latency.put("telecom", TextUtils.isEmpty(netType) ? "none" : netType.toString());

        logParams.put("latency", latency);

        sendLog(LOG_ID_LATENCY, logParams, true, callback, meta);
    }

    private void sendLog(final int logId, final NcJSONObject logInfo, boolean isRealtime, final NcCallback callback, final MetaData meta) {
        LogUtils.d(TAG, "logid=%s", logId);
        sendLog(logInfo, isRealtime, callback, meta);
    }

    /**
     * Each call starts its own thread, so calls can finish in any order. The lock and mNetworkFlag
     * make sure that storing a record never overlaps an upload.
     */
    private void sendLog(final NcJSONObject logInfo, final boolean isRealtime, final NcCallback callback, final MetaData meta) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mLock.lock();
                try {
                    // A loop rather than a single await, so a thread that wakes up while another
                    // upload has started waits again.
                    while (mNetworkFlag) {
                        mLockerCondition.await();
                    }

                    // Settings from preferences are applied only when the handler is first
                    // created; after that, setConfiguration updates a live handler directly.
                    if (LogSaveHandler.checkInstance() == false) {
                        LogSaveHandler.get().setLogLimitSize(NcPreference.getMapLogLimitSize());
                        LogSaveHandler.get().setLogOverflowPolicy(NcPreference.getMapLogOverflowPolicy());
                        LogSaveHandler.get().setLogMaxCount(NcPreference.getMapLogMaxCount());
                    }

                    // Records kept in preferences are moved into the handler's files first, so
                    // they are sent before the new record. removeAllLogs runs in finally, so the
                    // stored list is cleared even when a conversion fails, and any entries after
                    // the failing one are not carried over.
                    ArrayList<JSONObject> logArrayList = NcPreference.getLogList();
                    if (logArrayList != null && logArrayList.size() > 0) {
                        try {
                            for (JSONObject json : logArrayList) {
                                NcJSONObject jsonObject = NcJSONObject.toNcJsonObject(json);
                                LogSaveHandler.get().inputLog(jsonObject);
                            }
                        } catch (JSONException e) {
                            LogUtils.e(TAG, "perference map log Json exception");
                        } finally {
                            NcPreference.removeAllLogs();
                        }
                    }

                    // When checkPolicy rejects the size, the record is not stored and nothing is
                    // reported; a realtime send still goes on to upload the files already pending.
                    if (LogSaveHandler.get().checkPolicy(logInfo.length())) {
                        // Processing continues after this error, so a realtime send still runs the
                        // upload, and the callback can be called again with that result.
                        if (LogSaveHandler.get().inputLog(logInfo) == false) {
                            LogUtils.e(TAG, "inputLog error");
                            sendErrorCallback(meta.getApiDomain(), NcError.Error.UNKNOWN, "inputLog error", callback);
                        }
                    }

                    // A realtime send uploads every saved file starting from the one the handler
                    // picks for a null name. A deferred send reports success at once and leaves
                    // the record on disk until a later realtime send.
                    if (isRealtime) {
                        sendLogByFile(null, callback, meta);
                    } else {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        }
                    }
                } catch (InterruptedException e) {
                    LogUtils.e(TAG, "sendLog InterruptedException : %s", e.getMessage());
                    sendErrorCallback(meta.getApiDomain(), NcError.Error.UNKNOWN, "sendLog InterruptedException", callback);
                } finally {
                    // Released as soon as the upload has started. Other senders are held back by
                    // mNetworkFlag until signalNetwork runs.
                    mLock.unlock();
                }
            }
        });

        thread.start();
    }

    /**
     * Uploads one saved file and, through sendNetworkLog, moves on to the next one. A null name
     * lets the handler choose the file.
     */
    private void sendLogByFile(final String fileName, final NcCallback callback, final MetaData meta) {
        String loadFileName = LogSaveHandler.get().getSavedFileName(fileName);
        final NcJSONObject[] logInfos = LogSaveHandler.get().readLog(loadFileName);
        // No file left means the chain is finished: report success and call signalNetwork, so that
        // threads waiting in sendLog can continue.
        if (TextUtils.isEmpty(loadFileName)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }
            signalNetwork();
        } else {
            LogUtils.d(TAG, "snedLogByFile fileName : %s", loadFileName);
            final String file = loadFileName;
            int nwState = NetworkUtils.getConnectivityState(NcPlatformSdk.getApplicationContext());
            LogUtils.d(TAG, "Network state is %s", (nwState == 0) ? "off" : "on");

            // With no connectivity the error is reported and mNetworkFlag is not set here, so the
            // files stay on disk for a later send.
            if (nwState == NetworkUtils.TYPE_NOT_CONNECTED) {
                LogUtils.e(TAG, "network error");
                sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_NO_CONNECTION, "network status off", callback);
            } else {
                // Set while the calling sendLog thread still holds mLock, so waiting threads find
                // it true when they reacquire the lock.
                mNetworkFlag = true;
                sendNetworkLog(logInfos, file, callback, meta);
            }
        }
    }

    /**
     * Picks the session token when one is stored; otherwise an app token is fetched first. Both
     * paths send the same batch body.
     */
    private void sendLogInternal(final OnCompleteListener onCompleteListener, final MetaData meta, NcJSONObject... logInfos) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            sendLogInternalWithoutSession(onCompleteListener, meta, logInfos);
        } else {
            sendLogInternalWithSession(session, onCompleteListener, meta, logInfos);
        }
    }

    /**
     * POSTs the batch to /logs/v1.0/<app id>/logs with the session token. Errors pass through
     * checkSessionError before they reach the listener.
     */
    private void sendLogInternalWithSession(String session, final OnCompleteListener onCompleteListener, final MetaData meta, NcJSONObject... logInfos) {
        NcJSONObject requestParams = buildRequestParams(logInfos);
        String path = String.format("/logs/v1.0/%s/logs", NcPlatformSdk.getAppIdInternal());
        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        new NcHttpRequest(Request.Method.POST, path, requestParams, token, 33,
                null, NcEnvironment.get().getApiGateMapLogTimeout(), new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete(response);
                }
            }

            @Override
            public void onError(final HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete(response);
                        }
                    }
                }, meta);
            }
        }).executeMapRequest(meta);
    }

    /**
     * The body is built before the token request, so the batch content is fixed at call time. A
     * failed token request forwards its own response to the listener as the outcome.
     */
    private void sendLogInternalWithoutSession(final OnCompleteListener onCompleteListener, final MetaData meta, NcJSONObject... logInfos) {
        final NcJSONObject requestParams = buildRequestParams(logInfos);
        AuthManager.get().oauthToken(new BaseHttpRequest.Listener() {
            @Override
            public void onError(final HttpResponse response) {
                if (onCompleteListener != null) {
                    onCompleteListener.onComplete(response);
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                NcAccessToken token = new NcAccessToken(NcAccessToken.Type.APP, response.getData().optString("access_token"));
                String path = String.format("/logs/v1.0/%s/logs", NcPlatformSdk.getAppIdInternal());
                new NcHttpRequest(Request.Method.POST, path, requestParams, token, 34,
                        null, NcEnvironment.get().getApiGateMapLogTimeout(), new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete(response);
                        }
                    }

                    @Override
                    public void onError(final HttpResponse response) {
                        if (onCompleteListener != null) {
                            onCompleteListener.onComplete(response);
                        }
                    }
                }).executeMapRequest(meta);
            }
        }, meta);
    }

    /**
     * Handles the result of one file upload. Success deletes the file and calls
     * sendLogByFile(null) for the next one, so the chain runs until no saved file is left. Every
     * path that ends the chain reports to the callback and calls signalNetwork.
     */
    private void sendNetworkLog(final NcJSONObject[] logInfos, final String fileName, final NcCallback callback, final MetaData meta) {
        try {

            sendLogInternal(new OnCompleteListener() {

                @Override
                public void onComplete(final HttpResponse response) {
                    if (response.hasError() == false) {

                        LogSaveHandler.get().deleteSavedFile(fileName);
                        sendLogByFile(null, callback, meta);
                    } else {
                        LogUtils.w(TAG, "sendNetworkLog error : %s", response.getError());
                        // Stays 0 when the error has no parseable code, and then falls to the
                        // general network-error branch below unless the list contains 0.
                        int errorCode = 0;
                        try {
                            // The error's text field holds a JSON string that is parsed a second
                            // time; for example text "{\"code\":7}" gives 7.
                            JSONObject errorObject = new JSONObject(response.getError().getString("text"));
                            errorCode = errorObject.optInt("code");
                            LogUtils.d(TAG, "map errorCode : %s", errorCode);
                        } catch (Exception e) {
                            LogUtils.e(TAG, "map exception : %s", e.getMessage());
                        }

                        // Listed server codes apply the error-count delete policy. A deleted file
                        // gives a null target, and getSavedFileName(null) then picks any other
                        // saved file to continue with. Otherwise the same file is retried under
                        // the name returned for it.
                        if (NcError.NP.NCLOGGER_MAP_LOG_ERROR_LIST.contains(errorCode)) {
                            String oldFileName = fileName;
                            String targetFileName = processDeletePolicySpecialError(oldFileName);

                            if (TextUtils.isEmpty(LogSaveHandler.get().getSavedFileName(targetFileName))) {
                                String message = "Map server error" + ":" + errorCode;
                                sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_ERROR, message, callback);

                                signalNetwork();
                            } else {
                                sendLogByFile(targetFileName, callback, meta);
                            }
                        } else {
                            // Any other error keeps the file on disk and ends the chain, so a
                            // later realtime send tries it again.
                            sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_ERROR, "Map log network error", callback);
                            signalNetwork();
                        }
                    }
                }
            }, meta, logInfos);
        } catch (Exception e) {
            LogUtils.w(TAG, "sendNetworkLog Exception : %s", e);
            sendErrorCallback(meta.getApiDomain(), NcError.Error.UNKNOWN, "sendNetworkLog Exception", callback);
            signalNetwork();
        }
    }

    /**
     * Reads four required fields of the chosen server; a missing one throws JSONException back to
     * getLatencyServerList. The connectivity type is read before the ping, and that value later
     * decides the network label.
     */
    private void sendPing(final LatencyInfo latencyInfo, JSONObject randomServer, final NcCallback callback, final MetaData meta) throws JSONException {
        final int networkStateType = NetworkUtils.getConnectivityState(NcPlatformSdk.getApplicationContext());
        if (networkStateType == NetworkUtils.TYPE_NOT_CONNECTED) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_NO_CONNECTION, null, callback);
        } else {
            final String regionCode = randomServer.getString("region_code");
            String ip = randomServer.getString("url");
            boolean ping = randomServer.getBoolean("ping");
            boolean httpPing = randomServer.getBoolean("http_ping");

            // The listener fills in the region code and both latencies, and then sends the latency
            // record.
            PingRequest request = new PingRequest(ip, ping, httpPing, new PingRequest.OnCompleteListener() {
                @Override
                public void onComplete(float simplePingLatency, float httpPingLatency) {
                    LogUtils.d(TAG, "simplePingLatency : %s, httpPingLatency : %s", simplePingLatency, httpPingLatency);
                    latencyInfo.setRegionCode(regionCode);
                    latencyInfo.setSimplePingLatency(simplePingLatency);
                    latencyInfo.setHttpPingLatency(httpPingLatency);

                    // 연결 네트워크 타입 (mobile/wifi)
                    latencyInfo.setNetwork(networkStateType == 1 ? "wifi" : "mobile");

                    sendLatencyMapLog(latencyInfo, callback, meta);
                }
            });

            request.start();
        }
    }

    /**
     * Clears the flag and wakes every thread waiting in sendLog. Each woken thread checks the flag
     * again under the lock, so if the first one starts a new upload, the others wait again.
     */
    private void signalNetwork() {
        mLock.lock();

        try {
            mNetworkFlag = false;
            mLockerCondition.signalAll();
        } finally {
            mLock.unlock();
        }
    }
    //endregion

    //region :: Public Api Method

    void queuePushLog(final String type, final NcCallback callback, final MetaData meta) {
        // Does nothing, and never calls the callback, when logging is disabled or type is empty.
        // The record is a custom log named "open_<type>" with category "__p". A null meta is
        // replaced by MetaData.get().
        if ((NcEnvironment.get().getEnableMapLog()) && (TextUtils.isEmpty(type) == false)) {

            String postfix = "open";
            String eventName = postfix + "_" + type;

            NcJSONObject logParams = getDefaultRequestParams(LOG_ID_CUSTOM, null, null);
            NcJSONObject custom = new NcJSONObject();

            custom.put("nm", TextUtils.isEmpty(eventName) ? "" : eventName);     //필수

            String category = "__p";
            custom.put("category", category);

            logParams.put("custom", custom);

            sendLog(LOG_ID_CUSTOM, logParams, true, callback, meta != null ? meta : MetaData.get());
        }
    }

    /**
     * Creates a random UUID once and stores it in preferences; later calls return the stored
     * value.
     */
    String getMapDeviceId() {
        String deviceId = NcPreference.getMapDeviceId();

        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            NcPreference.putMapDeviceId(deviceId);
        }

        return deviceId;
    }

    /**
     * Deletes the file only when both the date check and the error-count check agree; otherwise it
     * increases the file's error count so that it can be retried.
     */
    public void processDeletePolicyNormal(String fileName) {
        boolean deleteByDate = LogSaveHandler.get().checkDeleteFileByDate(fileName);
        boolean deleteByErrorCount = LogSaveHandler.get().checkDeleteFileByErrorCount(fileName);

        if (deleteByDate && deleteByErrorCount) {
            LogSaveHandler.get().deleteSavedFile(fileName);
        } else {
            LogSaveHandler.get().increaseFileErrorCount(fileName);
        }
    }

    /**
     * Considers only the error count. Returns null when the file is deleted, and otherwise returns
     * the name given by increaseFileErrorCount, which the caller then retries.
     */
    public String processDeletePolicySpecialError(String fileName) {
        String targetFileName = null;

        boolean deleteByErrorCount = LogSaveHandler.get().checkDeleteFileByErrorCount(fileName);

        if (deleteByErrorCount) {
            LogSaveHandler.get().deleteSavedFile(fileName);
        } else {
            targetFileName = LogSaveHandler.get().increaseFileErrorCount(fileName);
            LogUtils.d(TAG, "increaseFileErrorCount fileName : %s", targetFileName);
        }

        return targetFileName;
    }

    /**
     * Every sender below except queuePushLog calls meta.getApiDomain() on the disabled path, so
     * meta must not be null. This sender needs a tid stored for abtestName; without one it reports
     * INVALID_PARAMETER.
     */
    void sendAbLog(final String abtestName,
                   final Double value1,
                   final Double value2,
                   final NcCallback callback,
                   final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            try {
                if ((mAbInfo == null) || (mAbInfo.size() == 0) || (mAbInfo.get(abtestName) == null)) {
                    sendErrorCallback(meta.getApiDomain(), NcError.Error.INVALID_PARAMETER, "Not set ABInfo", callback);
                } else {
                    NcJSONObject logParams = getDefaultRequestParams(LOG_ID_AB, null, null);
                    NcJSONObject ab = new NcJSONObject();
                    ab.put("tid", mAbInfo.get(abtestName));         //필수
                    ab.put("nm", TextUtils.isEmpty(abtestName) ? "" : abtestName);     //필수

                    // The two values are optional and are left out when null.
                    if (value1 != null) {
                        ab.put("value1", value1);
                    }

                    if (value2 != null) {
                        ab.put("value2", value2);
                    }

                    logParams.put("ab", ab);

                    sendLog(LOG_ID_AB, logParams, true, callback, meta);
                }
            } catch (Exception e) {
                LogUtils.e(TAG, "Exception : ", e);
            }
        }
    }

    /**
     * Sends a custom record named "click_" plus the campaign, with category "__c". Because of
     * string concatenation, a null campaign gives "click_null".
     */
    void sendCampaignClickLog(final String campaign,
                              final NcCallback callback,
                              final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            String postfix = "click";
            String eventName = postfix + "_" + campaign;

            NcJSONObject logParams = getDefaultRequestParams(LOG_ID_CUSTOM, null, null);
            NcJSONObject custom = new NcJSONObject();

            custom.put("nm", TextUtils.isEmpty(eventName) ? "" : eventName);      //필수

            String category = "__c";
            if (TextUtils.isEmpty(category) == false) {
                custom.put("category", category);
            }

            logParams.put("custom", custom);

            sendLog(LOG_ID_CUSTOM, logParams, true, callback, meta);
        }
    }

    /**
     * Like the click log, but named "view_" plus the campaign, and it carries an evt object with
     * the single key duration set to timeVisible.
     */
    void sendCampaignViewLog(final String campaign,
                             final long timeVisible,
                             final NcCallback callback,
                             final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            String postfix = "view";
            String eventName = postfix + "_" + campaign;

            Map<String, Long> evt = new HashMap<String, Long>();
            evt.put("duration", timeVisible);

            NcJSONObject logParams = getDefaultRequestParams(LOG_ID_CUSTOM, null, null);
            NcJSONObject custom = new NcJSONObject();

            custom.put("nm", TextUtils.isEmpty(eventName) ? "" : eventName);                //필수

            String category = "__c";
            if (TextUtils.isEmpty(category) == false) {
                custom.put("category", category);
            }

            if ((evt != null) && (evt.size() > 0)) custom.put("evt", Utils.mapToJson(evt));

            logParams.put("custom", custom);

            sendLog(LOG_ID_CUSTOM, logParams, true, callback, meta);
        }
    }

    /**
     * Optional string fields are added only when they are non-empty, and evt only when it has
     * entries. isRealtime decides whether an upload starts now or the record waits on disk.
     */
    void sendCustomLog(final String eventName,
                       final String category,
                       final String param1,
                       final String param2,
                       final Map<String, Long> evt,
                       final Map<String, String> userStrings,
                       final Map<String, Long> userNumbers,
                       final boolean isRealtime,
                       final NcCallback callback,
                       final MetaData meta) {
        LogUtils.d(TAG, " NcEnvironment.get().getEnableMapLog() : %s", NcEnvironment.get().getEnableMapLog());
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            NcJSONObject logParams = getDefaultRequestParams(LOG_ID_CUSTOM, userStrings, userNumbers);
            NcJSONObject custom = new NcJSONObject();

            custom.put("nm", TextUtils.isEmpty(eventName) ? "" : eventName);    //필수

            if (TextUtils.isEmpty(category) == false) custom.put("category", category);
            if (TextUtils.isEmpty(param1) == false) custom.put("param1", param1);
            if (TextUtils.isEmpty(param2) == false) custom.put("param2", param2);
            if ((evt != null) && (evt.size() > 0)) custom.put("evt", Utils.mapToJson(evt));

            logParams.put("custom", custom);

            sendLog(LOG_ID_CUSTOM, logParams, isRealtime, callback, meta);
        }
    }

    /**
     * Session-end record with an empty end subtree (see the existing comment), always sent in
     * realtime.
     */
    void sendEndLog(final Map<String, String> userStrings,
                    final Map<String, Long> userNumbers,
                    final NcCallback callback,
                    final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            NcJSONObject logParams = getDefaultRequestParams(LOG_ID_SESSION_END, userStrings, userNumbers);

            // 특별히 필수값은 없으나 다른 로그들과 비슷하게 JSON 구조를 맞추기 위해 임의의 sub tree 추가 (예: {“end” : {}}
            NcJSONObject end = new NcJSONObject();
            logParams.put("end", end);

            sendLog(LOG_ID_SESSION_END, logParams, true, callback, meta);
        }
    }

    /**
     * The header is built inside the adid callback, so when the id is not cached, time and seq
     * come from the moment the lookup completes, possibly on another thread.
     */
    void sendInstallLog(final Map<String, String> userStrings,
                        final Map<String, Long> userNumbers,
                        final NcCallback callback,
                        final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            getAdvertisingId(new RequestAdvertisingIdListener() {
                @Override
                public void onComplete(final String adid) {
                    NcJSONObject install = new NcJSONObject();
                    install.put("adid", TextUtils.isEmpty(adid) ? "" : adid);     //필수

                    NcJSONObject logParams = getDefaultRequestParams(LOG_ID_INSTALL, userStrings, userNumbers);
                    logParams.put("install", install);

                    sendLog(LOG_ID_INSTALL, logParams, true, callback, meta);
                }
            });
        }
    }

    /**
     * Refuses to run with no connectivity or when a latency run has already started in this
     * process; otherwise it marks the run and starts the geolocation step.
     */
    void sendLatencyLog(final NcCallback callback, final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            int networkState = NetworkUtils.getConnectivityState(NcPlatformSdk.getApplicationContext());
            if (networkState == 0) {
                sendErrorCallback(meta.getApiDomain(), NcError.Error.NETWORK_NO_CONNECTION, null, callback);
            } else if (sendLatency) {
                sendErrorCallback(meta.getApiDomain(), NcError.Error.DUPLICATED_EXECUTION, null, callback);
            } else {
                sendLatency = true;
                getGeoLocation(callback, meta);
            }
        }
    }

    /**
     * Only goodsId is replaced by "" when empty; the other purchase fields are stored exactly as
     * passed.
     */
    void sendPurchaseLog(final String goodsName,
                         final String goodsId,
                         final double amount,
                         final String currency,
                         final String campaign,
                         final int goodsCount,
                         Map<String, String> userStrings,
                         Map<String, Long> userNumbers,
                         final NcCallback callback,
                         final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            NcJSONObject logParams = getDefaultRequestParams(LOG_ID_PURCHASE, userStrings, userNumbers);
            NcJSONObject purchase = new NcJSONObject();

            purchase.put("goodscd", TextUtils.isEmpty(goodsId) ? "" : goodsId);     //필수
            purchase.put("goodsnm", goodsName);   //필수
            purchase.put("amount", amount);       //필수
            purchase.put("currency", currency);   //필수
            purchase.put("campaign", campaign);    //필수
            purchase.put("goodscnt", goodsCount); //필수

            logParams.put("purchase", purchase);

            sendLog(LOG_ID_PURCHASE, logParams, true, callback, meta);
        }
    }

    /**
     * Checks the enable flag so that a disabled state is reported; queuePushLog checks it again
     * and would otherwise return silently.
     */
    void sendPushLog(final String type,
                     final NcCallback callback,
                     final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            queuePushLog(type, callback, meta);
        }
    }

    /**
     * Controlled by a separate flag from the other senders, and it reports to no callback at all.
     * Unlike sendCustomLog, parameters are dropped only when null, so empty strings are kept.
     */
    void sendSdkCustomLog(final String nm,
                          final String param1,
                          final String param2,
                          final String param3,
                          final String param4,
                          final String param5,
                          final String param6,
                          final String param7,
                          final String param8,
                          final String param9,
                          final String param10,
                          final MetaData meta) {
        if ( !NcEnvironment.get().getEnableSdkMapCustomLog())
        {
            // cannot log custom SDK data
        } else
        {
            NcJSONObject logParams = getDefaultRequestParams(LOG_ID_SDK_CUSTOM, null, null);
            NcJSONObject custom = new NcJSONObject();

            custom.put("nm", nm);      //필수

            if ( param1 != null ) {
                custom.put("param1", param1);
            }

            if ( param2 != null ) {
                custom.put("param2", param2);
            }

            if ( param3 != null ) {
                custom.put("param3", param3);
            }

            if ( param4 != null ) {
                custom.put("param4", param4);
            }

            if ( param5 != null ) {
                custom.put("param5", param5);
            }

            if ( param6 != null ) {
                custom.put("param6", param6);
            }

            if ( param7 != null ) {
                custom.put("param7", param7);
            }

            if ( param8 != null ) {
                custom.put("param8", param8);
            }

            if ( param9 != null ) {
                custom.put("param9", param9);
            }

            if ( param10 != null ) {
                custom.put("param10", param10);
            }

            logParams.put("custom", custom);

            sendLog(LOG_ID_SDK_CUSTOM, logParams, true, null, meta);
        }
    }

    /**
     * Shifts the arguments into the generic slots: param1 is the game account id, param2 is the
     * pgId, and param3 to param7 carry param1, param2, "true" or "false" for param3, param4 and
     * param5; slots 8 to 10 are left empty.
     */
    void sendSdkCustomPaymentLog(final String nm,
                                 final String param1,
                                 final String param2,
                                 final boolean param3,
                                 final String param4,
                                 final String param5,
                                 final MetaData meta) {
        if ( !NcEnvironment.get().getEnableSdkMapCustomLog())
        {
            // cannot log custom SDK data
        } else
        {
            sendSdkCustomLog(nm, NcPreference.getGameAccountId(), Integer.toString(NcEnvironment.get().getPgId()), param1, param2, Boolean.toString(param3), param4, param5, null, null, null, meta);
        }
    }

    /**
     * The header is built only after first has been cleared, so the first start record carries the
     * adid but not the referrer. Because first is an instance field, "first" means first in this
     * process.
     */
    void sendStartLog(final Map<String, String> userStrings,
                      final Map<String, Long> userNumbers,
                      final NcCallback callback,
                      final MetaData meta) {
        if (NcEnvironment.get().getEnableMapLog() == false) {
            sendErrorCallback(meta.getApiDomain(), NcError.Error.DISABLE_LOG, null, callback);
        } else {
            getAdvertisingId(new RequestAdvertisingIdListener() {
                @Override
                public void onComplete(final String adid) {
                    LogUtils.d(TAG, "Have you been here before? %s", (first ? "No, I am new here" : "Yes, I have been before"));
                    NcJSONObject start = new NcJSONObject();
                    if (first) {
                        start.put("adid", TextUtils.isEmpty(adid) ? "" : adid);     //첫실행일때만 필수

                        first = false;
                    }

                    NcJSONObject logParams = getDefaultRequestParams(LOG_ID_SESSION_START, userStrings, userNumbers);
                    logParams.put("start", start);

                    sendLog(LOG_ID_SESSION_START, logParams, true, callback, meta);
                }
            });
        }
    }


    /**
     * A/B 테스트인 정보를 저장한다.
     *
     * @param abInfo A/B 테스트 이름(abtest_name)을 키로 사용하고 A/B Test ID에 해당하는 tid를 값으로 가지는 Map 형식의 객체
     */
    void setAbInfo(Map<String, String> abInfo) {
        // Clears the map before copying, so passing null or an empty map removes every tid, and
        // the new map's entries replace the old ones instead of being merged with them.
        try {
            mAbInfo.clear();
            if (abInfo != null) mAbInfo.putAll(abInfo);
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    /**
     * APP 별 메타 데이터를 동적으로 설정한다.
     * <table border="1" style="width:100%">
     *     <tr>
     *         <th>key value</th>
     *         <th>parameters</th>
     *         <th>type</th>
     *         <th>description</th>
     *     </tr>
     *     <tr>
     *         <td>log_limit_size</td>
     *         <td>log limit size</td>
     *         <td>int</td>
     *         <td>단일 파일에 저장하는 로그의 크기(byte 단위)</td>
     *     </tr>
     *     <tr>
     *         <td>log_overflow_policy</td>
     *         <td>0 : 저장된 로그를 삭제</td>
     *         <td>int</td>
     *         <td>"0 : 저장된 로그를 삭제", <br />"1 : 새 로그를 저장하지 않는다."</td>
     *     </tr>
     *     <tr>
     *         <td>log_overflow_policy</td>
     *         <td>1 : 새 로그를 저장하지 않는다.</td>
     *         <td>int</td>
     *         <td>"0 : 저장된 로그를 삭제", <br />"1 : 새 로그를 저장하지 않는다."</td>
     *     </tr>
     * </table>
     *
     * @param parameters 파라메터<br />- log_limit_size : 단일 파일에 저장하는 로그의 크기(byte 단위)<br />
     *                   - log_overflow_policy : 로그파일들의 저장용량이 한계를 넘어 로그를 저장하지 못할 경우를 대비한 정책<br /><br />
     */
    boolean setConfiguration(final Map<String, Object> parameters) {
        // Returns true only when at least one known key is present and every known key that is
        // present is valid. Valid values are saved even when another key makes the result false.
        LogUtils.d(TAG, "setConfiguration params size : %s", parameters == null ? 0 : parameters.size());

        boolean result = false;

        // A loop that runs once, used so that break can leave early with result still false.
        do {
            if (parameters == null || parameters.size() == 0) {
                break;
            }

            Boolean logLimitSizeChanged = null;
            Boolean logOverflowPolicyChanged = null;

            Integer logLimitSize = getConfigurationValue(parameters, "log_limit_size");
            if (logLimitSize != null) {
                // Zero or any positive size is accepted. Example: {"log_limit_size":"2048"} saves
                // 2048 and returns true, while -5 is not saved and makes the result false.
                if (logLimitSize > -1) {
                    NcPreference.putMapLogLimitSize(logLimitSize);

                    // A handler that does not exist yet is not created here; sendLog applies the
                    // saved preferences when it first creates one.
                    if (LogSaveHandler.checkInstance()) {
                        LogSaveHandler.get().setLogLimitSize(logLimitSize);
                    }
                    logLimitSizeChanged = true;
                } else {
                    logLimitSizeChanged = false;
                }
            }

            // 0 : 저장된 로그를 삭제
            // 1 : 새 로그를 저장하지 않는다.
            Integer logOverflowPolicy = getConfigurationValue(parameters, "log_overflow_policy");
            if (logOverflowPolicy != null) {
                // Only 0 and 1 are accepted. Example: size 100 with policy 2 saves the size,
                // rejects the policy and returns false.
                if ((logOverflowPolicy == 0 /** 저장된 로그를 삭제 */
                        || logOverflowPolicy == 1) /** 새 로그를 저장하지 않는다. */) {

                    NcPreference.putMapLogOverflowPolicy(logOverflowPolicy);

                    if (LogSaveHandler.checkInstance()) {
                        LogSaveHandler.get().setLogOverflowPolicy(logOverflowPolicy);
                    }
                    logOverflowPolicyChanged = true;
                } else {
                    logOverflowPolicyChanged = false;
                }
            }

            // Null means the key was absent and does not count against the result. A map with only
            // unknown keys leaves both null and returns false.
            if (logLimitSizeChanged != null || logOverflowPolicyChanged != null) {
                if ((logLimitSizeChanged == null ? true : logLimitSizeChanged) == true &&
                        (logOverflowPolicyChanged == null ? true : logOverflowPolicyChanged) == true) {
                    result = true;
                }
            }
        } while (false);

        return result;
    }

    /**
     * 부가 정보로 리퍼러 정보를 저장한다.
     *
     * @param referrer 리퍼러 정보
     */
    void setReferrer(String referrer) {
        // Affects only headers built after this call, and only while first is still true; records
        // already built keep their values.
        mReferrer = referrer;
    }

    /**
     * 부가 정보로 스토어 정보를 저장한다.
     *
     * @param store 스토어 정보
     */
    void setStore(String store) {
        // A null or empty store is sent as "" in every later header.
        mStore = store;
    }

    /**
     * 부가 정보로 유저 그룹 정보를 저장한다.
     *
     * @param userGroup1 유저 그룹 정보1
     * @param userGroup2 유저 그룹 정보2
     */
    void setUserGroup(String userGroup1, String userGroup2) {
        // Each group is sent only when non-empty, so passing null removes that group from later
        // headers.
        mUserGroup1 = userGroup1;
        mUserGroup2 = userGroup2;
    }

    /**
     * 부가 정보로 유저 아이디 정보를 저장한다.
     *
     * @param userId 유저 아이디
     */
    void setUserId(String userId) {
        mUserId = userId;
    }

    /**
     * 부가 정보로 유저 레벨 정보를 저장한다.
     *
     * @param userLevel 유저 레벨
     */
    void setUserLevel(Integer userLevel) {
        // Null removes ulv from later headers.
        mUserLevel = userLevel;
    }
    //endregion
}
