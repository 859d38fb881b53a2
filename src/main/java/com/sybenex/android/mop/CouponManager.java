/*
 * Wraps the coupon endpoints for redeeming one coupon and for listing the user's redeemed coupons.
 * Each call first checks for a stored session, and without one it goes through
 * logoutInternalWithCallback instead of the network. Otherwise it builds an NcHttpRequest carrying
 * a session token from makeNcAccessToken. Results reach the callback as NcResult success data.
 * Failures reach it as an error for the MetaData's API domain, after checkSessionError has seen
 * the failed response.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

class CouponManager extends BaseManager {

    private static final String TAG = CouponManager.class.getSimpleName();
    private static CouponManager mInstance;

    private CouponManager() {
    }

    static CouponManager get() {
        if (mInstance == null) {
            synchronized (CouponManager.class) {
                if (mInstance == null) {
                    mInstance =  new CouponManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * meta must be non-null, since its API domain is read on the no-session and error paths.
     */
    void consumeCoupon(final String coupon_id, final Short gameserver_id, final String char_key,
                              final String char_name, final NcCallback callback, final MetaData meta) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else {
            NcJSONObject param = new NcJSONObject();
            // Optional fields are left out of the body when null or empty, so only the given ones
            // reach the server.
            if (gameserver_id != null) {
                param.put("game_server_id", gameserver_id);
            }
            if (!TextUtils.isEmpty(char_key)) {
                param.put("char_key", char_key);
            }
            if (!TextUtils.isEmpty(char_name)) {
                param.put("char_name", char_name);
            }
            // The coupon id goes through Utils.UrlEncode before it is placed in the path segment.
            String url = String.format("/mobile_coupon/v1.0/coupon/%s/redeem", Utils.UrlEncode(coupon_id));
            // 1: POST
            NcHttpRequest request = new NcHttpRequest(
                    1, url, param, makeNcAccessToken(), new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    // A null callback is allowed; the response is then ignored.
                    if (callback != null) {
                        NcResult result = NcResultBuilder.buildSuccess(data);
                        callback.onCompleted(result);
                    }
                }

                @Override
                public void onError(final HttpResponse response) {
                    // The error result is built from the response that checkSessionError hands
                    // back, not from the original one.
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse errorResponse) {
                            if (callback != null) {
                                NcResult result = NcResultBuilder.buildError(meta.getApiDomain(), errorResponse);
                                callback.onCompleted(result);
                            }
                        }
                    }, meta);
                }
            });
            request.execute(meta);
        }
    }

    void getConsumedCoupons(final int offset, final int limit, final NcCallback callback, final MetaData meta) {
        if (TextUtils.isEmpty(NcPreference.getSession())) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        } else {
            // offset fills page_index and limit fills page_size; e.g. offset 2 and limit 20 give
            // "/mobile_coupon/v1.0/user_coupons?page_index=2&page_size=20".
            String url = String.format("/mobile_coupon/v1.0/user_coupons?page_index=%s&page_size=%s", offset, limit);
            // 0: GET
            NcHttpRequest request = new NcHttpRequest(
                    0, url, null, makeNcAccessToken(), new BaseHttpRequest.Listener() {
                @Override
                public void onResponse(HttpResponse response) {
                    NcJSONObject data = response.getData();
                    if (callback != null) {
                        NcResult result = NcResultBuilder.buildSuccess(data);
                        callback.onCompleted(result);
                    }
                }

                @Override
                public void onError(final HttpResponse response) {
                    checkSessionError(response, new CheckSessionCallback() {
                        @Override
                        public void onCompleted(HttpResponse errorResponse) {
                            // As on success, a null callback means the error is dropped after the
                            // session check.
                            if (callback != null) {
                                NcResult result = NcResultBuilder.buildError(meta.getApiDomain(), errorResponse);
                                callback.onCompleted(result);
                            }
                        }
                    }, meta);
                }
            });
            request.execute(meta);
        }
    }

    /**
     * Returns a SESSION-type token built from the stored session, or null when no session is
     * stored.
     */
    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        NcAccessToken.Type type = NcAccessToken.Type.SESSION;

        if (TextUtils.isEmpty(session)) {
            return null;
        } else {
            return new NcAccessToken(type, session);
        }
    }
}
