/*
 * The platform paths of the stand-in server that an app reaches through NcPlatformSdk.callApi
 * (PlatformSdkManager lets only /mobile_trade... and /yeti/v1.0/push/request_push through): the
 * trade service's policies (TradeRequest's GET /mobile_trade/v2.0/policies) and the push request
 * service. Both need the caller's session. StandInServer calls it under its lock.
 *
 * The policies are the object held here (tests replace it); a push request is kept with the user
 * who sent it and answered with its number. The fields of both are chosen here: the source names
 * the paths only.
 */
package com.sybenex.standin;

import static com.sybenex.standin.StandInServer.ERR_BAD_REQUEST;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Fail;
import com.sybenex.standin.StandInServer.Reply;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Platform {

    private final Accounts accounts;
    Map<String, Object> tradePolicies = obj("sale_enabled", true, "fee_rate", 5, "max_sale_count", 10);
    /** Each push request as sent, with "request_id" and the sender's "user_id" added. */
    final List<Map<String, Object>> pushRequests = new ArrayList<>();

    Platform(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The reply for a platform path, or null when the path is not one. */
    Reply route(Call call) {
        if (call.method.equals("GET") && call.path.equals("/mobile_trade/v2.0/policies")) {
            Accounts.User user = accounts.sessionUser(call);
            return Reply.json(tradePolicies, "trade policies for " + user.id);
        }
        if (call.method.equals("POST") && call.path.equals("/yeti/v1.0/push/request_push")) {
            Accounts.User user = accounts.sessionUser(call);
            if (call.params.isEmpty()) {
                throw new Fail(ERR_BAD_REQUEST, "empty push request");
            }
            Map<String, Object> request = new LinkedHashMap<>(call.params);
            request.put("request_id", String.valueOf(pushRequests.size() + 1));
            request.put("user_id", user.id);
            pushRequests.add(request);
            return Reply.json(obj("request_id", request.get("request_id")), "push request " + request.get("request_id"));
        }
        return null;
    }
}
