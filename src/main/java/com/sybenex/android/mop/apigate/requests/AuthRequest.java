package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcAuthProvider;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * Builds the session requests of a login: an authn token is turned into a login session, which
 * is finished into a user session; the session is refreshed with its secret and ended by logout.
 */
public class AuthRequest {

    private AuthRequest() {
    }

    /**
     * Starts a login with an authn token of the given provider. Reply: {session, login_session_id}.
     */
    public static NcHttpRequest loginSessionToken(String authnToken, NcAuthProvider authProvider, boolean persistent, BaseHttpRequest.Listener listener) {
        NcJSONObject params = new NcJSONObject();
        params.put("authn_token", authnToken);
        params.put("auth_provider_code", authProvider.getCode());
        params.put("is_persistent", persistent);
        return new NcHttpRequest(1, "/sessions/v1.0/login_session", params, new NcAccessToken(NcAccessToken.Type.APP, null), listener);
    }

    /**
     * Finishes a login. Reply: {user_id, game_account_id, session, session_secret, user_name,
     * login_name, external_account}.
     */
    public static NcHttpRequest loginFinish(String loginSession, String loginSessionId, BaseHttpRequest.Listener listener) {
        NcJSONObject params = new NcJSONObject();
        params.put("login_session_id", loginSessionId);
        return new NcHttpRequest(1, "/sessions/v1.0/login_session;finish", params, new NcAccessToken(NcAccessToken.Type.SESSION, loginSession), listener);
    }

    /**
     * An authn token of this user for another app. Reply: {authn_token}.
     */
    public static NcHttpRequest getAuthnToken(String appId, String session, BaseHttpRequest.Listener listener) {
        NcJSONObject params = new NcJSONObject();
        params.put("app_id", appId);
        return new NcHttpRequest(1, "/sessions/v1.0/authn_token", params, new NcAccessToken(NcAccessToken.Type.SESSION, session), listener);
    }

    public static NcHttpRequest logout(String session, BaseHttpRequest.Listener listener) {
        return new NcHttpRequest(3, new NcHttpRequest.UrlFormatWithSession("/sessions/v1.0/%s"), null, new NcAccessToken(NcAccessToken.Type.SESSION, session), listener);
    }

    /**
     * A new session for an expired one. Reply as for loginFinish.
     */
    public static NcHttpRequest refreshSession(String session, String sessionSecret, BaseHttpRequest.Listener listener) {
        NcJSONObject params = new NcJSONObject();
        params.put("session", session);
        params.put("session_secret", sessionSecret);
        return new NcHttpRequest(1, "/sessions/v1.0/session;refresh", params, new NcAccessToken(NcAccessToken.Type.APP, null), listener);
    }
}
