/*
 * Runs one Google Sign-In action chosen by the fragment's arguments: interactive login, logout, a
 * silent login check, or an ID-token request. onCreate builds the sign-in options and connects a
 * GoogleApiClient. Whether the connection succeeds or fails, doRequest then runs the action.
 * Outcomes go out through InternalCallbackHelper under callback IDs picked from the action. A
 * finish callback registered at that point closes the fragment, and if it is destroyed first,
 * onDestroy reports a user cancellation.
 */
package com.sybenex.android.mop.external;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.internal.InternalCallbackHelper.CallbackId;
import com.sybenex.android.mop.utils.LogUtils;

import java.util.List;

public class GoogleSignInFragment extends BaseNcFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = GoogleSignInFragment.class.getSimpleName();

    /**
     * Read from the "extra_key_action" argument; a missing value reads as 0, which matches no
     * case, so doRequest does nothing and onDestroy reports nothing.
     */
    public static final int ACTION_LOGIN = 1;
    public static final int ACTION_LOGOUT = 2;
    public static final int ACTION_CHECK_LOGIN = 3;
    public static final int ACTION_GET_ID_TOKEN = 4;

    private static final int REQUEST_SIGN_IN = 4001;

    private int mAction;
    private String mWebClientId;
    private List<String> mPermissions;

    private GoogleApiClient mGoogleApiClient;

    /**
     * Reached from both onConnected and onConnectionFailed, so the action is attempted even when
     * the client failed to connect.
     */
    private void doRequest() {
        // ACTION_CHECK_LOGIN tries a silent sign-in and reports it like a login.
        switch (mAction) {
            case ACTION_LOGIN:
                login();
                break;

            case ACTION_LOGOUT:
                logout();
                break;

            case ACTION_CHECK_LOGIN:
                com.google.android.gms.auth.api.Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient).setResultCallback(new ResultCallback<com.google.android.gms.auth.api.signin.GoogleSignInResult>() {
                    @Override
                    public void onResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
                        handleSignInResult(result);
                    }
                });
                break;

            case ACTION_GET_ID_TOKEN:
                getToken();
                break;
        }
    }

    /**
     * Launches the same interactive sign-in intent as login(); the two differ only in the callback
     * IDs response() picks for the result.
     */
    private void getToken() {
        LogUtils.d(TAG, "getToken()");

        startActivityForResult(com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), REQUEST_SIGN_IN);
    }

    /**
     * On success the account's ID token is delivered, which is only requested when a web client ID
     * was supplied. A status that is not success maps to USER_CANCELED or GOOGLE_SIGN_IN_FAIL, and
     * a null result or status falls to the last branch.
     */
    private void handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        LogUtils.d(TAG, "handleSignInResult()");

        if (result != null && result.isSuccess()) {
            String idToken = result.getSignInAccount().getIdToken();
            showProgress(false, false);
            response(true, idToken);

        } else if (result != null && result.getStatus() != null) {
            String errorMsg = "GoogleSignInResult=" + result.getStatus().toString();
            LogUtils.d(TAG, errorMsg);

            // 12501: sign-in cancelled by the user
            if (result.getStatus().getStatusCode() == 12501) {
                response(false, NcError.Error.USER_CANCELED.getErrorCode(), errorMsg);

            } else {
                response(false, NcError.Error.GOOGLE_SIGN_IN_FAIL.getErrorCode(), errorMsg);
            }

        } else {
            // When result itself is null, the message reads "GoogleSignInResult=null".
            String errorMsg = "GoogleSignInResult=" + result;
            LogUtils.d(TAG, errorMsg);
            response(false, NcError.Error.GOOGLE_SIGN_IN_FAIL.getErrorCode(), errorMsg);
        }
    }

    private void login() {
        LogUtils.d(TAG, "login()");

        startActivityForResult(com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient), REQUEST_SIGN_IN);
    }

    /**
     * Reports success with true in both paths: after signOut completes, whatever its status, or at
     * once when the client is not connected.
     */
    private void logout() {
        LogUtils.d(TAG, "logout()");

        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, true);
                    finish();
                }
            });

        } else {
            InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.GOOGLE_LOGOUT, true);
            finish();
        }
    }

    /**
     * ACTION_CHECK_LOGIN falls to the default and reports as a login. The finish callback is
     * registered before the result is delivered, so a receiver that signals finish at once still
     * finds it.
     */
    private void response(Object... args) {
        CallbackId id;
        final CallbackId finishId;

        switch (mAction) {
            case ACTION_LOGIN:
                id = CallbackId.GOOGLE_LOGIN;
                finishId = CallbackId.GOOGLE_LOGIN_FINISH;
                break;

            case ACTION_GET_ID_TOKEN:
                id = CallbackId.GOOGLE_GET_TOKEN;
                finishId = CallbackId.GOOGLE_GET_TOKEN_FINISH;
                break;

            default:
                id = CallbackId.GOOGLE_LOGIN;
                finishId = CallbackId.GOOGLE_LOGIN_FINISH;
                break;
        }

        InternalCallbackHelper.get().registerCallback(finishId, new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                dismissProgress();
                finish();
                return null;
            }
        });
        InternalCallbackHelper.get().executeCallback(id, args);
    }

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SIGN_IN) {
            // Every result code, including a cancel, is decoded here; a cancellation reaches
            // handleSignInResult as a failed status rather than through resultCode.
            com.google.android.gms.auth.api.signin.GoogleSignInResult result = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LogUtils.d(TAG, "onConnected()");

        doRequest();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        LogUtils.d(TAG, "onConnectionFailed : " + connectionResult);

        doRequest();
    }

    @Override
    public void onConnectionSuspended(int i) {
        LogUtils.d(TAG, "onConnectionSuspended()");

    }

    /**
     * getArguments() must not be null, since its values are read without a check. For example,
     * permissions ["email"] plus a web client ID request both the email address and an ID token.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mAction = args.getInt("extra_key_action");
        mWebClientId = args.getString("extra_key_web_client_id");
        mPermissions = args.getStringArrayList("extra_key_permissions");

        GoogleSignInOptions.Builder gsoBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if(mPermissions != null && mPermissions.contains("email")) {
            gsoBuilder.requestEmail();
        }
        if(!TextUtils.isEmpty(mWebClientId)) {
            gsoBuilder.requestIdToken(mWebClientId);
        }
        GoogleSignInOptions gso = gsoBuilder.build();

        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // Connecting here is what eventually triggers doRequest through one of the two connection
        // callbacks.
        mGoogleApiClient.connect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        mGoogleApiClient.disconnect();

        // A false inherited isFinished flag means no result was delivered, so the waiting caller
        // is told the user cancelled; the check-login action reports under the login ID.
        if (!isFinished) {
            switch (mAction) {
                case ACTION_LOGIN:
                    InternalCallbackHelper.executeUserCanceled(CallbackId.GOOGLE_LOGIN);
                    break;

                case ACTION_LOGOUT:
                    InternalCallbackHelper.executeUserCanceled(CallbackId.GOOGLE_LOGOUT);
                    break;

                case ACTION_CHECK_LOGIN:
                    InternalCallbackHelper.executeUserCanceled(CallbackId.GOOGLE_LOGIN);
                    break;

                case ACTION_GET_ID_TOKEN:
                    InternalCallbackHelper.executeUserCanceled(CallbackId.GOOGLE_GET_TOKEN);
                    break;
            }
        }
    }
}
