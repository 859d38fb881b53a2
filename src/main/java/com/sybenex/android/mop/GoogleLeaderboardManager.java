/*
 * Shows Play Games leaderboards and submits scores. Each method first registers a handler under
 * its own InternalCallbackHelper id, then calls GoogleBridge. The handler turns the bridge result
 * into an NcResult: params[0] true gives a success with no data, and false gives an error built
 * from the code in params[1], the message in params[2] and the API domain from meta. Nothing is
 * reported when the caller's callback is null, and meta must be non-null whenever a failure
 * arrives.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.external.GoogleBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

/**
 * GoogleLeaderboardManager는 구글 리더보드 관련 기능을 담당한다.
 */
class GoogleLeaderboardManager extends BaseManager {
    private static final String TAG = GoogleLeaderboardManager.class.getSimpleName();

    private static GoogleLeaderboardManager mInstance;
    /**
     * Creates the single instance lazily under a class lock; unlike GoogleAuthManager, its
     * constructor registers no dispatch handler.
     */
    public static GoogleLeaderboardManager get() {
        if(mInstance == null) {
            synchronized (GoogleLeaderboardManager.class) {
                if(mInstance == null) {
                    mInstance = new GoogleLeaderboardManager();
                }
            }
        }
        return mInstance;
    }

    private GoogleLeaderboardManager() {
    }

    /**
     * Opens the view of all leaderboards; the answer arrives under
     * GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS.
     */
    void showLeaderboards(final Activity activity, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    boolean isSuccess = (boolean) params[0];
                    if (isSuccess) {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    } else {
                        int errorCode = (int) params[1];
                        String errorMessage = (String) params[2];
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMessage));
                    }
                }
                return null;
            }
        });
        GoogleBridge.get().showLeaderboards(activity);
    }

    /**
     * Works like showLeaderboards for one leaderboard, whose id is passed to the bridge as given;
     * the answer uses its own callback id.
     */
    void showLeaderboard(final Activity activity, String leaderboardId, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    boolean isSuccess = (boolean) params[0];
                    if (isSuccess) {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    } else {
                        int errorCode = (int) params[1];
                        String errorMessage = (String) params[2];
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMessage));
                    }
                }
                return null;
            }
        });
        GoogleBridge.get().showLeaderboard(activity, leaderboardId);
    }

    /**
     * Sends the score as a long to the given leaderboard. A success carries no data, so the caller
     * gets no echo of the stored score.
     */
    void submitScore(final Activity activity, String leaderboardId, long score, final NcCallback callback, final MetaData meta) {
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.GOOGLE_PLAY_GAME_SUBMIT_SCORE, new InternalCallback() {
            @Override
            public Object callback(Object... params) {
                if (callback != null) {
                    boolean isSuccess = (boolean) params[0];
                    if (isSuccess) {
                        callback.onCompleted(NcResultBuilder.buildSuccess());
                    } else {
                        int errorCode = (int) params[1];
                        String errorMessage = (String) params[2];
                        callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMessage));
                    }
                }
                return null;
            }
        });
        GoogleBridge.get().submitScore(activity, leaderboardId, score);
    }
}
