package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 게이트웨이의 Payment 서비스 API 요청을 만드는 클래스
 */
public class PaymentRequest {

    private static final String TAG = PaymentRequest.class.getSimpleName();

    /**
     * <strong>서버 통신</strong><br>
     * 아이템 잔여 구입 수량을 확인하는 API를 요청합니다.
     *
     * @param queryParams  쿼리 파라미터
     * @param sessionId    사용자의 세션 id
     * @param listener     요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getItemQuota(JSONObject queryParams, String sessionId, BaseHttpRequest.Listener listener) {
        // Every call in this class authenticates with the caller's session token rather than an
        // app token.
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        // Despite its name, queryParams is sent as the POST body.
        return new NcHttpRequest(1, "/mpay/v1.0/payments/quota", queryParams, accessToken, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 게임 및 서비스에서 요구사항에 따라 연령 조회를 위한 API 요청합니다.
     *
     * @param queryParams  쿼리 파라미터
     * @param sessionId    authorization에 set할 session toekn
     * @param listener     요청 리스너
     * @return NcHttpRequest
     */
    public static NcHttpRequest getLimits(JSONObject queryParams, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        // queryParams is handed to NcHttpRequest unchanged and is not appended to the URI here.
        return new NcHttpRequest(0, "/mobile_limit/v1.0/limits", queryParams, accessToken, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 게임 및 서비스 이용 연령 조회를 위한 API 요청합니다.
     *
     * @param queryParams  쿼리 파라미터
     * @param sessionId    authorization에 set할 session toekn
     * @param listener     요청 리스너
     * @return NcHttpRequest
     */
    public static NcHttpRequest getMyLimit(JSONObject queryParams, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        return new NcHttpRequest(0, "/mobile_limit/v1.0/me/limits", queryParams, accessToken, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 사용자의 창고에 있는 아이템 리스트 요청하는 API를 요청합니다.
     *
     * @param queryParams  쿼리 파라미터
     * @param pageIndex    페이지 인덱스, 필수 파라미터, 0부터 시작하는 인덱스
     * @param pageSize     페이지 사이즈, 필수 파라미터
     * @param sessionId    authorization에 set할 session toekn
     * @param listener     요청 리스너
     * @return NcHttpRequest
     */
    public static NcHttpRequest getMyWareHouseItems(JSONObject queryParams, int pageIndex, int pageSize, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        NcJSONObject body;
        // A null or empty queryParams skips building from it and starts from an empty object.
        if (queryParams != null && queryParams.length() > 0) {
            try {
                body = new NcJSONObject(queryParams);
            } catch (JSONException e) {
                // On failure the caller's parameters are dropped and only the paging fields are
                // sent.
                LogUtils.e(TAG, "JSONException", e);
                body = new NcJSONObject();
            }
        } else {
            body = new NcJSONObject();
        }
        // Paging fields are put last, so they replace any page_index or page_size already in
        // queryParams. pageIndex is zero-based: 0 with pageSize 20 asks for the first 20 items.
        body.put("page_index", pageIndex);
        body.put("page_size", pageSize);
        return new NcHttpRequest(1, "/mobile_warehouse/v1.0/my/items", body, accessToken, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 게임 및 서비스를 이용하기 위한 연령 등록을 위한 API 요청합니다.
     *
     * @param body        요청 바디 데이터
     * @param sessionId   authorization에 set할 session toekn
     * @param listener    요청 리스너
     * @return NcHttpRequest
     */
    public static NcHttpRequest registerMyLimit(JSONObject body, String sessionId, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionId);
        // Same URI as getMyLimit, differing only by method code (1 here, 0 there).
        return new NcHttpRequest(1, "/mobile_limit/v1.0/me/limits", body, accessToken, listener);
    }

}
