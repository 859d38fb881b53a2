/*
 * Static entry points for achievement actions. Each full overload tags a MetaData with its method
 * name and domain, and wraps the caller's callback through ApiLogHelper with that tagged meta. It
 * then runs the argument validators and, only when they pass, hands the wrapped callback and meta
 * to the GoogleAchievementManager singleton. The shorter overloads forward with null meta.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.validate.NotEmptyValidator;
import com.sybenex.android.mop.internal.validate.NotNullValidator;
import com.sybenex.android.mop.internal.validate.RangeValidator;
import com.sybenex.android.mop.internal.validate.Validate;

public class NcGoogleAchievement {
    private static final String TAG = NcGoogleAchievement.class.getSimpleName();

    public static void increaseStep(final Activity activity, final String achievementId, int step, NcCallback callback) {
        increaseStep(activity, achievementId, step, callback, null);
    }

    public static void increaseStep(final Activity activity, final String achievementId, int step, NcCallback callback, MetaData meta) {
        // The assignment inside the argument list runs before wrap is called, so the wrapper, the
        // Validate instance and the manager call all share the same tagged meta rather than the
        // caller's original.
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "increaseStep", NcDomain.NcGoogleAchievement_IncreaseStep));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        v.addValidator(new NotEmptyValidator("achievementId", achievementId));
        // setMin(1) makes a step of 0 or any negative value fail validation, so the manager only
        // receives increments of at least 1.
        v.addValidator(new RangeValidator("steps", step).setMin(1));

        // If any validator fails, nothing reaches the manager; reporting the failure is left to
        // Validate, which was given the wrapped callback and meta.
        if (v.isValid()) GoogleAchievementManager.get().increaseStep(activity, achievementId, step, callback, meta);
    }

    public static void showAchievements(final Activity activity, NcCallback callback) {
        showAchievements(activity, callback, null);
    }

    public static void showAchievements(final Activity activity, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "showAchievements", NcDomain.NcGoogleAchievement_ShowAchievements));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        if (v.isValid()) GoogleAchievementManager.get().showAchievements(activity, callback, meta);
    }

    /**
     * Passes null meta, so the full overload builds its metadata through MetaData.get and adds the
     * API info itself.
     */
    public static void unlockAchievement(final Activity activity, final String achievementId, NcCallback callback) {
        unlockAchievement(activity, achievementId, callback, null);
    }

    public static void unlockAchievement(final Activity activity, final String achievementId, NcCallback callback, MetaData meta) {
        callback = ApiLogHelper.wrap(callback, meta = MetaData.get(meta).setApiInfo(TAG, "unlockAchievement", NcDomain.NcGoogleAchievement_UnlockAchievement));

        Validate v = new Validate(callback, meta, false);
        v.addValidator(new NotNullValidator("activity", activity));
        v.addValidator(new NotEmptyValidator("achievementId", achievementId));

        if (v.isValid()) GoogleAchievementManager.get().unlockAchievement(activity, achievementId, callback, meta);
    }
}
