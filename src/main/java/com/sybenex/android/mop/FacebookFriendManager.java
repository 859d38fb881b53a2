/*
 * Fetches Facebook friends who play the game and opens Facebook's game-request dialog to invite
 * friends, for the signed-in game account. Each entry method first needs a stored session; if
 * there is none, it hands off to logoutInternalWithCallback. Otherwise it packs its arguments into
 * a FriendRequestInfo and runs a chain: FacebookAuthManager's access-token operator, then
 * checkFacebookAccessToken, then the operator stored in lastOperator. The friends operator sends a
 * GET to the game server and reshapes the reply. The invitation operator registers a result
 * callback and then opens the dialog through FacebookBridge. The constructor registers a
 * dispatcher, so method ids 10101 and 10102 reach the entry methods.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.Operator;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class FacebookFriendManager extends BaseManager {
    /**
     * Created lazily by get(), which is the only way to build the manager because the constructor
     * is private.
     */
    private static FacebookFriendManager mInstance = null;
    private static final String TAG = FacebookFriendManager.class.getSimpleName();

    private FacebookFriendManager() {
        // Instance field initializers run before the constructor body, so internalCallback and the
        // operators are already set when this registers. Dispatch by method id works only after
        // get() has been called once.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_FRIEND, internalCallback);
    }

    /**
     * Double-checked locking: the first caller builds the instance under the class lock, and later
     * calls return it without locking.
     */
    public static FacebookFriendManager get() {
        if (mInstance == null) {
            synchronized (FacebookFriendManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookFriendManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Carries one request through the operator chain. It inherits meta, activity, authProvider,
     * callback, userId and accessToken, and the token operator fills accessToken. Only
     * getFacebookFriends reads pageIndex and pageSize, and only the invitation operator reads
     * filter.
     */
    public class FriendRequestInfo extends FacebookAuthManager.CheckAssociatedAccountInfo {
        public int pageIndex;
        public int pageSize;
        public String filter;
        /**
         * The operator that checkFacebookAccessToken forwards to once a token is present.
         */
        public Operator lastOperator;
    }

    /**
     * Paged friend lookup for the current game account; no Facebook user id is needed because the
     * server path uses the stored game account id.
     */
    void getFacebookFriends(Activity activity, int pageIndex, int pageSize, final NcCallback callback, MetaData meta) {
        String sessionKey = NcPreference.getSession();
        if (TextUtils.isEmpty(sessionKey)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else {
            FriendRequestInfo friendRequestInfo = new FriendRequestInfo();
            friendRequestInfo.meta = meta;
            friendRequestInfo.activity = activity;
            friendRequestInfo.authProvider = NcAuthProvider.Facebook;
            friendRequestInfo.callback = callback;
            friendRequestInfo.pageIndex = pageIndex;
            friendRequestInfo.pageSize = pageSize;
            friendRequestInfo.lastOperator = getFacebookFriends;

            // Rewires the shared token operator so that its successors are the token check and
            // then the friends operator. perform then starts it with this request's info.
            FacebookAuthManager.get().getFacebookAccessToken
                    .setNext(checkFacebookAccessToken)
                    .setNext(getFacebookFriends);
            FacebookAuthManager.get().getFacebookAccessToken.perform(friendRequestInfo);
        }
    }

    /**
     * Rejects an empty userId with INVALID_PARAMETER before any network or token work. Otherwise
     * it runs the same chain as the paged overload.
     */
    @Deprecated
    void getFacebookFriends(Activity activity, String userId, int pageIndex, int pageSize, final NcCallback callback, MetaData meta) {
        String sessionKey = NcPreference.getSession();
        if (TextUtils.isEmpty(sessionKey)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else if (TextUtils.isEmpty(userId)) {
            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.INVALID_PARAMETER, "facebookUserId cannot be null or empty"));
        } else {
            FriendRequestInfo friendRequestInfo = new FriendRequestInfo();
            friendRequestInfo.userId = userId;
            friendRequestInfo.meta = meta;
            friendRequestInfo.activity = activity;
            friendRequestInfo.authProvider = NcAuthProvider.Facebook;
            friendRequestInfo.callback = callback;
            friendRequestInfo.pageIndex = pageIndex;
            friendRequestInfo.pageSize = pageSize;
            friendRequestInfo.lastOperator = getFacebookFriends;

            FacebookAuthManager.get().getFacebookAccessToken
                    .setNext(checkFacebookAccessToken)
                    .setNext(getFacebookFriends);
            FacebookAuthManager.get().getFacebookAccessToken.perform(friendRequestInfo);
        }
    }

    /**
     * Takes no paging values; the filter is passed unchanged to FacebookBridge.gameRequests when
     * the dialog opens.
     */
    void showFacebookFriendsForInvitation(Activity activity, String filter, final NcCallback callback, MetaData meta) {
        String sessionKey = NcPreference.getSession();
        if (TextUtils.isEmpty(sessionKey)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else {
            FriendRequestInfo friendRequestInfo = new FriendRequestInfo();
            friendRequestInfo.meta = meta;
            friendRequestInfo.activity = activity;
            friendRequestInfo.authProvider = NcAuthProvider.Facebook;
            friendRequestInfo.callback = callback;
            friendRequestInfo.filter = filter;
            friendRequestInfo.lastOperator = showFacebookFriendsForInvitation;

            FacebookAuthManager.get().getFacebookAccessToken
                    .setNext(checkFacebookAccessToken)
                    .setNext(showFacebookFriendsForInvitation);
            FacebookAuthManager.get().getFacebookAccessToken.perform(friendRequestInfo);
        }
    }

    /**
     * Gate between the token fetch and the real work. params[0] must be the FriendRequestInfo, or
     * the cast fails. An empty token ends the flow with an INVALID_SESSION error to the caller.
     */
    final Operator checkFacebookAccessToken = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(checkFacebookAccessToken)");
            FriendRequestInfo friendRequestInfo = (FriendRequestInfo)params[0];
            if (TextUtils.isEmpty(friendRequestInfo.accessToken) && friendRequestInfo.callback != null) {
                friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.meta.getApiDomain(), NcError.Error.INVALID_SESSION, "facebook_access_token is null."));
            } else {
                friendRequestInfo.lastOperator.perform(friendRequestInfo);
            }
        }
    };

    final Operator getFacebookFriends = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(getFacebookFriends)");
            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo)params[0];
            // Example: game account id A1, page index 2 and page size 20 give
            // /friends/v1.0/A1/<provider code>/friends?app_id=<app id>&page_index=2&page_size=20.
            final String path = String.format("/friends/v1.0/%s/%s/friends?app_id=%s&page_index=%d&page_size=%d", NcPreference.getGameAccountId(), friendRequestInfo.authProvider.getCode(), NcPlatformSdk.getAppIdInternal(), friendRequestInfo.pageIndex, friendRequestInfo.pageSize);
            String session = NcPreference.getSession();
            // The game session authenticates the call to the game server, while the Facebook token
            // travels in the query string.
            NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, session);
            NcJSONObject requestData = new NcJSONObject();
            // Appends the Facebook token as a further query parameter, giving
            // ...&page_size=20&access_token=<token>.
            String finalPath = String.format("%s&access_token=%s", path, friendRequestInfo.accessToken);
            // method 0: GET
            new NcHttpRequest(0, finalPath, requestData, accessToken, new BaseHttpRequest.Listener() {

                @Override
                public void onError(HttpResponse errorResponse) {
                    // Errors first pass through checkSessionError; the Facebook-specific handling
                    // runs in its completion callback.
                    checkSessionError(errorResponse, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse errorResponse) {
                            // optInt returns 0 when the error payload has no "error" key, so a
                            // missing code never triggers the Facebook logout.
                            int errorCodeOfFacebook = errorResponse.getError().optInt("error");
                            // these error codes also end the Facebook login
                            if (errorCodeOfFacebook == 4070 || errorCodeOfFacebook == 4071) {
                                FacebookBridge.get().logout();
                            }
                            if (friendRequestInfo.callback != null) {
                                friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.meta.getApiDomain(), errorResponse));
                            }
                        }
                    }, friendRequestInfo.meta);
                }

                @Override
                public void onResponse(HttpResponse successResponse) {
                    // Builds {"total_count": n, "game_friends": [...]}, keeping only
                    // game_account_id, external_friend_image_uri and external_friend_user_alias
                    // from each friend.
                    NcJSONObject data = successResponse.getData();
                    NcJSONObject resultJSONObject = new NcJSONObject();
                    JSONArray gameFriends = new JSONArray();
                    JSONArray gameFriendsInfo = data.optJSONArray("game_friends");
                    try {
                        int totalCount = data.optInt("total_count");
                        resultJSONObject.put("total_count", totalCount);
                        // When total_count is 0 or game_friends is missing, the reply still
                        // carries an empty game_friends array. The loop follows the array length,
                        // not total_count. For example, total_count 3 with two entries yields two
                        // friends.
                        if (totalCount > 0 && gameFriendsInfo != null) {
                            for (int index = 0; index < gameFriendsInfo.length(); index++) {
                                JSONObject eachFriendJSONObject = gameFriendsInfo.optJSONObject(index);
                                JSONObject friendJSONObject = new JSONObject();
                                friendJSONObject.put("game_account_id", eachFriendJSONObject.optString("game_account_id"));
                                friendJSONObject.put("external_friend_image_uri", eachFriendJSONObject.optString("external_friend_image_uri"));
                                friendJSONObject.put("external_friend_user_alias", eachFriendJSONObject.optString("external_friend_user_alias"));
                                gameFriends.put(friendJSONObject);
                            }
                        }
                        resultJSONObject.put("game_friends", gameFriends);
                    } catch (Exception e) {
                        LogUtils.e(TAG, "JSONException : ", e);
                    }
                    if (friendRequestInfo.callback != null) {
                        friendRequestInfo.callback.onCompleted(NcResultBuilder.buildSuccess(resultJSONObject));
                    }
                }
            }).execute(friendRequestInfo.meta);
        }
    };

    /**
     * Opens Facebook's game-request dialog; the outcome reaches the caller through the callback
     * registered here, not through a return value.
     */
    final Operator showFacebookFriendsForInvitation = new Operator() {
        @Override
        public void perform(Object... params) {
            LogUtils.d(TAG, "Operator(showFacebookFriendsForInvitation)");
            final FriendRequestInfo friendRequestInfo = (FriendRequestInfo)params[0];

            // Registered before the dialog opens, so the bridge's result has a listener when it
            // arrives.
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS, new InternalCallback() {
                @Override
                public Object callback(Object... params) {
                    // Fires the FINISH notification before the result is reported to the caller.
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS_FINISH);

                    // Expected layout: params[0] is the success flag. On failure, params[1] is an
                    // int error code and params[2] an optional message. On success, params[1] is
                    // the request id and params[2] the list of recipient ids.
                    boolean success = (boolean)params[0];
                    if (!success) {
                        // error
                        if (friendRequestInfo.callback != null) {
                            int errorCode = (int)params[1];
                            String errorMsg = null;
                            if (params.length >= 3) {
                                errorMsg = (String)params[2];
                            }
                            // A null or empty message produces an error built from the code alone.
                            if (TextUtils.isEmpty(errorMsg)) {
                                friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.meta.getApiDomain(), NcError.Error.getError(errorCode)));
                            } else {
                                friendRequestInfo.callback.onCompleted(NcResultBuilder.buildError(friendRequestInfo.meta.getApiDomain(), NcError.Error.getError(errorCode), errorMsg));
                            }
                        }

                        nextOperator = null;
                    } else {
                        // success
                        if (friendRequestInfo.callback != null) {
                            String request = (String)params[1];
                            List<String> to = (List<String>)params[2];
                            NcJSONObject responseData = new NcJSONObject();
                            responseData.put("request_id", request);
                            // Recipients are copied into a JSON array under "to", beside
                            // "request_id".
                            responseData.put("to", new JSONArray(to));
                            friendRequestInfo.callback.onCompleted(NcResultBuilder.buildSuccess(responseData));
                        }
                    }
                    return null;
                }
            });
            FacebookBridge.get().gameRequests(friendRequestInfo.activity, friendRequestInfo.filter);
        }
    };

    // dispatches module calls by method id
    private InternalCallback internalCallback = new InternalCallback() {
        @Override
        public Object callback(Object... params) {
            // params[0] is the method id, and the remaining positions depend on it. Id 10101 takes
            // activity, userId, pageIndex, pageSize, callback and meta, and goes to the userId
            // overload. Id 10102 takes activity, filter, callback and meta. Other ids do nothing,
            // and the dispatcher always returns null.
            Integer methodId = (Integer) params[0];
            switch (methodId) {
                case 10101: {
                    Activity activity = (Activity)params[1];
                    String userId = (String)params[2];
                    int pageIndex = (int)params[3];
                    int pageSize = (int)params[4];
                    NcCallback callback = (NcCallback)params[5];
                    MetaData meta = (MetaData)params[6];
                    getFacebookFriends(activity, userId, pageIndex, pageSize, callback, meta);
                }
                break;
                case 10102: {
                    Activity activity = (Activity)params[1];
                    String filter = (String)params[2];
                    NcCallback callback = (NcCallback)params[3];
                    MetaData meta = (MetaData)params[4];
                    showFacebookFriendsForInvitation(activity, filter, callback, meta);
                }
                break;
            }
            return null;
        }
    };
}
