package com.sybenex.android.mop.apigate.requests;

import android.text.TextUtils;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * API 게이트웨이 SDK/Guardian 서비스 API 요청을 만드는 클래스
 */
public class GuardianRequest {

    /**
     * One token instance is shared by every request this class builds. It is of APP type and
     * carries no value, and no method here sets a host.
     */
    private static final NcAccessToken ACCESS_TOKEN = new NcAccessToken(NcAccessToken.Type.APP, null);

    /**
     * <strong>서버 통신</strong><br>
     * 게임 법령 정책 리스트를 요청하는 API를 요청합니다.
     *
     * @param listener 요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest getPolicies(BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(0, "/guardian/v1.0/policies", null, ACCESS_TOKEN, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 게임서비스 이용동의 프로세스를 호출하는 API를 요청합니다.
     *
     * @param sessionId                      Guardian 세션 ID, 필수
     * @param verifiedGuardianEmailToken     verifyEmail 수행 시 발급받은 토큰, 조건부 필수 (해외게임의 경우에만 서버파라미터로 전송해야함)
     * @param listener                       요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest agree(String sessionId, String verifiedGuardianEmailToken, BaseHttpRequest.Listener listener) {
        // sessionId goes into the path as given, and a null id yields the segment "null". The same
        // holds for every method in this class.
        String serviceUri = String.format("/guardian/v1.0/sessions/%s/agree", sessionId);
        NcJSONObject body = null;
        // Without a token the POST is sent with a null body, not an empty object.
        if (!TextUtils.isEmpty(verifiedGuardianEmailToken)) {
            body = new NcJSONObject();
            body.put("verified_guardian_email_token", verifiedGuardianEmailToken);
        }
        return new NcHttpRequest(1, serviceUri, body, ACCESS_TOKEN, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 인증을 요청하는 보호자 이메일을 전송하는 API를 요청합니다.
     *
     * @param sessionId     Guardian 세션 ID, 필수
     * @param locale        로케일
     * @param guardianEmail 이메일 주소, 필수
     * @param listener      요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest sendEmail(String sessionId, String locale, String guardianEmail, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/guardian/v1.0/sessions/%s/email/send", sessionId);
        NcJSONObject body = new NcJSONObject();
        body.put("locale", locale);
        body.put("guardian_email", guardianEmail);
        return new NcHttpRequest(1, serviceUri, body, ACCESS_TOKEN, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 전송한 보호자 이메일을 인증하는 API를 요청합니다.
     *
     * @param sessionId          Guardian 세션 ID, 필수
     * @param emailTokenId       보호자 이메일 인증링크 클릭 시 발급받은 토큰 ID를 전달, 조건부 필수(해외게임의 경우 서버파라미터로 전송해야함)
     * @param emailTokenSecret   보호자 이메일 인증링크 클릭 시 발급받은 토큰 시크릿을 전달, 조건부 필수(해외게임의 경우 서버파라미터로 전송해야함)
     * @param listener           요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest verifyEmail(String sessionId, String emailTokenId, String emailTokenSecret, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/guardian/v1.0/sessions/%s/email/verify", sessionId);
        NcJSONObject body = null;
        // Both token parts must be non-empty. If either is missing, neither is sent and the body
        // is null.
        if (!TextUtils.isEmpty(emailTokenId) && !TextUtils.isEmpty(emailTokenSecret)) {
            body = new NcJSONObject();
            body.put("email_token_id", emailTokenId);
            body.put("email_token_secret", emailTokenSecret);
        }
        return new NcHttpRequest(1, serviceUri, body, ACCESS_TOKEN, listener);
    }

    /**
     * <strong>서버 통신</strong><br>
     * 이용 대상에 대한 연령 조건이 만족되었는 지 여부 제출을 위한 API를 요청합니다.
     *
     * @param sessionId  Guardian 세션 ID, 필수
     * @param listener   요청 리스너
     * @return NcHttpRequest 요청 객체
     */
    public static NcHttpRequest meetAgeLimit(String sessionId, BaseHttpRequest.Listener listener) {
        String serviceUri = String.format("/guardian/v1.0/sessions/%s/meet_age_limit", sessionId);
        // The body is null, so the session in the path is the only input.
        return new NcHttpRequest(1, serviceUri, null, ACCESS_TOKEN, listener);
    }

}
