/*
 * Runs three achievement actions through GoogleBridge and turns each outcome into a result for the
 * caller's callback. Each method first registers an internal callback under its own fixed id and
 * then starts the bridge call. The outcome arrives as arguments: a success flag, and on failure an
 * int error code and a message. The code is mapped through NcError.Error.getError and passed to
 * NcResultBuilder.buildError with the API domain.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

class GoogleAchievementManager extends BaseManager {
    private static final String TAG = GoogleAchievementManager.class.getSimpleName();
    private static GoogleAchievementManager mInstance = null;

    private GoogleAchievementManager() {

    }

    /**
     * Lazily creates the one instance, checking null again under the class lock.
     */
    public static GoogleAchievementManager get() {
        if (mInstance == null) {
            synchronized (GoogleAchievementManager.class) {
                if (mInstance == null) {
                    mInstance = new GoogleAchievementManager();
                }
            }
        }

        return mInstance;
    }

    void increaseStep(Activity activity, final String achievementId, int numSteps, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_INCREASE_STEP, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                if (callback != null) {
                    // args[0] is cast to boolean, so it must be a non-null Boolean.
                    boolean results = (boolean) args[0];

                    if (results) {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    } else {
                        // Failure arguments are read only when the flag is false: args[1] must be
                        // an Integer code and args[2] a String message.
                        int errorCode = (int) args[1];
                        String errorMsg = (String) args[2];

                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMsg));
                    }
                }

                return null;
            }
        });


        // Reached after registration, so the handler for this callback id is in place before the
        // bridge call runs.
        GoogleBridge.get().increaseStep(activity, achievementId, numSteps);
    }

    /**
     * Same flow as increaseStep, under the show-achievements callback id.
     */
    void showAchievements(Activity activity, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                if (callback != null) {
                    boolean results = (boolean) args[0];

                    if (results) {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    } else {
                        int errorCode = (int) args[1];
                        String errorMsg = (String) args[2];

                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMsg));
                    }
                }

                return null;
            }
        });


        GoogleBridge.get().showAchievements(activity);
    }

    /**
     * Same flow as increaseStep, under the unlock-achievement callback id, with the achievement id
     * passed to the bridge.
     */
    void unlockAchievement(Activity activity, final String achievementId, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                if (callback != null) {
                    boolean results = (boolean) args[0];

                    if (results) {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    } else {
                        int errorCode = (int) args[1];
                        String errorMsg = (String) args[2];

                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMsg));
                    }
                }

                return null;
            }
        });

        GoogleBridge.get().unlockAchievement(activity, achievementId);
    }
}
