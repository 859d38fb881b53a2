package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.Utils;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Process-wide singleton that bridges the platform SDK to Google Play services. Google Sign-In
 * runs through GoogleSignInFragment, Play Games through GooglePlayGameFragment; each call starts
 * one of them, and the answer comes back through InternalCallbackHelper.
 */
public class GoogleBridge extends BaseProviderBridge {

    private static final String TAG = GoogleBridge.class.getSimpleName();

    private static GoogleBridge instance;

    public static GoogleBridge get() {
        if (instance == null) {
            synchronized (GoogleBridge.class) {
                if (instance == null) {
                    instance = new GoogleBridge();
                }
            }
        }
        return instance;
    }

    private static final String EXTRA_KEY_ACTION = "extra_key_action";

    private static final String EXTRA_KEY_PERMISSIONS = "extra_key_permissions";

    private static final int TYPE_PLAY_GAME = 1;

    private final ArrayList<String> mReadPermissions = new ArrayList<>();

    private GoogleBridge() {
    }

    private void startSignIn(Activity activity, int action, Bundle bundle) {
        Bundle args = bundle == null ? new Bundle() : new Bundle(bundle);
        args.putInt(EXTRA_KEY_ACTION, action);
        args.putStringArrayList(EXTRA_KEY_PERMISSIONS, new ArrayList<>(mReadPermissions));
        Utils.startNcActivity(activity, GoogleSignInFragment.class, args);
    }

    private void startPlayGame(Activity activity, int requestType, Bundle bundle) {
        Bundle args = bundle == null ? new Bundle() : new Bundle(bundle);
        args.putInt(GooglePlayGameFragment.EXTRA_REQUEST_TYPE, requestType);
        Utils.startNcActivity(activity, GooglePlayGameFragment.class, args);
    }

    /**
     * The Play services client version this SDK is built with.
     */
    public String getSdkVersion() {
        return String.valueOf(GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE);
    }

    /**
     * Replaces the permissions every later sign-in asks for. Only "email" changes what
     * GoogleSignInFragment asks for; null leaves none.
     */
    public void setReadPermissions(String... permissions) {
        mReadPermissions.clear();
        if (permissions != null) {
            mReadPermissions.addAll(Arrays.asList(permissions));
        }
    }

    /**
     * Type 1 asks Play Games for a server auth code, any other type Google Sign-In for an id token.
     * Both answer on GOOGLE_LOGIN, (true, token) or (false, code, message), and stay open until
     * GOOGLE_LOGIN_FINISH fires.
     */
    public void loginGooglePlayGameOrSignIn(Activity activity, Bundle bundle, int type) {
        if (type == TYPE_PLAY_GAME) {
            startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_LOGIN, bundle);
        } else {
            login(activity, bundle);
        }
    }

    @Override
    protected void login(Activity activity, Bundle bundle) {
        startSignIn(activity, GoogleSignInFragment.ACTION_LOGIN, bundle);
    }

    /**
     * Answers on GOOGLE_GET_TOKEN and stays open until GOOGLE_GET_TOKEN_FINISH fires.
     */
    public void getGoogleIdToken(Activity activity, Bundle bundle) {
        startSignIn(activity, GoogleSignInFragment.ACTION_GET_ID_TOKEN, bundle);
    }

    public void getGooglePlayGameAuthCode(Activity activity, Bundle bundle) {
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_GET_TOKEN, bundle);
    }

    public void getGooglePlayGameLoginState(Activity activity) {
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_CHECK_LOGIN, null);
    }

    public void logoutGoogle(Activity activity) {
        startSignIn(activity, GoogleSignInFragment.ACTION_LOGOUT, null);
    }

    public void logoutGooglePlayGame(Activity activity) {
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_LOGOUT, null);
    }

    public void showAchievements(Activity activity) {
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_SHOW_ACHIEVEMENTS, null);
    }

    public void unlockAchievement(Activity activity, String achievementId) {
        Bundle bundle = new Bundle();
        bundle.putString(GooglePlayGameFragment.EXTRA_ACHIEVEMENT_ID, achievementId);
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_UNLOCK_ACHIEVEMENT, bundle);
    }

    public void increaseStep(Activity activity, String achievementId, int numSteps) {
        Bundle bundle = new Bundle();
        bundle.putString(GooglePlayGameFragment.EXTRA_ACHIEVEMENT_ID, achievementId);
        bundle.putInt(GooglePlayGameFragment.EXTRA_STEPS, numSteps);
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_INCREASE_STEP, bundle);
    }

    public void showLeaderboards(Activity activity) {
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_SHOW_LEADERBOARDS, null);
    }

    public void showLeaderboard(Activity activity, String leaderboardId) {
        Bundle bundle = new Bundle();
        bundle.putString(GooglePlayGameFragment.EXTRA_LEADERBOARD_ID, leaderboardId);
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_SHOW_LEADERBOARD, bundle);
    }

    public void submitScore(Activity activity, String leaderboardId, long score) {
        Bundle bundle = new Bundle();
        bundle.putString(GooglePlayGameFragment.EXTRA_LEADERBOARD_ID, leaderboardId);
        bundle.putLong(GooglePlayGameFragment.EXTRA_SCORE, score);
        startPlayGame(activity, GooglePlayGameManager.REQUEST_TYPE_SUBMIT_SCORE, bundle);
    }

    /**
     * Signs out of both Google Sign-In and Play Games, with no screen and no answer: there is no
     * activity here, so a client on the application context does it once it connects.
     */
    @Override
    public void logout() {
        final GoogleApiClient[] client = new GoogleApiClient[1];
        client[0] = new GoogleApiClient.Builder(NcPlatformSdk.getApplicationContext())
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .addApi(Games.API)
                .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected(Bundle bundle) {
                        Auth.GoogleSignInApi.signOut(client[0]);
                        Games.signOut(client[0]).setResultCallback(new ResultCallback<Status>() {
                            @Override
                            public void onResult(Status status) {
                                client[0].disconnect();
                            }
                        });
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                    }
                })
                .build();
        client[0].connect();
    }

    /**
     * An empty token is skipped; a failure is only logged.
     */
    public void clearToken(Context context, String token) {
        if (TextUtils.isEmpty(token)) {
            return;
        }
        try {
            GoogleAuthUtil.clearToken(context, token);
        } catch (Exception e) {
            LogUtils.w(TAG, "clearToken : ", e);
        }
    }
}
