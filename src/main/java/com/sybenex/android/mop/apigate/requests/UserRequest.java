package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * API 게이트웨이 SDK/User 서비스 API 요청을 만드는 클래스
 */
public class UserRequest {

    /**
     * <strong>서버 통신</strong><br>
     * 약관 동의 API를 요청합니다.
     *
     * @param signupSession     전자서명용 토큰
     * @param marketPolicies    선택적 약관의 Map (key = 마켓 약관 ID / value = 유저가 선택한 동의 여부 true/false)
     * @param listener          요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest signup(String signupSession, HashMap<String, String> marketPolicies, BaseHttpRequest.Listener listener) {
        // Signup uses the value-less APP token, and the user's proof travels in the body as
        // signup_session.
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcJSONObject body = new NcJSONObject();
        // signup_session is always sent. market_policy_token is added only for a non-empty map, so
        // a null or empty map omits the key entirely.
        body.put("signup_session", signupSession);
        if (marketPolicies != null && marketPolicies.size() > 0) {
            body.put("market_policy_token", makeSubMarketPolicyToken(marketPolicies));
        }
        return new NcHttpRequest(1, "/users/v1.0/signup", body, accessToken, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 국가별 법규 및 동의 정보 변경 API 를 요청합니다.
     *
     * @param signupSession     전자서명용 토큰
     * @param marketPolicies    선택적 약관의 Map (key = 마켓 약관 ID / value = 유저가 선택한 동의 여부 true/false)
     * @param listener          요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest agreementsMarketPolicies(String signupSession, HashMap<String, String> marketPolicies, BaseHttpRequest.Listener listener) {
        // Here the signup session is a path segment rather than a body field, and a null value
        // yields "null".
        String serviceUri = String.format("/users/v1.0/agreements/%s/market_policies", signupSession);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.APP, null);
        NcJSONObject body = null;
        // With no policies the request carries a null body rather than an empty object.
        if (marketPolicies != null && marketPolicies.size() > 0) {
            body = new NcJSONObject();
            body.put("market_policy_token", makeSubMarketPolicyToken(marketPolicies));
        }
        // Method code 2 appears only here among these builders.
        return new NcHttpRequest(2, serviceUri, body, accessToken, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 제공된 토큰의 플레이어가 소유하고 있는 game code에 등록되어있는 게임 ID 리스트 를 요청합니다.
     *
     * @param gameCode      게임 코드
     * @param sessionToken  세션 토큰
     * @param listener      요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getAccountsByGameCode(String gameCode, String sessionToken, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/users/v1.0/me/games/%s/accounts", gameCode);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        // The response is parsed as a JSON array, while getMyProfile below expects an object.
        return new NcHttpRequest(0, serviceUri, null, accessToken,
                null, BaseHttpRequest.ResponseType.array, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 로그인된 유저의 프로파일을 요청하는 API를 요청합니다.
     *
     * @param sessionToken 세션 토큰
     * @param listener     요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getMyProfile(String sessionToken, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/users/v1.0/me/user_profile");
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        return new NcHttpRequest(0, serviceUri, null, accessToken,
                null, BaseHttpRequest.ResponseType.object, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 이미지 업로드를 위한 요청 토큰을 요청합니다.
     *
     * @param sessionToken 세션 토큰
     * @param listener     요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getProfileImageToken(String sessionToken, BaseHttpRequest.Listener listener) {
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        return new NcHttpRequest(1, "/profileimage/v1.0/token", null, accessToken, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 이미지 등록을 위한 API를 요청합니다.
     *
     * @param body         Post에서 HTTP의 body로 전달할 JSON 형태의 요청 데이터
     * @param gameCode     게임 코드
     * @param sessionToken 세션 토큰
     * @param listener     요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest registerGameProfileImage(JSONObject body, String gameCode, String sessionToken, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/profileimage/v1.0/my/game_profile_images/%s", gameCode);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        return new NcHttpRequest(1, serviceUri, body, accessToken, 33, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 이미지 삭제를 위한 API를 요청합니다.
     *
     * @param params       Get에서 URI에 query로 전달할 JSON 형태의 요청 데이터
     * @param gameCode     게임 코드
     * @param sessionToken 세션 토큰
     * @param listener     요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest removeGameProfileImage(JSONObject params, String gameCode, String sessionToken, BaseHttpRequest.Listener listener) {
        // params become query parameters on the URI and the body is null. The game code is a path
        // segment, and a null one yields "null".
        String serviceUri = Utils.addParameterToUrl(String.format("/profileimage/v1.0/my/game_profile_images/%s", gameCode), params);
        NcAccessToken accessToken = new NcAccessToken(NcAccessToken.Type.SESSION, sessionToken);
        return new NcHttpRequest(3, serviceUri, null, accessToken, listener);
    }

    /**
     * 서브 마켓 약관 토큰
     */
    private static NcJSONObject makeSubMarketPolicyToken(HashMap<String, String> marketPolicies) {
        // Entries are copied one-to-one with values kept as strings, so {"m1": "true"} gives
        // {"m1": "true"}, not a JSON boolean. Callers pass only non-empty maps; an empty one would
        // give {}.
        NcJSONObject body = new NcJSONObject();
        for (String marketPolicyKey : marketPolicies.keySet()) {
            body.put(marketPolicyKey, marketPolicies.get(marketPolicyKey));
        }
        return body;
    }

}
