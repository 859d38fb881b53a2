/*
 * Runs one Play Games request inside a fragment and turns the manager's success or failure into a
 * positional callback for the caller. onCreate reads the request type and its parameters from the
 * arguments. It builds an anonymous GooglePlayGameManager whose onSuccess and onFailure both go
 * through response, then starts the request. onActivityResult forwards screen results to that
 * manager. response maps the type to a CallbackId, fires it and closes the fragment, while
 * onDestroy disconnects the manager and may report a cancel. mRequestType is the state every path
 * reads, and it is set before the manager exists.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.InternalCallbackHelper.CallbackId;

/**
 * A fragment with no layout that hosts one GooglePlayGameManager request, the REQUEST_TYPE_* given
 * in its arguments, and answers it through InternalCallbackHelper on the id of that type. NcActivity
 * passes the results of the Play Games screens on to here. If it is destroyed without finishing,
 * the caller receives a user-canceled callback.
 */
public class GooglePlayGameFragment extends BaseNcFragment {

    /**
     * Argument keys the caller fills; a missing string key reads back as null and a missing number
     * as 0, and those values go to the manager as they are.
     */
    static final String EXTRA_REQUEST_TYPE = "extra_key_request_type";
    static final String EXTRA_WEB_CLIENT_ID = "extra_key_web_client_id";
    static final String EXTRA_ACHIEVEMENT_ID = "extra_key_achievement_id";
    static final String EXTRA_LEADERBOARD_ID = "extra_key_leaderboard_id";
    static final String EXTRA_SCORE = "extra_key_score";
    static final String EXTRA_STEPS = "extra_key_steps";

    private int mRequestType;
    private GooglePlayGameManager mManager;

    /**
     * Maps a request type to the callback id its caller listens on; an unknown type gives null,
     * which makes response finish without answering and onDestroy skip the cancel report.
     */
    private static CallbackId callbackId(int requestType) {
        switch (requestType) {
            case GooglePlayGameManager.REQUEST_TYPE_LOGIN:
                return CallbackId.GOOGLE_LOGIN;
            case GooglePlayGameManager.REQUEST_TYPE_LOGOUT:
                return CallbackId.GOOGLE_LOGOUT;
            case GooglePlayGameManager.REQUEST_TYPE_CHECK_LOGIN:
                return CallbackId.GOOGLE_PLAY_GAME_LOGIN_CHECK;
            case GooglePlayGameManager.REQUEST_TYPE_GET_TOKEN:
                return CallbackId.GOOGLE_PLAY_GAME_GET_TOKEN;
            case GooglePlayGameManager.REQUEST_TYPE_SHOW_ACHIEVEMENTS:
                return CallbackId.GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS;
            case GooglePlayGameManager.REQUEST_TYPE_UNLOCK_ACHIEVEMENT:
                return CallbackId.GOOGLE_PLAY_GAME_UNLOCK_ACHIEVEMENT;
            case GooglePlayGameManager.REQUEST_TYPE_INCREASE_STEP:
                return CallbackId.GOOGLE_PLAY_GAME_INCREASE_STEP;
            case GooglePlayGameManager.REQUEST_TYPE_SHOW_LEADERBOARD:
                return CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARD;
            case GooglePlayGameManager.REQUEST_TYPE_SHOW_LEADERBOARDS:
                return CallbackId.GOOGLE_PLAY_GAME_SHOW_LEADERBOARDS;
            case GooglePlayGameManager.REQUEST_TYPE_SUBMIT_SCORE:
                return CallbackId.GOOGLE_PLAY_GAME_SUBMIT_SCORE;
            default:
                return null;
        }
    }

    /**
     * A login waits, as GoogleSignInFragment does, until the receiver fires GOOGLE_LOGIN_FINISH;
     * every other request closes the fragment once it has answered.
     */
    private void response(Object... args) {
        CallbackId id = callbackId(mRequestType);
        if (id == null) {
            finish();
            return;
        }
        // For a login the finish listener is registered before the result is sent, so it is
        // already in place if GOOGLE_LOGIN_FINISH fires during that executeCallback.
        if (mRequestType == GooglePlayGameManager.REQUEST_TYPE_LOGIN) {
            showProgress(false, false);
            InternalCallbackHelper.get().registerCallback(CallbackId.GOOGLE_LOGIN_FINISH, new InternalCallback() {
                @Override
                public Object callback(Object... args) {
                    dismissProgress();
                    finish();
                    return null;
                }
            });
            InternalCallbackHelper.get().executeCallback(id, args);
        } else {
            InternalCallbackHelper.get().executeCallback(id, args);
            finish();
        }
    }

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mManager is null when onCreate returned early, so results are forwarded only once a
        // request was started.
        if (mManager != null) {
            mManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment that is already finished starts no new request; mManager stays null and
        // mRequestType keeps its default of 0.
        if (isFinished) {
            return;
        }

        Bundle args = getArguments();
        // getArguments is dereferenced directly, so the fragment must be created with its
        // arguments set.
        mRequestType = args.getInt(EXTRA_REQUEST_TYPE);

        Activity activity = getActivity();
        mManager = new GooglePlayGameManager(activity) {
            @Override
            public void onSuccess(Response response) {
                switch (mRequestType) {
                    // success is (true, code) for these two, (true, signed in) for a check and
                    // (true) for the rest
                    case REQUEST_TYPE_LOGIN:
                    case REQUEST_TYPE_GET_TOKEN:
                        // A null response still reports success, with a null token: (true, null).
                        response(true, response == null ? null : response.getToken());
                        break;
                    case REQUEST_TYPE_CHECK_LOGIN:
                        // Example: a null response gives (true, false), so a check without a
                        // response reads as not signed in.
                        response(true, response != null && response.isLoggedIn());
                        break;
                    default:
                        response(true);
                        break;
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Every failure, whatever the request type, answers as (false, errorCode,
                // errorMessage).
                response(false, errorCode, errorMessage);
            }
        };
        // Every setter is fed regardless of the request type, so the keys a type does not use
        // carry null or 0.
        mManager.setWebClientId(args.getString(EXTRA_WEB_CLIENT_ID))
                .setAchievementId(args.getString(EXTRA_ACHIEVEMENT_ID))
                .setLeaderboardId(args.getString(EXTRA_LEADERBOARD_ID))
                .setScore(args.getLong(EXTRA_SCORE))
                .setStep(args.getInt(EXTRA_STEPS));
        // Called only after all the setters, so the request starts with every parameter in place.
        mManager.request(mRequestType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The manager is disconnected whether or not the request completed, before any cancel is
        // reported.
        if (mManager != null) {
            mManager.disconnect();
        }
        CallbackId id = callbackId(mRequestType);
        // Example: the activity is closed while the achievements screen is still open, so the
        // fragment never finished and GOOGLE_PLAY_GAME_SHOW_ACHIEVEMENTS receives the cancel; an
        // unknown type gets nothing because its id is null.
        if (!isFinished && id != null) {
            InternalCallbackHelper.executeUserCanceled(id);
        }
    }
}
