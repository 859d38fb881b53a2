package com.sybenex.android.mop;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.Validate;

import java.util.List;
import java.util.Map;

/**
 * Static entry points for the daily stamp calls. Each one names itself in MetaData, wraps the
 * callback, validates, and only then hands off to DailyStampManager.
 */
public class NcDailyStamp {
    private static final String TAG = NcDailyStamp.class.getSimpleName();

    /**
     * Passes null meta, so MetaData.get must accept null.
     */
    public static void getMyDashboards(List<Integer> dailyDashIds, Map<String, Object> options, NcCallback cb) {
        getMyDashboards(dailyDashIds, options, cb, null);
    }

    /**
     * Retrieves user's available daily rewards
     *
     * @param dailyDashIds List<Integer>
     * @param options Map<String, Object>
     */
    public static void getMyDashboards(List<Integer> dailyDashIds, Map<String, Object> options, NcCallback cb, MetaData meta) {
        // setApiInfo must run before ApiLogHelper.wrap, because the wrapper is built from this
        // meta.
        meta = MetaData.get(meta).setApiInfo(TAG, "getMyDashboards", NcDomain.NcDailyStamp_GetMyDashboards);
        NcCallback callback = ApiLogHelper.wrap(cb, meta);
        Validate v = new Validate(callback, meta);
        // This only records the arguments for the log and adds no check, so dailyDashIds and
        // options may be null or empty here.
        v.setLog("dailyDashIds=%s, extraData=%s", dailyDashIds, options);

        if (v.isValid()) {
            DailyStampManager.get().getMyDashboards(dailyDashIds, options, callback, meta);
        }
    }

    /**
     * Verifies the effectiveness of the daily stamp IDs
     * 
     * @param isCompact boolean
     * @param dailyDashIds List<Integer>
     */

    public static void getPolicyInfo(boolean isCompact, List<Integer> dailyDashIds, NcCallback cb) {
        getPolicyInfo(isCompact, dailyDashIds, cb, null);
    }

    /**
     * Verifies the effectiveness of the daily stamp IDs
     *
     * @param isCompact boolean
     * @param dailyDashIds List<Integer>
     */
    public static void getPolicyInfo(boolean isCompact, List<Integer> dailyDashIds, NcCallback cb, MetaData meta) {
        // Same order as getMyDashboards: set the api info, wrap the callback, then validate. No
        // validator is added, so isCompact and dailyDashIds pass through as given.
        meta = MetaData.get(meta).setApiInfo(TAG, "getPolicyInfo", NcDomain.NcDailyStamp_GetPolicyInfo);
        NcCallback callback = ApiLogHelper.wrap(cb, meta);
        Validate v = new Validate(callback, meta);
        v.setLog("isCompact=%s, dailyDashIds=%s", isCompact, dailyDashIds);

        if (v.isValid()) {
            DailyStampManager.get().getPolicyInfo(isCompact, dailyDashIds, callback, meta);
        }
    }

    /**
     * Receive a reward
     *
     */
    public static void takeRewards(List<Object> targetRewards, Map<String, Object> options, NcCallback cb) {
        takeRewards(targetRewards, options, cb, null);
    }

    /**
     * Receives daily rewards that the user has been granted
     *
     * @param targetRewards List<Object>
     * @param options Map<String, Object>
     */
    public static void takeRewards(List<Object> targetRewards, Map<String, Object> options, NcCallback cb, MetaData meta) {
        meta = MetaData.get(meta).setApiInfo(TAG, "takeRewards", NcDomain.NcDailyStamp_TakeRewards);
        NcCallback callback = ApiLogHelper.wrap(cb, meta);
        Validate v = new Validate(callback, meta);
        v.setLog("targetRewards=%s, extraData=%s", targetRewards, options);
        // A null or empty targetRewards stops the call before DailyStampManager is reached.
        // options gets no such check.
        v.addValidator(new NotEmptyValidator("targetRewards", targetRewards));

        if (v.isValid()) {
            DailyStampManager.get().takeRewards(targetRewards, options, callback, meta);
        }
    }
}
