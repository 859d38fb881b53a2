/*
 * Holds the login and session state shared by manager subclasses. It writes ids, session and
 * provider code to NcPreference, keeps a stored list of accounts, and tells registered listeners
 * on login or logout. Failed requests reach checkSessionError, often through passThrough, which
 * either replays them with a newer session, starts refreshSession, or logs out. Only one refresh
 * runs at a time: a static flag and a static queue, changed only inside the class-locked helpers,
 * park requests that fail while a refresh is running. executePendingRequest then releases them all
 * when the refresh ends.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.AuthRequest;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

abstract class BaseManager {
    private static final String TAG = BaseManager.class.getSimpleName();

    /**
     * Static, so every manager instance shares one listener set; adding under an existing key
     * replaces the earlier listener.
     */
    protected static Map<String, OnLoginStateChangeListener> mLoginListeners = new ConcurrentHashMap<String, OnLoginStateChangeListener>();

    /**
     * True while a refresh call is out; set only by startRefreshOrPark and cleared only by
     * takePendingRequests.
     */
    private static AtomicBoolean mIsSessionRefreshing = new AtomicBoolean(false);
    /**
     * Requests that failed during a running refresh; they are replayed or failed together once it
     * finishes.
     */
    private static Queue<BaseHttpRequest> mPendingRequests = new ConcurrentLinkedQueue<BaseHttpRequest>();

    /**
     * Upper bound on stored accounts; saveUser drops one entry when a save pushes the list past
     * it.
     */
    private final int USER_LIST_MAX_COUNT = 10;

    protected interface OnLoginStateChangeListener {
        void onLoggedIn();

        void onLoggedOut();
    }

    public interface CheckSessionCallback {
        void onCompleted(HttpResponse response);
    }

    protected void addLoginListener(String key, OnLoginStateChangeListener listener) {
        mLoginListeners.put(key, listener);
    }

    /**
     * Parks the request and returns true when a refresh is already running. The class lock keeps
     * the check and the enqueue from interleaving with takePendingRequests, so a request is never
     * left queued after the flag clears.
     */
    private static synchronized boolean parkIfRefreshing(BaseHttpRequest request) {
        if (mIsSessionRefreshing.get()) {
            mPendingRequests.add(request);
            return true;
        }
        return false;
    }

    /**
     * Exactly one caller can win the compare-and-set and must then send the refresh; every other
     * caller is queued and gets false, meaning it should stop.
     */
    private static synchronized boolean startRefreshOrPark(BaseHttpRequest request) {
        if (mIsSessionRefreshing.compareAndSet(false, true)) {
            return true;
        }
        mPendingRequests.add(request);
        return false;
    }

    /**
     * Clearing the flag and draining the queue under the same lock means a request parked
     * concurrently lands either in this snapshot or, arriving later, finds the flag false and is
     * not parked.
     */
    private static synchronized BaseHttpRequest[] takePendingRequests() {
        mIsSessionRefreshing.set(false);
        final BaseHttpRequest[] requests = mPendingRequests.toArray(new BaseHttpRequest[0]);
        mPendingRequests.clear();
        return requests;
    }

    /**
     * Replays parked requests with the new session when the refresh succeeded, or hands each one
     * the refresh error when it failed. Each queued entry is cast to NcHttpRequest, so only that
     * type may be parked.
     */
    private synchronized void executePendingRequest(HttpResponse response, MetaData metaData) {
        final BaseHttpRequest[] requests = takePendingRequests();

        // Read after the snapshot so replays carry the session stored by the refresh.
        final String session = NcPreference.getSession();
        for (BaseHttpRequest r : requests) {
            final NcHttpRequest request = (NcHttpRequest)r;
            if (response.hasError()) {
                request.onResponse(null, response.getError());
            } else {
                request.setRefreshed(session);
                request.execute(metaData);
            }
        }
    }

    /**
     * An absent key yields an empty string from optString, so both a null object and a missing
     * code fall back to the Plaync code.
     */
    private String getAuthProvider(JSONObject jsonObject) {
        String authProvider = null;
        if (jsonObject != null) {
            authProvider = jsonObject.optString("auth_provider_code");
        }
        return TextUtils.isEmpty(authProvider) ? NcAuthProvider.Plaync.getCode() : authProvider;
    }

    /**
     * Sorts ascending by last_logon_date and returns the first entry's user_id, so it picks the
     * account whose logon is oldest; entries without a date read as 0 and come first. For dates
     * 200 and 100, the id with 100 is returned. Returns null when the list is null or empty.
     */
    private String getLastUserId() {
        String lastUserId = null;
        ArrayList<JSONObject> userListArray = NcPreference.getUserList();
        if (userListArray != null && userListArray.size() > 0) {
            Collections.sort(userListArray, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    int ret = 0;
                    long lhsDate = lhs.optLong("last_logon_date");
                    long rhsDate = rhs.optLong("last_logon_date");

                    if (lhsDate < rhsDate) {
                        ret = -1;
                    } else if (lhsDate > rhsDate) {
                        ret = 1;
                    }

                    return ret;
                }
            });
            LogUtils.d(TAG, "getLastUserId : %s", userListArray.get(0));
            lastUserId = userListArray.get(0).optString("user_id");

        }
        return lastUserId;
    }

    /**
     * Called by loginInternal after the new ids and session are stored, so listeners read the new
     * values.
     */
    private void notifyLogin() {
        for (OnLoginStateChangeListener listener : mLoginListeners.values()) {
            if (listener != null) {
                listener.onLoggedIn();
            }
        }
    }

    private void notifyLogout() {
        for (OnLoginStateChangeListener listener : mLoginListeners.values()) {
            if (listener != null) {
                listener.onLoggedOut();
            }
        }
    }

    /**
     * Writes only the session and secret; callers write the user id and game account id
     * themselves.
     */
    private void updateSession(final String session, final String sessionSecret) {
        NcPreference.putSession(session);
        NcPreference.putSessionSecret(sessionSecret);
    }

    /**
     * Returns true only when the provider code maps to a callback id and InternalCallbackHelper
     * holds a callback for it; unknown codes give false. The code must not be null, since a switch
     * on a null String throws NullPointerException.
     */
    protected boolean checkSdkInitialize(String authProviderCode) {
        InternalCallbackHelper.CallbackId callbackId;
        switch (authProviderCode) {
            case "facebook":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_AUTH;
                break;
            case "google":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                break;

            case "google_play_game":
                // google_play_game shares the Google callback, but only when the Games class can
                // be loaded; otherwise it counts as not initialized.
                try {
                    Class.forName("com.google.android.gms.games.Games");
                    callbackId = InternalCallbackHelper.CallbackId.MODULE_GOOGLE_AUTH;
                } catch (ClassNotFoundException e) {
                    LogUtils.e(TAG, "ClassNotFoundException : ", e);
                    callbackId = null;
                }
                break;

            case "gamania":
                callbackId = InternalCallbackHelper.CallbackId.MODULE_BEANFUN_AUTH;
                break;

            default:
                callbackId = null;
        }

        Object ncCallback = null;
        if (callbackId != null) {
            ncCallback = InternalCallbackHelper.get().getCallback(callbackId);
        }
        return (ncCallback != null);
    }

    /**
     * Sends an error response down one of three ways: replay with a newer session, session
     * refresh, or callback, with a logout for session errors. The callback is not called when the
     * request is parked or replayed, because the replayed request reports through its own
     * listener. Expects response.getError() to be non-null.
     */
    protected void checkSessionError(final HttpResponse response, final CheckSessionCallback callback, MetaData metaData) {
        JSONObject error = response.getError();
        final int errorCode = error.optInt("error");

        // For these two codes, a request sent with an old session is not failed. It is parked if a
        // refresh is running, or resent at once when the stored session has already changed since
        // it was sent.
        if (errorCode == 3325 || errorCode == 3102) {
            final NcHttpRequest request = (NcHttpRequest) response.getRequest();
            if (parkIfRefreshing(request)) {
                return;

            } else {
                final String currentSession = NcPreference.getSession();
                if (!TextUtils.isEmpty(currentSession) && !TextUtils.equals(request.getSession(), currentSession)) {
                    request.setRefreshed(currentSession);
                    request.execute(metaData);
                    return;
                }
            }
        }

        // A request that has not been through a refresh gets one; one that already carries a
        // refreshed session and still fails ends the login.
        if (errorCode == 3325) {
            if (!response.getRequest().isRefreshed()) {
                refreshSession((NcHttpRequest)response.getRequest(), callback, metaData);
            } else {
                // 세션 갱신 실패시 에러 처리
                LogUtils.e(TAG, "Session error : " + errorCode);
                logoutInternal();

                if (callback != null) {
                    callback.onCompleted(response);
                }
            }
        } else if (NcError.isInvalidSession(errorCode)) {
            // 세션 관련 에러
            LogUtils.e(TAG, "Session error : " + errorCode);
            logoutInternal();

            if (callback != null) {
                callback.onCompleted(response);
            }
        } else {
            // 그외의 에러
            if (callback != null) {
                callback.onCompleted(response);
            }
        }
    }

    /**
     * 저장된 계정 개수 확인
     *
     * @return 계정 숫자
     */
    protected int getUserListSize() {
        int userListSize = 0;
        ArrayList<JSONObject> userList = NcPreference.getUserList();
        if (userList != null) {
            userListSize = userList.size();
        }
        return userListSize;
    }

    /**
     * 서버에서 내려온 에러 중 세션 만료에 해당하는 에러인지 여부 확인
     *
     * @param errorCode 에러 코드
     * @return 세션만료 에러인지 여부
     */
    protected boolean isSessionError(int errorCode) {
        // Codes 3102 and 3325 are also the two that checkSessionError handles by parking,
        // replaying or refreshing.
        switch (errorCode) {
            case 3018:
            case 3100:
            case 3101:
            case 3102:
            case 3325:
                return true;
            default:
                return false;
        }
    }

    /**
     * Stores the ids, session and provider code before notifyLogin, so listeners already see the
     * new login; a null profile changes nothing. Missing fields are stored as empty strings by
     * optString.
     */
    protected void loginInternal(NcJSONObject accountProfile) {
        if (accountProfile != null) {
            String userId = accountProfile.optString("user_id");
            String gameAccountId = accountProfile.optString("game_account_id");
            String session = accountProfile.optString("session");
            String sessionSecret = accountProfile.optString("session_secret");

            NcPreference.putUserId(userId);
            NcPreference.putGameAccountId(gameAccountId);
            updateSession(session, sessionSecret);
            updateAuthProviderCode(accountProfile.optJSONObject("external_account"));

            notifyLogin();
        }
    }

    /**
     * Clears session, ids, pending payment ids, push token and messages, and cookies, then tells
     * listeners. It leaves the stored account list alone, so saved accounts survive logout.
     */
    protected void logoutInternal() {
        NcPreference.removeSession();
        NcPreference.removeSessionSecret();
        NcPreference.removeUserId();
        NcPreference.removeGameAccountId();
        NcPreference.removeAllIncompletedPaymentIds();
        NcPreference.removeFcmDeviceToken();
        NcPreference.removeFcmMessages();

        Utils.removeAllCookies();

        notifyLogout();
    }

    /**
     * Logs out and then reports INVALID_SESSION for the given domain to the callback, if there is
     * one.
     */
    protected void logoutInternalWithCallback(int apiDomain, NcCallback callback) {
        LogUtils.d(TAG, "logoutInternalWithCallback[domain=%s]", apiDomain);
        logoutInternal();

        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(apiDomain, NcError.Error.INVALID_SESSION));
        }
    }

    /**
     * The flag and queue are checked and changed under the class lock shared with
     * executePendingRequest, so checking and setting the flag is atomic with respect to the queue.
     */
    protected synchronized void refreshSession(final NcHttpRequest requestTrigger, final CheckSessionCallback checkSessionCallback, final MetaData metaData) {
        // A refresh that is already running absorbs this request.
        if (parkIfRefreshing(requestTrigger)) {
            return;
        }

        // If the stored session differs from the one the trigger was sent with, another refresh
        // finished in the meantime. The trigger is then resent with the stored session and no new
        // refresh starts.
        final String session = NcPreference.getSession();
        final String sessionSecret = NcPreference.getSessionSecret();
        if (requestTrigger != null && !TextUtils.equals(session, requestTrigger.getSession())) {
            requestTrigger.setRefreshed(session);
            requestTrigger.execute(metaData);
            return;
        }
        // Between the checks above and here another caller may have started a refresh; the
        // compare-and-set decides, and a loser is parked.
        if (!startRefreshOrPark(requestTrigger)) {
            return;
        }

        // The refresh is sent with the old session and secret read above.
        AuthRequest.refreshSession(session, sessionSecret, new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                // On success the new values replace the current login in preferences and in the
                // stored account list. The trigger is resent first, and then the parked requests
                // follow.
                final NcJSONObject data = response.getData();
                final String newUserId = data.optString("user_id");
                final String newGameAccountId = data.optString("game_account_id");
                final String newSession = data.optString("session");
                final String newSessionSecret = data.optString("session_secret");

                NcPreference.putUserId(newUserId);
                NcPreference.putGameAccountId(newGameAccountId);
                updateSession(newSession, newSessionSecret);
                updateAuthProviderCode(data.optJSONObject("external_account"));

                // Changes the stored list only when this user already has an entry in it.
                updateSessionForUserList(newUserId, newSession, newSessionSecret);

                if (requestTrigger != null) {
                    requestTrigger.setRefreshed(newSession);
                    requestTrigger.execute(metaData);
                }
                executePendingRequest(response, metaData);
            }

            @Override
            public void onError(HttpResponse response) {
                // On failure the trigger itself is neither resent nor failed; the caller hears
                // through checkSessionCallback, and parked requests each receive the refresh
                // error.
                if (checkSessionCallback != null) {
                    checkSessionCallback.onCompleted(response);
                }
                executePendingRequest(response, metaData);
            }
        }).execute(metaData);
    }

    /**
     * Refresh without a failure callback.
     */
    protected void refreshSession(final NcHttpRequest requestTrigger, final MetaData metaData) {
        refreshSession(requestTrigger, null, metaData);
    }

    /**
     * 사용자 정보 저장
     *
     * @param profile account profile
     */
    protected void saveUser(NcJSONObject profile) {

        if (profile == null) return;

        // A failing put leaves a partly filled entry that is still saved; only a failing
        // constructor leaves userInfo null and stops the save.
        NcJSONObject userInfo = null;
        try {
            userInfo = new NcJSONObject();
            userInfo.put("user_id", profile.optString("user_id"));
            userInfo.put("game_account_id", profile.optString("game_account_id"));
            userInfo.put("user_name", profile.optString("user_name"));
            userInfo.put("login_name", profile.optString("login_name"));
            userInfo.put("session", profile.optString("session"));
            userInfo.put("session_secret", profile.optString("session_secret"));
            userInfo.put("auth_provider_code", getAuthProvider(profile.optJSONObject("external_account")));
        } catch (Exception e) {
            LogUtils.e(TAG, "saveUser JSON Exception");
        }

        if (userInfo == null) return;

        //이미 저장된 사용자가 있는지 확인
        ArrayList<JSONObject> userList = NcPreference.getUserList();
        // Both dates start as now; for an existing user the stored registered_date then replaces
        // this one.
        long currentTime = System.currentTimeMillis();
        userInfo.put("last_logon_date", currentTime);
        userInfo.put("registered_date", currentTime);
        // A new user goes to the front at index 0. An existing user is removed and reinserted at
        // its old index, keeping its registered_date and memo; updating c in [a,b,c,d] leaves it
        // at index 2.
        int updateIndex = 0;
        for (int i = 0; i < userList.size(); i++) {
            JSONObject user = userList.get(i);
            final String userIdFromList = user.optString("user_id");
            if (userIdFromList != null && TextUtils.equals(userInfo.optString("user_id"), userIdFromList)) {
                //기존 사용자면 가입일과 메모를 유지하고 같은 위치에 갱신
                String registeredDate = user.optString("registered_date");
                String memo = user.optString("memo");
                userList.remove(i);
                userInfo.put("registered_date", registeredDate);
                userInfo.put("memo", memo);
                updateIndex = i;
                break;
            }
        }

        //사용자 정보 추가
        userList.add(updateIndex, userInfo);

        // Keeps the first guest in list order and removes at most one later guest per call; with a
        // new guest at index 0, an older stored guest is the one dropped.
        int guestAddCnt = 0;
        for (int i = 0; i < userList.size(); i++) {
            JSONObject tmpInfo = userList.get(i);
            if (TextUtils.equals(tmpInfo.optString("auth_provider_code"), "guest")) {
                guestAddCnt++;
                if (guestAddCnt > 1) {
                    userList.remove(i);
                    break;
                }
            }
        }

        // Written before the size check, so getUserListSize reads the saved list, including the
        // new entry.
        NcPreference.putUserList(userList);

        // At most one entry is removed per save, the one getLastUserId finds with the oldest
        // last_logon_date. With 11 entries after saving, one goes and 10 remain.
        if (getUserListSize() > USER_LIST_MAX_COUNT) {
            String userId = getLastUserId();
            NcPreference.removeUser(userId);
        }
    }

    protected void sendInitializeError(int domain, NcError.Error errorCode, NcCallback callback) {
        if (callback != null) {
            callback.onCompleted(NcResultBuilder.buildError(domain, errorCode));
        }
    }

    /**
     * Copies code, message and extras from the result's error into a new error for the given
     * domain. The callback is used without a null check, so it must be non-null.
     */
    protected void setCallbackBuildError(int domain, NcResult result, NcCallback callback) {
        callback.onCompleted(NcResultBuilder.buildError(domain,
                                 result.getError().optInt("error"),
                                 result.getError().optString("message"),
                                 result.getError().optJSONObject("extras")
        ));
    }

    /**
     * errorArgs[1] must be an Integer error code, and an optional errorArgs[2] a String message;
     * errorArgs[0] is not read, so at least two arguments are needed. A null or empty message
     * builds the error without one, so {x, 5} and {x, 5, ""} both take the first branch.
     */
    protected void setErrorCallback(NcCallback callback, MetaData metaData, Object... errorArgs) {
        if (callback != null) {
            final String message;
            final int errorCode;
            if (errorArgs.length >= 3) {
                message = (String) errorArgs[2];
            } else {
                message = null;
            }
            errorCode = (Integer) errorArgs[1];

            if (TextUtils.isEmpty(message)) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode)));

            } else {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.getError(errorCode), message));
            }
        }
    }

    /**
     * Null or empty codes are stored as the Plaync code, matching the fallback in getAuthProvider.
     */
    protected void updateAuthProviderCode(String authProviderCode) {
        if (authProviderCode == null || authProviderCode.equals("")) {
            authProviderCode = NcAuthProvider.Plaync.getCode();
        }
        NcPreference.putAuthProviderCode(authProviderCode);
    }

    protected void updateAuthProviderCode(JSONObject externalAccount) {
        String code = null;
        if (externalAccount != null) {
            code = externalAccount.optString("auth_provider_code");
        }
        updateAuthProviderCode(code);
    }

    protected void updateGameAccountId(String gameAccountId) {
        NcPreference.putGameAccountId(gameAccountId);
    }

    /**
     * Does nothing when userId has no stored entry. Otherwise it builds a copy with the new
     * session, secret and a fresh last_logon_date and puts it at the same index, so list order is
     * kept. JSON failures are logged and leave the stored list unchanged.
     */
    protected void updateSessionForUserList(String userId, String session, String sessionSecret) {

        JSONObject user = NcPreference.getUser(userId);
        if (user == null) {
            return;
        }

        try {
            NcJSONObject userInfo = new NcJSONObject(user);
            userInfo.put("session", session);
            userInfo.put("session_secret", sessionSecret);
            userInfo.put("last_logon_date", System.currentTimeMillis());

            ArrayList<JSONObject> userList = NcPreference.getUserList();
            for (int i = 0; i < userList.size(); i++) {
                user = userList.get(i);
                if (TextUtils.equals(userId, user.optString("user_id"))) {
                    userList.remove(i);
                    userList.add(i, userInfo);
                    break;
                }
            }

            NcPreference.putUserList(userList);
        } catch (Exception e) {
            LogUtils.e(TAG, "updateSession JSON Exception");
        }
    }

    /**
     * Success passes the data through; errors go through checkSessionError first.
     */
    protected BaseHttpRequest.Listener passThrough(final NcCallback callback, final MetaData meta) {
        return new BaseHttpRequest.Listener() {
            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                }
            }

            @Override
            public void onError(HttpResponse response) {
                // The error reaches callback only if checkSessionError neither parks nor resends
                // the request; the result carries the domain from meta.
                checkSessionError(response, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), errorResponse));
                        }
                    }
                }, meta);
            }
        };
    }
}
