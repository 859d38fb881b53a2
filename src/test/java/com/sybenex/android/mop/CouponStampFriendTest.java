package com.sybenex.android.mop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;
import java.util.Map;

/**
 * NcCoupon, NcDailyStamp and NcFriend for a logged-in user, against what the stand-in holds: its
 * coupons, its stamp policy and the user's stamps, and the user's friends.
 */
public class CouponStampFriendTest extends SdkTest {

    /**
     * Drops the result that assertOk returns, so the tests can use it as a plain statement.
     */
    private static void succeeded(NcResult result) {
        assertOk(result);
    }

    /**
     * Asserts that the call failed before reading its code, so a call that wrongly succeeds fails
     * the test here with a clear assertion.
     */
    private static int error(NcResult result) throws Exception {
        assertTrue(result.hasError());
        return result.getError().getInt("error");
    }

    @Test
    public void consumeCouponRedeemsItForTheUser() throws Exception {
        String userId = login("coupon@standin");
        server.addCoupon("SPRING-24", "Spring gift");

        // The game server id must be a short; the data echoes it back with the character name,
        // next to the coupon's own name.
        NcResult redeemed = call(cb -> NcCoupon.consumeCoupon("SPRING-24", (short) 3, "char-1", "Hero", cb));

        succeeded(redeemed);
        assertEquals("Spring gift", redeemed.getData().getString("coupon_name"));
        assertEquals(3, redeemed.getData().getInt("game_server_id"));
        assertEquals("Hero", redeemed.getData().getString("char_name"));
        // The server also records which user redeemed the coupon, not just that the call answered.
        assertEquals(userId, server.couponUsedBy("SPRING-24"));
    }

    @Test
    public void couponAlreadyUsedOrUnknownIsRefused() throws Exception {
        login("coupon-twice@standin");
        server.addCoupon("ONCE-ONLY", "One gift");
        // Optional fields may be null. The first redemption succeeds, the second gives 4601, and a
        // key the server never held gives 3010.
        succeeded(call(cb -> NcCoupon.consumeCoupon("ONCE-ONLY", null, null, null, cb)));

        assertEquals(4601, error(call(cb -> NcCoupon.consumeCoupon("ONCE-ONLY", null, null, null, cb))));
        assertEquals(3010, error(call(cb -> NcCoupon.consumeCoupon("NO-SUCH-COUPON", null, null, null, cb))));
    }

    @Test
    public void consumedCouponsAreListedByPage() throws Exception {
        login("coupon-list@standin");
        for (String key : new String[] {"GIFT-1", "GIFT-2", "GIFT-3"}) {
            server.addCoupon(key, "Gift " + key);
            succeeded(call(cb -> NcCoupon.consumeCoupon(key, null, null, null, cb)));
        }

        // Page 2 of size 2 over three redeemed coupons holds only the third: total_count is 3, the
        // page has 1 entry, and it is GIFT-3, the last one redeemed in the loop.
        NcResult second = call(cb -> NcCoupon.getConsumedCoupons(2, 2, cb));

        succeeded(second);
        assertEquals(3, second.getData().getInt("total_count"));
        JSONArray page = second.getData().getJSONArray("user_coupons");
        assertEquals(1, page.length());
        assertEquals("GIFT-3", page.getJSONObject(0).getString("coupon_key"));
    }

    @Test
    public void policyInfoGivesTheStampPolicyFullOrCompact() throws Exception {
        login("stamp-policy@standin");

        NcResult full = call(cb -> NcDailyStamp.getPolicyInfo(false, null, cb));
        // The compact form, filtered to dash id 1, keeps total_days (7) but drops the rewards
        // array that the full form lists.
        NcResult compact = call(cb -> NcDailyStamp.getPolicyInfo(true, List.of(1), cb));

        JSONObject dash = full.getData().getJSONArray("daily_dashes").getJSONObject(0);
        assertEquals(1, dash.getInt("daily_dash_id"));
        assertEquals(7, dash.getJSONArray("rewards").length());
        JSONObject brief = compact.getData().getJSONArray("daily_dashes").getJSONObject(0);
        assertEquals(7, brief.getInt("total_days"));
        assertFalse(brief.has("rewards"));
    }

    /** The dashboard stamps today once, and the day's reward waits to be taken. */
    @Test
    public void myDashboardStampsTodayOnce() throws Exception {
        login("stamp-dash@standin");

        // The first dashboard call stamps today; the second, filtered to dash 1, must still see
        // stamp_count 1, showing it did not stamp again.
        succeeded(call(cb -> NcDailyStamp.getMyDashboards(null, Map.of("lang", "en"), cb)));
        NcResult again = call(cb -> NcDailyStamp.getMyDashboards(List.of(1), null, cb));

        JSONObject dash = again.getData().getJSONArray("my_daily_dashes").getJSONObject(0);
        assertEquals(1, dash.getInt("stamp_count"));
        JSONArray waiting = dash.getJSONArray("user_non_providing_reward_list");
        assertEquals(1, waiting.length());
        assertEquals(1, waiting.getJSONObject(0).getInt("day"));
        assertEquals(100, waiting.getJSONObject(0).getInt("item_count"));
    }

    @Test
    public void rewardIsTakenOnlyOnce() throws Exception {
        login("stamp-reward@standin");
        succeeded(call(cb -> NcDailyStamp.getMyDashboards(null, null, cb)));
        // A reward is picked by its dash id and day, given as a list of maps.
        List<Object> dayOne = List.of(Map.of("daily_dash_id", 1, "day", 1));

        NcResult taken = call(cb -> NcDailyStamp.takeRewards(dayOne, null, cb));
        NcResult twice = call(cb -> NcDailyStamp.takeRewards(dayOne, null, cb));

        succeeded(taken);
        assertEquals("Gold", taken.getData().getJSONArray("provided_reward_list").getJSONObject(0).getString("item_name"));
        // A second take of the same day gives 4701.
        assertEquals(4701, error(twice));
        NcResult dash = call(cb -> NcDailyStamp.getMyDashboards(null, null, cb));
        JSONObject mine = dash.getData().getJSONArray("my_daily_dashes").getJSONObject(0);
        // The taken reward has moved from the waiting list (now 0) to the provided count (now 1).
        assertEquals(0, mine.getJSONArray("user_non_providing_reward_list").length());
        assertEquals(1, mine.getInt("provided_reward_count"));
    }

    @Test
    public void playncFriendsAreListedByPage() throws Exception {
        String me = login("friends@standin");
        for (String name : new String[] {"ann@standin", "bob@standin", "cy@standin"}) {
            server.addFriend(me, server.createUser(name, "pw"));
        }

        // Three friends over pages of 2: page 1 holds ann and bob, page 2 holds only cy. Each
        // alias is the name before the @.
        NcResult first = call(cb -> NcFriend.getPlayncFriends(1, 2, cb));
        NcResult second = call(cb -> NcFriend.getPlayncFriends(2, 2, cb));

        assertEquals(3, first.getData().getInt("total_count"));
        assertEquals(2, first.getData().getJSONArray("game_friends").length());
        assertEquals("ann", first.getData().getJSONArray("game_friends").getJSONObject(0).getString("friend_user_alias"));
        JSONArray rest = second.getData().getJSONArray("game_friends");
        assertEquals(1, rest.length());
        assertEquals("cy", rest.getJSONObject(0).getString("friend_user_alias"));
        assertEquals("friend", rest.getJSONObject(0).getString("privacy_relationship"));
    }

    /** After a logout, a call that needs the session answers INVALID_SESSION and sends nothing. */
    @Test
    public void callWithoutSessionAnswersInvalidSession() throws Exception {
        login("logged-out@standin");
        // After logout, both calls fail on the client side.
        succeeded(call(cb -> NcAuth.logout(cb)));

        NcResult coupons = call(cb -> NcCoupon.getConsumedCoupons(1, 10, cb));
        NcResult friends = call(cb -> NcFriend.getPlayncFriends(1, 10, cb));

        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error(coupons));
        assertEquals(NcError.Error.INVALID_SESSION.getErrorCode(), error(friends));
        // Only the coupon path is looked for in the received requests.
        assertFalse(server.received().toString().contains("/mobile_coupon/"));
    }

    @Test
    public void emptyCouponKeyIsRefusedBeforeAnyRequest() throws Exception {
        login("empty-key@standin");

        // An empty key gives INVALID_PARAMETER, and the server sees no coupon request.
        NcResult result = call(cb -> NcCoupon.consumeCoupon("", null, null, null, cb));

        assertEquals(NcError.Error.INVALID_PARAMETER.getErrorCode(), error(result));
        assertFalse(server.received().toString().contains("/mobile_coupon/"));
    }
}
