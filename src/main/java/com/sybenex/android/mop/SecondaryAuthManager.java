package com.sybenex.android.mop;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.firebase.iid.FirebaseInstanceId;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide manager reached through get(); it keeps no per-request fields, so all flow state
 * lives in the anonymous listeners and in NcPreference.
 */
class SecondaryAuthManager extends BaseManager {
    private static final String TAG = SecondaryAuthManager.class.getSimpleName();

    /**
     * Sent as device_type in the register;start body to mark the device kind; it is a string, not
     * a number.
     */
    private static final String DEVICE_AUTH_TYPE_ANDROID = "2";

    /**
     * Created lazily by get() and kept for the life of the process.
     */
    private static SecondaryAuthManager mInstance;

    /**
     * The null check is repeated inside the class lock so that a thread which waited on the lock
     * sees the instance made by the thread ahead of it instead of making another.
     */
    public static SecondaryAuthManager get() {
        if (mInstance == null)
        {
            synchronized(SecondaryAuthManager.class) {
                if(mInstance == null) {
                    mInstance = new SecondaryAuthManager();
                }
            }
        }

        return mInstance;
    }

    private SecondaryAuthManager() {
    }

    /**
     * Returns the device id that a successful registerDevice stored for the current id type;
     * unregisterDeviceInternal and the 9004 branch of the verify flow remove it again.
     */
    String getDeviceId() {
        return NcPreference.getDeviceAuthDeviceId(NcPreference.getIdByIdType());
    }

    /**
     * Single request with no body; on success the raw response data is handed to the callback as a
     * success result.
     */
    void getDevices(final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();

        // With no session the request is never sent; the logout helper is what reports back to the
        // callback.
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        new NcHttpRequest(0, "/device_auth/v1.0/my/devices", null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // The error reaches the caller only after checkSessionError has looked at it, and
                // the callback is built from the response that checkSessionError passes on.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * Renames a device: deviceId goes both into the path and into the body, next to the new
     * description.
     */
    void updateDeviceAlias(final String deviceId, final String description, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        // The id is placed into the path as given; for example "abc" gives
        // "/device_auth/v1.0/my/devices/abc/description".
        String url = String.format("/device_auth/v1.0/my/devices/%s/description", deviceId);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("device_id", deviceId);
        body.put("description", description);

        new NcHttpRequest(2, url, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * Three requests in a row: auth;start for this device, auth;finish (through
     * deviceAuthFinishInternal) which returns a token, then the unregister call that carries that
     * token and the ids in deviceIds. Each step runs only from the success of the one before, and
     * any failure ends the chain with an error result.
     */
    void unregisterDevice(List<String> deviceIds, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        // The stored id of this device authorizes the call even when deviceIds names only other
        // devices, so an unregistered device cannot remove any device.
        final String deviceId = NcPreference.getDeviceAuthDeviceId(NcPreference.getIdByIdType());

        if (TextUtils.isEmpty(deviceId)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DEVICE_ID_NOT_FOUND));
            }
            return;
        }

        String url = String.format("/device_auth/v1.0/my/devices/%s/auth;start", deviceId);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("device_id", deviceId);

        new NcHttpRequest(1, url, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                // Without data there are no signature_ids or nonce_key to finish with, so the
                // chain stops here with an error result.
                if (data == null) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA, "DEVICE_AUTH_START(/device_auth/v1.0/my/devices/%s/auth;start) API response value is null"));
                    }
                    return;
                }

                // The callback is passed down so that a signature failure is reported straight to
                // the caller; the listener only sees the outcome of the finish request.
                deviceAuthFinishInternal(deviceId, data, callback, new BaseHttpRequest.Listener() {
                    @Override
                    public void onError(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        NcJSONObject data = response.getData();
                        // The token from auth;finish is what unregisterDeviceInternal sends, and
                        // an empty one stops the chain before any device is removed.
                        String token = data.optString("token");

                        if (TextUtils.isEmpty(token)) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA, "DEVICE_AUTH_FINISH(/device_auth/v1.0/my/devices/%s/auth;finish) API response token value is null"));
                            }
                            return;
                        }

                        // This device's id names the request path, while deviceIds lists the
                        // devices to drop; the list may or may not include this device.
                        unregisterDeviceInternal(deviceId, token, deviceIds, new BaseHttpRequest.Listener() {
                            @Override
                            public void onResponse(HttpResponse response) {
                                if (callback != null) {
                                    // Success carries no data, unlike getDevices and
                                    // registerDevice.
                                    callback.onCompleted(NcResultBuilder.buildSuccess());
                                }
                            }

                            @Override
                            public void onError(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                                }
                            }
                        }, meta);
                    }
                }, meta);
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * Verifies this device within the secondary-auth session sessionId through verify;start and
     * then verify;finish; the finish step signs with the stored nonce chain.
     */
    void authenticateDevice(final String sessionId, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return ;
        }

        final String deviceId = NcPreference.getDeviceAuthDeviceId(NcPreference.getIdByIdType());

        if (TextUtils.isEmpty(deviceId)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DEVICE_ID_NOT_FOUND));
            }
            return ;
        }

        String url = String.format("/secondary_auth/v1.0/my/devices/%s/verify;start", deviceId);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        // This session_id names the secondary-auth session, not the login session token that goes
        // into the access token.
        body.put("session_id", sessionId);

        new NcHttpRequest(1, url, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                if (data == null) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA, "SECONDARY_AUTH_VERIFY_DEVICE_START(/secondary_auth/v1.0/my/devices/%s/verify;start) API response value is null"));
                    }
                    return;
                }

                // A success result without data is delivered only when verify;finish succeeds; a
                // signature failure or a finish error ends the flow with an error result.
                finishAuthenticateDeviceInternal(deviceId, sessionId, data, callback, new BaseHttpRequest.Listener() {
                    @Override
                    public void onError(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess());
                        }
                    }
                }, meta);
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * Linear scan of the built signature objects: true only when one entry has the same
     * signature_id and a non-empty signature_value. For example, for id 200000 and
     * [{"signature_id":200000,"signature_value":"x"}] it returns true; for an empty array it
     * returns false.
     */
    private boolean checkSignatureId(int signatureId, JSONArray signatureIds) {
        boolean valid = false;

        for (int i = 0; i < signatureIds.length(); i++) {
            JSONObject o = signatureIds.optJSONObject(i);

            if (o.optInt("signature_id") == signatureId && !TextUtils.isEmpty(o.optString("signature_value"))) {
                valid = true;
                break;
            }
        }

        return valid;
    }

    /**
     * Finish half of the auth flow used by unregisterDevice. It derives the next nonce from the
     * server's nonce_key, builds signatures off the main thread, checks that every requested id
     * was signed, then posts auth;finish. The next nonce is saved only after the server accepts
     * it.
     */
    private void deviceAuthFinishInternal(final String deviceId, NcJSONObject data, final NcCallback callback, final BaseHttpRequest.Listener listener, final MetaData meta) {
        String session = NcPreference.getSession();
        String path = String.format("/device_auth/v1.0/my/devices/%s/auth;finish", deviceId);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        // The stored nonce starts as the initialization vector saved at registration and is
        // replaced after each successful finish.
        final String nonce = NcPreference.getDeviceAuthNonce(NcPreference.getIdByIdType());

        // The next nonce is Utils.toHmacSHA256 of the stored nonce and nonce_key; both this flow
        // and the verify flow advance the same stored value.
        final String nextNonce = Utils.toHmacSHA256(nonce, data.optString("nonce_key"));

        // The ids the server wants signed; the same array drives both makeSignatures and the later
        // completeness check.
        final JSONArray signatureIds = data.optJSONArray("signature_ids");

        // The signature values come from blocking identifier lookups, which is why they are built
        // on AsyncTask.THREAD_POOL_EXECUTOR; onPostExecute then runs on the main thread to check
        // the result and send the request.
        new AsyncTask<Void, Void, NcJSONObject>() {
            @Override
            protected NcJSONObject doInBackground(Void... voids) {
                NcJSONObject newBody = new NcJSONObject();

                newBody.put("device_id", deviceId);

                // Here the IV comes from preferences, whereas registration takes it from the
                // register;start response.
                String initializationVector = NcPreference.getDeviceAuthInitializationVector(NcPreference.getIdByIdType());

                JSONArray signatures = makeSignatures(signatureIds, initializationVector, nextNonce);
                newBody.put("signatures", signatures);
                // target_app_id is sent only in this flow; the verify finish body has session_id
                // instead of device_id and target_app_id.
                newBody.put("target_app_id", NcPlatformSdk.getAppIdInternal());

                return newBody;
            }

            @Override
            protected void onPostExecute(NcJSONObject data) {
                // data here is the body built in doInBackground, which shadows the start response
                // of the outer method.
                JSONArray signatures = data.optJSONArray("signatures");

                // makeSignatures drops ids it cannot sign, so this loop is what turns an unknown
                // id or an unavailable identifier into an error. For example, ids [200000, 200001]
                // with no advertising id leave only 200000 signed, and no request is sent.
                for (int i = 0; i < signatureIds.length(); i++) {
                    int signatureId = signatureIds.optInt(i);

                    if (!checkSignatureId(signatureId, signatures)) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DEVICE_SIGNATURE_EXTRACTION_FAILED));
                        }
                        return;
                    }
                }

                new NcHttpRequest(1, path, data, accessToken, new BaseHttpRequest.Listener() {

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (listener != null) {
                                    listener.onError(response);
                                }
                            }
                        }, meta);
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        // Saving the nonce only on success means a failed finish leaves the old
                        // nonce, so a retry after a new start derives its next nonce from the same
                        // base.
                        NcPreference.putDeviceAuthNonce(NcPreference.getIdByIdType(), nextNonce);

                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }).execute(meta);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finish half of authenticateDevice, built the same way as deviceAuthFinishInternal: same
     * nonce derivation, signing, completeness check and nonce update. The differences are the
     * verify;finish path, a body with session_id, and the removal of the stored device id on error
     * 9004.
     */
    private void finishAuthenticateDeviceInternal(final String deviceId, final String sessionId, NcJSONObject data, final NcCallback callback, final BaseHttpRequest.Listener listener, final MetaData meta) {
        String session = NcPreference.getSession();
        String path = String.format("/secondary_auth/v1.0/my/devices/%s/verify;finish", deviceId);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        final String nonce = NcPreference.getDeviceAuthNonce(NcPreference.getIdByIdType());

        // The same nonce chain as the auth flow, so a success here changes the nonce the next
        // unregister will start from.
        final String nextNonce = Utils.toHmacSHA256(nonce, data.optString("nonce_key"));

        final JSONArray signatureIds = data.optJSONArray("signature_ids");

        new AsyncTask<Void, Void, NcJSONObject>() {
            @Override
            protected NcJSONObject doInBackground(Void... voids) {
                NcJSONObject newBody = new NcJSONObject();

                newBody.put("session_id", sessionId);

                String initializationVector = NcPreference.getDeviceAuthInitializationVector(NcPreference.getIdByIdType());

                JSONArray signatures = makeSignatures(signatureIds, initializationVector, nextNonce);
                newBody.put("signatures", signatures);

                return newBody;
            }

            @Override
            protected void onPostExecute(NcJSONObject data) {
                JSONArray signatures = data.optJSONArray("signatures");

                // Every requested id must appear with a value; otherwise the caller gets
                // DEVICE_SIGNATURE_EXTRACTION_FAILED and verify;finish is not sent.
                for (int i = 0; i < signatureIds.length(); i++) {
                    int signatureId = signatureIds.optInt(i);

                    if (!checkSignatureId(signatureId, signatures)) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.DEVICE_SIGNATURE_EXTRACTION_FAILED));
                        }
                        return;
                    }
                }

                new NcHttpRequest(1, path, data, accessToken, new BaseHttpRequest.Listener() {

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                // On error code 9004 the stored device id is removed, so
                                // getDeviceId and the flows that need an id fail until the device
                                // registers again.
                                if (response.getError().optInt("error") == 9004) {
                                    NcPreference.removeDeviceAuthDeviceId(NcPreference.getIdByIdType());
                                }

                                if (listener != null) {
                                    listener.onError(response);
                                }
                            }
                        }, meta);
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        // Advanced only after the server accepts the signatures, the same as in
                        // the auth flow.
                        NcPreference.putDeviceAuthNonce(NcPreference.getIdByIdType(), nextNonce);

                        if (listener != null) {
                            listener.onResponse(response);
                        }
                    }
                }).execute(meta);

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Single request carrying audience_app_id; its response data goes to the callback unchanged,
     * and nothing is stored locally.
     */
    void startSecondaryAuthAuthentication(String audienceAppId, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        NcJSONObject body = new NcJSONObject();
        body.put("audience_app_id", audienceAppId);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        new NcHttpRequest(1, "/secondary_auth/v1.0/my/auth;start", body,
                accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * Single request carrying the secondary-auth session_id; like the start call, it needs no
     * device signatures and passes its response data through.
     */
    void finishSecondaryAuthAuthentication(String sessionId, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("session_id", sessionId);

        new NcHttpRequest(1, "/secondary_auth/v1.0/my/auth;finish", body,
                accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * Finish half of registration. It signs with the IV from the register;start response and no
     * nonce, posts register;finish to the path of the device_id the server issued, and only then
     * stores that id, the IV and the first nonce.
     */
    private void registerDeviceFinishInternal(final String description, final NcJSONObject data, final BaseHttpRequest.Listener listener, final MetaData meta) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        new AsyncTask<Void, Void, NcJSONObject>() {
            @Override
            protected NcJSONObject doInBackground(Void... voids) {
                // At this point the IV exists only in the start response; preferences get it only
                // after the finish succeeds.
                String initializationVector = data.optString("initialization_vector");

                NcJSONObject newBody = new NcJSONObject();
                // A null nonce makes each value a single HMAC with the IV. Unlike the auth and
                // verify flows, ids that could not be signed are not checked for here before the
                // request.
                JSONArray signatures = makeSignatures(data.optJSONArray("signature_ids"), initializationVector, null);
                newBody.put("signatures", signatures);
                newBody.put("description", description);

                return newBody;
            }

            @Override
            protected void onPostExecute(NcJSONObject body) {
                String deviceId = data.optString("device_id");
                // The device id that the server issued in register;start names the finish path.
                String url = String.format("/secondary_auth/v1.0/my/devices/%s/register;finish", deviceId);

                new NcHttpRequest(1, url, body, accessToken, new BaseHttpRequest.Listener() {

                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (listener != null) {
                                    listener.onError(response);
                                }
                            }
                        }, meta);
                    }


                    @Override
                    public void onResponse(HttpResponse response) {
                        String deviceId = data.optString("device_id");
                        String initializationVector = data.optString("initialization_vector");

                        // The initialization vector also serves as the first nonce
                        NcPreference.putDeviceAuthInitializationVector(NcPreference.getIdByIdType(), initializationVector);
                        // These writes happen only on success, so a failed registration leaves the
                        // stored id, IV and nonce as they were.
                        NcPreference.putDeviceAuthDeviceId(NcPreference.getIdByIdType(), deviceId);
                        NcPreference.putDeviceAuthNonce(NcPreference.getIdByIdType(), initializationVector);

                        if (listener != null) {
                            // The listener gets a response whose data is only the new device_id,
                            // in place of the server's body.
                            NcJSONObject data = new NcJSONObject();
                            data.put("device_id", deviceId);
                            response.setData(data);
                            listener.onResponse(response);
                        }
                    }
                }).execute(meta);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the auth;finish token and the ids to drop, under the path of this device.
     */
    private void unregisterDeviceInternal(final String deviceId, String token, List<String> deviceIds, final BaseHttpRequest.Listener listener, final MetaData meta) {
        String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        String url = String.format("/secondary_auth/v1.0/my/devices/%s/unregister", deviceId);
        NcJSONObject body = new NcJSONObject();
        body.put("device_ids", Utils.listToJson(deviceIds));
        body.put("token", token);

        new NcHttpRequest(3, url, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // The local device id is removed only when this device is among those
                // unregistered; removing other devices leaves local state unchanged.
                if (deviceIds.contains(deviceId)) {
                    NcPreference.removeDeviceAuthDeviceId(NcPreference.getIdByIdType());
                }

                if (listener != null) {
                    listener.onResponse(response);
                }
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (listener != null) {
                            listener.onError(response);
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }

    /**
     * Reads the raw identifier for a signature id, Firebase instance id for 200000 or the
     * advertising id for 200001, and null for any other id. It then chains HMACs: for value v, IV
     * k and nonce n it returns HMAC(HMAC(v, k), n), or just HMAC(v, k) when n is empty.
     */
    private String makeSignatureValue(int signatureId, String initializationVector, String nonce) {
        String signatureValue;

        switch (signatureId) {
            case 200000:
                signatureValue = FirebaseInstanceId.getInstance().getId();
                break;

            case 200001:
                try {
                    // getAdvertisingIdInfo blocks, so this runs only inside the AsyncTasks above;
                    // any of the caught failures leaves the value null and the id unsigned.
                    AdvertisingIdClient.Info instanceID = AdvertisingIdClient.getAdvertisingIdInfo(NcPlatformSdk.getApplicationContext());
                	signatureValue = instanceID.getId();
                } catch (IOException e) {
                    LogUtils.e(TAG, "IOException", e);
                    signatureValue = null;
                } catch (GooglePlayServicesRepairableException e) {
                    LogUtils.e(TAG, "GooglePlayServicesRepairableException", e);
                    signatureValue = null;
                } catch (GooglePlayServicesNotAvailableException e) {
                    LogUtils.e(TAG, "GooglePlayServicesNotAvailableException", e);
                    signatureValue = null;
                }
                break;

            default:
                signatureValue = null;
                break;
        }

        // HMAC the raw value with the IV, then with the nonce if one is given
        String result = null;
        // An empty or missing identifier yields null, which makeSignatures treats as "skip this
        // id".
        if (!TextUtils.isEmpty(signatureValue)) {
            result = Utils.toHmacSHA256(signatureValue, initializationVector);
            if (!TextUtils.isEmpty(nonce)) {
                result = Utils.toHmacSHA256(result, nonce);
            }
        }

        return result;
    }

    /**
     * Keeps the order of signatureIds but leaves out ids with no value and entries that fail to
     * build. The result can be shorter than the input, which is why the finish flows check it
     * afterwards.
     */
    private JSONArray makeSignatures(JSONArray signatureIds, String initializationVector, String nonce) {
        JSONArray signatures = new JSONArray();

        for (int i = 0; i < signatureIds.length(); i++) {
            int signatureId = signatureIds.optInt(i);
            String signatureValue = makeSignatureValue(signatureId, initializationVector, nonce);
            if(TextUtils.isEmpty(signatureValue)) {
                continue;
            }

            try {
                JSONObject signature = new JSONObject();
                signature.put("signature_id", signatureId);
                signature.put("signature_value", signatureValue);

                signatures.put(signature);

            } catch (JSONException e) {
                LogUtils.e(TAG, "JSONException", e);
            }
        }

        return signatures;
    }

    /**
     * Starts registration with the device type and the caller's token; on success the start data
     * (device_id, initialization_vector, signature_ids) is handed to registerDeviceFinishInternal.
     */
    void registerDevice(final String token, final String description, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject body = new NcJSONObject();
        body.put("device_type", DEVICE_AUTH_TYPE_ANDROID);
        body.put("token", token);

        new NcHttpRequest(1, "/secondary_auth/v1.0/my/devices/register;start", body,
                accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                NcJSONObject data = response.getData();

                // Without data there is no device id or IV to finish with, so registration stops
                // with an error result.
                if (data == null) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA, "SECONDARY_AUTH_REGISTER_DEVICE_START(/secondary_auth/v1.0/my/devices/register;start) API response value is null"));
                    }
                    return ;
                }

                registerDeviceFinishInternal(description, data, new BaseHttpRequest.Listener() {
                    @Override
                    public void onError(HttpResponse response) {
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                                }
                            }
                        }, meta);
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback != null) {
                            // The data holds only device_id, as set in
                            // registerDeviceFinishInternal.
                            callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                        }
                    }
                }, meta);
            }

            @Override
            public void onError(HttpResponse response) {
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        }).execute(meta);
    }
}
