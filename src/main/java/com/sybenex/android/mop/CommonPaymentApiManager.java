/*
 * Calls the payment server's HTTP API using the session stored in NcPreference. The limit, quota
 * and warehouse queries build JSON parameters, send them through PaymentRequest and report through
 * an NcCallback. The payment try, info and completion calls instead use NcHttpRequest with a token
 * from makeNcAccessToken and hand the raw HttpResponse to a BaseHttpRequest.Listener. Every error
 * response is first passed to checkSessionError with the call's MetaData, and only its completion
 * reaches the caller. A callback or listener may be null, in which case the result is dropped, but
 * meta is dereferenced whenever a callback-based call builds its error result.
 */
package com.sybenex.android.mop;

import android.net.Uri;
import android.text.TextUtils;

import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.HttpResponse;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.apigate.requests.PaymentRequest;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 결제 서버에 세션을 사용해서 api 요청하는 매니저
 */
public class CommonPaymentApiManager extends BaseManager {
    private static final String TAG = CommonPaymentApiManager.class.getSimpleName();
    /**
     * Lazily created sole instance, built on first use in get().
     */
    private static CommonPaymentApiManager mInstance;

    private CommonPaymentApiManager() {
        super();
    }

    /**
     * 싱글턴
     */
    static CommonPaymentApiManager get() {
        // The second null test inside the lock stops two racing first callers from creating
        // separate instances.
        if (mInstance == null) {
            synchronized (CommonPaymentApiManager.class) {
                if (mInstance == null) {
                    mInstance = new CommonPaymentApiManager();
                }
            }
        }

        return mInstance;
    }

    /**
     * Payment Server 상품 판매 한도 조회
     */
    void getItemQuotas(List<String> itemArray, Map<String, Object> options, final NcCallback callback, final MetaData meta) {
        // The request body holds the environment's pg_id plus the item keys as a JSON array; for
        // example, items a and b give pg_goods_keys ["a","b"]. Caller options are then added key
        // by key after these fixed entries.
        NcJSONObject params = new NcJSONObject();
        params.put("pg_id", NcEnvironment.get().getPgId());
        params.put("pg_goods_keys", new JSONArray(itemArray));

        if (options != null) {
            for (String key : options.keySet()) {
                params.put(key, options.get(key));
            }
        }

        // The session is read at send time and passed as it is. Unlike getMyWareHouseItems, an
        // empty session does not stop the request here.
        PaymentRequest.getItemQuota(
                params,
                NcPreference.getSession(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
                        if (callback != null) {
                            callback.onCompleted(NcResultBuilder.buildSuccess(response.getData()));
                        }
                    }

                    @Override
                    public void onError(HttpResponse response) {
                        // Errors go through checkSessionError first. The caller sees the error
                        // only when that check completes, built from the response it hands back
                        // together with the API domain from meta.
                        checkSessionError(response, new CheckSessionCallback() {
                            @Override
                            public void onCompleted(HttpResponse response) {
                                if (callback != null) {
                                    callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), response));
                                }
                            }
                        }, meta);
                    }
                })
                .execute(meta);
    }

    /**
     * 게임 구매 제한 정책을 조회합니다.
     */
    void getLimits(final NcCallback callback, final MetaData meta) {
        // Sends an empty parameter object, so the request carries no caller input besides the
        // session.
        PaymentRequest.getLimits(
                new NcJSONObject(),
                NcPreference.getSession(),
                new BaseHttpRequest.Listener() {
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
                })
                .execute(meta);
    }

    /**
     * 본인 구매 한도 조회
     */
    void getMyLimit(Map<String, Object> options, final NcCallback callback, final MetaData meta) {
        NcJSONObject params = new NcJSONObject();
        // The stored game account id identifies whose limit is queried, and options are copied in
        // after it.
        params.put("game_account_id", NcPreference.getGameAccountId());

        if (options != null) {
            for (String key : options.keySet()) {
                params.put(key, options.get(key));
            }
        }

        PaymentRequest.getMyLimit(
                params,
                NcPreference.getSession(),
                new BaseHttpRequest.Listener() {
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
                })
                .execute(meta);
    }

    void getMyWareHouseItems(JSONObject options, int offset, int limit, final NcCallback callback, final MetaData meta) {
        String accessToken = NcPreference.getSession();

        // With no stored session no request is made; the logout path runs instead and reports
        // through callback using meta's API domain.
        if (TextUtils.isEmpty(accessToken)) {
            logoutInternalWithCallback(meta.getApiDomain(), callback);
        }
        else {
            PaymentRequest.getMyWareHouseItems(
                    options,
                    offset,
                    limit,
                    accessToken,
                    new BaseHttpRequest.Listener() {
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
                    })
                    .execute(meta);
        }
    }

    /**
     * 결제를 시도하는 api
     * @param options   결제에 필요한 인자들
     * @param listener  http 요청에 대한 콜백 인터페이스
     */
    void getPaymentInfo(NcJSONObject options, final BaseHttpRequest.Listener listener, final MetaData meta) {
        // Builds a query string from every non-empty key of options, percent-encoding both key and
        // value. For example, amount 100 and item "a b" become
        // /mpay/v1.0/payment/try?amount=100&item=a%20b, in the order options.keys() yields them.
        // With no keys the URL ends in a bare '?'.
        StringBuilder url = new StringBuilder("/mpay/v1.0/payment/try").append("?");

        for (Iterator<?> iterator = options.keys(); iterator.hasNext(); ) {
            String key = (String) iterator.next();

            if (!TextUtils.isEmpty(key)) {
                // String.valueOf turns each value, including numbers and booleans, into text
                // before it is encoded.
                url.append(Uri.encode(key)).append("=").append(Uri.encode(String.valueOf(options.opt(key))));
                // A separator is added only when another key follows, so a non-empty last key
                // leaves no trailing &.
                if (iterator.hasNext()) {
                    url.append("&");
                }
            }
        }

        // The session token is attached, or null when there is none. Unlike the PaymentRequest
        // calls, the listener receives the raw HttpResponse on both the success and error paths.
        new NcHttpRequest(
                0,
                url.toString(),
                null,
                makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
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
                })
                .execute(meta);
    }

    /**
     * 저장된 세션으로 NcAccessToken을 생성합니다. 세션이 없으면 null.
     */
    NcAccessToken makeNcAccessToken() {
        String session = NcPreference.getSession();
        // A null or empty session gives null rather than a token with an empty value.
        NcAccessToken ncAccessToken = TextUtils.isEmpty(session) ? null : new NcAccessToken(NcAccessToken.Type.SESSION, session);
        return ncAccessToken;
    }

    /**
     * Payment Server MyLimit 등록
     */
    void registerMyLimit(String limitId, Map<String, Object> options, final NcCallback callback, final MetaData meta) {
        // The body holds the chosen limit id and the stored game account id, and options are
        // copied in after them.
        NcJSONObject params = new NcJSONObject();
        params.put("limit_id", limitId);
        params.put("game_account_id", NcPreference.getGameAccountId());

        if (options != null) {
            for (Object item : options.keySet()) {
                params.put((String) item, options.get((String) item));
            }
        }

        PaymentRequest.registerMyLimit(
                params,
                NcPreference.getSession(),
                new BaseHttpRequest.Listener() {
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
                })
                .execute(meta);
    }

    /**
     * 결제 완료를 위한 api
     * 결제 처리 완료 요청시 에러가 발생하면 재시도 해준다
     */
    void requestPayComplete(NcJSONObject params, final BaseHttpRequest.Listener listener, String path, final MetaData meta) {
        // The first constructor argument is 1 here, as in requestPayTry, against 0 in
        // getPaymentInfo, which sends its data in the URL with a null body.
        NcHttpRequest httpRequest = new NcHttpRequest(
                1,
                path,
                params,
                makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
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
                });
        // The retry count is set before the force-error check, so it takes effect only when the
        // request actually executes.
        httpRequest.setRetry(2);

        try {
            // When the SDK's force-error flag is on, no request is sent. The listener instead gets
            // an UNAVAILABLE_SERVER error response built around the unsent request, and that
            // response does not pass through checkSessionError.
            if (NcPlatformSdk.isForceErrorPayComplete()) {
                if (listener != null) {
                    NcJSONObject data = NcError.buildErrorJsonObject(NcError.Error.UNAVAILABLE_SERVER, "Force error PayComplete.");
                    listener.onError(new HttpResponse(httpRequest, null, data));
                }
                return;
            }
        } catch (Exception e) {
            // If reading the flag throws, the exception is only logged and the real request goes
            // ahead below.
            LogUtils.w(TAG, "ForceErrorPayComplete error.");
        }

        httpRequest.execute(meta);
    }

    /**
     * http 결제 요청을 날린다
     * @param params    결제에 필요한 인자들
     * @param listener  http 요청에 대한 콜백 인터페이스
     * @param meta      환경 설정 데이터
     */
    void requestPayTry(NcJSONObject params, final BaseHttpRequest.Listener listener, final MetaData meta) {
        // Posts params to the payment endpoint with the current session token. Errors reach the
        // listener only after checkSessionError completes.
        new NcHttpRequest(
                1,
                "/mpay/v1.0/payment",
                params,
                makeNcAccessToken(),
                new BaseHttpRequest.Listener() {
                    @Override
                    public void onResponse(HttpResponse response) {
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
                })
            .execute(meta);
    }
}
