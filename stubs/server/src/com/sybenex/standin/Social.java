/*
 * The social part of the stand-in server: the Facebook friends path of the API gate,
 * GET /friends/v1.0/{game_account_id}/facebook/friends, and what the real server asks Facebook's
 * Graph API for it. The Graph part holds each Facebook user's friends (set by the tests through
 * StandInServer.setFacebookFriends) and knows a stand-in access token's user by the rule the
 * stand-in Facebook SDK makes its tokens with: "fb-standin-<user>.<random>". The path maps the
 * friends of the token's user to the platform accounts that sign in with those Facebook users or
 * have them linked (Accounts' identities), and answers one page of them.
 * StandInServer calls it under its lock.
 */
package com.sybenex.standin;

import static com.sybenex.standin.StandInServer.ERR_BAD_REQUEST;
import static com.sybenex.standin.StandInServer.obj;

import com.sybenex.standin.Accounts.User;
import com.sybenex.standin.StandInServer.Call;
import com.sybenex.standin.StandInServer.Fail;
import com.sybenex.standin.StandInServer.Reply;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Social {

    /** The error the SDK takes as a Facebook token that is no good (it then logs out of Facebook). */
    static final int ERR_FACEBOOK_TOKEN = 4070;

    private static final Pattern FACEBOOK_FRIENDS = Pattern.compile("/friends/v1\\.0/([^/]+)/facebook/friends");

    private final Accounts accounts;
    /** The Graph part: each Facebook user's friends, by Facebook user id. */
    final Map<String, List<String>> facebookFriends = new HashMap<>();

    Social(Accounts accounts) {
        this.accounts = accounts;
    }

    /** The reply for a social path, or null when the path is not one. */
    Reply route(Call call) {
        Matcher m = FACEBOOK_FRIENDS.matcher(call.path);
        if (!call.method.equals("GET") || !m.matches()) {
            return null;
        }
        User user = accounts.sessionUser(call);
        if (!user.gameAccountId.equals(m.group(1))) {
            throw new Fail(ERR_BAD_REQUEST, "not the session's game account");
        }
        String me = Accounts.tokenUser(call.query.get("access_token"), "fb-standin-");
        if (me == null) {
            throw new Fail(ERR_FACEBOOK_TOKEN, "not a Facebook access token");
        }
        List<Object> friends = new ArrayList<>();
        for (String friend : facebookFriends.getOrDefault(me, List.of())) {
            User account = accounts.identities.get("facebook|" + friend);
            if (account != null) {
                friends.add(obj("game_account_id", account.gameAccountId, "external_friend_user_alias", friend));
            }
        }
        return Reply.json(obj("total_count", friends.size(), "game_friends", Services.page(friends, call)),
                friends.size() + " Facebook friends of " + user.id);
    }
}
