/*
 * Drives a Google sign-in, ID-token fetch and Games screens through one GoogleApiClient built with
 * the Plus API, plus the Games API when the Play flag is set. Each public request records its kind
 * in mType and either acts at once or calls connect(). onConnected then reads mType and resumes
 * the same request. Connection failures with a resolution open a resolution screen, and the host
 * activity is expected to forward its activity results to onActivityResult. Results reach
 * subclasses only through onSuccessLogin and onFailLogin, and the token itself is fetched on a
 * background AsyncTask.
 */
package com.sybenex.android.mop.external;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * Subclasses supply the two result callbacks; constructing one builds the client but does not
 * connect it.
 */
@Deprecated
public abstract class GooglePlayManager implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GooglePlayManager.class
            .getSimpleName();

    /**
     * The first two values are only ever stored in mType, while the three screen values double as
     * startActivityForResult request codes, so onActivityResult can recognise those screens.
     */
    public static final int REQUEST_TYPE_GOOGLE_PLUS_LOGIN = 2001;
    public static final int REQUEST_TYPE_GOOGLE_PLAY_LOGIN = 2002;
    public static final int REQUEST_TYPE_ACHIEVEMENTS = 2003;
    public static final int REQUEST_TYPE_ALL_LEADERBOARDERS = 2004;
    public static final int REQUEST_TYPE_LEADERBOARDER = 2005;

    private static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";
    private static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    private static final String SCOPE_EMAIL_READ = "https://www.googleapis.com/auth/plus.profile.emails.read";

    /**
     * Request codes for the resolution and consent screens, kept apart from the 2001–2005 range so
     * onActivityResult can tell them apart.
     */
    private static final int REQUEST_RESOLVE_ERROR = 3001;
    private static final int REQUEST_AUTH_CODE = 3002;

    /**
     * Google Plus Login Or Google Play Login
     */
    private boolean mIsGooglePlay;

    private Activity mActivity;
    /**
     * Combined into the audience scope passed to GoogleAuthUtil.getToken, so the token returned is
     * issued for this server client ID.
     */
    private String mWebClientId;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Starts at 0, which matches no case in onConnected, so a connection that completes before any
     * request triggers nothing; it is also echoed back as the type argument of both callbacks.
     */
    private int mType;

    /**
     * Set while a resolution or auth-code screen is open. While it is true, getAuthorizationCode
     * and onConnectionFailed return at once.
     * Only onActivityResult for 3001 or 3002, or a SendIntentException, sets it back to false.
     */
    private boolean mResolvingError;
    private ConnectionResult mConnectionResult;
    /**
     * Holds the value returned by GoogleAuthUtil.getToken and is handed to onSuccessLogin;
     * clearToken also passes it to GoogleAuthUtil.clearToken.
     */
    private String mAuthorizationCode;
    /**
     * Cached on first successful lookup; getUserId returns it without touching the client
     * afterwards.
     */
    private String mUserId;
    /**
     * Kept so that onConnected can reopen the same leaderboard once a pending connect completes.
     */
    private String mLeaderboardId;

    /**
     * Being private, this constructor cannot be chained to, so subclasses must pass an activity,
     * the Play flag and a web client ID.
     */
    private GooglePlayManager() {

    }

    public GooglePlayManager(final Activity activity, final boolean isGooglePlay, final String webClientId) {
        mActivity = activity;
        mIsGooglePlay = isGooglePlay;
        mWebClientId = webClientId;

        init();
    }

    /**
     * When connected, clears the default account and revokes access; the callback disconnects on
     * failure, reconnects and clears the token again, while the token is also cleared straight
     * away after the if block whether or not the client was connected, and every exception is only
     * printed.
     */
    private void clearToken() {

        try {
            if (mGoogleApiClient.isConnected()) {
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);

                PendingResult result = (PendingResult) Plus.AccountApi
                        .revokeAccessAndDisconnect(mGoogleApiClient);

                result.setResultCallback(new ResultCallback() {
                    @Override
                    public void onResult(Result result) {
                        if (!result.getStatus().isSuccess()) {
                            disconnect();
                        }
                        connect();

                        GoogleAuthUtil.clearToken(mActivity,
                                mAuthorizationCode);
                    }
                });
            }

            GoogleAuthUtil.clearToken(mActivity,
                    mAuthorizationCode);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The Plus API, the Plus login scope and the email-read scope are always requested; the Games
     * API and its scope are added only when mIsGooglePlay is true.
     */
    private void init() {
        LogUtils.d(TAG, "init()");

        GoogleApiClient.Builder builder =
                new GoogleApiClient.Builder(mActivity)
                        .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                        .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                        .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
                        .addScope(new Scope(SCOPE_EMAIL_READ));

        if (mIsGooglePlay) {
            Games.GamesOptions gameOptions = Games.GamesOptions.builder().build();
            builder.addApi(Games.API, gameOptions).addScope(Games.SCOPE_GAMES);
        }

        mGoogleApiClient = builder.build();
    }

    /**
     * Any nonzero status is logged with its code and treated as unavailable; no resolution dialog
     * is offered.
     */
    private boolean isGooglePlayServicesAvailable() {
        int isAvailable =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(mActivity);

        // 0 means the services are available
        if (isAvailable != 0) {
            LogUtils.d(TAG,
                    "Google Play Services not available (" + isAvailable + ")");
            return false;
        }

        return true;
    }

    private boolean isSignedIn() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * No state check is made here; the outcome arrives later through onConnected or
     * onConnectionFailed.
     */
    public void connect() {
        LogUtils.d(TAG, "connect()");

        mGoogleApiClient.connect();
    }

    public void disconnect() {
        LogUtils.d(TAG, "disconnect()");

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * Returns null when not connected, which getAuthorizationCode then passes to getToken.
     */
    public String getAccountName() {
        if (!isSignedIn()) {
            LogUtils.d(TAG,
                    "getAccountName() / Please sign in.");

            return null;
        }

        return Plus.AccountApi.getAccountName(mGoogleApiClient);
    }

    /**
     * Not connected: connect() is called and, for a login type, onConnected comes back here.
     * Connected: the token is fetched off the main thread because GoogleAuthUtil.getToken blocks.
     * The task yields true for success, false for failure, or null when a consent screen was
     * opened, whose answer arrives as request 3002.
     */
    public void getAuthorizationCode() {
        LogUtils.d(TAG,
                "getAuthorizationCode() : mResolvingError=" + mResolvingError);

        if (mResolvingError) {
            return;
        }

        if (!mGoogleApiClient.isConnected()) {
            connect();

        } else {
            // The thread-pool executor keeps this fetch from waiting behind other AsyncTasks on
            // the default serial executor.
            new AsyncTask<Void, Void, Boolean>() {
                String errorMessage = null;

                @Override
                protected Boolean doInBackground(Void... params) {
                    try {
                        String scopeInfo = "audience:server:client_id:" + mWebClientId;
                        String accountName = getAccountName();

                        LogUtils.d(TAG,
                                "getToken : scopeInfo=" + scopeInfo
                                        + ", accountName=" + accountName);

                        mAuthorizationCode = GoogleAuthUtil
                                .getToken(mActivity,
                                        accountName,
                                        scopeInfo);

                    } catch (UserRecoverableAuthException e) {
                        // Raised before the consent screen starts, so re-entrant calls to this
                        // method and onConnectionFailed return until onActivityResult handles
                        // request 3002.
                        mResolvingError = true;
                        mActivity.startActivityForResult(e.getIntent(), REQUEST_AUTH_CODE);
                        LogUtils.e(TAG,
                                "UserRecoverableAuthException : ",
                                e);
                        return null;

                    } catch (GoogleAuthException e) {
                        errorMessage = e.toString();
                        LogUtils.e(TAG,
                                "GoogleAuthException : ", e);
                        return false;

                    } catch (Exception e) {
                        errorMessage = e.toString();
                        LogUtils.e(TAG,
                                "Exception : ", e);
                        return false;
                    }

                    return true;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);

                    // A null result means the consent screen is open, so neither callback fires
                    // now.
                    if (result != null) {
                        if (result) {
                            // getUserId usually returns the value onConnected already cached
                            // before starting this fetch.
                            onSuccessLogin(mType,
                                    mAuthorizationCode, getUserId());

                        } else {
                            onFailLogin(mType, NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(), errorMessage);
                        }
                    }
                }
            }
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * A cached non-empty ID wins. Otherwise a connection is required, and a null Person leaves
     * mUserId unchanged, so the return may still be null.
     */
    public String getUserId() {
        if (!TextUtils.isEmpty(mUserId)) {
            return mUserId;
        }

        if (!isSignedIn()) {
            LogUtils.d(TAG,
                    "getUserId() / Please sign in.");

            return null;
        }

        Person person = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
        if (person != null) {
            mUserId = person.getId();
        }

        return mUserId;
    }

    public void onActivityResult(final int requestCode, final int resultCode,
            final Intent data) {
        LogUtils.d(TAG,
                "onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);

        // A result from a screen request finishes the host activity before the cancel check
        // below runs.
        switch (requestCode) {
            case REQUEST_TYPE_ACHIEVEMENTS:
            case REQUEST_TYPE_ALL_LEADERBOARDERS:
            case REQUEST_TYPE_LEADERBOARDER:
                mActivity.finish();
                return;

            default:
                break;
        }

        // Any cancelled result reaches here, including unknown request codes, and is reported as
        // USER_CANCELED with the current mType; only 3001 and 3002 clear the resolving flag.
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_AUTH_CODE || requestCode == REQUEST_RESOLVE_ERROR) {
                mResolvingError = false;
            }
            onFailLogin(mType, NcError.Error.USER_CANCELED.getErrorCode(),
                    "onActivityResult : requestCode=" + requestCode + ", resultCode="
                            + resultCode);
            return;
        }

        switch (requestCode) {
            // After consent is granted, the token fetch is retried and should now succeed; any
            // other non-cancel result just finishes the host activity with no callback.
            case REQUEST_AUTH_CODE:
                mResolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    getAuthorizationCode();

                } else {
                    mActivity.finish();

                }
                break;

            // A resolved error reconnects, and onConnected then resumes the pending request from
            // mType.
            case REQUEST_RESOLVE_ERROR:
                mResolvingError = false;
                if (resultCode == Activity.RESULT_OK) {
                    // connect() is called only when both isConnecting() and isConnected() are false.
                    if (!mGoogleApiClient.isConnecting() &&
                            !mGoogleApiClient.isConnected()) {
                        connect();
                    }

                } else {
                    // A non-OK, non-cancel resolution result is reported as a login failure.
                    onFailLogin(mType, NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(),
                            "onActivityResult : requestCode=" + requestCode + ", resultCode="
                                    + resultCode);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The screen cases re-enter the public request methods, which reset mType to the same value
     * and now find the client connected.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        LogUtils.d(TAG, "onConnected()");

        switch (mType) {
            case REQUEST_TYPE_GOOGLE_PLUS_LOGIN:
            case REQUEST_TYPE_GOOGLE_PLAY_LOGIN:
                // Called first so the user ID is cached before the token task later reads it in
                // onPostExecute.
                getUserId();
                getAuthorizationCode();
                break;

            case REQUEST_TYPE_ACHIEVEMENTS:
                requestShowAchievements();
                break;

            case REQUEST_TYPE_ALL_LEADERBOARDERS:
                requestShowAllLeaderboards();
                break;

            case REQUEST_TYPE_LEADERBOARDER:
                requestShowLeaderboard(mLeaderboardId);
                break;

            default:
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        LogUtils.d(TAG,
                "onConnectionFailed() : mResolvingError=" + mResolvingError + ", hasResolution="
                        + result.hasResolution() + ", connectionResult=" + result.toString());

        // 로그인 도중 따로 error 처리를 한 경우 return;
        if (mResolvingError) {
            return;
        }

        if (result.hasResolution()) {
            try {
                // Set before the resolution screen starts so that further failure callbacks are
                // ignored until request 3001 comes back.
                mResolvingError = true;
                result.startResolutionForResult(mActivity,
                        REQUEST_RESOLVE_ERROR);

            } catch (IntentSender.SendIntentException e) {
                LogUtils.d(TAG, "SendIntentException : ", e);
                // If the resolution intent cannot be sent, the flag is cleared and connect()
                // retried, which may fail and re-enter this method.
                mResolvingError = false;
                connect();
            }

        } else {
            // Without a resolution, the failure is final for this request and the resolving flag
            // stays false.
            onFailLogin(mType, NcError.Error.GOOGLE_LOGIN_FAIL.getErrorCode(),
                    "onConnectionFailed : connectionResult=" + result.toString());
        }

        mConnectionResult = result;
    }

    /**
     * Suspension is only logged; no pending request is resumed from here.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        LogUtils.d(TAG, "onConnectionSuspended()");

    }

    /**
     * type is the mType of the request; resultCode is an NcError code, for example USER_CANCELED
     * when a screen was cancelled.
     */
    public abstract void onFailLogin(final int type, final int resultCode,
            final String message);

    /**
     * token is the value from GoogleAuthUtil.getToken; userId may be null if the profile lookup
     * failed.
     */
    public abstract void onSuccessLogin(final int type, final String token,
            final String userId);

    public void requestLogin() {
        LogUtils.d(TAG, "requestLogin()");

        // For example, a manager built with isGooglePlay true reports every login outcome with
        // type 2002.
        mType = (mIsGooglePlay) ? REQUEST_TYPE_GOOGLE_PLAY_LOGIN
                : REQUEST_TYPE_GOOGLE_PLUS_LOGIN;

        // Without Play services the failure is reported at once and no connection is attempted.
        if (!isGooglePlayServicesAvailable()) {
            onFailLogin(mType, NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.getErrorCode(),
                    NcError.Error.GOOGLE_PLAY_SERVICES_NOT_AVAILABLE.toString());

        } else if (mGoogleApiClient.isConnected()) {
            getAuthorizationCode();

        } else {
            connect();
        }
    }

    /**
     * When Play services are missing, the host activity is finished with no callback. When
     * connected, the screen opens with code 2003, and its result finishes the activity in
     * onActivityResult. Otherwise connect() is called and onConnected calls this method again.
     */
    public void requestShowAchievements() {
        LogUtils.d(TAG, "requestShowAchievements()");

        mType = REQUEST_TYPE_ACHIEVEMENTS;

        if (!isGooglePlayServicesAvailable()) {
            mActivity.finish();

        } else if (mGoogleApiClient.isConnected()) {
            try {
                mActivity.startActivityForResult(Games.Achievements
                                .getAchievementsIntent(mGoogleApiClient),
                        REQUEST_TYPE_ACHIEVEMENTS);

            } catch (Exception e) {
                // Failures while building or starting the achievements intent are only logged; no
                // callback is made and the activity stays open.
                LogUtils.e(TAG,
                        "Exception : ", e);
            }

        } else {
            connect();
        }
    }

    /**
     * Follows the same three paths as requestShowAchievements, but it has no try/catch, so an
     * exception from the intent call propagates to the caller.
     */
    public void requestShowAllLeaderboards() {
        LogUtils.d(TAG, "requestShowAllLeaderboards()");

        mType = REQUEST_TYPE_ALL_LEADERBOARDERS;

        if (!isGooglePlayServicesAvailable()) {
            mActivity.finish();

        } else if (mGoogleApiClient.isConnected()) {
            mActivity.startActivityForResult(
                    Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient),
                    REQUEST_TYPE_ALL_LEADERBOARDERS);

        } else {
            connect();
        }
    }

    public void requestShowLeaderboard(String leaderboardId) {
        LogUtils.d(TAG, "requestShowLeaderboard() : leaderboardId="
                + leaderboardId);

        mType = REQUEST_TYPE_LEADERBOARDER;
        // Stored before connecting so the onConnected retry reopens this leaderboard.
        mLeaderboardId = leaderboardId;

        if (!isGooglePlayServicesAvailable()) {
            mActivity.finish();

        } else if (mGoogleApiClient.isConnected()) {
            mActivity.startActivityForResult(Games.Leaderboards
                    .getLeaderboardIntent(mGoogleApiClient, mLeaderboardId),
                    REQUEST_TYPE_LEADERBOARDER);

        } else {
            connect();
        }
    }

}
