/*
 * Sends daily-stamp requests for reading dashboards, reading policy info and claiming rewards.
 * Each method reads the stored session and an account id, which NcEnvironment picks as either the
 * user id or the game account id. When either value is empty, the method falls back to
 * logoutInternalWithCallback. Otherwise it builds a JSON body, passes it with the session to the
 * matching DailyStampRequest factory, and executes the request with the MetaData. Success delivers
 * the response data through NcResultBuilder. Failures are logged, passed through
 * checkSessionError, and reported as errors for the MetaData's API domain.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.DailyStampRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

class DailyStampManager extends BaseManager {
    private static final String TAG = DailyStampManager.class.getSimpleName();
    private static DailyStampManager mInstance;

    private DailyStampManager() {
    }

    static DailyStampManager get() {

        if (mInstance == null) {
            synchronized (DailyStampManager.class) {
                if (mInstance == null) {
                    mInstance =  new DailyStampManager();
                }
            }
        }

        return mInstance;
    }

    /**
     *
     * @param targetDashboards : dashboard id list
     */
    void getMyDashboards(List<Integer> targetDashboards, Map<String, Object> extraParams, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();
        final String accountId;

        // The account id only gates the call; it is never added to the request body.
        if (NcEnvironment.get().isBasedOnUserId()) {
            accountId = UserManager.get().getUserId();
        } else {
            accountId = UserManager.get().getGameAccountId();
        }

        // Both values must be non-empty, and meta must be non-null because its API domain is read
        // on this path.
        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(accountId)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else {
            NcJSONObject ncJSONObject = new NcJSONObject();

            // A null list leaves "daily_dash_id_list" out entirely, while an empty list sends an
            // empty array.
            if(targetDashboards != null) {
                JSONArray array = new JSONArray();
                for(Integer i : targetDashboards) {
                    // Each entry is unboxed, so a null entry throws NullPointerException before
                    // any request is built.
                    array.put(i.intValue());
                }
                ncJSONObject.put("daily_dash_id_list", array);
            }

            // Extra parameters are copied into the body after the id list, with one put per key.
            if(extraParams != null) {
                for(String key : extraParams.keySet()) {
                    ncJSONObject.put(key, extraParams.get(key));
                }
            }

            LogUtils.d(TAG, "getMyDashboards params=%s", ncJSONObject);

            DailyStampRequest.getMyDashboards(ncJSONObject, session, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    // With a null callback the response data is ignored.
                    if (callback != null) {
                        NcResult result = NcResultBuilder.buildSuccess(data);
                        callback.onCompleted(result);
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    LogUtils.d(TAG, "error %s", response);
                    // The response passed in by checkSessionError shadows the outer one and is
                    // what the error result is built from.
                    checkSessionError(response, new BaseManager.CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            if (callback != null) {
                                NcResult result = NcResultBuilder.buildError(meta.getApiDomain(), response);
                                callback.onCompleted(result);
                            }
                        }
                    }, meta);
                }
            }).execute(meta);
        }
    }

    /**
     *
     * @param targetDashboards : dashboard id list
     */
    void getPolicyInfo(boolean isCompact, List<Integer> targetDashboards, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();
        final String accountId;

        if (NcEnvironment.get().isBasedOnUserId()) {
            accountId = UserManager.get().getUserId();
        } else {
            accountId = UserManager.get().getGameAccountId();
        }

        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(accountId)) {
            // Same gate as getMyDashboards: a missing session or account id means no request is
            // sent.
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else {
            NcJSONObject ncJSONObject = new NcJSONObject();
            // is_compact is always sent, unlike the optional dashboard list below.
            ncJSONObject.put("is_compact", isCompact);

            if(targetDashboards != null) {
                JSONArray array = new JSONArray();
                for(Integer i : targetDashboards) {
                    array.put(i.intValue());
                }
                ncJSONObject.put("daily_dash_id_list", array);
            }

            LogUtils.d(TAG, "getPolicyInfo params=%s", ncJSONObject);

            // The body and the raw session string go to the policy-info factory, and execute(meta)
            // starts the call.
            DailyStampRequest.getPolicyInfo(ncJSONObject, session, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    if (callback != null) {
                        NcResult result = NcResultBuilder.buildSuccess(data);
                        callback.onCompleted(result);
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    LogUtils.d(TAG, "error %s", response);
                    checkSessionError(response, new BaseManager.CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            if (callback != null) {
                                NcResult result = NcResultBuilder.buildError(meta.getApiDomain(), response);
                                callback.onCompleted(result);
                            }
                        }
                    }, meta);
                }
            }).execute(meta);
        }
    }

    /**
     * userNonProvidingRewards must be non-null because it is iterated without a check; an empty
     * list sends an empty "user_non_providing_reward_list".
     */
    void takeRewards(List<Object> userNonProvidingRewards, Map<String, Object> extraParams, final NcCallback callback, final MetaData meta) {
        String session = NcPreference.getSession();
        final String accountId;

        if (NcEnvironment.get().isBasedOnUserId()) {
            accountId = UserManager.get().getUserId();
        } else {
            accountId = UserManager.get().getGameAccountId();
        }

        if (TextUtils.isEmpty(session) || TextUtils.isEmpty(accountId)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else {
            NcJSONObject ncJSONObject = new NcJSONObject();

            JSONArray array = new JSONArray();
            for(Object o : userNonProvidingRewards) {

                // Each element must be a Map, which is turned into a JSON object; e.g. for [map,
                // "x"] the string at index 1 stops the loop.
                if(o instanceof Map) {
                    array.put(new NcJSONObject((Map) o));
                } else {
                    // On the first non-Map element an INVALID_PARAMETER error goes to the callback
                    // and no request is sent, so callback must be non-null on this path.
                    NcResult error = NcResultBuilder.buildError(
                            meta.getApiDomain(),
                            NcError.Error.INVALID_PARAMETER,
                            "targetRewards should be Map.");
                    callback.onCompleted(error);
                    return;
                }
            }
            ncJSONObject.put("user_non_providing_reward_list", array);

            // Extras are added after the reward list, as in getMyDashboards.
            if(extraParams != null) {
                for(String key : extraParams.keySet()) {
                    ncJSONObject.put(key, extraParams.get(key));
                }
            }

            LogUtils.d(TAG, "takeRewards params=%s", ncJSONObject);

            DailyStampRequest.takeRewards(ncJSONObject, session, new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    if (callback != null) {
                        NcResult result = NcResultBuilder.buildSuccess(data);
                        callback.onCompleted(result);
                    }
                }

                @Override
                public void onError(HttpResponse response) {
                    LogUtils.d(TAG, "error %s", response);
                    checkSessionError(response, new BaseManager.CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse response) {
                            if (callback != null) {
                                NcResult result = NcResultBuilder.buildError(meta.getApiDomain(), response);
                                callback.onCompleted(result);
                            }
                        }
                    }, meta);
                }
            }).execute(meta);
        }
    }


}
