/*
 * Fetches one page of the current game account's friends with an HTTP GET and reshapes the reply
 * for the caller. With no stored session, it logs out through the callback and sends nothing.
 * Errors pass through checkSessionError before the callback gets an error result. Successes become
 * a success result holding total_count and a game_friends array of four string fields per friend.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FriendManager extends BaseManager {
    private static final String TAG = FriendManager.class.getSimpleName();
    private static FriendManager mInstance = null;

    private FriendManager() {

    }

    /**
     * Lazily creates the one instance, checking null again under the class lock.
     */
    public static FriendManager get() {
        if (mInstance == null) {
            synchronized (FriendManager.class) {
                if (mInstance == null) {
                    mInstance = new FriendManager();
                }
            }
        }

        return mInstance;
    }

    void getPlayncFriends(final int pageIndex, final int pageSize, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();
        if (TextUtils.isEmpty(session)) {
            // An empty or null session cannot authenticate the request, so the caller gets the
            // logout path instead.
            logoutInternalWithCallback(meta.getApiDomain(), callback);
            return;
        }

        // The path embeds the stored game account id; the query carries app id, page index and
        // page size, as in page_index=0&page_size=20.
        String strUri = String.format("/friends/v1.0/%s/friends?app_id=%s&page_index=%d&page_size=%d", NcPreference.getGameAccountId(), NcPlatformSdk.getAppIdInternal(), pageIndex, pageSize);

        NcAccessToken token = new NcAccessToken(NcAccessToken.Type.SESSION, session);

        NcJSONObject jsonRequest = new NcJSONObject();

        // method 0: GET
        NcHttpRequest ncHttpRequest = new NcHttpRequest(0, strUri, jsonRequest, token, new BaseHttpRequest.Listener() {
            @Override
            public void onError(HttpResponse errorResponse) {
                // The error response goes through the session check first, and the caller's
                // callback runs in the completion handler it receives.
                checkSessionError(errorResponse, new CheckSessionCallback() {
                    @Override
                    public void onCompleted(HttpResponse errorResponse) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), errorResponse));
                        }
                    }
                }, meta);
            }

            @Override
            public void onResponse(HttpResponse response) {
                if (callback != null) {
                    NcJSONObject responseJson = response.getData();

                    NcJSONObject resultData = new NcJSONObject();

                    JSONArray resultFriendList = new JSONArray();
                    try {
                        // A missing total_count reads as 0. Then the friend list is skipped and
                        // game_friends is sent as an empty array.
                        int intTotalCount = responseJson.optInt("total_count");
                        resultData.put("total_count", intTotalCount);

                        if (intTotalCount > 0) {
                            JSONArray friendList = responseJson.optJSONArray("game_friends");
                            // A missing game_friends array ends the loop at once. Each kept friend
                            // carries only these four fields, with absent values as "".
                            for (int i = 0; friendList != null && i < friendList.length(); i++) {
                                JSONObject friend = friendList.optJSONObject(i);

                                JSONObject resultFriend = new JSONObject();
                                resultFriend.put("game_account_id", friend.optString("game_account_id"));
                                resultFriend.put("privacy_relationship", friend.optString("privacy_relationship"));
                                resultFriend.put("friend_image_uri", friend.optString("friend_image_uri"));
                                resultFriend.put("friend_user_alias", friend.optString("friend_user_alias"));

                                resultFriendList.put(resultFriend);
                            }
                        }

                        resultData.put("game_friends", resultFriendList);
                    } catch (JSONException e) {
                        // On a JSON error, the exception is logged and a success result is still
                        // sent, holding whatever was put into resultData so far.
                        LogUtils.e(TAG, "JSONException : ", e);
                    }


                    callback.onCompleted(NcResultBuilder.buildSuccess(resultData));
                }
            }
        });

        ncHttpRequest.execute(meta);
    }
}
