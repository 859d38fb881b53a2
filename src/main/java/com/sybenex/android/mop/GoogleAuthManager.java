/*
 * Runs Google account and Google Play Games sign-in, token fetches, login-state checks and logout.
 * For each request it registers a handler under an InternalCallbackHelper id and then calls
 * GoogleBridge, so the bridge's answer comes back to that handler. A login request is packed into
 * a LoginInfo and run through the googlePlayGameConnectOrSignIn operator. That operator
 * Base64-encodes the returned token and then either finishes with the raw token or passes it to
 * googleLogin for a server login through AuthManager. Other modules reach the login, token and
 * logout paths through internalCallback, keyed by the numeric type in params[0].
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * GoogleAuthManager는 구글관련 인증 기능을 담당한다.
 */
class GoogleAuthManager extends BaseManager {
    private static final String TAG = GoogleAuthManager.class.getSimpleName();

    /**
     * Holds the state for one login request: the caller's activity, callback, loginBehavior and
     * meta. It also carries the type that picks the token form, and the tokens that the sign-in
     * step fills in before any next operator reads them.
     */
    class LoginInfo {
        public Activity activity;
        public String userId;
        public String token;
        /**
         * Raw token from the bridge; googleLogin clears it through clearAuthorizationCode once the
         * server login reaches its error or response listener.
         */
        public String authorizationCode;
        /**
         * Type 1 uses the prefix "code=" and the result key google_auth_code, and type 2 uses
         * "id_token=" and google_id_token. Any other value leaves token null and puts no key in
         * the success data.
         */
        public int type;
        public NcCallback callback;
        /**
         * loginBehavior 1 reports failures to the callback, 3 hands them to AuthManager to show a
         * login screen, and any other value reports nothing.
         */
        public int loginBehavior;
        public MetaData meta;
        public BaseHttpRequest.Listener listener;
    }

    private static GoogleAuthManager mInstance;

    /**
     * Creates the single instance lazily under a class lock. The first call also registers
     * internalCallback, so numeric-dispatch requests from other modules reach this class only
     * after get() has run once.
     */
    public static GoogleAuthManager get() {
        if(mInstance == null) {
            synchronized (GoogleAuthManager.class) {
                if(mInstance == null) {
                    mInstance = new GoogleAuthManager();
                }
            }
        }
        return mInstance;
    }

    private GoogleAuthManager() {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH, internalCallback);
    }

    /**
     * Dispatches requests arriving under MODULE_GOOGLE_AUTH. After the type in params[0], the
     * slots must hold activity and callback, then either loginBehavior and meta (20001 goes to
     * loginViaGoogle, 20005 to loginGoogle) or meta alone (20002 to logoutGoogle, 20006 to
     * getGoogleAuthnToken, 20007 to logoutGooglePlayGame). Unknown codes are ignored, and every
     * case returns null.
     */
    private InternalCallback internalCallback = new InternalCallback() {
        @Override
        public Object callback(Object... params) {
            int type = (int) params[0];
            switch (type) {
                case 20001:
                {
                    Activity activity = (Activity) params[1];
                    NcCallback callback = (NcCallback) params[2];
                    int loginBehavior = (int) params[3];
                    MetaData meta = (MetaData) params[4];
                    loginViaGoogle(activity, callback, loginBehavior, meta);
                    break;
                }
                case 20002:
                {
                    Activity activity = (Activity) params[1];
                    NcCallback callback = (NcCallback) params[2];
                    MetaData meta = (MetaData) params[3];
                    logoutGoogle(activity, callback, meta);
                    break;
                }
                case 20005:
                {
                    Activity activity = (Activity) params[1];
                    NcCallback callback = (NcCallback) params[2];
                    int loginBehavior = (int) params[3];
                    MetaData meta = (MetaData) params[4];
                    loginGoogle(activity, callback, loginBehavior, meta);
                    break;
                }
                case 20006:
                {
                    Activity activity = (Activity) params[1];
                    NcCallback callback = (NcCallback) params[2];
                    MetaData meta = (MetaData) params[3];
                    getGoogleAuthnToken(activity, callback, meta);
                    break;
                }
                case 20007:
                {
                    Activity activity = (Activity) params[1];
                    NcCallback callback = (NcCallback) params[2];
                    MetaData meta = (MetaData) params[3];
                    logoutGooglePlayGame(activity, callback, meta);
                    break;
                }
                default:
                    break;
            }
            return null;
        }
    };

    /**
     * Signs in for an ID token (type 2) and stops there. With no next operator, the callback
     * receives the raw token under google_id_token, and no server login takes place.
     */
    void loginGoogle(final Activity activity, final NcCallback callback, final int loginBehavior, final MetaData meta) {
        LoginInfo loginInfo = new LoginInfo();
        {
            loginInfo.activity = activity;
            loginInfo.callback = callback;
            loginInfo.loginBehavior = loginBehavior;
            loginInfo.meta = meta;
            loginInfo.type = 2;
        }
        // The operator is shared by all three login methods and keeps whatever next step the last
        // caller set, so setNext must come before each perform.
        googlePlayGameConnectOrSignIn.setNext(null);
        googlePlayGameConnectOrSignIn.perform(loginInfo);
    }

    /**
     * Signs in for an ID token and then chains googleLogin, which sends the encoded token to
     * AuthManager as a Google login.
     */
    void loginViaGoogle(final Activity activity, final NcCallback callback, final int loginBehavior, final MetaData meta) {
        LoginInfo loginInfo = new LoginInfo();
        {
            loginInfo.activity = activity;
            loginInfo.callback = callback;
            loginInfo.loginBehavior = loginBehavior;
            loginInfo.meta = meta;
            loginInfo.type = 2;
        }
        googlePlayGameConnectOrSignIn.setNext(googleLogin);
        googlePlayGameConnectOrSignIn.perform(loginInfo);
    }

    /**
     * Signs in to Play Games for an auth code (type 1) and returns it raw under google_auth_code,
     * with no server login.
     */
    void loginGooglePlayGame(final Activity activity, final NcCallback callback, final int loginBehavior, final MetaData meta) {
        LoginInfo loginInfo = new LoginInfo();
        {
            loginInfo.activity = activity;
            loginInfo.callback = callback;
            loginInfo.loginBehavior = loginBehavior;
            loginInfo.meta = meta;
            loginInfo.type = 1;
        }
        googlePlayGameConnectOrSignIn.setNext(null);
        googlePlayGameConnectOrSignIn.perform(loginInfo);
    }

    /**
     * Second step of loginViaGoogle. It reads loginInfo.token, which the sign-in step must already
     * have filled in, and uses the raw authorizationCode only for clearing afterwards.
     */
    private final Operator googleLogin = new Operator() {
        @Override
        public void perform(final Object... parameters) {
            final LoginInfo loginInfo = (LoginInfo)parameters[0];
            // Logs in with the Base64 token under the Google provider. The session listener
            // carries the caller's callback and meta, and the policy listener handles the case
            // where a policy window opens instead.
            AuthManager.get().login(loginInfo.activity, loginInfo.token, NcAuthProvider.Google,
                    new AuthManager.LoginSessionListener(loginInfo.callback, loginInfo.meta) {

                        @Override
                        void onError(NcJSONObject response) {
                            // The finish signal goes out first. Then the raw token is cleared and
                            // both Google sessions are signed out through logout, before the error
                            // is routed by loginBehavior.
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                            GoogleAuthManager.this.clearAuthorizationCode(loginInfo.authorizationCode);
                            GoogleAuthManager.this.logout();
                            // Behavior 1 builds an error result from the server response for the
                            // callback, 3 passes the response to AuthManager.errorShowLoginByNp,
                            // and any other value reports nothing.
                            switch(loginInfo.loginBehavior) {
                                case 1:
                                    if(loginInfo.callback != null) {
                                        loginInfo.callback.onCompleted(NcResultBuilder.buildError(response));
                                    }
                                    break;
                                case 3:
                                    AuthManager.get().errorShowLoginByNp(loginInfo.activity, loginInfo.callback, response);
                                    break;
                                default:
                                    break;
                            }
                        }
                        @Override
                        public void onPreResponse(HttpResponse response) {
                            // On this path the raw token is cleared, but the Google sessions are
                            // kept, unlike in onError.
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                            GoogleAuthManager.this.clearAuthorizationCode(loginInfo.authorizationCode);
                            switch(loginInfo.loginBehavior) {
                                case 3:
                                    // The running flag is reset only for behavior 3 and only when
                                    // it is set, so other behaviors leave the dialog status
                                    // untouched.
                                    if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                                        NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    },
                    new AuthManager.PolicyOpenListener() {
                        @Override
                        public void onOpen() {
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                            /**
                             * 정책 체결 창을 띄워야하므로, onCompleted 를 호출하지 않는다.
                             */
                        }
                    }
            );
        }
    };

    /**
     * First step of every login. It registers this request's GOOGLE_LOGIN handler before asking
     * GoogleBridge to sign in, so the result has a handler when it arrives. The handler captures
     * this loginInfo, so the answer is matched to the request that started it.
     */
    private final Operator googlePlayGameConnectOrSignIn = new Operator() {
        @Override
        public void perform(final Object... parameters) {
            final LoginInfo loginInfo = (LoginInfo)parameters[0];
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, new InternalCallback() {
                @Override
                public Object callback(Object... params) {
                    // params[0] is the success flag. On failure the whole params array is passed
                    // on to the error handlers; on success params[1] is the token string.
                    boolean isSuccess = (boolean) params[0];
                    if (!isSuccess) {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                        switch (loginInfo.loginBehavior) {
                            case 1:
                                // setErrorCallback receives the callback, the meta and the
                                // bridge's full params, so it can build the error itself.
                                setErrorCallback(loginInfo.callback, loginInfo.meta, params);
                                break;
                            case 3:
                                // Behavior 3 lets AuthManager handle the failure as a Google
                                // third-party login, passing along the same params.
                                AuthManager.get().errorShowLoginByThirdPartyLogin(NcAuthProvider.Google, loginInfo.activity,
                                        loginInfo.callback, loginInfo.meta, params);
                                break;
                            default:
                                break;
                        }
                    } else {
                        String authToken = (String) params[1];
                        LogUtils.d(TAG, "googlePlayGameConnectOrSignIn[type=%d]", loginInfo.type);

                        String authnToken = null;
                        // Example: token "abc" with type 2 becomes "id_token=abc" and encodes to
                        // "aWRfdG9rZW49YWJj". With type 1 it becomes "code=abc" and encodes to
                        // "Y29kZT1hYmM=". NO_WRAP keeps the output free of line breaks.
                        if (loginInfo.type == 1) {
                            authnToken = Base64.encodeToString(("code=" + authToken).getBytes(), Base64.NO_WRAP);
                        } else if (loginInfo.type == 2) {
                            authnToken = Base64.encodeToString(("id_token=" + authToken).getBytes(), Base64.NO_WRAP);
                        }

                        // Both forms are kept: the raw token for clearing later and for the
                        // no-next result, and the encoded one for the server login.
                        loginInfo.authorizationCode = authToken;
                        loginInfo.token = authnToken;
                        // With a next operator, the finish signal is left to that operator's
                        // listeners. Without one, this step fires the signal itself and returns
                        // the raw token, not the encoded one.
                        if (nextOperator != null) {
                            nextOperator.perform(loginInfo);
                        } else {
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                            if (loginInfo.callback != null) {
                                NcJSONObject data = new NcJSONObject();
                                if (loginInfo.type == 1) {
                                    data.put("google_auth_code", authToken);
                                } else if (loginInfo.type == 2) {
                                    data.put("google_id_token", authToken);
                                }
                                loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(data));
                            }
                        }
                    }
                    return null;
                }
            });

            // The web client id is looked up by resource name in the app's strings and passed to
            // the bridge under extra_key_web_client_id.
            Bundle bundle = new Bundle();
            {
                final String EXTRA_KEY_WEB_CLIENT_ID = "extra_key_web_client_id";
                String defaultClientId = NcPlatformSdk.getApplicationContext()
                        .getString(ResourceUtils.getStringResId(NcPlatformSdk.getApplicationContext(), "ncmop_google_web_client_id"));
                bundle.putString(EXTRA_KEY_WEB_CLIENT_ID, defaultClientId);
            }
            GoogleBridge.get().loginGooglePlayGameOrSignIn(loginInfo.activity, bundle, loginInfo.type);
        }
    };

    /**
     * Same sign-in step as googlePlayGameConnectOrSignIn, except that every failure goes to
     * setErrorCallback whatever loginBehavior is.
     */
    private final Operator googlePlayGameConnectOrSignInBack = new Operator() {
        @Override
        public void perform(final Object... parameters) {
            final LoginInfo loginInfo = (LoginInfo)parameters[0];
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN, new InternalCallback() {
                @Override
                public Object callback(Object... params) {
                    boolean isSuccess = (boolean) params[0];
                    if (!isSuccess) {
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                        int errorCode = (int) params[1];
                        setErrorCallback(loginInfo.callback, loginInfo.meta, params);
                    } else {
                        String authToken = (String) params[1];
                        LogUtils.d(TAG, "googlePlayGameConnectOrSignIn[type=%d]", loginInfo.type);

                        String authnToken = null;
                        if (loginInfo.type == 1) {
                            authnToken = Base64.encodeToString(("code=" + authToken).getBytes(), Base64.NO_WRAP);
                        } else if (loginInfo.type == 2) {
                            authnToken = Base64.encodeToString(("id_token=" + authToken).getBytes(), Base64.NO_WRAP);
                        }

                        loginInfo.authorizationCode = authToken;
                        loginInfo.token = authnToken;
                        if (nextOperator != null) {
                            nextOperator.perform(loginInfo);
                        } else {
                            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGIN_FINISH);
                            if (loginInfo.callback != null) {
                                NcJSONObject data = new NcJSONObject();
                                if (loginInfo.type == 1) {
                                    data.put("google_auth_code", authToken);
                                } else if (loginInfo.type == 2) {
                                    data.put("google_id_token", authToken);
                                }
                                loginInfo.callback.onCompleted(NcResultBuilder.buildSuccess(data));
                            }
                        }
                    }
                    return null;
                }
            });

            Bundle bundle = new Bundle();
            {
                final String EXTRA_KEY_WEB_CLIENT_ID = "extra_key_web_client_id";
                String defaultClientId = NcPlatformSdk.getApplicationContext()
                        .getString(ResourceUtils.getStringResId(NcPlatformSdk.getApplicationContext(), "ncmop_google_web_client_id"));
                bundle.putString(EXTRA_KEY_WEB_CLIENT_ID, defaultClientId);
            }
            GoogleBridge.get().loginGooglePlayGameOrSignIn(loginInfo.activity, bundle, loginInfo.type);
        }
    };



    /**
     * Fetches a Google ID token and returns it Base64-encoded with the "id_token=" prefix under
     * authn_token. With a null callback the result is dropped, and GOOGLE_GET_TOKEN_FINISH is not
     * fired.
     */
    void getGoogleAuthnToken(final Activity activity, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_GET_TOKEN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_GET_TOKEN_FINISH);
                    boolean isSuccess = (boolean) params[0];
                    if (isSuccess) {
                        String idToken = (String) params[1];
                        String authnToken = "id_token=" + idToken;
                        authnToken = Base64.encodeToString(authnToken.getBytes(), Base64.NO_WRAP);
                        LogUtils.d(TAG, "authn_token issued");
                        NcJSONObject data = new NcJSONObject();
                        data.put("authn_token", authnToken);
                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    } else {
                        int errorCode = (int) params[1];
                        String errorMessage = (String) params[2];
                        // On failure, params[1] is an error code mapped through
                        // NcError.Error.getError and params[2] is the message. meta must be
                        // non-null here because its API domain tags the error.
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMessage));
                    }
                }
                return null;
            }
        });

        Bundle bundle = new Bundle();
        {
            final String EXTRA_KEY_WEB_CLIENT_ID = "extra_key_web_client_id";
            String defaultClientId = NcPlatformSdk.getApplicationContext()
                    .getString(ResourceUtils.getStringResId(NcPlatformSdk.getApplicationContext(),"ncmop_google_web_client_id"));
            bundle.putString(EXTRA_KEY_WEB_CLIENT_ID, defaultClientId);
        }
        GoogleBridge.get().getGoogleIdToken(activity, bundle);
    }

    /**
     * Works like getGoogleAuthnToken but for a Play Games auth code with the prefix "code=", so
     * the code "abc" yields "Y29kZT1hYmM=". This method fires no finish signal.
     */
    void getGooglePlayGameAuthnToken(final Activity activity, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    boolean isSuccess = (boolean) params[0];
                    if (isSuccess) {
                        String authToken = (String) params[1];
                        String authnToken = "code=" + authToken;
                        authnToken = Base64.encodeToString(authnToken.getBytes(), Base64.NO_WRAP);
                        LogUtils.d(TAG, "authn_token issued");
                        NcJSONObject data = new NcJSONObject();
                        data.put("authn_token", authnToken);
                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    } else {
                        int errorCode = (int) params[1];
                        String errorMessage = (String) params[2];
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMessage));
                    }
                }
                return null;
            }
        });

        Bundle bundle = new Bundle();
        {
            final String EXTRA_KEY_WEB_CLIENT_ID = "extra_key_web_client_id";
            String defaultClientId = NcPlatformSdk.getApplicationContext()
                    .getString(ResourceUtils.getStringResId(NcPlatformSdk.getApplicationContext(),"ncmop_google_web_client_id"));
            bundle.putString(EXTRA_KEY_WEB_CLIENT_ID, defaultClientId);
        }
        GoogleBridge.get().getGooglePlayGameAuthCode(activity, bundle);
    }

    /**
     * Registers under GOOGLE_LOGOUT and reports success to a non-null callback whatever params the
     * bridge passes back, so a logout is never reported as an error.
     */
    void logoutGoogle(final Activity activity, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
                return null;
            }
        });
        GoogleBridge.get().logoutGoogle(activity);
    }

    /**
     * Signs out of Play Games only, answering through the same GOOGLE_LOGOUT id and success-only
     * reply as logoutGoogle.
     */
    void logoutGooglePlayGame(final Activity activity, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
                return null;
            }
        });
        GoogleBridge.get().logoutGooglePlayGame(activity);
    }


    /**
     * Asks the bridge whether a Play Games session exists and reports the boolean as result 1 or
     * 0. For example, params {true, false} yield a success with result 0.
     */
    void getGooglePlayGameLoginState(final Activity activity, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    boolean isSuccess = (boolean) params[0];
                    if (isSuccess) {
                        boolean result = (boolean) params[1];
                        NcJSONObject data = new NcJSONObject();
                        int resultInt = result ? 1 : 0;
                        LogUtils.d(TAG, "result=%d", resultInt);
                        data.put("result", resultInt);
                        callback.onCompleted(NcResultBuilder.buildSuccess(data));
                    } else {
                        int errorCode = (int) params[1];
                        String errorMessage = (String) params[2];
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMessage));
                    }
                }
                return null;
            }
        });
        GoogleBridge.get().getGooglePlayGameLoginState(activity);
    }

    /**
     * 구글 계정 / 구글 플레이 게임 계정 로그아웃
     */
    private void logout() {
        // Used on googleLogin's error path. Unlike logoutGoogle, it takes no activity and
        // registers no callback, so no one is told when it finishes.
        GoogleBridge.get().logout();
    }

    /**
     * clear token
     *
     * @param token
     */
    private void clearAuthorizationCode(String token) {
        // Passes the application context, not an activity, together with the raw token from
        // LoginInfo.authorizationCode.
        GoogleBridge.get().clearToken(NcPlatformSdk.getApplicationContext(), token);
    }
}
