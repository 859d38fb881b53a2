/*
 * Registers, unregisters, updates and queries this device's push token with a mobile push server.
 * Each public flow first obtains the current token asynchronously from Firebase Instance ID, then
 * validates inputs and the stored session before sending an authenticated HTTP request.
 * Registration first does a GET lookup and POSTs only when the lookup fails with error 4412. The
 * token stored in NcPreference is written after a successful POST and read back by unregistration,
 * which clears it. Errors from every request pass through checkSessionError before the callback
 * receives a result.
 */
package com.sybenex.android.mop;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager extends BaseManager {
    private static final String TAG = PushManager.class.getSimpleName();

    /**
     * Provider code sent as push_provider_code in every request body and in the lookup query
     * string.
     */
    private static final String GCM = "GCM";
    
    private static final String APP_ID = "app_id";
    private static final String GAME_ACCOUNT_ID = "game_account_id";
    /**
     * Key used for the account when NcEnvironment is user-ID based; otherwise game_account_id is
     * sent instead, in every request and lookup.
     */
    private static final String USER_ID = "user_key";

    private static final String PUSH_PROVIDER_CODE = "push_provider_code";
    private static final String DEVICE_TOKEN = "device_token";

    private static PushManager instance;

    private PushManager() {}

    /**
     * Lazy singleton: the null check outside the lock skips locking once created, and the second
     * check inside stops two threads that both saw null from creating two instances.
     */
    public static PushManager get() {
        if (instance == null) {
            synchronized (PushManager.class) {
                if (instance == null) {
                    instance = new PushManager();
                }
            }
        }
        return instance;
    }

    /**
     * Result callback for getFcmInstanceId: either a token with a null exception, or an empty
     * string with the failure.
     */
    private interface OnCompleteListener <TResult> {
        void onComplete(TResult result, Exception e);
    }

    /**
     * Asynchronous: this returns at once, and the listener is called later from the Firebase
     * task's success or failure callback, so callers must continue their work inside the listener.
     */
    private static void getFcmInstanceId(final OnCompleteListener<String> onCompleteListener) {
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(
                new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();

                        LogUtils.d(TAG, "getFcmInstanceId InstanceId : " + token);

                        onCompleteListener.onComplete(token, null);
                    }
                }
            )
            .addOnFailureListener(
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        LogUtils.d(TAG, "getFcmInstanceId Failure : " + e.toString());

                        // The empty token is only a placeholder; every caller tests e first and
                        // reports EMPTY_DEVICE_TOKEN without using it.
                        onCompleteListener.onComplete("", e);
                    }
                }
            );
    }

    /**
     * deleteToken blocks and must not run on the main thread, so it is only called through
     * DeleteFcmInstanceIdTask. An IOException is logged and swallowed, so server-side
     * unregistration is unaffected by a local deletion failure.
     */
    private static void deleteFcmInstanceId() {
        try {
            // Locking on the TAG constant makes overlapping deletion tasks run one after another.
            synchronized (TAG) {
                String senderId = ResourceUtils.getFcmSenderId(NcPlatformSdk.getApplicationContext());
                FirebaseInstanceId.getInstance().deleteToken(senderId, "FCM");
            }
        } catch (IOException e) {
            LogUtils.e(TAG, "IOException : ", e);
        }
    }

    /**
     * Background wrapper that runs the blocking token deletion off the caller's thread.
     */
    private static class DeleteFcmInstanceIdTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            PushManager.deleteFcmInstanceId();
            return null;
        }
    }

    /**
     * Builds the lookup path with query parameters. Example, user-ID based, app id A1, user id u9,
     * token t:
     * /mobile_push/v1.0/devices?push_provider_code=GCM&app_id=A1&user_key=u9&device_token=t.
     * Otherwise game_account_id replaces user_key with the game account id.
     */
    private String makeGetDeviceTokenInfoUri(String deviceToken) {
        String uri;
        if (NcEnvironment.get().isBasedOnUserId()) {
            uri = "/mobile_push/v1.0/devices".concat(
                String.format(
                    "?" + PUSH_PROVIDER_CODE + "=" + GCM + "&" + APP_ID + "=%s&" + USER_ID + "=%s&" + DEVICE_TOKEN + "=%s",
                    NcPlatformSdk.getAppIdInternal(),
                    UserManager.get().getUserId(),
                    deviceToken
                )
            );
        } else {
            uri = "/mobile_push/v1.0/devices".concat(
                String.format(
                    "?" + PUSH_PROVIDER_CODE + "=" + GCM + "&" + APP_ID + "=%s&" + GAME_ACCOUNT_ID + "=%s&" + DEVICE_TOKEN + "=%s",
                    NcPlatformSdk.getAppIdInternal(),
                    UserManager.get().getGameAccountId(),
                    deviceToken
                )
            );
        }
        return uri;
    }


    /**
     * Returns the token cached after the last successful registration POST; unregistration removes
     * it.
     */
    String getDeviceToken() {
        return NcPreference.getFcmDeviceToken();
    }

    /**
     * Checks the sender ID, then fetches the Firebase token, then hands it to
     * requestRegisterDeviceTokenInternal, which does the lookup and the conditional POST.
     */
    void registerDeviceToken(final Map<String, Object> options, final NcCallback callback,
                             final MetaData metaData) {
        // Without a sender ID, no Firebase call is made and EMPTY_SENDER_ID is reported at once.
        if (TextUtils.isEmpty(ResourceUtils.getFcmSenderId(NcPlatformSdk.getApplicationContext()))) {
            if (callback != null) {
                callback.onCompleted(
                    NcResultBuilder.buildError(
                        metaData.getApiDomain(),
                        NcError.Error.EMPTY_SENDER_ID
                    )
                );
            }
            return;
        }

        getFcmInstanceId(new OnCompleteListener<String>() {
            @Override
            public void onComplete(String deviceToken, Exception e) {
                if (e == null) {
                    // 등록
                    requestRegisterDeviceTokenInternal(deviceToken, options, callback, metaData);
                } else {
                    // A Firebase failure is reported as EMPTY_DEVICE_TOKEN with the exception text
                    // as detail.
                    callback.onCompleted(
                        NcResultBuilder.buildError(
                            metaData.getApiDomain(),
                            NcError.Error.EMPTY_DEVICE_TOKEN,
                            e.toString()
                        )
                    );
                }
            }
        });
    }

    /**
     * The local token deletion is started on the thread pool and the server DELETE is sent without
     * waiting for it, so the two proceed independently.
     */
    void unregisterDeviceToken(final NcCallback callback, final MetaData metaData) {
        new DeleteFcmInstanceIdTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        requestUnregisterDeviceToken(callback, metaData);
    }

    /**
     * Sends a message to one account with no result callback: with no session it does nothing, and
     * the server's reply or error is only logged.
     */
    void sendPushMessage(String userKey, String message, boolean isAd, final MetaData metaData) {
        if(!TextUtils.isEmpty(NcPreference.getSession())) {
            NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());

            NcJSONObject body = new NcJSONObject();
            // The app id is upper-cased only in this request; the other requests send it
            // unchanged.
            body.put(APP_ID, NcPlatformSdk.getAppIdInternal().toUpperCase());
            body.put(PUSH_PROVIDER_CODE, GCM);

            if (NcEnvironment.get().isBasedOnUserId()) {
                // An empty or null userKey falls back to the signed-in account, so the message
                // goes to the current user.
                body.put(USER_ID, TextUtils.isEmpty(userKey) ? UserManager.get().getUserId() : userKey);
            } else {
                body.put(GAME_ACCOUNT_ID, TextUtils.isEmpty(userKey) ? UserManager.get().getGameAccountId() : userKey);
            }

            body.put("message_type", "userDefined");
            body.put("payload", message);
            body.put("push_type", isAd ? "ad" : "info");

            // The value 1 marks POST here, as in the registration request.
            NcHttpRequest request = new NcHttpRequest(
                1, // POST
                "/users/v1.0/user/device/message",
                body,
                accessToken,
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        LogUtils.i(TAG, "sendPushMessage : " + response.getData());
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                LogUtils.e(TAG, "sendPushMessage : " + response.getData());
                            }
                        }, metaData);
                    }
                }
            );
            request.execute(metaData);
        }

    }

    /**
     * Fetches the current Firebase token and passes it with the options to
     * requestUpdateDeviceTokenOptionsInternal; a fetch failure becomes EMPTY_DEVICE_TOKEN.
     */
    void updateDeviceTokenOptions(final Map<String, Object> options,
                                  final NcCallback callback, final MetaData metaData) {
        getFcmInstanceId(new OnCompleteListener<String>() {
            @Override
            public void onComplete(String token, Exception e) {
                if (e == null) {
                    requestUpdateDeviceTokenOptionsInternal(
                        token,
                        options,
                        callback,
                        metaData
                    );
                } else {
                    callback.onCompleted(
                        NcResultBuilder.buildError(
                            metaData.getApiDomain(),
                            NcError.Error.EMPTY_DEVICE_TOKEN,
                            e.toString()
                        )
                    );
                }
            }
        });
    }

    /**
     * Fetches the current Firebase token and looks it up on the server through
     * requestGetDeviceTokenInfo.
     */
    void getDeviceTokenInfo(final NcCallback callback, final MetaData metaData) {
        getFcmInstanceId(new OnCompleteListener<String>() {
            @Override
            public void onComplete(String token, Exception e) {
                if (e == null) {
                    requestGetDeviceTokenInfo(token, callback, metaData);
                } else {
                    callback.onCompleted(
                        NcResultBuilder.buildError(
                            metaData.getApiDomain(),
                            NcError.Error.EMPTY_DEVICE_TOKEN,
                            e.toString()
                        )
                    );
                }
            }
        });
    }

    /**
     * Checks run in order: the token must be non-empty, then a session must exist. Then a GET
     * lookup decides between reporting ALREADY_REGISTERED_DEVICE_TOKEN and POSTing a new
     * registration.
     */
    private void requestRegisterDeviceTokenInternal(final String deviceToken,
                                                    final Map<String, Object> options,
                                                    final NcCallback callback,
                                                    final MetaData metaData) {
        // Firebase can succeed with an empty token, so this is checked again here.
        if(TextUtils.isEmpty(deviceToken)) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.EMPTY_DEVICE_TOKEN
                )
            );
            return;
        }

        if(TextUtils.isEmpty(NcPreference.getSession())) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.INVALID_SESSION
                )
            );
            return;
        }

        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
        // The lookup uses the same path as requestGetDeviceTokenInfo, so a device the server
        // already knows is never POSTed twice.
        String uri = makeGetDeviceTokenInfoUri(deviceToken);
        NcHttpRequest req = new NcHttpRequest(
            0, // GET
            uri,
            null,
            accessToken,
            new BaseHttpRequest.Listener() {
                // Any successful lookup response counts as already registered, whatever its
                // content, and no POST is sent.
                @Override
                public void onResponse(HttpResponse response) {
                    // 찾았는데 이미 등록되어 있다.
                    callback.onCompleted(
                        NcResultBuilder.buildError(
                            metaData.getApiDomain(),
                            NcError.Error.ALREADY_REGISTERED_DEVICE_TOKEN
                        )
                    );
                }

                @Override
                public void onError(HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            // If the error body has no readable "error" field, the value stays 0
                            // and the response falls through to the plain error branch.
                            int error = 0;
                            try {
                                error = response.getError().getInt("error");
                            } catch (JSONException e) {
                                LogUtils.w(TAG, "Json Exception");
                            }
                            // Only error code 4412 from the lookup leads to registration; every
                            // other code is returned to the caller.
                            if (error  == 4412) { // 못찾았다. 등록 진행하자.
                                NcJSONObject body = new NcJSONObject();
                                body.put(APP_ID, NcPlatformSdk.getAppIdInternal());
                                body.put(DEVICE_TOKEN, deviceToken);
                                body.put(PUSH_PROVIDER_CODE, GCM);
                                if (NcEnvironment.get().isBasedOnUserId()) {
                                    body.put(USER_ID, UserManager.get().getUserId());
                                } else {
                                    body.put(GAME_ACCOUNT_ID, UserManager.get().getGameAccountId());
                                }
                                // Options are optional here, unlike the update flow, which rejects
                                // a null or empty map.
                                if (options != null) {
                                    for (String key : options.keySet()) {
                                        body.put(key, options.get(key));
                                    }
                                }
                                // The POST goes to /devices (plural), while the update and delete
                                // requests use /device.
                                NcHttpRequest postReq = new NcHttpRequest(
                                    1, // POST
                                    "/mobile_push/v1.0/devices",
                                    body,
                                    accessToken,
                                    new BaseHttpRequest.Listener() {
                                        @Override
                                        public void onResponse(HttpResponse response) {
                                            LogUtils.d(TAG, "registerDeviceToken : " + response.getData());
                                            // 등록 성공했으니 SharedPrefs 업데이트.
                                            NcPreference.putFcmDeviceToken(deviceToken);

                                            callback.onCompleted(NcResultBuilder.buildSuccess());
                                        }

                                        @Override
                                        public void onError(HttpResponse response) {
                                            checkSessionError(response, new CheckSessionCallback() {
                                                @Override
                                                public void onCompleted(HttpResponse response) {
                                                    callback.onCompleted(
                                                        NcResultBuilder.buildError(
                                                            metaData.getApiDomain(),
                                                            response
                                                        )
                                                    );
                                                }
                                            }, metaData);
                                        }
                                    }
                                );
                                postReq.execute(metaData);
                            } else { // 요청하는데 다른 에러. 당황하지 말고 던진 에러만 전달.
                                callback.onCompleted(
                                    NcResultBuilder.buildError(
                                        metaData.getApiDomain(),
                                        response
                                    )
                                );
                            }
                        }
                    }, metaData);
                } // onError
            } // Listener
        );
        req.execute(metaData);
    }

    /**
     * Unregisters the token stored in NcPreference, not a freshly fetched one, so a token that was
     * never registered sends whatever value the preference returns.
     */
    void requestUnregisterDeviceToken(final NcCallback callback,
                                      final MetaData metaData) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.INVALID_SESSION
                )
            );
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
        NcJSONObject body = new NcJSONObject();
        body.put(APP_ID, NcPlatformSdk.getAppIdInternal());
        // The stored token is read into the body here, before the preference is cleared below, so
        // the order of these steps matters.
        body.put(DEVICE_TOKEN, NcPreference.getFcmDeviceToken());
        body.put(PUSH_PROVIDER_CODE, GCM);

        if (NcEnvironment.get().isBasedOnUserId()) {
            body.put(USER_ID, UserManager.get().getUserId());
        } else {
            body.put(GAME_ACCOUNT_ID, UserManager.get().getGameAccountId());
        }
        // The value 3 marks DELETE, with the identifying fields sent in the body.
        NcHttpRequest request = new NcHttpRequest(
            3, // DELETE
            "/mobile_push/v1.0/device",
            body,
            accessToken,
            new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    LogUtils.d(TAG, "unregisterDeviceToken : " + response.getData());

                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                @Override
                public void onError(HttpResponse response) {
                    // Session errors are still handled by checkSessionError first; only after that
                    // is the failure turned into success.
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            // 에러가 나더라도 그냥 success 처리.
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        }
                    }, metaData);
                }
            }
        );
        // The preference is cleared right after execute, not in a listener, so the local token is
        // gone even if the server DELETE fails.
        request.execute(metaData);

        // 지우기 요청보내고 바로 preference 지워 버리자.
        NcPreference.removeFcmDeviceToken();
    }

    /**
     * Requires a non-empty token and a session, then reshapes the first device record returned by
     * the lookup into the callback result.
     */
    void requestGetDeviceTokenInfo(final String deviceToken,
                                   final NcCallback callback,
                                   final MetaData metaData) {
        if (TextUtils.isEmpty(deviceToken)) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.EMPTY_DEVICE_TOKEN
                )
            );
            return;
        }

        if(TextUtils.isEmpty(NcPreference.getSession())) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.INVALID_SESSION
                )
            );
            return;
        }

        final NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
        String uri = makeGetDeviceTokenInfoUri(deviceToken);
        NcHttpRequest req = new NcHttpRequest(
            0, // GET
            uri,
            null,
            accessToken,
            new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject ncJson  = response.getData();
                    LogUtils.d(TAG, "getDeviceTokenInfo : %s", ncJson);
                    try {
                        JSONObject device = new JSONObject();
                        JSONArray devices = ncJson.optJSONArray("devices");
                        // A missing or empty "devices" array is reported as INVALID_RESPONSE_DATA,
                        // not as an unregistered device.
                        if (devices != null && devices.length() > 0) {
                            // Example: first device
                            // {"push_provider_code":"GCM","device_token":"t","lang":"ko"} yields
                            // {"push_provider_code":"GCM","device_token":"t","options":{"lang":"ko"}};
                            // whatever fields are left after the two removals become options.
                            JSONObject obj = new JSONObject(devices.get(0).toString());
                            device.put(PUSH_PROVIDER_CODE, obj.remove(PUSH_PROVIDER_CODE));
                            device.put(DEVICE_TOKEN, obj.remove(DEVICE_TOKEN));
                            device.put("options", obj);
                            LogUtils.d(TAG, "getDeviceTokenInfo return value: %s", device);
                            callback.onCompleted(NcResultBuilder.buildSuccess(device));
                        } else {
                            callback.onCompleted(
                                NcResultBuilder.buildError(
                                    metaData.getApiDomain(),
                                    NcError.Error.INVALID_RESPONSE_DATA
                                )
                            );
                        }
                    } catch (Exception e) {
                        // Any exception while parsing or reshaping the response is also reported
                        // as INVALID_RESPONSE_DATA.
                        callback.onCompleted(
                            NcResultBuilder.buildError(
                                metaData.getApiDomain(),
                                NcError.Error.INVALID_RESPONSE_DATA
                            )
                        );
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            callback.onCompleted(
                                NcResultBuilder.buildError(
                                    metaData.getApiDomain(),
                                    response
                                )
                            );
                        }
                    }, metaData);
                }
            }
        );
        req.execute(metaData);
    }

    /**
     * Validates in order: a non-empty token, then at least one option, then a session. Only the
     * first failing check is reported.
     */
    private void requestUpdateDeviceTokenOptionsInternal(String deviceToken,
                                                        Map<String, Object> options,
                                                        final NcCallback callback,
                                                        final MetaData metaData) {
        if(TextUtils.isEmpty(deviceToken)) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.EMPTY_DEVICE_TOKEN
                )
            );
            return;
        }

        // An update with nothing to change is rejected here before any request is built.
        if(options == null || options.size() < 1) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.EMPTY_OPTIONS
                )
            );
            return;
        }

        if(TextUtils.isEmpty(NcPreference.getSession())) {
            callback.onCompleted(
                NcResultBuilder.buildError(
                    metaData.getApiDomain(),
                    NcError.Error.INVALID_SESSION
                )
            );
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, NcPreference.getSession());
        NcJSONObject body = new NcJSONObject();
        body.put(APP_ID, NcPlatformSdk.getAppIdInternal());
        body.put(DEVICE_TOKEN, deviceToken);
        body.put(PUSH_PROVIDER_CODE, GCM);

        if (NcEnvironment.get().isBasedOnUserId()) {
            body.put(USER_ID, UserManager.get().getUserId());
        } else {
            body.put(GAME_ACCOUNT_ID, UserManager.get().getGameAccountId());
        }

        // Caller options are added after the identifying fields into the same body that is sent
        // with the PUT.
        for (String key : options.keySet()) {
            body.put(key, options.get(key));
        }

        // The value 2 marks PUT; success carries no data, only a plain success result.
        NcHttpRequest request = new NcHttpRequest(
            2, // PUT
            "/mobile_push/v1.0/device",
            body,
            accessToken,
            new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    LogUtils.d(TAG, "updateDeviceTokenOptions : %s", response.getData());

                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                @Override
                public void onError(HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            callback.onCompleted(
                                NcResultBuilder.buildError(
                                    metaData.getApiDomain(),
                                    response
                                )
                            );
                        }
                    }, metaData);
                }
            }
        );
        request.execute(metaData);
    }
}
