/*
 * Wraps the signed-in user's backup-authentication REST calls. Each method reads the stored
 * session token, builds a path under /backup_auth/v1.0/my/auth_types and sends it as an
 * NcHttpRequest authorised with that token. The outcome is reported only through the caller's
 * NcCallback. A success becomes NcResultBuilder.buildSuccess of the response data. A failure first
 * passes through checkSessionError and then becomes a buildError result tagged with the API domain
 * from MetaData. The start methods send only the caller's parameters, while the finish methods
 * also send a session string. Apart from the singleton, nothing is stored here; the token is read
 * from NcPreference on every call.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Map;

/**
 * Relies on logoutInternalWithCallback and checkSessionError inherited from BaseManager; every
 * request method below uses both.
 */
class BackupAuthManager extends BaseManager {
    /**
     * Created lazily by get() and never reset in this class, so every later get() returns the same
     * object.
     */
    private static BackupAuthManager mInstance = null;
    private static final String TAG = BackupAuthManager.class.getSimpleName();

    /**
     * Private so that get() is the only way to obtain an instance.
     */
    private BackupAuthManager() {
    }

    /**
     * Double-checked creation: the outer null test skips locking once the instance exists, and the
     * inner test under the class lock stops two threads that both saw null from each building one.
     */
    public static BackupAuthManager get() {
        if (mInstance == null) {
            synchronized (BackupAuthManager.class) {
                if (mInstance == null) {
                    mInstance = new BackupAuthManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Finishes an authentication flow for authType by sending session plus every authParams entry
     * in one body; the result arrives only through callback, never as a return value.
     */
    void finishBackupAuthAuthentication(final String session, final String authType, final Map<String, Object> authParams, final NcCallback callback, final MetaData meta) {
        // The token is fetched on each call rather than kept in this manager, so whatever
        // NcPreference holds at call time is used.
        String accessToken = NcPreference.getSession();

        // TextUtils.isEmpty treats null and an empty string alike, so with no stored session no
        // request is sent and control goes to logoutInternalWithCallback; meta must be non-null
        // here because getApiDomain is called on it.
        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        // authType is passed through Utils.UrlEncode before substitution; with an encoded type of
        // otp the URI is /backup_auth/v1.0/my/auth_types/otp/auth;finish.
        final String uri = String.format("/backup_auth/v1.0/my/auth_types/%s/auth;finish", Utils.UrlEncode(authType));
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcJSONObject jsonObject = new NcJSONObject();
        // session is written before the caller's map, so an authParams key also named session is
        // put after it; a null authParams sends a body holding only session.
        jsonObject.put("session", session);
        if (authParams != null) {
            for (String key : authParams.keySet()) {
                jsonObject.put(key, authParams.get(key));
            }
        }

        // The body-carrying calls in this class pass 1 here, while the two lookups pass 0 with a
        // null body.
        NcHttpRequest request = new NcHttpRequest(1, uri, jsonObject, ncAccessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // callback may be null; the request still runs and the result is simply dropped.
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // The caller hears of a failure only when checkSessionError calls back; the inner
                // response parameter shadows the outer one, so the error is built from whatever
                // response that check supplies.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                        }
                    }
                }, meta);
            }
        });

        // execute is given the same MetaData whose API domain tags error results.
        request.execute(meta);
    }

    /**
     * Same shape as finishBackupAuthAuthentication, but aimed at register;finish, e.g.
     * /backup_auth/v1.0/my/auth_types/otp/register;finish for an encoded type of otp.
     */
    void finishBackupAuthRegistration(final String session, final String authType, final Map<String, Object> authParams, final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        final String uri = String.format("/backup_auth/v1.0/my/auth_types/%s/register;finish", Utils.UrlEncode(authType));
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcJSONObject jsonObject = new NcJSONObject();
        jsonObject.put("session", session);
        if (authParams != null) {
            for (String key : authParams.keySet()) {
                jsonObject.put(key, authParams.get(key));
            }
        }

        NcHttpRequest request = new NcHttpRequest(1, uri, jsonObject, ncAccessToken, new BaseHttpRequest.Listener() {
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
        });

        request.execute(meta);
    }

    /**
     * Same shape again, against unregister;finish, with session and authParams merged into the
     * body and errors routed through checkSessionError.
     */
    void finishBackupAuthUnregistration(final String session, final String authType, final Map<String, Object> authParams, final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        final String uri = String.format("/backup_auth/v1.0/my/auth_types/%s/unregister;finish", Utils.UrlEncode(authType));
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcJSONObject jsonObject = new NcJSONObject();
        jsonObject.put("session", session);
        if (authParams != null) {
            for (String key : authParams.keySet()) {
                jsonObject.put(key, authParams.get(key));
            }
        }

        NcHttpRequest request = new NcHttpRequest(1, uri, jsonObject, ncAccessToken, new BaseHttpRequest.Listener() {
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
        });

        request.execute(meta);
    }

    /**
     * Reads info for one auth type; no body is built, so only the encoded authType in the path and
     * the session token shape the request.
     */
    void getAuthTypeInfo(final String authType, final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        final String uri = String.format("/backup_auth/v1.0/my/auth_types/%s/info", Utils.UrlEncode(authType));
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        // Null body with 0, matching the other body-less lookup in getAuthTypes.
        NcHttpRequest request = new NcHttpRequest(0, uri, null, ncAccessToken, new BaseHttpRequest.Listener() {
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
        });

        request.execute(meta);
    }

    /**
     * Lists the user's auth types from a fixed path; it takes no type argument, so nothing is
     * encoded into the URI.
     */
    void getAuthTypes(final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        final String uri = "/backup_auth/v1.0/my/auth_types";
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcHttpRequest request = new NcHttpRequest(0, uri, null, ncAccessToken, new BaseHttpRequest.Listener() {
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
        });

        request.execute(meta);
    }

    /**
     * Starts authentication; unlike the finish methods no session field is added, so the body
     * holds only authParams entries and is an empty object when authParams is null.
     */
    void startBackupAuthAuthentication(final String authType, final Map<String, Object> authParams, final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        final String uri = String.format("/backup_auth/v1.0/my/auth_types/%s/auth;start", Utils.UrlEncode(authType));
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcJSONObject jsonObject = new NcJSONObject();
        if (authParams != null) {
            for (String key : authParams.keySet()) {
                jsonObject.put(key, authParams.get(key));
            }
        }

        NcHttpRequest request = new NcHttpRequest(1, uri, jsonObject, ncAccessToken, new BaseHttpRequest.Listener() {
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
        });

        request.execute(meta);
    }

    /**
     * Start step of registration: same empty-or-copied body as startBackupAuthAuthentication, sent
     * to register;start.
     */
    void startBackupAuthRegistration(final String authType, final Map<String, Object> authParams, final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        final String uri = String.format("/backup_auth/v1.0/my/auth_types/%s/register;start", Utils.UrlEncode(authType));
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcJSONObject jsonObject = new NcJSONObject();
        if (authParams != null) {
            for (String key : authParams.keySet()) {
                jsonObject.put(key, authParams.get(key));
            }
        }

        NcHttpRequest request = new NcHttpRequest(1, uri, jsonObject, ncAccessToken, new BaseHttpRequest.Listener() {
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
        });

        request.execute(meta);
    }

    /**
     * Start step of unregistration: body built from authParams alone and sent to unregister;start.
     */
    void startBackupAuthUnregistration(final String authType, final Map<String, Object> authParams, final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        final String uri = String.format("/backup_auth/v1.0/my/auth_types/%s/unregister;start", Utils.UrlEncode(authType));
        NcAccessToken ncAccessToken = new NcAccessToken(NcAccessToken.Type.SESSION, accessToken);

        NcJSONObject jsonObject = new NcJSONObject();
        if (authParams != null) {
            for (String key : authParams.keySet()) {
                jsonObject.put(key, authParams.get(key));
            }
        }

        NcHttpRequest request = new NcHttpRequest(1, uri, jsonObject, ncAccessToken, new BaseHttpRequest.Listener() {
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
        });

        request.execute(meta);
    }

}
