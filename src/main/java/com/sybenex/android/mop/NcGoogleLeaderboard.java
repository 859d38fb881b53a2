/*
 * Static entry points for leaderboards: showing one board, showing all boards and submitting a
 * score. Full overloads tag MetaData with the method name and domain, wrap the callback via
 * ApiLogHelper and validate arguments. They forward to the GoogleLeaderboardManager singleton only
 * when validation succeeds. The shorter overloads pass null meta.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcGoogleLeaderboard {
    private static final String TAG = NcGoogleLeaderboard.class.getSimpleName();

    public static void showLeaderboard(final Activity activity, final String leaderboardId, NcCallback callback) {
        showLeaderboard(activity, leaderboardId, callback, null);
    }

    public static void showLeaderboard(final Activity activity, final String leaderboardId, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "showLeaderboard", NcDomain.NcGoogleLeaderboard_ShowLeaderboard));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        // Besides a non-null activity, a single board needs a non-empty leaderboardId; an empty id
        // stops the call before the manager.
        v.addValidator(new NotEmptyValidator("leaderboardId", leaderboardId));
        if (v.isValid()) GoogleLeaderboardManager.get().showLeaderboard(activity, leaderboardId, callback, meta);
    }

    public static void showLeaderboards(final Activity activity, NcCallback callback) {
        showLeaderboards(activity, callback, null);
    }

    public static void showLeaderboards(final Activity activity, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "showLeaderboards", NcDomain.NcGoogleLeaderboard_ShowLeaderboards));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        if (v.isValid()) GoogleLeaderboardManager.get().showLeaderboards(activity, callback, meta);
    }

    /**
     * score is a long and is not range-checked anywhere in this class, so zero or negative values
     * pass straight to the manager.
     */
    public static void submitScore(final Activity activity, final String leaderboardId, long score, NcCallback callback) {
        submitScore(activity, leaderboardId, score, callback, null);
    }

    public static void submitScore(final Activity activity, final String leaderboardId, long score, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "submitScore", NcDomain.NcGoogleLeaderboard_SubmitScore));

        Validate v = new Validate(callback, meta, false);
        // Adds the score to the validation's log text, e.g. a submit of 1500 logs "score=1500";
        // the leaderboard id is not part of this text.
        v.setLog("score=%d", score);
        v.addValidator(new NotNullValidator("activity", activity));
        v.addValidator(new NotEmptyValidator("leaderboardId", leaderboardId));
        if (v.isValid()) GoogleLeaderboardManager.get().submitScore(activity, leaderboardId, score, callback, meta);
    }

}
