package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;

import org.json.JSONObject;

/**
 * Static entry points for authentication. Each public call tags MetaData with its API name and
 * domain, wraps the callback with ApiLogHelper, validates its arguments, and only then hands off
 * to AuthManager. The short overloads pass null metaData.
 */
public class NcAuth {
    private static final String TAG = NcAuth.class.getSimpleName();

    /**
     * Upper bound for loginTypes in showLogin and showSimpleLogin. Seven distinct codes are
     * accepted, so a list of eight must repeat at least one.
     */
    private static final int MAX_OF_LOGIN_TYPE_SIZE = 8;

    /**
     * Static API only; no instances are made.
     */
    private NcAuth() {

    }

    /**
     * Transfer 계정 생성
     * 서버에서 transfer 가능한 transferCode를 생성한다.
     *
     * @param callback : 콜백 함수
     */
    public static void createTransferCode(NcCallback callback) {
        createTransferCode(callback, null);
    }

    /**
     * Transfer 계정 생성
     * 서버에서 transfer 가능한 transferCode를 생성한다.
     *
     * @param callback : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData : 앱이 전달하는 부가정보
     */
    public static void createTransferCode(NcCallback callback, MetaData metaData) {
        // The API info is set first because error results below take their domain from
        // metaData.getApiDomain(). A null metaData from the short overload goes straight to
        // MetaData.get.
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "createTransferCode", NcDomain.NcAuth_CreateTransferCode);
        // The callback is wrapped before Validate is built, so validation errors reach the caller
        // through the same wrapper as AuthManager results.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().createTransferCode(callback, metaData);
    }


    /**
     * 연계를 위한 Authn Token을 서버로 부터 받는다.
     *
     * @param targetAppId : 대상 App Id
     * @param callback    : 콜백 함수
     */
    public static void getAuthnToken(String targetAppId, NcCallback callback) {
        getAuthnToken(targetAppId, callback, null);
    }


    /**
     * 연계를 위한 Authn Token을 서버로 부터 받는다.
     *
     * @param targetAppId : 대상 App Id
     * @param callback    : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData    : 앱이 전달하는 부가정보
     */
    public static void getAuthnToken(String targetAppId, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "getAuthnToken", NcDomain.NcAuth_GetAuthnToken);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // targetAppId must be non-empty before any request is made.
        validate.addValidator(new NotEmptyValidator("targetAppId", targetAppId));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().authnToken(targetAppId, callback, metaData);
    }

    /**
     * Session 정보를 확인한다.
     *
     * @return 인증 정보
     */
    public static JSONObject getCurrentSession() {
        return getCurrentSession(null);
    }

    /**
     * Session 정보를 확인한다.
     *
     * @param metaData : 앱이 전달하는 부가정보
     * @return 인증 정보
     */
    public static JSONObject getCurrentSession(MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "getCurrentSession", NcDomain.NcAuth_GetCurrentSession);

        // There is no callback here, so Validate gets only metaData, and a failed validation shows
        // up as a null return.
        Validate validate = new Validate(metaData);
        if (!validate.isValid()) {
            return null;
        }

        JSONObject currentSession = AuthManager.get().getCurrentSession();
        LogUtils.d(TAG, "getCurrentSession{currentSession=%s}",
                currentSession == null ? "null" : currentSession.toString());

        // Synchronous APIs have no wrapped callback, so the API log is ended here explicitly with
        // the returned value, even when that value is null.
        ApiLogManager.get().end(currentSession, metaData);
        return currentSession;
    }

    /**
     * GameAccountId 이동 가능 상태를 조회한다.
     *
     * @param callback : 콜백 함수
     */
    public static void getGameAccountIdMovableState(NcCallback callback) {
        getGameAccountIdMovableState(callback, null);
    }

    /**
     * GameAccountId 이동 가능 상태를 조회한다.
     *
     * @param callback : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData : 앱이 전달하는 부가정보
     */
    public static void getGameAccountIdMovableState(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "getGameAccountIdMovableState",
                        NcDomain.NcAuth_GetGameAccountIdMovableState);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().getGameAccountIdMovableState(callback, metaData);
    }

    /**
     * Transfer Code를 이용해 이전시킬 게임 계정의 정보를 조회 한다.
     *
     * @param transferCode : 이전할 계정의 "transferCode"값
     * @param callback     : 콜백 함수
     */
    public static void getGameAccountInfoByTransferCode(String transferCode,
            NcCallback callback) {
        getGameAccountInfoByTransferCode(transferCode, callback, null);
    }

    /**
     * Transfer Code를 이용해 이전시킬 게임 계정의 정보를 조회 한다.
     *
     * @param transferCode : 이전할 계정의 "transferCode"값
     * @param callback     : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData     : 앱이 전달하는 부가정보
     */
    public static void getGameAccountInfoByTransferCode(String transferCode,
            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "getGameAccountInfoByTransferCode",
                        NcDomain.NcAuth_GetGameAccountInfoByTransferCode);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().getGameAccountInfoByTransferCode(transferCode, callback, metaData);
    }

    /**
     * 마지막에 로그인에 성공했던 authProviderCode를 가져옵니다.
     *
     * @return 마지막에 로그인에 성공했던 authProviderCode
     */
    public static String getLastLoggedInAuthProviderCode() {
        return getLastLoggedInAuthProviderCode(null);
    }

    /**
     * 마지막에 로그인에 성공했던 authProviderCode를 가져옵니다.
     *
     * @param metaData : 앱이 전달하는 부가정보
     * @return 마지막에 로그인에 성공했던 authProviderCode
     */
    public static String getLastLoggedInAuthProviderCode(MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "getLastLoggedInAuthProviderCode",
                        NcDomain.NcAuth_GetLastLoggedInAuthProviderCode);

        Validate validate = new Validate(metaData);
        if (!validate.isValid()) {
            // A failed validation returns null without touching NcPreference.
            return null;
        }

        String authProviderCode = NcPreference.getAuthProviderCode();
        LogUtils.d(TAG, "getLastLoggedInAuthProviderCode{authProviderCode=%s}", authProviderCode);

        // Ended explicitly with the returned code, because this API has no callback.
        ApiLogManager.get().end(authProviderCode, metaData);
        return authProviderCode;
    }

    /**
     * 서버로 부터 받은 인증토큰과 로그인 방법으로 로그인을 시도합니다.
     *
     * @param activity     : 액티비티
     * @param authnToken   : 서버에서 발급받은 인증 토큰 값
     * @param authProvider : 로그인 방법의 code
     * @param callback     : 콜백 함수
     */
    public static void login(Activity activity, String authnToken, String authProvider,
            NcCallback callback) {
        login(activity, authnToken, authProvider, callback, null);
    }

    /**
     * 서버로 부터 받은 인증토큰과 로그인 방법으로 로그인을 시도합니다.
     *
     * @param activity     : 액티비티
     * @param authnToken   : 서버에서 발급받은 인증 토큰 값
     * @param authProvider : 로그인 방법의 code
     * @param callback     : 콜백 함수
     * @param metaData     : 앱이 전달하는 부가정보
     */
    public static void login(Activity activity, String authnToken, String authProvider,
            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "login", NcDomain.NcAuth_Login);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // authProvider is only logged, not validated. A null or unmatched code reaches AuthManager
        // as null from NcAuthProvider.get.
        validate.setLog("authProviderCode=%s", authProvider);
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get()
                .login(activity, authnToken, NcAuthProvider.get(authProvider), callback, metaData);
    }

    /**
     * 각각의 권한 공급자에게 로그인 시도 합니다.
     * SDK 초기화가 되어 있어야만 호출할 수 있습니다.
     *
     * @param activity         : 액티비티
     * @param authProviderCode : 인증 제공자 코드 값
     * @param callback         : 콜백 함수
     */
    public static void loginAuthProvider(final Activity activity,
            final String authProviderCode, final NcCallback callback) {
        loginAuthProvider(activity, authProviderCode, callback, null);
    }

    /**
     * 각각의 권한 공급자에게 로그인 시도 합니다.
     * SDK 초기화가 되어 있어야만 호출할 수 있습니다.
     *
     * @param activity         : 액티비티
     * @param authProviderCode : 인증 제공자 코드 값
     * @param callback         : onCompleted로 전달되는 NcResult
     * @param metaData         : 앱이 전달하는 부가정보
     */
    public static void loginAuthProvider(final Activity activity,
            final String authProviderCode, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "loginAuthProvider",
                        NcDomain.NcAuth_LoginAuthProvider);
        // The parameter is final, so the wrapped callback is kept in its own variable. Every
        // result below goes through apiCallback so that it passes the wrapper.
        NcCallback apiCallback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(apiCallback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotNullValidator("authProviderCode", authProviderCode));
        if (!validate.isValid()) {
            return;
        }

        // NotNullValidator lets an empty string through, but an empty string matches none of these
        // codes, so it fails here with INVALID_PARAMETER. Np, NpAccount, Default and _All are
        // rejected as well.
        if (!TextUtils.equals(authProviderCode, NcAuthProvider.Google.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Facebook.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Plaync.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Twitter.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Beanfun.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Line.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Appleid.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Guest.getCode())) {
            // INVALID_PARAMETER carries no message here. The domain comes from the setApiInfo call
            // above.
            apiCallback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                    NcError.Error.INVALID_PARAMETER));
            return;
        }

        // Runs only for codes that passed the list above.
        NcResult result = checkTargetAuthProviderCodeInitializeSdk(metaData.getApiDomain(),
                authProviderCode);
        if (result.hasError()) {
            apiCallback.onCompleted(result);
            return;
        }

        // NcAuthProvider.get cannot return null here, because the code matched an enum constant
        // above.
        AuthManager.get().loginAuthProvider(activity,
                NcAuthProvider.get(authProviderCode), apiCallback, 1, metaData);
    }

    /**
     * 기존의 계정 이전하기 위해 인증 공급자에게 로그인 처리 후 GameAccountId 이동을 시도한다.
     * SDK 초기화가 되어 있어야만 호출할 수 있다.
     *
     * @param activity                : 로그인을 진행할 Activity
     * @param targetAuthProviderCode : 인증 제공자 코드 값
     * @param callback                : 콜백 함수
     */
    public static void loginForTransferAccount(Activity activity, String targetAuthProviderCode,
            NcCallback callback) {
        loginForTransferAccount(activity, targetAuthProviderCode, callback, null);
    }

    /**
     * 기존의 계정 이전하기 위해 인증 공급자에게 로그인 처리 후 GameAccountId 이동을 시도한다.
     * SDK 초기화가 되어 있어야만 호출할 수 있다.
     *
     * @param activity                : 로그인을 진행할 Activity
     * @param targetAuthProviderCode  : 인증 제공자 코드 값
     * @param callback                : onCompleted로 전달되는 NcResult
     * @param metaData                : 앱이 전달하는 부가정보
     */
    public static void loginForTransferAccount(Activity activity, String targetAuthProviderCode,
            NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "loginForTransferAccount",
                        NcDomain.NcAuth_LoginForTransferAccount);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        // NotEmpty here, where loginAuthProvider uses NotNull; either way an empty code is
        // rejected before AuthManager.
        validate.addValidator(new NotEmptyValidator("targetAuthProviderCode", targetAuthProviderCode));
        if (!validate.isValid()) {
            return;
        }

        if (!TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Google.getCode())
                && !TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Facebook.getCode())
                && !TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Plaync.getCode())
                && !TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Twitter.getCode())
                && !TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Beanfun.getCode())
                && !TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Line.getCode())
                && !TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Appleid.getCode())
                && !TextUtils.equals(targetAuthProviderCode, NcAuthProvider.Guest.getCode())) {
            // Same eight-code list as loginAuthProvider.
            callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                    NcError.Error.INVALID_PARAMETER));
            return;
        }

        NcResult result = checkTargetAuthProviderCodeInitializeSdk(metaData.getApiDomain(),
                targetAuthProviderCode);
        if (result.hasError()) {
            callback.onCompleted(result);
            return;
        }

        // Unlike loginAuthProvider, the raw code string is passed on, not the enum constant.
        AuthManager.get().loginForTransferAccount(activity, targetAuthProviderCode, callback,
                metaData);
    }

    /**
     * 각각의 권한 공급자의 인증코드로 로그인 시도 합니다.
     * SDK 초기화가 되어 있어야만 호출할 수 있습니다.
     *
     * @param activity      : 액티비티
     * @param authProviderCode : 인증 제공자 코드 값
     * @param callback      : 콜백 함수
     */
    public static void loginViaAuthProviderCode(final Activity activity,
            final String authProviderCode, final NcCallback callback) {
        loginViaAuthProviderCode(activity, authProviderCode, callback, null);
    }

    /**
     * 각각의 권한 공급자의 인증코드로 로그인 시도 합니다.
     * SDK 초기화가 되어 있어야만 호출할 수 있습니다.
     *
     * @param activity   : 액티비티
     * @param authProviderCode : 인증 제공자 코드 값
     * @param callback   : onCompleted로 전달되는 NcResult
     * @param metaData   : 앱이 전달하는 부가정보
     */
    public static void loginViaAuthProviderCode(final Activity activity,
            final String authProviderCode, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "loginViaAuthProviderCode",
                        NcDomain.NcAuth_LoginViaAuthProviderCode);
        // A separate variable is needed because callback is final; every result must go through
        // apiCallback.
        NcCallback apiCallback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(apiCallback, metaData);
        // Guest can log in without an Activity. The activity check applies only to other
        // providers.
        if (!TextUtils.equals(authProviderCode, NcAuthProvider.Guest.getCode())) {
            validate.addValidator(new NotNullValidator("activity", activity));
        }
        validate.addValidator(new NotEmptyValidator("authProviderCode", authProviderCode));
        if (!validate.isValid()) {
            return;
        }

        // Same eight codes as loginAuthProvider in another order; the order has no effect.
        if (!TextUtils.equals(authProviderCode, NcAuthProvider.Google.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Facebook.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Plaync.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Twitter.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Guest.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Beanfun.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Appleid.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Line.getCode())) {
            apiCallback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                    NcError.Error.INVALID_PARAMETER));
            return;
        }

        // Guest passes this check, so a Guest login with a null Activity reaches AuthManager.
        NcResult result = checkTargetAuthProviderCodeInitializeSdk(metaData.getApiDomain(),
                authProviderCode);
        if (result.hasError()) {
            apiCallback.onCompleted(result);
            return;
        }

        AuthManager.get().loginViaAuthProviderCode(activity,
                authProviderCode, apiCallback, metaData);
    }

    /**
     * 로그아웃 합니다.
     *
     * @param callback : 콜백 함수
     */
    public static void logout(NcCallback callback) {
        logout(callback, null);
    }

    /**
     * 로그아웃 합니다.
     *
     * @param callback : onCompleted로 전달되는 NcResult
     * @param metaData : 앱이 전달하는 부가정보
     */
    public static void logout(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "logout", NcDomain.NcAuth_Logout);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().logout(callback, metaData);
    }

    /**
     * 로그인한 모든 Session을 초기화합니다.
     *
     * @param activity : 액티비티
     * @param callback : 콜백 함수
     */
    public static void logoutAll(final Activity activity, final NcCallback callback) {
        logoutAll(activity, callback, null);
    }

    /**
     * 로그인한 모든 Session을 초기화합니다.
     *
     * @param activity : 액티비티
     * @param callback : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData : 앱이 전달하는 부가정보
     */
    public static void logoutAll(final Activity activity, NcCallback callback,
            MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "logoutAll", NcDomain.NcAuth_LogoutAll);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        // logoutAll requires an Activity; logout does not.
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().logoutAll(activity, callback, metaData);
    }

    /**
     * 각각의 권한 공급자에 로그아웃 시도 합니다.
     * SDK 초기화가 되어 있어야만 호출할 수 있습니다.
     *
     * @param activity         : 액티비티
     * @param authProviderCode : 인증 제공자 코드 값
     * @param callback         : 콜백 함수
     */
    public static void logoutAuthProvider(final Activity activity,
            final String authProviderCode, final NcCallback callback) {
        logoutAuthProvider(activity, authProviderCode, callback, null);
    }

    /**
     * 각각의 권한 공급자에 로그아웃 시도 합니다.
     * SDK 초기화가 되어 있어야만 호출할 수 있습니다.
     *
     * @param activity         : 액티비티
     * @param authProviderCode : 인증 제공자 코드 값
     * @param callback         : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData         : 앱이 전달하는 부가정보
     */
    public static void logoutAuthProvider(final Activity activity,
            final String authProviderCode, final NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "logoutAuthProvider", NcDomain.NcAuth_LogoutAuthProvider);
        // Same pattern as loginAuthProvider: final parameter, so the wrapper is kept in
        // apiCallback.
        NcCallback apiCallback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(apiCallback, metaData);
        validate.addValidator(new NotNullValidator("activity", activity));
        validate.addValidator(new NotNullValidator("authProviderCode", authProviderCode));
        if (!validate.isValid()) {
            return;
        }

        // Same eight codes as loginAuthProvider; an empty code is rejected here.
        if (!TextUtils.equals(authProviderCode, NcAuthProvider.Google.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Facebook.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Plaync.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Twitter.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Beanfun.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Line.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Appleid.getCode())
                && !TextUtils.equals(authProviderCode, NcAuthProvider.Guest.getCode())) {
            apiCallback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(),
                    NcError.Error.INVALID_PARAMETER));
            return;
        }

        NcResult result = checkTargetAuthProviderCodeInitializeSdk(metaData.getApiDomain(),
                authProviderCode);
        if (result.hasError()) {
            apiCallback.onCompleted(result);
            return;
        }

        // The code matched above, so the enum lookup is non-null.
        AuthManager.get().logoutAuthProvider(activity,
                NcAuthProvider.get(authProviderCode), apiCallback, metaData);
    }

    /**
     * Transfer Code로 GameAccountId 이동 처리를 진행한다.
     *
     * @param transferCode : 이전할 계정의 "transferCode"값
     * @param callback     : 콜백 함수
     */
    public static void moveGameAccountIdByTransferCode(String transferCode,
            NcCallback callback) {
        moveGameAccountIdByTransferCode(transferCode, callback, null);
    }

    /**
     * Transfer Code로 GameAccountId 이동 처리를 진행한다.
     *
     * @param transferCode : 이전할 계정의 "transferCode"값
     * @param callback     : onCompleted로 전달되는 NcResult
     * @param metaData     : 앱이 전달하는 부가정보
     */
    public static void moveGameAccountIdByTransferCode(String transferCode, NcCallback callback,
            MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "moveGameAccountIdByTransferCode",
                        NcDomain.NcAuth_MoveGameAccountIdByTransferCode);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("transferCode", transferCode));
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().moveGameAccountIdByTransferCode(transferCode, callback, metaData);
    }

    /**
     * Auth Token을 요청한다.
     */
    private static void oauthToken() {
        oauthToken(null);
    }

    /**
     * Auth Token을 요청한다.
     *
     * @param listener 호출 결과에 따라 처리를 수행한다.
     */
    private static void oauthToken(BaseHttpRequest.Listener listener) {
        // Private helper. It uses a fresh MetaData with no wrapper and no validation. listener may
        // be null, which the no-argument overload passes.
        MetaData metaData = MetaData.get()
                .setApiInfo(TAG, "oauthToken", NcDomain.NcAuth_OauthToken);
        AuthManager.get().oauthToken(listener, metaData);
    }

    /**
     * session을 갱신한다.
     */
    private static void refreshSession() {
        // Like oauthToken, there is no validation, and AuthManager receives a null callback.
        MetaData metaData = MetaData.get()
                .setApiInfo(TAG, "refreshSession", NcDomain.NcAuth_RefreshSession);
        AuthManager.get().refreshSession(null, metaData);
    }

    /**
     * 웹 로그아웃시 동작할 콜백을 등록한다.
     *
     * @param callback : 등록할 콜백 함수
     */
    public static void registerWebLogoutCallback(NcCallback callback) {
        registerWebLogoutCallback(callback, null);
    }

    /**
     * 웹 로그아웃시 동작할 콜백을 등록한다.
     *
     * @param callback : 등록할 콜백 함수
     * @param metaData : 앱이 전달하는 부가정보
     */
    public static void registerWebLogoutCallback(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "registerWebLogoutCallback",
                        NcDomain.NcAuth_RegisterWebLogoutCallback);
        // The wrapped callback is the one registered, so later web-logout results pass through
        // ApiLogHelper's wrapper.
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }

        CallbackHelper.get().registerCallback(CallbackHelper.CallbackId.WebLogout, callback);
    }

    /**
     * 현재 디바이스에서의 Guest Token 정보를 삭제합니다.
     *
     * @return 삭제 성공 여부
     */
    public static boolean removeGuestToken() {
        return removeGuestToken(null);
    }

    /**
     * 현재 디바이스에서의 Guest Token 정보를 삭제합니다.
     *
     * @param metaData : 앱이 전달하는 부가정보
     * @return 삭제 성공 여부
     */
    public static boolean removeGuestToken(MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "removeGuestToken", NcDomain.NcAuth_RemoveGuestToken);

        Validate validate = new Validate(metaData);
        if (!validate.isValid()) {
            // false covers both a failed validation and a failed removal; the caller cannot tell
            // them apart.
            return false;
        }

        boolean isSuccess = AuthManager.get().removeGuestToken();
        LogUtils.d(TAG, "removeGuestToken{isSuccess=%s}", isSuccess);

        // The log records the same boolean that is returned.
        ApiLogManager.get().end(isSuccess, metaData);
        return isSuccess;
    }

    /**
     * provider 코드를 가지고 해당 provider sdk initialize 확인
     *
     * @param providerCode : 인증 제공자 코드 값
     * @return 초기화 여부
     */
    private static boolean checkSdkInitialize(String providerCode) {
        // A code outside the cases below leaves this null, and that null is passed to getCallback
        // as is.
        InternalCallbackHelper.CallbackId callbackId = null;
        // providerCode must not be null, because a switch on a String throws NullPointerException
        // for null. The only callers pass the literals "google", "facebook" and "gamania".
        // "google_play_game" shares the Google module.
        switch (providerCode) {
            case "google":
            case "google_play_game":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                break;
            case "facebook":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH;
                break;
            case "gamania":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH;
                break;
        }

        // A provider counts as initialized only when its module has registered a callback with
        // InternalCallbackHelper under the matching id.
        if (InternalCallbackHelper.get().getCallback(callbackId) != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 해당 코드에 대한 sdk 초기화 여부를 반환한다.
     *
     * @param apiDomain        : 오류 결과에 사용할 API 도메인
     * @param authProviderCode : 인증 제공자 코드 값
     * @return NcResult
     */
    private static NcResult checkTargetAuthProviderCodeInitializeSdk(int apiDomain,
            String authProviderCode) {
        // Starts as success, and at most one branch below replaces it: the first provider that
        // matches. Plaync, Guest and every other code need no setup and come back as success.
        NcResult ncResult = NcResultBuilder.buildSuccess();

        if (TextUtils.equals(authProviderCode, NcAuthProvider.Google.getCode())
                && !NcAuth.checkSdkInitialize("google")) {
            // Google, Facebook and Beanfun each need their module registered. Beanfun's code is
            // "gamania", which is the key checkSdkInitialize expects for it.
            LogUtils.e(TAG, "NcGoogleSdk is not initialized");
            ncResult = NcResultBuilder
                    .buildError(apiDomain, NcError.Error.NOT_INITIALIZED,
                            "NcGoogleSdk is not initialized");
        } else if (TextUtils.equals(authProviderCode, NcAuthProvider.Facebook.getCode())
                && !NcAuth.checkSdkInitialize("facebook")) {
            LogUtils.e(TAG, "NcFacebookSdk is not initialized");
            ncResult = NcResultBuilder
                    .buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcFacebookSdk is not initialized");
        } else if (TextUtils.equals(authProviderCode, NcAuthProvider.Beanfun.getCode())
                && !NcAuth.checkSdkInitialize("gamania")) {
            LogUtils.e(TAG, "NcBeanfunSdk is not initialized");
            ncResult = NcResultBuilder
                    .buildError(apiDomain, NcError.Error.NOT_INITIALIZED, "NcBeanfunSdk is not initialized");
        } else if ((TextUtils.equals(authProviderCode, NcAuthProvider.Twitter.getCode())
                || TextUtils.equals(authProviderCode, NcAuthProvider.Line.getCode())
                || TextUtils.equals(authProviderCode, NcAuthProvider.Appleid.getCode()))
                && TextUtils.isEmpty(NcEnvironment.get().getThirdpartyAuthWebUrl())) {
            // Twitter, Line and Appleid need no module. They only need a non-empty third-party
            // auth web URL in NcEnvironment; without it the result is NOT_SET_SERVER_URL.
            LogUtils.e(TAG, "checkTargetAuthProviderCodeInitializeSdk - "
                    + "thirdparty_auth_web_url is not set");
            ncResult = NcResultBuilder
                    .buildError(
                            apiDomain,
                            NcError.Error.NOT_SET_SERVER_URL,
                            "thirdparty_auth_web_url is not set");
        }

        return ncResult;
    }


    /**
     * 전달받은 결과의 error 코드와 메세지로 오류 결과를 만들어 callback에 전달한다.
     *
     * @param apiDomain : 오류 결과에 사용할 API 도메인
     * @param result    : api의 결과
     * @param callback  : 콜백
     */
    private static void setCallbackBuildError(int apiDomain, NcResult result, NcCallback callback) {
        // optInt and optString fall back to 0 and an empty string when "error" or "message" is
        // missing, so a partial error object still yields a result.
        int code = result.getError().optInt("error");
        String message = result.getError().optString("message");

        // A null callback is skipped and the result is dropped.
        if (callback != null) {
            callback.onCompleted(NcResultBuilder
                    .buildError(apiDomain, code, message));
        }
    }

    /**
     * UI 기반 계정 로그인 및 생성을 위한 로그인 플로우를 수행한다.
     *
     * @param activity   : 액티비티
     * @param loginTypes : 로그인 방법을 결정하기 위한 "loginType" 리스트
     * @param cancelable : 로그인 취소 버튼 활성화 여부
     * @param callback   : 콜백 함수
     * @see NcAuth.showLogin(Activity, List<String>, boolean, boolean, NcCallback)
     */
    public static void showLogin(Activity activity, List<String> loginTypes, boolean cancelable,
            NcCallback callback) {
        showLogin(activity, loginTypes, cancelable, false, callback);
    }

    /**
     * UI 기반 계정 로그인 및 생성을 위한 로그인 플로우를 수행한다.
     *
     * @param activity   : 액티비티
     * @param loginTypes : 로그인 방법을 결정하기 위한 "loginType" 리스트
     * @param cancelable : 로그인 취소 버튼 활성화 여부
     * @param handleable : UI Flow 처리 여부
     * @param callback   : 콜백에 onCompleted로 전달되는 NcResult
     */
    public static void showLogin(Activity activity, List<String> loginTypes, boolean cancelable,
            boolean handleable, NcCallback callback) {
        showLogin(activity, loginTypes, cancelable, handleable, callback, null);
    }

    /**
     * UI 기반 계정 로그인 및 생성을 위한 로그인 플로우를 수행한다.
     *
     * @param activity   : 액티비티
     * @param loginTypes : 로그인 방법을 결정하기 위한 "loginType" 리스트
     * @param cancelable : 로그인 취소 버튼 활성화 여부
     * @param handleable : UI Flow 처리 여부
     * @param callback   : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData   : 앱이 전달하는 부가정보
     */
    public static void showLogin(Activity activity, List<String> loginTypes, boolean cancelable,
            boolean handleable, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "showLogin", NcDomain.NcAuth_ShowLogin);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("loginTypes=%s, cancelable=%s, handleable=%s",
                loginTypes, cancelable, handleable);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // Runs after Validate, so a null Activity is reported before any loginType problem.
        NcResult res = checkBeforeShowLogin(loginTypes, metaData.getApiDomain());
        if (res.hasError()) {
            // The wrapped callback also receives loginType errors.
            callback.onCompleted(res);
            return;
        }

        AuthManager.get().showLogin(activity, loginTypes, cancelable, handleable, callback,
                metaData);
    }

    /**
     * ShowLogin 실행 전 loginTypes 검증 및 sdk 초기화 확인
     *
     * @param loginTypes : 검사할 "loginType" 리스트
     * @param apiDomain  : 오류 결과에 사용할 API 도메인
     * @return NcResult
     */
    private static NcResult checkBeforeShowLogin(List<String> loginTypes, int apiDomain) {
        NcResult ncResult = null;

        // Size limits are checked before any entry. Null, empty, or more than
        // MAX_OF_LOGIN_TYPE_SIZE entries each give INVALID_PARAMETER with a message. Example: nine
        // valid entries still fail here.
        if (loginTypes == null) {
            return NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_PARAMETER, "loginType is null");
        } else if (loginTypes.size() < 1) {
            return NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_PARAMETER, "loginType is empty");
        } else if (loginTypes.size() > MAX_OF_LOGIN_TYPE_SIZE) {
            return NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_PARAMETER, "There are too many loginTypes");
        }

        // Entries are checked in list order, and the first failing entry decides the result.
        // Duplicates are not rejected.
        for (String loginType : loginTypes) {
            // Beanfun is not accepted here, although the direct login APIs accept it. A null or
            // unknown entry fails with INVALID_PARAMETER and no message.
            if (TextUtils.equals(loginType, NcAuthProvider.Google.getCode())
                    || TextUtils.equals(loginType, NcAuthProvider.Facebook.getCode())
                    || TextUtils.equals(loginType, NcAuthProvider.Twitter.getCode())
                    || TextUtils.equals(loginType, NcAuthProvider.Line.getCode())
                    || TextUtils.equals(loginType, NcAuthProvider.Plaync.getCode())
                    || TextUtils.equals(loginType, NcAuthProvider.Guest.getCode())
                    || TextUtils.equals(loginType, NcAuthProvider.Appleid.getCode())) {
                // ok check sdk initialize
            } else {
                return NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_PARAMETER);
            }

            // Each accepted entry must also pass the same SDK or URL check that the direct login
            // APIs run, so one uninitialized module blocks the whole list.
            ncResult = NcAuth.checkTargetAuthProviderCodeInitializeSdk(apiDomain, loginType);
            if (ncResult.hasError()) {
                return ncResult;
            }
        }

        return NcResultBuilder.buildSuccess();
    }

    /**
     * 간편가입을 위한 UI 기반 계정 로그인 플로우를 수행한다.
     *
     * @param activity   : 액티비티
     * @param loginTypes : 로그인 방법을 결정하기 위한 인증제공자 리스트
     * @param cancelable : 로그인 취소 버튼 활성화 여부
     * @param handleable : UI Flow 처리 여부
     * @param callback   : 콜백에 onCompleted로 전달되는 NcResult
     */
    public static void showSimpleLogin(Activity activity, List<String> loginTypes,
            boolean cancelable, boolean handleable, NcCallback callback) {
        showSimpleLogin(activity, loginTypes, cancelable, handleable, callback, null);
    }

    /**
     * 간편가입을 위한 UI 기반 계정 로그인 플로우를 수행한다.
     *
     * @param activity   : 액티비티
     * @param loginTypes : 로그인 방법을 결정하기 위한 인증제공자 리스트
     * @param cancelable : 로그인 취소 버튼 활성화 여부
     * @param handleable : UI Flow 처리 여부
     * @param callback   : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData   : 앱이 전달하는 부가정보
     */
    public static void showSimpleLogin(Activity activity, List<String> loginTypes,
            boolean cancelable, boolean handleable, NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "showSimpleLogin", NcDomain.NcAuth_ShowSimpleLogin);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.setLog("loginTypes=%s, cancelable=%s, handleable=%s",
                loginTypes, cancelable, handleable);
        validate.addValidator(new NotNullValidator("activity", activity));
        if (!validate.isValid()) {
            return;
        }

        // showSimpleLogin applies the same loginType rules as showLogin.
        NcResult res = checkBeforeShowLogin(loginTypes, metaData.getApiDomain());
        if (res.hasError()) {
            callback.onCompleted(res);
            return;
        }

        // Only the AuthManager entry point differs from showLogin.
        AuthManager.get()
                .showSimpleLoginWithVerifySession(activity, loginTypes, cancelable, handleable,
                        callback, metaData);
    }

    /**
     * 서버로 부터 받은 인증토큰으로 로그인을 시도합니다.
     *
     * @param activity   : 액티비티
     * @param authnToken : 서버에서 발급받은 인증 토큰 값
     * @param callback   : 콜백 함수
     */
    public static void tokenLogin(Activity activity, String authnToken, NcCallback callback) {
        tokenLogin(activity, authnToken, callback, null);
    }

    /**
     * 서버로 부터 받은 인증토큰으로 로그인을 시도합니다.
     *
     * @param activity   : 액티비티
     * @param authnToken : 서버에서 발급받은 인증 토큰 값
     * @param callback   : 콜백 함수
     * @param metaData   : 앱이 전달하는 부가정보
     */
    public static void tokenLogin(Activity activity, String authnToken, NcCallback callback,
            MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "tokenLogin", NcDomain.NcAuth_TokenLogin);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("authnToken", authnToken));
        if (!validate.isValid()) {
            return;
        }

        // Always uses the Np provider. This is the same AuthManager.login path as login(), with
        // the provider fixed.
        AuthManager.get().login(activity, authnToken, NcAuthProvider.Np, callback, metaData);
    }

    /**
     * 대상 GameAccountId를 지정하여 계정 이동을 시도한다.
     *
     * @param targetGameAccountId : 대상 GameAccountId 값
     * @param callback            : 콜백 함수
     */
    public static void transferAccount(String targetGameAccountId, NcCallback callback) {
        transferAccount(targetGameAccountId, callback, null);
    }

    /**
     * 대상 GameAccountId를 지정하여 계정 이동을 시도한다.
     *
     * @param targetGameAccountId : 대상 GameAccountId 값
     * @param callback            : onCompleted로 전달되는 NcResult
     * @param metaData            : 앱이 전달하는 부가정보
     */
    public static void transferAccount(String targetGameAccountId, NcCallback callback,
            MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "transferAccount", NcDomain.NcAuth_TransferAccount);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        validate.addValidator(new NotEmptyValidator("targetGameAccountId", targetGameAccountId));
        if (!validate.isValid()) {
            return;
        }

        // Delegates to moveGameAccountId with a target id, not to the transfer-code flow. The id
        // must be non-empty.
        AuthManager.get().moveGameAccountId(targetGameAccountId, callback, metaData);
    }

    /**
     * 웹 로그아웃시 동작할 콜백을 해제한다.
     */
    public static void unregisterWebLogoutCallback() {
        unregisterWebLogoutCallback(null);
    }

    /**
     * 웹 로그아웃시 동작할 콜백을 해제한다.
     *
     * @param metaData : 앱이 전달하는 부가정보
     */
    public static void unregisterWebLogoutCallback(MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "unregisterWebLogoutCallback",
                        NcDomain.NcAuth_UnregisterWebLogoutCallback);

        Validate validate = new Validate(metaData);
        if (!validate.isValid()) {
            return;
        }

        // With no callback to end it, the API log is closed directly after unregistering.
        CallbackHelper.get().unregisterCallback(CallbackHelper.CallbackId.WebLogout);
        ApiLogManager.get().end(metaData);
    }

    /**
     * 세션 정보를 확인(갱신)한다.
     *
     * @param callback : 콜백 함수
     */
    public static void verifySession(NcCallback callback) {
        verifySession(callback, null);
    }

    /**
     * 세션 정보를 확인(갱신)한다.
     *
     * @param callback : 콜백에 onCompleted로 전달되는 NcResult
     * @param metaData : 앱이 전달하는 부가정보
     */
    public static void verifySession(NcCallback callback, MetaData metaData) {
        metaData = MetaData.get(metaData)
                .setApiInfo(TAG, "verifySession", NcDomain.NcAuth_VerifySession);
        callback = ApiLogHelper.wrap(callback, metaData);

        Validate validate = new Validate(callback, metaData);
        if (!validate.isValid()) {
            return;
        }

        AuthManager.get().verifySession(callback, metaData);
    }
}
