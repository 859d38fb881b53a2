/*
 * Handles SDK account login and session work against the platform's HTTP API. It gets an
 * authentication token from a provider: the account web page, a guest token fetched from the
 * server, a provider module reached through InternalCallbackHelper, or a third-party web page.
 * login() turns that token into a login session, and loginFinish either completes the login or
 * sends the user through sign-up, policy agreement and guardian consent first. One shared instance
 * keeps the open login dialogs and the session made for an account transfer, which
 * moveGameAccountId later uses. Each asynchronous step's listener decides which call runs next.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.apigate.requests.GuardianRequest;
import com.sybenex.android.mop.apigate.requests.UserRequest;
import com.sybenex.android.mop.internal.GuardianDialog;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.DialogUtils;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the state of the single AuthManager instance. The constructor registers it as a
 * login-state listener, so onLoggedIn can close any login dialog it still has open.
 */
class AuthManager extends BaseManager implements BaseManager.OnLoginStateChangeListener {

    /**
     * Per-login state made by login() and handed through loginFinish, checkMarketPolicy and
     * showGuardian. The login session pair is filled from the loginSessionToken response. The
     * policy session and type are filled from a loginFinish response that names a next step.
     */
    class LoginSessionInfo {
        private Activity mActivity;
        private NcAuthProvider mAuthProvider;
        /**
         * Sent to AuthRequest.loginFinish together with mLoginSessionId. login() only reaches
         * loginFinish when both are non-empty.
         */
        private String mLoginSession;
        private String mLoginSessionId;
        /**
         * Session for the policy step. It is set only when a loginFinish response carries
         * policy_session, and is sent with the signup or agreements request.
         */
        private String mPolicySession;

        /**
         * Chooses the request checkMarketPolicy sends. MARKET_POLICY_FOR_NEW_ACCOUNT leads to
         * UserRequest.signup and any other value to agreementsMarketPolicies. As a field it starts
         * at 0, the new-account value, until loginFinish sets it.
         */
        private short mType;
        // 0 : 신규회원(ToS)
        public final static short MARKET_POLICY_FOR_NEW_ACCOUNT = 0;
        // 1 : 기존회원(Opt-Out, Opt-In)
        public final static short MARKET_POLICY_FOR_EXISTING_ACCOUNT = 1;

        /**
         * Only the activity and the provider are known at creation. The session fields stay null
         * until the server answers.
         */
        public LoginSessionInfo(Activity activity, NcAuthProvider authProvider) {
            mActivity = activity;
            mAuthProvider = authProvider;
        }

        public Activity getActivity() {
            return mActivity;
        }

        public NcAuthProvider getAuthProvider() {
            return mAuthProvider;
        }

        public String getLoginSession() {
            return mLoginSession;
        }

        public String getLoginSessionId() {
            return mLoginSessionId;
        }

        public String getPolicySession() {
            return mPolicySession;
        }

        /**
         * 0 : 신규회원(ToS)
         * 1 : 기존회원(Opt-Out, Opt-In)
         */
        public short getType() {
            return mType;
        }

        public void setActivity(Activity activity) {
            mActivity = activity;
        }

        /**
         * Replaced with NpAccount before the follow-up login that uses a login_token from sign-up.
         * The next login() call reads the provider back through getAuthProvider.
         */
        public void setAuthProvider(NcAuthProvider authProvider) {
            mAuthProvider = authProvider;
        }

        public void setLoginSession(String loginSession) {
            mLoginSession = loginSession;
        }

        public void setLoginSessionId(String loginSessionId) {
            mLoginSessionId = loginSessionId;
        }

        public void setPolicySession(String policySession) {
            mPolicySession = policySession;
        }

        public void setType(short type) {
            mType = type;
        }
    }

    /**
     * Turns the end of a login chain into one NcCallback result. Subclasses can use the protected
     * hooks to act before the callback runs, or override onError or onResponse entirely to change
     * what is reported. mMetaData must not be null, because its api domain is read for every built
     * error and on every response.
     */
    public static class LoginSessionListener {
        private NcCallback mCallback;
        private MetaData mMetaData;

        LoginSessionListener(NcCallback callback, MetaData metaData) {
            mCallback = callback;
            mMetaData = metaData;
        }

        public MetaData getMetaData() {
            return mMetaData;
        }

        /**
         * onPreError runs before the callback, so a subclass can clear stored data before the
         * caller sees the error. The hook runs even when the callback is null.
         */
        void onError(NcJSONObject errorObject) {
            onPreError(errorObject);
            if (mCallback != null) {
                mCallback.onCompleted(NcResultBuilder.buildError(errorObject));
            }
        }

        /**
         * Builds the error object from this login's api domain and an NcError value. The overload
         * below also adds a custom message.
         */
        final void onGeneralError(NcError.Error error) {
            onError(NcJSONObject.buildError(mMetaData.getApiDomain(), error));
        }

        final void onGeneralError(NcError.Error error, String message) {
            onError(NcJSONObject.buildError(mMetaData.getApiDomain(), error, message));
        }

        /**
         * Used for errors returned by the server. The error object is built from the HTTP
         * response, so the server's error payload reaches the caller.
         */
        final void onNpError(HttpResponse error) {
            onError(NcJSONObject.buildNpError(mMetaData.getApiDomain(), error));
        }

        /**
         * Empty here. guestLoginInternal overrides it to delete stored guest data on some error
         * codes.
         */
        protected void onPreError(NcJSONObject errorObject) {

        }

        /**
         * Empty here. onResponse calls it after loginInternal has already stored the new login and
         * before the callback runs, so an override sees the login in place.
         */
        protected void onPreResponse(HttpResponse response) {

        }

        /**
         * Completes a login. The user is saved first, but only when the call came from the
         * simple-login api domain. The response data then goes to loginInternal on the singleton,
         * which makes this session the current login.
         */
        void onResponse(HttpResponse response) {
            if (mMetaData.getApiDomain() == NcDomain.NcAuth_ShowSimpleLogin.getCode()) {
                LogUtils.d(TAG, "showSimpleLogin : %s", response);

                get().saveUser(response.getData());
            }

            get().loginInternal(response.getData());

            onPreResponse(response);

            // The caller gets only identifying fields, not the session data. It gets user_id when
            // the environment is based on user id, otherwise game_account_id, plus login_name and
            // user_name. Missing keys become empty strings through optString.
            NcJSONObject info = new NcJSONObject();

            if (NcEnvironment.get().isBasedOnUserId()) {
                info.put("user_id", response.getData().optString("user_id"));
            } else {
                info.put("game_account_id", response.getData().optString("game_account_id"));
            }

            info.put("login_name", response.getData().optString("login_name"));
            info.put("user_name", response.getData().optString("user_name"));

            if (mCallback!= null) {
                mCallback.onCompleted(NcResultBuilder.buildSuccess(info));
            }
        }
    }

    /**
     * Told when a guardian consent dialog opens during login, so the caller knows the flow has
     * moved to a screen the user must deal with.
     */
    public interface PolicyOpenListener {
        public void onOpen();
    }

    private static final String TAG = AuthManager.class.getSimpleName();
    /**
     * Set by get(), which the static initializer below calls. The instance, and its login-listener
     * registration, therefore exist as soon as the class is loaded.
     */
    private static AuthManager mInstance;

    static {
        mInstance = AuthManager.get();
    }

    /**
     * Kept so repeated showLogin calls reuse one fragment, and so dismissIntegratedLoginSelect and
     * onLoggedIn can close it. It is cleared when the dialog closes or is dismissed.
     */
    private NcLoginDialogFragment mLoginDialogFragment;
    /**
     * Reused by showSimpleLogin while it exists, and cleared by dismissSimpleLogin. A fragment
     * that is already added is not shown twice.
     */
    private NcSimpleLoginDialogFragment mSimpleLoginDialogFragment;
    /**
     * Session data from the last createSession response, which was not made the current login.
     * moveGameAccountId needs it to match its target and clears it after a successful move. Each
     * later createSession replaces it.
     */
    private NcJSONObject mCreatedSessionInfo;

    /**
     * Private, so instances come only from get(). Registering under TAG makes this instance
     * receive onLoggedIn and onLoggedOut.
     */
    private AuthManager() {
        addLoginListener(TAG, this);
    }

    /**
     * Sends a fixed command code to the module registered under MODULE_APPLE_AUTH with no result
     * callback, so nothing about the outcome comes back.
     */
    private void appleLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_APPLE_AUTH)
                .callback(60002, null, metaData);
    }

    /**
     * The beanfun module's logout result is only logged. Callers of logoutAll and
     * logoutAuthProvider report success without waiting for it.
     */
    private void beanfunLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH)
                .callback(30002, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "logoutAll/beanfunLogout - Error : %s", result.getError());
                        } else {
                            LogUtils.d(TAG, "logoutAll/beanfunLogout - Success. result : %s", result.getData());
                        }
                    }
                }, metaData);
    }

    /**
     * Sends the user's policy answer for the session that loginFinish stored. params is null on
     * the first attempt and holds guardian_token after guardian consent, so the same request is
     * sent again with the consent token. New accounts sign up and then log in again with the
     * returned login_token. Existing accounts record their agreements and then go back to
     * loginFinish.
     */
    private void checkMarketPolicy(final LoginSessionInfo loginSessionInfo, final LoginSessionListener callback,
                                   HashMap<String, String> params, PolicyOpenListener policyOpenListener) {
        if (loginSessionInfo.getType() == loginSessionInfo.MARKET_POLICY_FOR_NEW_ACCOUNT) {
            // 신규회원
            UserRequest.signup(loginSessionInfo.getPolicySession(), params, new BaseHttpRequest.Listener() {
                @Override
                public void onError(HttpResponse errorResponse) {
                    // A PLAYNC_ERROR_CODE_CONFIRM_ESRB error that carries a guardian_session
                    // switches to guardian consent instead of failing. The same code without a
                    // session is reported as an ordinary server error.
                    int errorCode = errorResponse.getError().optInt("error");
                    String guardianSession = errorResponse.getError().optString("guardian_session");
                    final int PLAYNC_ERROR_CODE_CONFIRM_ESRB = 24902;
                    if (errorCode == PLAYNC_ERROR_CODE_CONFIRM_ESRB && !TextUtils.isEmpty(guardianSession)) {
                        LogUtils.d(TAG, "guardianSession: %s", guardianSession);
                        showGuardian(loginSessionInfo, guardianSession, callback, policyOpenListener);

                    } else {
                        callback.onNpError(errorResponse);
                    }
                }

                @Override
                public void onResponse(HttpResponse response) {
                    // The signup response must carry login_token. An empty one ends the login with
                    // INVALID_RESPONSE_DATA.
                    String loginToken = response.getData().optString("login_token");

                    if (!TextUtils.isEmpty(loginToken)) {

                        LogUtils.d(TAG, "loginToken received");

                        // The new login runs under NpAccount with the same listener, so the
                        // caller's callback fires once at the very end. The three-argument login
                        // call passes no PolicyOpenListener, so a later guardian dialog in that
                        // login does not call onOpen.
                        loginSessionInfo.setAuthProvider(NcAuthProvider.NpAccount);
                        login(loginSessionInfo.getActivity(), loginToken, loginSessionInfo.getAuthProvider(), callback);

                    } else {
                        callback.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                    }
                }
            }).execute(callback.getMetaData());
        } else {
            // 기존회원
            UserRequest.agreementsMarketPolicies(loginSessionInfo.getPolicySession(), params, new BaseHttpRequest.Listener() {
                @Override
                public void onError(HttpResponse errorResponse) {
                    // Same guardian check as in the signup branch, so both policy requests can
                    // move to consent.
                    int errorCode = errorResponse.getError().optInt("error");
                    String guardianSession = errorResponse.getError().optString("guardian_session");
                    final int PLAYNC_ERROR_CODE_CONFIRM_ESRB = 24902;
                    if (errorCode == PLAYNC_ERROR_CODE_CONFIRM_ESRB && !TextUtils.isEmpty(guardianSession)) {
                        LogUtils.d(TAG, "guardianSession: %s", guardianSession);
                        showGuardian(loginSessionInfo, guardianSession, callback, policyOpenListener);

                    } else {
                        callback.onNpError(errorResponse);
                    }
                }

                @Override
                public void onResponse(HttpResponse response) {
                    // Agreements accepted. Finishing the same login session again lets the server
                    // either complete the login or name a further step.
                    loginFinish(loginSessionInfo, callback, policyOpenListener);
                }
            }).execute(callback.getMetaData());
        }
    }

    /**
     * Final step of loginForTransferAccount. createSession makes a session for the target account
     * and stores it in mCreatedSessionInfo without changing the current login, then the game
     * accounts are compared. Example: current A and target A gives GAME_ACCOUNT_ID_ARE_THE_SAME.
     * Current A and target B returns B with its user_name and login_name, so the caller can
     * confirm a move.
     */
    private void createSessionInternal(final Activity activity, String authnToken, final String targetAuthProviderCode,
                                       final String currentGameAccountId, final NcCallback callback, MetaData metaData) {
        get().createSession(activity, authnToken, NcAuthProvider.get(targetAuthProviderCode), new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (result.hasError()) {
                    LogUtils.e(TAG, "loginForTransferAccount/createSessionInternal - Error : %s", result.getError());

                    if (callback != null) {
                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                    }
                } else {
                    LogUtils.d(TAG, "loginForTransferAccount/createSessionInternal - Success. result : %s", result.getData());

                    JSONObject userInfo = result.getData();

                    String targetGameAccountId = userInfo.optString("game_account_id");
                    String userName = userInfo.optString("user_name");
                    String loginName = userInfo.optString("login_name");

                    // currentGameAccountId is null when UserManager holds no game account. That
                    // case ends with GAME_ACCOUNT_ID_NOT_FOUND, and the session created for the
                    // target stays in mCreatedSessionInfo.
                    if (currentGameAccountId != null && targetGameAccountId != null) {
                        if (currentGameAccountId.equals(targetGameAccountId)) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                        NcError.Error.GAME_ACCOUNT_ID_ARE_THE_SAME.getErrorCode(),
                                        "The gameAccountId of the account transform is the same."
                                ));
                            }
                        } else {
                            if (callback != null) {
                                NcJSONObject resultInfo = new NcJSONObject();
                                resultInfo.put("game_account_id", targetGameAccountId);
                                resultInfo.put("user_name", userName);
                                resultInfo.put("login_name", loginName);

                                callback.onCompleted(NcResultBuilder.buildSuccess(resultInfo));
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                    NcError.Error.GAME_ACCOUNT_ID_NOT_FOUND.getErrorCode(),
                                    "The value of the current gameAccountId or target gameAccountId does not exist."
                            ));
                        }
                    }
                }
            }
        }, metaData);
    }

    /**
     * dismissAllowingStateLoss closes the dialog even after the activity's state was saved.
     * Clearing the field makes the next showLogin build a new fragment.
     */
    private void dismissIntegratedLoginSelect() {
        if (mLoginDialogFragment != null) {
            mLoginDialogFragment.dismissAllowingStateLoss();
            mLoginDialogFragment = null;
        }
    }

    /**
     * Same pattern for the simple login dialog. It is called from every path that leaves that
     * dialog and from onLoggedIn.
     */
    private void dismissSimpleLogin() {
        if (mSimpleLoginDialogFragment != null) {
            mSimpleLoginDialogFragment.dismissAllowingStateLoss();
            mSimpleLoginDialogFragment = null;
        }
    }

    private void facebookLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH)
                .callback(10002, null, metaData);
    }

    /**
     * Ends a game account move. It sends the token_secret from the start step, authorized by the
     * session passed in rather than the stored one. moveGameAccountId passes the newly created
     * session here, and moveGameAccountIdByTransferCode passes the current one.
     */
    private void finishMovingGameAccountIdInternal(String tokenSecret, String tokenId, String userSession,
                                                   final BaseHttpRequest.Listener listener, MetaData metaData) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, userSession);
        String path = "/users/v1.0/me/game_accounts/move;end";

        NcJSONObject body = new NcJSONObject();
        body.put("token_secret", tokenSecret);

        // token_id is sent only when non-empty. The transfer-code path passes null and sends only
        // the secret.
        if (!TextUtils.isEmpty(tokenId)) {
            body.put("token_id", tokenId);
        }

        // This wrapper only tolerates a null listener. Errors are passed on directly, without
        // checkSessionError, so callers see the raw server error.
        new NcHttpRequest(1, path, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                if (listener != null) {
                    listener.onError(errorResponse);
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).execute(metaData);
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls still make a single
     * instance.
     */
    public static AuthManager get() {
        if (mInstance == null) {
            synchronized (AuthManager.class) {
                if (mInstance == null) {
                    mInstance = new AuthManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Asks the Apple module for an authn_token and hands it to createSessionInternal. Module
     * errors are reported through setCallbackBuildError with this call's api domain.
     */
    private void getAppleAuthnTokenInternal(final Activity activity, final String targetAuthProviderCode,
                                            final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_APPLE_AUTH)
                .callback(60004, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getAppleAuthnToken - Error: %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginForTransferAccount/getAppleAuthnToken - Success. result: %s", result.getData());

                            String authnToken = result.getData().optString("authn_token");
                            createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                    currentGameAccountId, callback, metaData);
                        }
                    }
                }, metaData);
    }

    /**
     * Second call into the beanfun module, made after its sign-in has succeeded in
     * loginForTransferAccount. The authn_token it returns goes to createSessionInternal, and an
     * empty one is passed along as is.
     */
    private void getBeanfunAuthnTokenInternal(final Activity activity, final String targetAuthProviderCode,
                                              final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH)
                .callback(30004, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getBeanfunAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginForTransferAccount/getBeanfunAuthnToken - Success. result : %s", result.getData());

                            String authnToken = result.getData().optString("authn_token");
                            createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                    currentGameAccountId, callback, metaData);
                        }
                    }
                }, metaData);
    }

    /**
     * Runs after the Facebook module's sign-in has succeeded in loginForTransferAccount. The
     * module gets the activity, and its authn_token is used to create the target session.
     */
    private void getFacebookAuthnTokenInternal(final Activity activity, final String targetAuthProviderCode,
                                               final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH)
                .callback(10005, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getFacebookAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginForTransferAccount/getFacebookAuthnToken - Success. result : %s", result.getData());

                            String authnToken = result.getData().optString("authn_token");
                            createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                    currentGameAccountId, callback, metaData);
                        }
                    }
                }, metaData);
    }

    /**
     * Runs after the Google module's sign-in has succeeded in loginForTransferAccount. The module
     * gets the activity, and its authn_token is used to create the target session.
     */
    private void getGoogleAuthnTokenInternal(final Activity activity, final String targetAuthProviderCode,
                                             final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                .callback(20006, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getGoogleAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginForTransferAccount/getGoogleAuthnToken - Success. result : %s", result.getData());

                            String authnToken = result.getData().optString("authn_token");
                            createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                    currentGameAccountId, callback, metaData);
                        }
                    }
                }, metaData);
    }

    /**
     * Runs the request with null MetaData.
     */
    private void getGuestToken(BaseHttpRequest.Listener listener) {
        getGuestToken(listener, null);
    }

    /**
     * Asks the server for a new guest authn token. It uses an app-level access token with no
     * session and sends only the app id. Callers read authn_token from the response.
     */
    private void getGuestToken(BaseHttpRequest.Listener listener, MetaData metaData) {
        String path = "/sessions/v1.0/guest_token";

        NcJSONObject body = new NcJSONObject();
        body.put("app_id", NcPlatformSdk.getAppIdInternal());

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        new NcHttpRequest(1, path, body, accessToken, listener).execute(metaData);
    }

    /**
     * Twitter counterpart of the token helpers above. It follows the same error and success paths
     * into createSessionInternal.
     */
    private void getTwitterAuthnTokenInternal(final Activity activity, final String targetAuthProviderCode,
                                              final String currentGameAccountId, final NcCallback callback, final MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH)
                .callback(40005, activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/getTwitterAuthnToken - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginForTransferAccount/getTwitterAuthnToken - Success. result : %s", result.getData());

                            String authnToken = result.getData().optString("authn_token");
                            createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                    currentGameAccountId, callback, metaData);
                        }
                    }
                }, metaData);
    }

    /**
     * Both Google logouts go to MODULE_GOOGLE_AUTH with different command codes, the activity and
     * no result callback.
     */
    private void googleLogoutInternal(Activity activity, MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                .callback(20002, activity, null, metaData);
    }

    private void googlePlayGameLogoutInternal(Activity activity, MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                .callback(20007, activity, null, metaData);
    }

    /**
     * Logs in with a guest token and keeps the stored guest state in step with the outcome through
     * the two hooks.
     */
    private void guestLoginInternal(Activity activity, final String guestToken, NcCallback callback, MetaData metaData) {
        login(activity, guestToken, NcAuthProvider.Guest, new LoginSessionListener(callback, metaData) {
            @Override
            protected void onPreError(NcJSONObject errorObject) {
                int errorCode = errorObject.optInt("error");
                // On these three error codes the stored guest token and guest user are deleted, so
                // the next loginViaGuest fetches a fresh token instead of reusing this one. Any
                // other error leaves them stored.
                if (errorCode == 3330 || errorCode == 3329 || errorCode == 3002) {

                    NcPreference.removeGuestToken();
                    NcPreference.removeGuestUser();
                }
            }

            @Override
            protected void onPreResponse(HttpResponse response) {
                // Stores the token only when it differs from the stored one. A token newly fetched
                // by loginViaGuest is therefore saved only once its login has succeeded.
                if (!TextUtils.equals(guestToken, NcPreference.getGuestToken())) {
                    NcPreference.putGuestToken(guestToken);
                }
            }
        });
    }

    /**
     * An empty or null login web URL makes loginPlaync and loginViaPlaync report
     * NOT_SET_SERVER_URL without opening a page.
     */
    private boolean isValidLoginWebUrl() {
        return !(TextUtils.isEmpty(NcEnvironment.get().getLoginWebUrl()));
    }

    /**
     * Same check for the third-party auth page used by loginThirdPartyAuthWeb.
     */
    private boolean isValidThirdPartyAuthWebUrl() {
        return !(TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl()));
    }

    private void lineLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_LINE_AUTH)
                .callback(50002, null, metaData);
    }

    /**
     * Completes the login session made by login(). checkMarketPolicy can reach it again after
     * agreements were accepted, so one login may pass through it several times before the caller's
     * listener fires.
     */
    private void loginFinish(final LoginSessionInfo loginSessionInfo, final LoginSessionListener callback, final PolicyOpenListener listener) {
        LogUtils.d(TAG, "call loginFinish");
        AuthRequest.loginFinish(loginSessionInfo.getLoginSession(), loginSessionInfo.getLoginSessionId(),
                new BaseHttpRequest.Listener() {

                    @Override
                    public void onError(HttpResponse errorResponse) {
                        LogUtils.d(TAG, "loginFinish onError : %s", errorResponse);
                        callback.onNpError(errorResponse);
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        LogUtils.d(TAG, "loginFinish onResponse : %s", response);

                        // isNull is true both for a missing next_step and for a JSON null. Only
                        // then is the login complete. A next_step with a policy_session goes on to
                        // the policy step: the terms ("signup") or the market policies. Any other
                        // next_step ends the flow with NOT_IMPLEMENTATION_POLICY.
                        if (response.getData().isNull("next_step")) {
                            callback.onResponse(response);
                        } else if (response.getData().has("policy_session")) {
                            loginSessionInfo.setPolicySession(response.getData().optString("policy_session"));
                            loginSessionInfo.setType("signup".equals(response.getData().optString("next_step"))
                                    ? LoginSessionInfo.MARKET_POLICY_FOR_NEW_ACCOUNT : LoginSessionInfo.MARKET_POLICY_FOR_EXISTING_ACCOUNT);
                            // The first policy request carries no extra parameters. A
                            // guardian_token is only added when showGuardian repeats the request.
                            checkMarketPolicy(loginSessionInfo, callback, null, listener);
                        } else {
                            callback.onGeneralError(NcError.Error.NOT_IMPLEMENTATION_POLICY);
                        }
                    }
                }
        ).execute(callback.getMetaData());
    }

    /**
     * Sends the SMS opt-in choice with the stored session. opt_in_sms is 1 for opt-in and 0
     * otherwise.
     */
    private void putSmsAgreement(final boolean isOptIn, String mobileNumber, final MetaData metaData) {
        final String session = NcPreference.getSession();

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        String path = "/account/v1.0/my/contacts/sms_optin";

        final NcJSONObject body = new NcJSONObject();
        body.put("mobile_phone_number", mobileNumber);
        body.put("opt_in_sms", isOptIn ? 1 : 0);

        new NcHttpRequest(2, path, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                // Errors only go through checkSessionError, with no follow-up callback. A success
                // needs no handling.
                checkSessionError(errorResponse, null, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
            }
        }).execute(metaData);

        // This runs right after the request is started, not inside the response handler.
        NcPreference.putSmsAgreementSentToServer(true);
    }

    /**
     * Logs the missing login URL and reports NOT_SET_SERVER_URL under the given api domain. It
     * does nothing more when callback is null.
     */
    private void responseLoginUrlError(int apiDomain, NcCallback callback) {
        LogUtils.e(TAG, "Login web url is not set. Please call 'NcPlatformSdk.setAddress()'.");

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.NOT_SET_SERVER_URL,
                    "Login web url is not set. Please call 'NcPlatformSdk.setAddress()'."));
        }
    }

    /**
     * Shows guardian consent when a sign-up or agreement was refused with a guardian session. The
     * age limit comes from the first entry of policies. A missing list throws JSONException and is
     * logged, and that case, an empty list or an empty age_limit all end with
     * INVALID_RESPONSE_DATA.
     */
    private void showGuardian(final LoginSessionInfo loginSessionInfo, final String guardianSession, final LoginSessionListener callback, final PolicyOpenListener policyOpenListener) {
        LogUtils.d(TAG, "showGuardian");
        GuardianRequest.getPolicies(new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                LogUtils.d(TAG, "showGuardian onError : %s", errorResponse);
                callback.onNpError(errorResponse);
            }

            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.d(TAG, "onResponse : %s", response);

                String ageLimit = null;
                JSONArray policies;
                try {
                    policies = response.getData().getJSONArray("policies");
                    if (policies != null && policies.length() > 0) {
                        JSONObject policy = policies.getJSONObject(0);
                        ageLimit = policy.optString("age_limit");
                    }
                } catch (JSONException e) {
                    LogUtils.e(TAG, "JSONException : ", e);
                }

                if (!TextUtils.isEmpty(ageLimit)) {
                    // Registered before the dialog opens, so the dialog's result can reach it.
                    // params[0] is the completion flag, and params[1] is either the guardian token
                    // as a String or an NcError.Error, as the casts require.
                    InternalCallbackHelper.get().registerCallback(
                            InternalCallbackHelper.CallbackId.SHOW_GUARDIAN,
                            new InternalCallback() {
                                @Override
                                public Object callback(Object... params) {
                                    boolean isCompleted = (boolean) params[0];
                                    if (isCompleted) {
                                        String guardianToken = (String) params[1];
                                        HashMap extraData = new HashMap();
                                        extraData.put("guardian_token", guardianToken);
                                        // Repeats the stored policy request with guardian_token
                                        // added. It goes back to signup or agreements according to
                                        // the type loginFinish set.
                                        checkMarketPolicy(loginSessionInfo, callback, extraData, policyOpenListener);
                                    } else {
                                        NcError.Error error = (NcError.Error) params[1];
                                        NcJSONObject errorObject = new NcJSONObject();
                                        errorObject.put("error", error.getErrorCode());
                                        callback.onGeneralError(error);
                                    }
                                    return null;
                                }
                            });

                    GuardianDialog.build(loginSessionInfo.getActivity(), guardianSession, ageLimit, callback.getMetaData()).show();

                    // onOpen is called only here, after the guardian dialog is shown.
                    if (policyOpenListener != null) {
                        policyOpenListener.onOpen();
                    }
                } else {
                    callback.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                }
            }
        }).execute(callback.getMetaData());
    }

    /**
     * Shows the simple login dialog with the saved accounts, or the full login dialog when no user
     * is saved. The fragment is reused while it exists, and its event listener is set again on
     * each call so results reach this call's callback.
     */
    private void showSimpleLogin(final Activity activity,
                                 final List<String> authProviders,
                                 final boolean cancelable,
                                 final boolean cancellable,
                                 final NcCallback callback,
                                 final MetaData metaData) {
        // A user list size below 1 means no saved account to pick, so the full login dialog is
        // used instead.
        if (getUserListSize() < 1) {
            showLogin(activity, authProviders, cancelable, cancellable, callback, metaData);

        } else {
            if (mSimpleLoginDialogFragment == null) {
                mSimpleLoginDialogFragment = NcSimpleLoginDialogFragment
                        .newInstance(authProviders, cancelable, cancellable, metaData);
            }

            final FragmentManager fm = activity.getFragmentManager();
            mSimpleLoginDialogFragment.setOnEventListener(new NcSimpleLoginDialogFragment.OnEventListener() {

                @Override
                public void onAddAccountButton() {
                    // Opens the full login dialog with the same providers and callback, then
                    // closes the simple one.
                    showLogin(activity, authProviders, cancelable, cancellable, callback, metaData);

                    dismissSimpleLogin();
                }

                @Override
                public void onCallbackComplete(NcResult result) {
                    if (result.isSucceed()) {
                        // The result is narrowed the same way as in
                        // LoginSessionListener.onResponse: one id field chosen by isBasedOnUserId,
                        // plus login_name and user_name.
                        NcJSONObject info = new NcJSONObject();

                        if (NcEnvironment.get().isBasedOnUserId()) {
                            info.put("user_id", result.getData().optString("user_id"));
                        } else {
                            info.put("game_account_id", result.getData().optString("game_account_id"));
                        }

                        info.put("login_name", result.getData().optString("login_name"));
                        info.put("user_name", result.getData().optString("user_name"));

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(info));
                        }

                    } else {
                        if (callback != null) {
                            setCallbackBuildError(metaData.getApiDomain(), result, callback);
                        }
                    }

                    dismissSimpleLogin();
                }

                @Override
                public void onClose() {
                    // A close counts as USER_CANCELED only when the fragment reports it was
                    // cancelled. Other closes send nothing, because the outcome already went
                    // through onCallbackComplete or onAddAccountButton.
                    if (mSimpleLoginDialogFragment != null && mSimpleLoginDialogFragment.isCancelled()) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                        }
                    }

                    dismissSimpleLogin();
                }
            });

            // Showing an already added fragment again is not done. That case is only logged.
            if (!mSimpleLoginDialogFragment.isAdded()) {
                mSimpleLoginDialogFragment.show(fm, "nc_simple_login_dialog_fragment_key");
            } else {
                LogUtils.e(TAG, "SimpleLoginDialogFragment is already added.");
            }
        }
    }

    /**
     * Opens NcWebViewFragment with the action values in a Bundle. The provider code is added only
     * when non-empty, and the parameter map only when it has entries.
     */
    private void startLoginWeb(Activity activity, int extraAction, int actionCode,
                               String authProviderCode, HashMap<String, String> extraParams) {
        Bundle args = new Bundle();
        args.putInt("extra_action", extraAction);
        args.putInt("action_code", actionCode);

        if (!TextUtils.isEmpty(authProviderCode)) {
            args.putString("extra_key_auth_provider_code", authProviderCode);
        }

        if (extraParams != null && extraParams.size() > 0) {
            args.putSerializable("extra_params", extraParams);
        }

        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
    }

    /**
     * Same as the overload above without a provider code.
     */
    private void startLoginWeb(Activity activity, int extraAction, int actionCode, HashMap<String, String> extraParams) {
        startLoginWeb(activity, extraAction, actionCode, null, extraParams);
    }

    /**
     * Starts a game account move with the stored session. The response holds token_id and
     * token_secret. Errors go through checkSessionError first, and the listener gets the response
     * it passes back.
     */
    private void startMovingGameAccountIdInternal(final BaseHttpRequest.Listener listener, final MetaData metaData) {
        final String session = NcPreference.getSession();

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        String path = "/users/v1.0/me/game_accounts/move;start";

        new NcHttpRequest(1, path, null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(final HttpResponse errorResponse) {
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }
                    }
                }, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).execute(metaData);
    }

    private void twitterLogoutInternal(MetaData metaData) {
        InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_TWITTER_AUTH)
                .callback(40002, null, metaData);
    }

    /**
     * Adds provider credentials to the current user. After the listener has seen a success, the
     * stored auth provider code is switched to this provider.
     */
    @Deprecated
    void associateAccount(final NcAuthProvider authProvider, String authnToken, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        final String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        String path = "/users/v1.0/me/account/credentials";

        NcJSONObject body = new NcJSONObject();
        body.put("auth_provider_code", authProvider.getCode());
        body.put("authn_token", authnToken);
        body.put("app_id", NcPlatformSdk.getAppIdInternal());

        new NcHttpRequest(1, path, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(final HttpResponse errorResponse) {
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }
                    }
                }, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }

                updateAuthProviderCode(authProvider.getCode());
            }
        }).execute(metaData);
    }

    /**
     * Callback-only form. The listener is null.
     */
    void authnToken(String authProviderCode, NcCallback callback, MetaData metaData) {
        authnToken(authProviderCode, callback, null, metaData);
    }

    /**
     * Fetches an authn token for the provider with the stored session. Both outputs are optional:
     * the listener gets the raw HTTP response and the callback gets an NcResult holding only
     * authn_token. The other overloads pass null for whichever one they lack.
     */
    void authnToken(String authProviderCode, final NcCallback callback, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        AuthRequest.getAuthnToken(authProviderCode, NcPreference.getSession(), new BaseHttpRequest.Listener() {
            @Override
            public void onError(final HttpResponse errorResponse) {
                // The listener and the callback both receive the response that checkSessionError
                // passes back.
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                        }
                    }
                }, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }

                if (callback != null) {
                    String authnToken = response.getData().optString("authn_token");

                    NcJSONObject info = new NcJSONObject();
                    info.put("authn_token", authnToken);

                    callback.onCompleted(NcResultBuilder.buildSuccess(info));
                }
            }
        }).execute(metaData);
    }

    /**
     * Listener-only form. The callback is null.
     */
    void authnToken(String authProviderCode, final BaseHttpRequest.Listener listener, MetaData metaData) {
        authnToken(authProviderCode, null, listener, metaData);
    }

    /**
     * Ends a login started from the integrated login dialog. An error while ShowLoginStatus is not
     * handling results shows a failure dialog and leaves the login dialog open, without calling
     * back, so the user can try again. Otherwise the dialog closes and the result goes to the
     * callback. The running flag is cleared in every case.
     */
    void completeShowLoginByNc(Activity activity, NcCallback callback, NcResult result) {
        if (result.hasError() && !NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
            DialogUtils.showLoginFailView(activity, result.getError().optInt("error"));

        } else {
            dismissIntegratedLoginSelect();

            if (callback != null) {
                callback.onCompleted(result);
            }
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * Logs in with a token but overrides onResponse, so neither loginInternal nor saveUser runs
     * and the current login stays as it is. The session data is kept in mCreatedSessionInfo for a
     * later moveGameAccountId. The cast requires the response data to be an NcJSONObject. Errors
     * still go through the default onError.
     */
    void createSession(Activity activity, String token, NcAuthProvider authProvider, final NcCallback callback, MetaData metaData) {
        login(activity, token, authProvider, new LoginSessionListener(callback, metaData) {
            @Override
            public void onResponse(HttpResponse response) {
                JSONObject sessionData = response.getData();
                mCreatedSessionInfo = (NcJSONObject) sessionData;

                String userId = sessionData.optString("user_id");
                String gameAccountId = sessionData.optString("game_account_id");
                String userName = sessionData.optString("user_name");
                String loginName = sessionData.optString("login_name");

                if (callback != null) {
                    NcJSONObject resultInfo = new NcJSONObject();

                    if (NcEnvironment.get().isBasedOnUserId()) {
                        resultInfo.put("user_id", userId);
                    } else {
                        resultInfo.put("game_account_id", gameAccountId);
                    }

                    resultInfo.put("user_name", userName);
                    resultInfo.put("login_name", loginName);

                    callback.onCompleted(NcResultBuilder.buildSuccess(resultInfo));
                }
            }
        });
    }

    /**
     * Starts a move and gives the caller its token_secret as transfer_code. An empty stored
     * session goes to logoutInternalWithCallback instead, and no request is sent.
     */
    void createTransferCode(final NcCallback callback, final MetaData metaData) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                String transferCode = response.getData().optString("token_secret");

                NcJSONObject resultInfo = new NcJSONObject();
                resultInfo.put("transfer_code", transferCode);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(resultInfo));
                }
            }
        }, metaData);
    }

    /**
     * Handles a server error from the integrated login. While ShowLoginStatus is handling results,
     * the dialog closes and the error goes to the callback. Otherwise only a failure dialog is
     * shown. The running flag is cleared either way.
     */
    void errorShowLoginByNp(Activity activity, NcCallback callback, NcJSONObject obj) {
        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
            dismissIntegratedLoginSelect();

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(obj));
            }
        } else {
            DialogUtils.showLoginFailView(activity, obj.optInt("error"));
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * params[1] must be an Integer error code. Google's play-services-unavailable error gets its
     * own dialog, and USER_CANCELED shows nothing and calls nothing. Other errors close the dialog
     * and go to setErrorCallback while ShowLoginStatus is handling results, and otherwise show the
     * failure dialog. Example: a USER_CANCELED code only clears the running flag.
     */
    void errorShowLoginByThirdPartyLogin(NcAuthProvider authProvider, Activity activity, NcCallback callback,
                                         MetaData metaData, Object... params) {
        int error = (Integer) params[1];
        if (authProvider == NcAuthProvider.Google &&
                error == NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode()) {
            DialogUtils.showGooglePlayServicesNotAvailableView(activity, error);

        } else if (error != NcError.Error.USER_CANCELED.getErrorCode()) {
            if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isHandle()) {
                dismissIntegratedLoginSelect();

                setErrorCallback(callback, metaData, params);
            } else {
                DialogUtils.showLoginFailView(activity, error);
            }
        }

        if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
            NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);
        }
    }

    /**
     * Returns null when neither the session nor the secret is stored. Otherwise only the stored
     * values are put, so the result can hold session without session_secret. An empty string
     * counts as stored, because only null is checked.
     */
    JSONObject getCurrentSession() {
        JSONObject sessionData = null;

        String session = NcPreference.getSession();
        String sessionSecret = NcPreference.getSessionSecret();

        if (session != null || sessionSecret != null) {
            try {
                JSONObject info = new JSONObject();

                if (session != null) {
                    info.put("session", session);
                }

                if (sessionSecret != null) {
                    info.put("session_secret", sessionSecret);
                }

                sessionData = info;
            } catch (JSONException e) {
                LogUtils.e(TAG, "getCurrentSession", e);
            }
        }

        return sessionData;
    }

    /**
     * Asks whether the current game account can be moved. Without a stored session it goes to
     * logoutInternalWithCallback and sends nothing.
     */
    void getGameAccountIdMovableState(final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        String path = "/users/v1.0/me/game_accounts/move;check";

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        new NcHttpRequest(0, path, null, accessToken, new BaseHttpRequest.Listener() {

            @Override
            public void onError(HttpResponse errorResponse) {
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                        }
                    }
                }, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    JSONObject responseData = response.getData();
                    // A missing is_user_changeable reads as 0, and that number is returned
                    // unchanged under result.
                    int movable = responseData.optInt("is_user_changeable", 0);

                    NcJSONObject info = new NcJSONObject();
                    info.put("result", movable);

                    callback.onCompleted(NcResultBuilder.buildSuccess(info));
                }
            }
        }).execute(metaData);
    }

    /**
     * Looks up the account a transfer code points to, using the stored session. The code is placed
     * into the request path exactly as given, and app_id is sent with the request.
     */
    void getGameAccountInfoByTransferCode(String transferCode, final NcCallback callback, final MetaData metaData) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        String path = String.format("/users/v1.0/me/game_accounts/%s", transferCode);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject params = new NcJSONObject();
        params.put("app_id", NcPlatformSdk.getAppIdInternal());

        new NcHttpRequest(0, path, params, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                        }
                    }
                }, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    NcJSONObject resultInfo = new NcJSONObject();
                    NcJSONObject data = response.getData();

                    String gameAccountId = data.optString("game_account_id");
                    String userName = data.optString("user_name");
                    String loginName = data.optString("login_name");

                    // game_account_id is always put, even when empty. user_name and login_name are
                    // put only when non-empty.
                    resultInfo.put("game_account_id", gameAccountId);

                    if (!TextUtils.isEmpty(userName)) {
                        resultInfo.put("user_name", userName);
                    }

                    if (!TextUtils.isEmpty(loginName)) {
                        resultInfo.put("login_name", loginName);
                    }

                    callback.onCompleted(NcResultBuilder.buildSuccess(resultInfo));
                }
            }
        }).execute(metaData);
    }

    /**
     * Same request shape as associateAccount, sent to a different endpoint. It leaves the stored
     * auth provider code unchanged.
     */
    void linkExternalAccount(final NcAuthProvider authProvider, String authnToken, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        final String session = NcPreference.getSession();
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
        String path = "/users/v1.0/me/external_account/link";

        NcJSONObject body = new NcJSONObject();
        body.put("auth_provider_code", authProvider.getCode());
        body.put("authn_token", authnToken);
        body.put("app_id", NcPlatformSdk.getAppIdInternal());

        new NcHttpRequest(1, path, body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(final HttpResponse errorResponse) {
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (listener != null) {
                            listener.onError(errorResponse);
                        }
                    }
                }, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).execute(metaData);
    }

    /**
     * Login without a PolicyOpenListener, so a guardian dialog in this login does not call onOpen.
     */
    void login(Activity activity, String authProviderCode, NcAuthProvider authProvider, LoginSessionListener loginListener) {
        login(activity, authProviderCode, authProvider, loginListener, null);
    }

    /**
     * Starts a login by exchanging a token for a login session, then calls loginFinish. The second
     * parameter is the token sent to loginSessionToken, which callers fill with authn, guest or
     * login tokens. A new LoginSessionInfo is made on each call and carried into every later step.
     */
    void login(final Activity activity, String authProviderCode, NcAuthProvider authProvider,
               final LoginSessionListener loginListener, final PolicyOpenListener policyOpenListener) {
        final LoginSessionInfo loginSessionInfo = new LoginSessionInfo(activity, authProvider);

        AuthRequest.loginSessionToken(authProviderCode, authProvider, NcEnvironment.get().isPersistent(), new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                int errorCode = errorResponse.getError().optInt("error");
                final String signupSession = errorResponse.getError().optString("signup_session");
                final int SIGNUP_REQUIRED = 24900;

                // A SIGNUP_REQUIRED error that carries a signup_session sends the user to the
                // sign-up web page. Any other error goes to onNpError.
                if (errorCode == SIGNUP_REQUIRED && !TextUtils.isEmpty(signupSession)) {
                    if (TextUtils.isEmpty(NcEnvironment.get().getSignUpPolicyUrl())) {
                        // Without a sign-up policy URL no page can open, so the login ends with
                        // NOT_SET_SERVER_URL.
                        loginListener.onGeneralError(NcError.Error.NOT_SET_SERVER_URL, "sign_up_policy_url is not set");

                    } else {
                        // Registered before the web page opens. params[0] is the completion flag,
                        // and params[1] is the login token as a String or an Integer error code,
                        // as the casts require.
                        InternalCallbackHelper.get().registerCallback(
                                InternalCallbackHelper.CallbackId.SIGN_UP,
                                new InternalCallback() {
                                    @Override
                                    public Object callback(Object... params) {
                                        boolean isCompleted = (boolean) params[0];

                                        if (isCompleted) {
                                            String loginToken = (String) params[1];

                                            LogUtils.d(TAG, "loginToken received");

                                            loginSessionInfo.setAuthProvider(NcAuthProvider.NpAccount);
                                            // Starts login again with the sign-up login token
                                            // under NpAccount and the same listener. The
                                            // four-argument overload passes no PolicyOpenListener.
                                            login(loginSessionInfo.getActivity(), loginToken, loginSessionInfo.getAuthProvider(), loginListener);
                                        } else {
                                            int error = (Integer) params[1];
                                            loginListener.onGeneralError(NcError.Error.getError(error));
                                        }

                                        return null;
                                    }
                                });

                        // The return address is built from fixed parts and URL-encoded, so it can
                        // sit inside the sign-up page's query string.
                        String url = "ncmop".concat("://").concat("sign-up");
                        String replaceUrl = Utils.UrlEncode(url);

                        String format = NcEnvironment.get().getSignUpPolicyUrl().
                                concat("/signup/proc?from=msdk&signup_session=%s&signup_return_url=%s");
                        // signupSession fills the first %s and the encoded return address fills
                        // the second.
                        url = String.format(format, signupSession, replaceUrl);

                        Bundle args = new Bundle();
                        args.putInt("extra_action", 104);
                        args.putInt("action_code", 104);
                        args.putString("extra_key_custom_url", url);
                        // The page is opened as a custom URL, with the flag telling
                        // NcWebViewFragment that no auth is required for it.
                        args.putBoolean("extra_key_custom_auth_required", false);

                        Utils.startNcActivity(activity, NcWebViewFragment.class, args);
                    }

                } else {
                    loginListener.onNpError(errorResponse);
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                LogUtils.d(TAG, "onResponse : %s", response);

                String loginSession = response.getData().optString("session");
                String loginSessionId = response.getData().optString("login_session_id");

                // Both session and login_session_id must be non-empty to go on. Otherwise the
                // login ends with INVALID_RESPONSE_DATA.
                if (!TextUtils.isEmpty(loginSession) && !TextUtils.isEmpty(loginSessionId)) {
                    loginSessionInfo.setLoginSession(loginSession);
                    loginSessionInfo.setLoginSessionId(loginSessionId);

                    loginFinish(loginSessionInfo, loginListener, policyOpenListener);
                } else {
                    loginListener.onGeneralError(NcError.Error.INVALID_RESPONSE_DATA);
                }
            }
        }).execute(loginListener.getMetaData());
    }

    /**
     * Wraps the plain callback in a LoginSessionListener with the default hooks.
     */
    void login(Activity activity, String authProviderCode, NcAuthProvider authProvider, NcCallback callback, MetaData loginMetaData) {
        login(activity, authProviderCode, authProvider, new LoginSessionListener(callback, loginMetaData));
    }

    /**
     * Gets an authentication token from one provider without logging in. Every success result
     * carries the token under authn_token, whatever key the provider used. A code not listed falls
     * to default and the callback is never called.
     */
    void loginAuthProvider(Activity activity, NcAuthProvider authProvider,
                           final NcCallback callback, int defaultBehavior, final MetaData metaData) {
        switch (authProvider.getCode()) {
            case "plaync":
                loginPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            if (callback != null) {
                                // Errors from the account web login are passed on as they came,
                                // without this call's api domain.
                                callback.onCompleted(NcResultBuilder.buildError(result.getError()));
                            }
                        } else {
                            JSONObject authData = result.getData();

                            try {
                                // getString throws when the key is missing. That is reported as
                                // INVALID_JSON_DATA instead of returning an empty token.
                                String ncAuthToken = authData.getString("plaync_authn_token");

                                NcJSONObject info = new NcJSONObject();
                                info.put("authn_token", ncAuthToken);

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildSuccess(info));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();

                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                }
                            }
                        }
                    }
                }, defaultBehavior, metaData);
                break;

            case "facebook":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH)
                        .callback(10004, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginFacebook - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginAuthProvider/loginFacebook - Success. result : %s", result.getData());

                                    try {
                                        String accessToken = result.getData().getString("facebook_access_token");

                                        NcJSONObject info = new NcJSONObject();
                                        info.put("authn_token", accessToken);

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildSuccess(info));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                        }
                                    }
                                }
                            }
                        }, 1, metaData);
                break;

            case "google":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                        .callback(20005, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginGoogle - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginAuthProvider/loginGoogle - Success. result : %s", result.getData());

                                    try {
                                        final String GOOGLE_OAUTH_ID_TOKEN_PREFIX = "id_token=";

                                        // Example: a google_id_token of abc becomes id_token=abc,
                                        // which Base64 with NO_WRAP encodes as aWRfdG9rZW49YWJj,
                                        // with no line breaks.
                                        String token = GOOGLE_OAUTH_ID_TOKEN_PREFIX + result.getData().getString("google_id_token");
                                        String idToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);

                                        LogUtils.d(TAG, "authn_token created");

                                        NcJSONObject info = new NcJSONObject();
                                        info.put("authn_token", idToken);

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildSuccess(info));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                        }
                                    }
                                }
                            }
                        }, 1, metaData);
                break;

            case "guest":
                // A stored guest token is returned as is. Otherwise a new one is fetched and
                // returned without being stored here.
                String guestToken = NcPreference.getGuestToken();

                if (!TextUtils.isEmpty(guestToken)) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("authn_token", guestToken);
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(jsonObject));
                        }
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "JSONException: " + e.getMessage());
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                        }
                    }

                } else {
                    getGuestToken(new BaseHttpRequest.Listener() {
                        @Override
                        public void onError(HttpResponse errorResponse) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                            }
                        }

                        @Override
                        public void onResponse(HttpResponse response) {
                            String authnToken = response.getData().optString("authn_token");

                            // A response with no authn_token is reported as an error built from
                            // that response.
                            if (TextUtils.isEmpty(authnToken)) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                                }

                            } else {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("authn_token", authnToken);

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(jsonObject));
                                    }
                                } catch (JSONException e) {
                                    LogUtils.e(TAG, "JSONException: " + e.getMessage());
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                    }
                                }
                            }
                        }
                    }, metaData);
                }
                break;

            case "gamania":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH)
                        .callback(30003, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginAuthProvider/loginBeanfun - Error : %s", result.getError());
                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginAuthProvider/loginBeanfun - Success. result : %s", result.getData());

                                    try {
                                        String beanfunAccessToken = result.getData().getString("beanfun_access_token");

                                        final String BEANFUN_TOKEN_PREFIX = "token=";

                                        // Same wrapping as the Google case but with a token=
                                        // prefix: the prefixed access token is Base64 encoded
                                        // without line wrapping.
                                        String token = BEANFUN_TOKEN_PREFIX + beanfunAccessToken;
                                        String encodedToken = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);

                                        LogUtils.d(TAG, "authn_token created");

                                        NcJSONObject info = new NcJSONObject();
                                        info.put("authn_token", encodedToken);

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildSuccess(info));
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_JSON_DATA));
                                        }
                                    }
                                }
                            }
                        }, 1, metaData);
                break;

            case "twitter":
            case "line":
            case "appleid":
                // These providers go through the third-party web page. thenNpLogin false makes it
                // hand back the authn_token instead of logging in.
                loginThirdPartyAuthWeb(activity, authProvider, false, callback, defaultBehavior, metaData);
                break;

            default:
                break;
        }
    }

    /**
     * Signs in to another account to see whether the current game account can move to it. It gets
     * a token for the target provider, creates a session for it, and reports the target game
     * account. The current login is unchanged, and the created session stays for
     * moveGameAccountId. Without a stored session it goes to logoutInternalWithCallback.
     */
    void loginForTransferAccount(final Activity activity, final String targetAuthProviderCode, final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        // Read once, before any asynchronous step starts, so the comparison in
        // createSessionInternal uses the account that was current when the transfer began.
        final String currentGameAccountId = UserManager.get().getGameAccountId();

        switch (targetAuthProviderCode) {
            case "plaync":
                get().loginPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginPlaync - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginForTransferAccount/loginPlaync - Success. result : %s", result.getData());

                            String authnToken = result.getData().optString("plaync_authn_token");
                            createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                    currentGameAccountId, callback, metaData);
                        }
                    }
                }, 1, metaData);
                break;

            case "facebook":
                // Facebook sign-in comes first. Only after it succeeds is the authn_token fetched
                // by a second module call in getFacebookAuthnTokenInternal.
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH)
                        .callback(10004, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginFacebook - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginForTransferAccount/loginFacebook - Success. result : %s", result.getData());

                                    getFacebookAuthnTokenInternal(activity, targetAuthProviderCode, currentGameAccountId, callback, metaData);
                                }
                            }
                        }, 1, metaData);
                break;

            case "google":
                // Same two-step pattern for Google: sign in through the module, then fetch the
                // token through getGoogleAuthnTokenInternal.
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                        .callback(20005, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginGoogle - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginForTransferAccount/loginGoogle - Success. result : %s", result.getData());

                                    getGoogleAuthnTokenInternal(activity, targetAuthProviderCode, currentGameAccountId, callback, metaData);
                                }
                            }
                        }, 1, metaData);
                break;

            // These go through loginAuthProvider, which sends them to the third-party web page and
            // returns the token without logging in.
            case "twitter":
            case "line":
            case "appleid":
                get().loginAuthProvider(activity, NcAuthProvider.get(targetAuthProviderCode),
                        new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginAuthProvider - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginForTransferAccount/loginAuthProvider - Success. result : %s", result.getData());

                                    String authnToken = result.getData().optString("authn_token");
                                    createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                            currentGameAccountId, callback, metaData);
                                }
                            }
                        }, 1, metaData);
                break;

            case "guest":
                // Unlike in loginAuthProvider, a newly fetched guest token is stored here before
                // the target session is created.
                String guestToken = NcPreference.getGuestToken();
                if (!TextUtils.isEmpty(guestToken)) {
                    LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success.");

                    createSessionInternal(activity, guestToken, targetAuthProviderCode,
                            currentGameAccountId, callback, metaData);
                } else {
                    getGuestToken(new BaseHttpRequest.Listener() {
                        @Override
                        public void onError(HttpResponse errorResponse) {
                            LogUtils.e(TAG, "loginForTransferAccount/loginGuest - Error : %s", errorResponse);

                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                            }
                        }

                        @Override
                        public void onResponse(HttpResponse response) {
                            String authnToken = response.getData().optString("authn_token");
                            if (TextUtils.isEmpty(authnToken)) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                                }
                            } else {
                                LogUtils.d(TAG, "loginForTransferAccount/loginGuest - Success. result : %s", response);

                                NcPreference.putGuestToken(authnToken);
                                createSessionInternal(activity, authnToken, targetAuthProviderCode,
                                        currentGameAccountId, callback, metaData);
                            }
                        }
                    }, metaData);
                }
                break;

            case "gamania":
                // Two-step pattern again: sign in through MODULE_BEANFUN_AUTH, then fetch the
                // token in getBeanfunAuthnTokenInternal.
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH)
                        .callback(30003, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginForTransferAccount/loginBeanfun - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginForTransferAccount/loginBeanfun - Success. result : %s", result.getData());

                                    getBeanfunAuthnTokenInternal(activity, targetAuthProviderCode, currentGameAccountId, callback, metaData);
                                }
                            }
                        }, 1, metaData);
                break;

            default:
                break;
        }
    }

    /**
     * Opens the account login web page and reports only the resulting token under
     * plaync_authn_token. No login session is made here. The callback is also registered under
     * CallbackHelper's Login id.
     */
    void loginPlaync(Activity activity, final int action, final NcCallback callback, final int defaultBehavior, final MetaData metaData) {
        if (isValidLoginWebUrl()) {
            CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
            InternalCallbackHelper.get().registerCallback(
                    InternalCallbackHelper.CallbackId.PLAYNC_LOGIN,
                    new InternalCallback() {
                        @Override
                        public Object callback(Object... params) {
                            // params[0] is the completion flag, and params[1] is the token as a
                            // String or an Integer error code, as the casts require.
                            boolean isCompleted = (boolean) params[0];

                            if (isCompleted) {
                                String authnToken = (String) params[1];

                                if (callback != null) {
                                    NcJSONObject info = new NcJSONObject();
                                    info.put("plaync_authn_token", authnToken);

                                    callback.onCompleted(NcResultBuilder.buildSuccess(info));
                                }
                            } else {
                                if (callback != null) {
                                    int error = (Integer) params[1];
                                    // The Integer is mapped back to an NcError.Error and reported
                                    // with this call's api domain.
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                                }
                            }

                            return null;
                        }
                    });

            // The action argument becomes extra_action, with a fixed action code and no extra
            // parameters.
            startLoginWeb(activity, action, 101, null);

        } else {
            responseLoginUrlError(metaData.getApiDomain(), callback);
        }
    }

    /**
     * Opens the third-party login web page. With thenNpLogin true, the returned token is used to
     * log in through login(). With false, it is returned as authn_token. When thenNpLogin is true,
     * defaultBehavior decides how errors surface: 1 reports them to the callback, 3 does so for
     * login errors but shows a failure dialog for web errors, and any other value reports nothing.
     */
    void loginThirdPartyAuthWeb(final Activity activity, final NcAuthProvider authProvider, final boolean thenNpLogin,
                                final NcCallback callback, final int defaultBehavior, final MetaData metaData) {
        if (isValidThirdPartyAuthWebUrl()) {
            CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
            InternalCallbackHelper.get().registerCallback(
                    InternalCallbackHelper.CallbackId.WEB_LOGIN,
                    new InternalCallback() {
                        @Override
                        public Object callback(Object... params) {
                            boolean isCompleted = (boolean) params[0];

                            if (isCompleted) {
                                String authnToken = (String) params[1];

                                // A completed page that returned an empty token is reported as
                                // INVALID_RESPONSE_DATA before any login is tried.
                                if (TextUtils.isEmpty(authnToken)) {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_RESPONSE_DATA));
                                    }
                                } else {
                                    if (thenNpLogin) {
                                        // onError is overridden, so onPreError is skipped. For a
                                        // defaultBehavior other than 1 or 3, a failed login calls
                                        // nothing. A successful login still goes through
                                        // LoginSessionListener.onResponse.
                                        login(activity, authnToken, authProvider, new LoginSessionListener(callback, metaData) {
                                            @Override
                                            void onError(NcJSONObject errorObject) {
                                                switch (defaultBehavior) {
                                                    case 1:
                                                    case 3:
                                                        if (callback != null) {
                                                            // The error object is passed through unchanged as
                                                            // the result, keeping its own api domain.
                                                            callback.onCompleted(NcResultBuilder.build(null, errorObject));
                                                        }

                                                        break;

                                                    default:
                                                        break;
                                                }
                                            }
                                        });
                                    } else {
                                        NcJSONObject info = new NcJSONObject();
                                        info.put("authn_token", authnToken);

                                        if (callback != null) {
                                            callback.onCompleted(NcResultBuilder.buildSuccess(info));
                                        }
                                    }
                                }
                            } else {
                                int error = (Integer) params[1];

                                // A web failure first ends the integrated login dialog's running
                                // state and closes its spinner, whatever defaultBehavior is.
                                if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                                    NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);

                                    if (NcLoginDialogFragment.ShowLoginStatus.progressSpinner != null) {
                                        NcLoginDialogFragment.ShowLoginStatus.progressSpinner.dismiss();
                                        NcLoginDialogFragment.ShowLoginStatus.progressSpinner = null;
                                    }
                                }

                                if (thenNpLogin) {
                                    switch (defaultBehavior) {
                                        case 1:
                                            if (callback != null) {
                                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                                            }

                                            break;

                                        case 3:
                                            // With defaultBehavior 3 a user cancel shows nothing.
                                            // Other errors show the failure dialog, and the
                                            // callback is not called either way.
                                            if (error != NcError.Error.USER_CANCELED.getErrorCode()) {
                                                DialogUtils.showLoginFailView(activity, error);
                                            }

                                            break;

                                        default:
                                            break;
                                    }

                                } else {
                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                                    }
                                }
                            }

                            return null;
                        }
                    });

            // These defaults are used only for provider codes not listed in the switch below.
            int extraAction = 99;
            int actionCode = 199;

            switch (authProvider.getCode()) {
                case "twitter":
                    extraAction = 4;
                    actionCode = 105;
                    break;

                case "line":
                    extraAction = 5;
                    actionCode = 106;
                    break;

                case "appleid":
                    extraAction = 6;
                    actionCode = 107;
                    break;

                default:
                    break;
            }

            startLoginWeb(activity, extraAction, actionCode, authProvider.getCode(), null);

        } else {
            responseLoginUrlError(metaData.getApiDomain(), callback);
        }
    }

    /**
     * Logs in with the named provider and passes the login result data through unchanged. Errors
     * go through setCallbackBuildError. Branches that take a defaultBehavior pass 1, so errors
     * reach the callback. An unknown code does nothing.
     */
    void loginViaAuthProviderCode(final Activity activity, String authProviderCode, final NcCallback callback, final MetaData metaData) {
        switch (authProviderCode) {
            case "plaync":
                get().loginViaPlaync(activity, 1, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaPlaync - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaPlaync - Success. result : %s", result.getData());

                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                            }
                        }
                    }
                }, 1, metaData);
                break;

            case "facebook":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH)
                        .callback(10001, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaFacebook - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaFacebook - Success. result : %s", result.getData());

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                    }
                                }
                            }
                        }, 1, metaData);
                break;

            case "google":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH)
                        .callback(20001, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaGoogle - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaGoogle - Success. result : %s", result.getData());

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                    }
                                }
                            }
                        }, 1, metaData);
                break;

            case "twitter":
            case "line":
            case "appleid":
                get().loginThirdPartyAuthWeb(activity, NcAuthProvider.get(authProviderCode), true, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaThidpartyAuthWeb - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaThidpartyAuthWeb - Success. result : %s", result.getData());

                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                            }
                        }
                    }
                }, 1, metaData);
                break;

            case "guest":
                get().loginViaGuest(activity, new NcCallback() {
                    @Override
                    public void onCompleted(NcResult result) {
                        if (result.hasError()) {
                            LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaGuest - Error : %s", result.getError());

                            if (callback != null) {
                                setCallbackBuildError(metaData.getApiDomain(), result, callback);
                            }
                        } else {
                            LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaGuest - Success. result : %s", result.getData());

                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                            }
                        }
                    }
                }, metaData);
                break;

            case "gamania":
                InternalCallbackHelper.get().getCallback(InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH)
                        .callback(30001, activity, new NcCallback() {
                            @Override
                            public void onCompleted(NcResult result) {
                                if (result.hasError()) {
                                    LogUtils.e(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Error : %s", result.getError());

                                    if (callback != null) {
                                        setCallbackBuildError(metaData.getApiDomain(), result, callback);
                                    }
                                } else {
                                    LogUtils.d(TAG, "loginViaAuthProviderCode/loginViaBeanfun - Success. result : %s", result.getData());

                                    if (callback != null) {
                                        callback.onCompleted(NcResultBuilder.buildSuccess(result.getData()));
                                    }
                                }
                            }
                        }, 1, metaData);
                break;

            default:
                break;
        }
    }

    /**
     * Logs in as a guest, reusing the stored guest token when there is one. Otherwise a new token
     * is fetched and saved only once its login succeeds, by guestLoginInternal's onPreResponse.
     */
    void loginViaGuest(final Activity activity, final NcCallback callback, final MetaData metaData) {
        String guestToken = NcPreference.getGuestToken();
        if (!TextUtils.isEmpty(guestToken)) {
            guestLoginInternal(activity, guestToken, callback, metaData);
        } else {
            getGuestToken(new BaseHttpRequest.Listener() {
                @Override
                public void onError(HttpResponse errorResponse) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                    }
                }

                @Override
                public void onResponse(HttpResponse response) {
                    String authnToken = response.getData().optString("authn_token");

                    // A response with no authn_token is reported as an error built from the
                    // response, and no login is tried.
                    if (TextUtils.isEmpty(authnToken)) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), response));
                        }
                    } else {
                        guestLoginInternal(activity, authnToken, callback, metaData);
                    }
                }
            }, metaData);
        }
    }

    /**
     * Like loginPlaync, but the token is used at once to log in with NcAuthProvider.Np. The caller
     * therefore gets the login's identifying fields instead of a token.
     */
    void loginViaPlaync(Activity activity, final int action, final NcCallback callback, final int defaultBehavior, final MetaData metaData) {
        if (isValidLoginWebUrl()) {
            CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);
            InternalCallbackHelper.get().registerCallback(
                    InternalCallbackHelper.CallbackId.PLAYNC_LOGIN,
                    new InternalCallback() {
                        @Override
                        public Object callback(Object... params) {
                            boolean isCompleted = (boolean) params[0];

                            if (isCompleted) {
                                String authnToken = (String) params[1];

                                login(activity, authnToken, NcAuthProvider.Np, new LoginSessionListener(callback, metaData) {
                                    @Override
                                    void onError(NcJSONObject errorObject) {
                                        // As in loginThirdPartyAuthWeb, the override skips
                                        // onPreError and stays silent for any defaultBehavior
                                        // other than 1 or 3.
                                        switch (defaultBehavior) {
                                            case 1:
                                            case 3:
                                                if (callback != null) {
                                                    callback.onCompleted(NcResultBuilder.build(null, errorObject));
                                                }

                                                break;

                                            default:
                                                break;
                                        }
                                    }
                                });
                            } else {
                                // When callback is null, web failures are not acted on at all,
                                // including the dialog handling for defaultBehavior 3.
                                if (callback != null) {
                                    int error = (Integer) params[1];

                                    switch (defaultBehavior) {
                                        case 1:
                                            if (callback != null) {
                                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(error)));
                                            }

                                            break;

                                        case 3:
                                            // With defaultBehavior 3 a user cancel only resets the
                                            // integrated dialog's running state and spinner. Other
                                            // errors show a failure dialog. In neither case is the
                                            // callback called.
                                            if (error == NcError.Error.USER_CANCELED.getErrorCode()) {
                                                if (NcLoginDialogFragment.ShowLoginStatus.getInstance().isRunning()) {
                                                    NcLoginDialogFragment.ShowLoginStatus.getInstance().setRunning(false);

                                                    if (NcLoginDialogFragment.ShowLoginStatus.progressSpinner != null) {
                                                        NcLoginDialogFragment.ShowLoginStatus.progressSpinner.dismiss();
                                                        NcLoginDialogFragment.ShowLoginStatus.progressSpinner = null;
                                                    }
                                                }
                                            } else {
                                                DialogUtils.showLoginFailView(activity, error);
                                            }

                                            break;

                                        default:
                                            break;
                                    }
                                }
                            }

                            return null;
                        }
                    });

            // Same fixed action code as loginPlaync. Only the internal callback registered above
            // differs.
            startLoginWeb(activity, action, 101, null);

        } else {
            responseLoginUrlError(metaData.getApiDomain(), callback);
        }
    }

    /**
     * Callback-only form. The listener is null.
     */
    void logout(NcCallback callback, MetaData metaData) {
        logout(callback, null, metaData);
    }

    /**
     * Local logout always happens, and the callback always gets success, whether the server
     * request succeeds or fails. Only the listener sees the server's outcome. With no stored
     * session, no request is sent and the listener is not called.
     */
    void logout(final NcCallback callback, final BaseHttpRequest.Listener listener, final MetaData metaData) {
        String session = NcPreference.getSession();

        if (TextUtils.isEmpty(session)) {
            logoutInternal();

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess());
            }

            return;
        }

        AuthRequest.logout(session, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                logoutInternal();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                if (listener != null) {
                    listener.onError(errorResponse);
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                logoutInternal();

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }

                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).execute(metaData);
    }

    /**
     * Listener-only form. It still logs out locally on either outcome.
     */
    void logout(final BaseHttpRequest.Listener listener, MetaData metaData) {
        logout(null, listener, metaData);
    }

    /**
     * Logs out of the platform first, then from each provider module whose SDK is initialized,
     * then reports success. Provider logouts are started without waiting for their results, so
     * success does not mean they have finished.
     */
    void logoutAll(final Activity activity, final NcCallback callback, final MetaData metaData) {
        get().logout(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                LogUtils.d(TAG, "logoutAll/logout - Success. result : %s", result.getData());

                if (checkSdkInitialize("google")) {
                    googleLogoutInternal(activity, metaData);
                }

                if (checkSdkInitialize("google_play_game")) {
                    googlePlayGameLogoutInternal(activity, metaData);
                }

                if (checkSdkInitialize("facebook")) {
                    facebookLogoutInternal(metaData);
                }

                if (checkSdkInitialize("gamania")) {
                    beanfunLogoutInternal(metaData);
                }

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess());
                }
            }
        }, metaData);
    }

    /**
     * Only Facebook, Google and the MODULE_BEANFUN_AUTH module are logged out here. Any other code
     * just reports success, and success is reported without waiting for the module.
     */
    void logoutAuthProvider(Activity activity, NcAuthProvider authProvider, NcCallback callback, MetaData metaData) {
        switch (authProvider.getCode()) {
            case "facebook":
                facebookLogoutInternal(metaData);
                break;

            case "google":
                googleLogoutInternal(activity, metaData);
                break;

            case "gamania":
                beanfunLogoutInternal(metaData);
                break;

            default:
                break;
        }

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildSuccess());
        }
    }

    /**
     * Moves to the account whose session createSession stored. targetGameAccountId must equal that
     * session's game_account_id, otherwise the result is SESSION_NOT_CREATED. Example: after
     * loginForTransferAccount reported B, calling this with B starts a move with the current
     * session and finishes it with the created session.
     */
    void moveGameAccountId(final String targetGameAccountId, final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        if (mCreatedSessionInfo == null || TextUtils.isEmpty(targetGameAccountId) ||
                !TextUtils.equals(targetGameAccountId, mCreatedSessionInfo.optString("game_account_id"))) {

            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.SESSION_NOT_CREATED));
            }
            return;
        }

        startMovingGameAccountIdInternal(new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                String tokenId = response.getData().optString("token_id");
                String tokenSecret = response.getData().optString("token_secret");

                NcJSONObject info = new NcJSONObject();
                info.put("token_id", tokenId);
                info.put("token_secret", tokenSecret);

                // The finish request is authorized by the created session's session value, not by
                // the stored session.
                finishMovingGameAccountIdInternal(tokenSecret, tokenId, mCreatedSessionInfo.optString("session"), new BaseHttpRequest.Listener() {
                    private void onSuccessResponse(String gameAccountId) {
                        NcJSONObject info = new NcJSONObject();
                        info.put("game_account_id", gameAccountId);

                        // Removes the saved entry of the user logged in until now. Its id is read
                        // here, before logoutInternal runs.
                        NcPreference.removeUser(NcPreference.getUserId());

                        logoutInternal();

                        // The created session takes the moved id and then becomes the current
                        // login through loginInternal. Clearing it afterwards means another move
                        // needs a new createSession.
                        mCreatedSessionInfo.put("game_account_id", gameAccountId);

                        loginInternal(mCreatedSessionInfo);

                        mCreatedSessionInfo = null;

                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(info));
                        }
                    }

                    @Override
                    public void onError(HttpResponse errorResponse) {
                        int errorCode = errorResponse.getError().optInt("error");

                        // A session error at this step is reported as
                        // MOVE_ACCOUNT_INVALID_SESSION, not as the server error.
                        if (isSessionError(errorCode)) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                                        NcError.Error.MOVE_ACCOUNT_INVALID_SESSION));
                            }
                        } else {
                            final int NC_ERROR_UID_FIX_NO_MASTER_YET = 3780;

                            // NC_ERROR_UID_FIX_NO_MASTER_YET is treated as success, using the
                            // requested target id.
                            if (errorCode == NC_ERROR_UID_FIX_NO_MASTER_YET) {
                                onSuccessResponse(targetGameAccountId);

                            } else {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                                }
                            }

                        }
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        onSuccessResponse(response.getData().optString("game_account_id"));
                    }
                }, metaData);
            }
        }, metaData);
    }

    /**
     * Finishes a move with the transfer code as token secret and the stored session. On success
     * only the stored game account id is updated, and no new login happens.
     */
    void moveGameAccountIdByTransferCode(String transferCode, final NcCallback callback, final MetaData metaData) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        finishMovingGameAccountIdInternal(transferCode, null, session, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                String gameAccountId = response.getData().optString("game_account_id");

                NcJSONObject info = new NcJSONObject();
                info.put("game_account_id", gameAccountId);

                updateGameAccountId(gameAccountId);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(info));
                }
            }
        }, metaData);
    }

    /**
     * Requests an OAuth2 token with an app-level access token and the app id, with grant_type sent
     * as the number 2. Results reach the listener unchanged.
     */
    void oauthToken(final BaseHttpRequest.Listener listener, MetaData metaData) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);

        NcJSONObject body = new NcJSONObject();
        body.put("grant_type", 2);
        body.put("app_id", NcPlatformSdk.getAppIdInternal());

        new NcHttpRequest(1, "/oauth2/v1.0/token", body, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                if (listener != null) {
                    listener.onError(errorResponse);
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        }).execute(metaData);
    }

    /**
     * Any login that reaches the listener closes both login dialogs, whichever one started it.
     */
    @Override
    public void onLoggedIn() {
        dismissIntegratedLoginSelect();
        dismissSimpleLogin();
    }

    /**
     * Nothing is done on logout. The dialogs are left as they are.
     */
    @Override
    public void onLoggedOut() {

    }

    /**
     * The stored session is used both inside the path and as the access token.
     */
    void putAccessTokenByProvider(String authnToken, final NcAuthProvider authProvider, final BaseHttpRequest.Listener callback, final MetaData metaData) {
        final String session = NcPreference.getSession();
        String path = String.format("/sessions/v1.0/%s/access_token", session);

        NcJSONObject body = new NcJSONObject();
        body.put("auth_provider_code", authProvider.getCode());
        body.put("authn_token", authnToken);

        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        new NcHttpRequest(2, path, body, accessToken, new BaseHttpRequest.Listener() {

            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onResponse(response);
                }
            }

            @Override
            public void onError(final HttpResponse errorResponse) {
                // The listener gets the original error response, not the one checkSessionError
                // passes back.
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse checkedResponse) {
                        if (callback != null) {
                            callback.onError(errorResponse);
                        }
                    }
                }, metaData);
            }
        }).execute(metaData);
    }

    /**
     * Returns what NcPreference reports for the removal. The guest user entry is left in place.
     */
    boolean removeGuestToken() {
        return NcPreference.removeGuestToken();
    }

    /**
     * Opens the integrated login dialog. The callback is registered under CallbackHelper's Login
     * id, and is also called here with USER_CANCELED when the dialog closes cancelled. Both cancel
     * flags are passed to the fragment as given.
     */
    void showLogin(Activity activity, List<String> authProviders, boolean cancelable,
                   boolean cancellable, final NcCallback callback, final MetaData metaData) {
        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.Login, callback);

        if (mLoginDialogFragment == null) {
            mLoginDialogFragment = NcLoginDialogFragment.newInstance(
                    authProviders, cancelable, cancellable, metaData);
        }

        FragmentManager fm = activity.getFragmentManager();
        mLoginDialogFragment.setOnCloseListener(new NcLoginDialogFragment.OnCloseListener() {
            @Override
            public void onClose() {
                if (mLoginDialogFragment != null && mLoginDialogFragment.isCancelled()) {
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.USER_CANCELED));
                    }
                }

                // Only the reference is cleared on close. The next showLogin builds a new
                // fragment.
                if (mLoginDialogFragment != null) {
                    mLoginDialogFragment = null;
                }
            }
        });

        if (!mLoginDialogFragment.isAdded()) {
            mLoginDialogFragment.show(fm, "nc_dialog_fragment_key");
        } else {
            LogUtils.e(TAG, "LoginDialogFragment is already added.");
        }
    }

    /**
     * Verifies the stored session first, so that on success the stored ids and provider code are
     * refreshed. The simple login is shown whatever result verifySession reports, once its
     * callback runs.
     */
    void showSimpleLoginWithVerifySession(final Activity activity, final List<String> authProviders, final boolean cancelable,
                                          final boolean cancellable, final NcCallback callback, final MetaData metaData) {
        LogUtils.d(TAG, "userList : %s", NcPreference.getUserList());

        verifySession(new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                showSimpleLogin(activity, authProviders, cancelable, cancellable, callback, metaData);
            }
        }, metaData);
    }

    /**
     * Checks the stored session with the server, and refreshes the stored user id, game account id
     * and auth provider code from the response. Empty values leave the stored ones unchanged.
     */
    void verifySession(final NcCallback callback, final MetaData metaData) {
        final String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            logoutInternalWithCallback(metaData.getApiDomain(), callback);
            return;
        }

        NcHttpRequest.UrlFormatWithSession urlFormat = new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s");
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        new NcHttpRequest(0, urlFormat, null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(final HttpResponse errorResponse) {
                // Errors reach the callback only after checkSessionError has handled them.
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                        }
                    }
                }, metaData);
            }

            @Override
            public void onResponse(HttpResponse response) {
                String userId = response.getData().optString("user_id");
                String gameAccountId = response.getData().optString("game_account_id");
                String userName = response.getData().optString("user_name");
                String loginName = response.getData().optString("login_name");

                if (!TextUtils.isEmpty(userId)) {
                    NcPreference.putUserId(userId);
                }

                if (!TextUtils.isEmpty(gameAccountId)) {
                    NcPreference.putGameAccountId(gameAccountId);
                }

                JSONObject externalAccount = response.getData().optJSONObject("external_account");
                if (externalAccount != null) {
                    String authProviderCode = externalAccount.optString("auth_provider_code");

                    // An external_account without auth_provider_code is stored as the Plaync code.
                    // With no external_account at all, the stored code is left alone.
                    if (TextUtils.isEmpty(authProviderCode)) {
                        authProviderCode = NcAuthProvider.Plaync.getCode();
                    }

                    NcPreference.putAuthProviderCode(authProviderCode);
                }

                if (callback != null) {
                    NcJSONObject resultInfo = new NcJSONObject();

                    if (NcEnvironment.get().isBasedOnUserId()) {
                        resultInfo.put("user_id", userId);
                    } else {
                        resultInfo.put("game_account_id", gameAccountId);
                    }

                    resultInfo.put("user_name", userName);
                    resultInfo.put("login_name", loginName);

                    callback.onCompleted(NcResultBuilder.buildSuccess(resultInfo));
                }
            }
        }).execute(metaData);
    }

    /**
     * Logs in with a saved session picked in the simple login dialog. On success the session and
     * secret are put into the response data, which is saved as a user and passed to loginInternal.
     * If a refresh returns an empty session or secret, the repeated call ends with
     * INVALID_PARAMETER.
     */
    void verifySessionForSimpleLogin(final String session, final String sessionSecret, final NcCallback callback, final MetaData metaData) {
        LogUtils.d(TAG, "verifySessionForSimpleLogin");

        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(sessionSecret)) {
            LogUtils.d(TAG, "session or sessionSecret is null");
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER));
            }
            return;
        }

        NcHttpRequest.UrlFormatWithSession urlFormat = new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s");
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        new NcHttpRequest(0, urlFormat, null, accessToken, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                int errorCode = errorResponse.getError().optInt("error");

                // expired session: refresh it and verify again
                if (errorCode == 3325) {
                    // The refreshed pair is verified again from the start, so the login that
                    // follows uses the new session and secret.
                    AuthRequest.refreshSession(session, sessionSecret, new BaseHttpRequest.Listener() {
                        @Override
                        public void onError(HttpResponse errorResponse) {
                            if (callback != null) {
                                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                            }
                        }

                        @Override
                        public void onResponse(HttpResponse response) {
                            String newSession = response.getData().optString("session");
                            String newSessionSecret = response.getData().optString("session_secret");

                            verifySessionForSimpleLogin(newSession, newSessionSecret, callback, metaData);
                        }
                    }).execute(metaData);
                } else {
                    // Any other error, or a failed refresh, reaches the callback with no retry.
                    if (callback != null) {
                        callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), errorResponse));
                    }
                }
            }

            @Override
            public void onResponse(HttpResponse response) {
                // The response data object itself is changed, saved and logged in with. The
                // callback gets all of it, including session and session_secret.
                NcJSONObject info = response.getData();
                info.put("session", session);
                info.put("session_secret", sessionSecret);

                saveUser(info);

                loginInternal(info);

                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(info));
                }
            }
        }).execute(metaData);
    }
}
