package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API 게이트웨이 SDK/Trade 서비스 API 요청을 만드는 클래스
 */
public class TradeRequest {

    private static final String TAG = TradeRequest.class.getSimpleName();

    /**
     * 거래 API 요청시 사용되는 API uri<br>
     * [대문자로 이루어진 API 명칭] = (Http method, uri)
     * <ul>
     * <li> GET-SELLING-ITEMS = (POST, /mobile_trade/v2.0/sales/valid)
     * </ul>
     */
    public enum Type {
        /**
         * 판매 가능한 아이템 리스트 조회 (POST)
         */
        GET_SELLING_ITEMS(1, "/mobile_trade/v2.0/sales/valid"),

        /**
         * 아이템 시세 정보 조회
         */
        GET_AVERAGE_SALE_PRICE_INFO(1, "/mobile_trade/v2.0/sales/average_sale_price"),    //Param) player_id, user_item_ids,item_ids, accumulated_count, server_code

        /**
         * 서비스 정책 정보 조회 (GET)
         */
        GET_POLICY_INFO(0, "/mobile_trade/v2.0/policies"),

        /**
         * 사용자 거래 권한 조회 (GET)
         */
        CHECK_SALE_LIMIT(0, "/mobile_trade/v2.0/me/sales/limit"),

        /**
         * 판매중인 아이템 리스트 조회 (GET)
         */
        GET_MY_SELLING_ITEMS(0, "/mobile_trade/v2.0/me/sales"),    //Param) page_size, last_item_id

        /**
         * 입금 예정 판매 내역 조회 (GET)
         */
        GET_UNDELIVERED_EARNINGS(0, "/mobile_trade/v2.0/me/earnings"), //Param) last_sales_id, page_size

        /**
         * 입금 판매 내역 조회 (GET)
         */
        GET_DELIVERED_EARNINGS(0, "/mobile_trade/v2.0/me/earnings/changes"), //Param) last_sales_id, page_size

        /**
         * 판매 아이템 현재 상태 판매 내역 조회 (POST)
         */
        GET_SELLING_ITEM_STATES(1, "/mobile_trade/v2.0/sales/valid/current_state"),

        /**
         * 판매 아이템 차트 조회 (POST)
         */
        GET_SALES_CHART(1, "/mobile_trade/v2.0/sales/chart"),    //Param) server_code, item_ids, per_count, end_date

        /**
         * 즐겨찾기 아이템 조회 (GET)
         */
        GET_MY_FAVORITES(0, "/mobile_trade/v2.0/me/favorites"),   //Param) page_size, last_last_favorites_id

        /**
         * 즐겨찾기 아이템 등록 (POST)
         */
        REGISTER_MY_FAVORITES(1, "/mobile_trade/v2.0/me/favorites"),

        /**
         * 즐겨찾기 아이템 삭제 (DELETE)
         */
        REMOVE_MY_FAVORITES(3, "/mobile_trade/v2.0/me/favorites");

        /**
         * Method code read by requestTrade. Per the constant docs, 0 is GET, 1 is POST and 3 is
         * DELETE, and only 0 is handled specially.
         */
        private final int method;
        /**
         * REGISTER_MY_FAVORITES and REMOVE_MY_FAVORITES share one URI and differ only by method
         * code.
         */
        private final String uri;

        Type(int method, String uri) {
            this.method = method;
            this.uri = uri;
        }

    }

    /**
     * 거래 API 요청 객체 생성
     *
     * @param sessionToken 사용자(플레이어)에 대한 토큰
     * @param requestType  요청할 제공 서비스의 타입(구분값은 SDK 내부에서 정의한다.)
     * @param body         Post에서 HTTP의 body로 전달할 JSON 형태의 요청 데이터
     * @param listener     요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest requestTrade(String sessionToken, Type requestType, JSONObject body, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);

        String uri = requestType.uri;
        JSONObject paramObject = null;
        // Any code other than 0, including one added later, falls to the body branch.
        switch (requestType.method) {
            // paramObject stays null in this branch, so the request has no body.
            case 0: {
                // GET 요청은 파라미터를 쿼리로 붙인다
                uri = Utils.addParameterToUrl(uri, body);
                break;
            }
            default: {
                // For non-zero codes the body is never null. A null or empty input, or a failed
                // rebuild, yields an empty object.
                if (body != null && body.length() > 0) {
                    try {
                        paramObject = new NcJSONObject(body);
                    } catch (JSONException e) {
                        LogUtils.e(TAG, "JSONException", e);
                        paramObject = new NcJSONObject();
                    }
                } else {
                    paramObject = new NcJSONObject();
                }
                break;
            }
        }

        return new NcHttpRequest(requestType.method, uri, paramObject, accessToken, listener);
    }

}
