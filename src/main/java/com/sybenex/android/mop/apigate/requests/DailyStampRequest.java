package com.sybenex.android.mop.apigate.requests;

import com.sybenex.android.mop.NcAccessToken;
import com.sybenex.android.mop.NcHttpRequest;
import com.sybenex.android.mop.apigate.BaseHttpRequest;
import com.sybenex.android.mop.apigate.NcJSONObject;

/**
 * Builds the daily stamp requests of the API gate. Each one is a POST sent with the user's session
 * as the access token; params travel as built by DailyStampManager, and the reply is passed
 * through. The paths are not known from the source and were chosen here.
 */
public class DailyStampRequest {

    private static final String DASHBOARDS_PATH = "/daily_stamp/v1.0/me/dashboards";
    private static final String POLICIES_PATH = "/daily_stamp/v1.0/policies";
    private static final String REWARDS_PATH = "/daily_stamp/v1.0/me/rewards";

    /**
     * params: daily_dash_id_list (optional) plus the caller's extra keys.
     */
    public static NcHttpRequest getMyDashboards(NcJSONObject params, String session, BaseHttpRequest.Listener listener) {
        return post(DASHBOARDS_PATH, params, session, listener);
    }

    /**
     * params: is_compact, daily_dash_id_list (optional).
     */
    public static NcHttpRequest getPolicyInfo(NcJSONObject params, String session, BaseHttpRequest.Listener listener) {
        return post(POLICIES_PATH, params, session, listener);
    }

    /**
     * params: user_non_providing_reward_list plus the caller's extra keys.
     */
    public static NcHttpRequest takeRewards(NcJSONObject params, String session, BaseHttpRequest.Listener listener) {
        return post(REWARDS_PATH, params, session, listener);
    }

    private static NcHttpRequest post(String path, NcJSONObject params, String session, BaseHttpRequest.Listener listener) {
        // 1: POST
        return new NcHttpRequest(1, path, params, new NcAccessToken(NcAccessToken.Type.SESSION, session), listener);
    }
}
