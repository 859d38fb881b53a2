/*
 * A fragment started by FacebookBridge that runs one Facebook UI flow, chosen by the EXTRA_ACTION
 * code in its arguments: read login, publish login, a game request dialog or a share-link dialog.
 * onCreate creates a CallbackManager and starts the flow. The SDK's result comes back through
 * onActivityResult, which forwards it to that manager so the registered FacebookCallback fires.
 * Each callback reports through InternalCallbackHelper under the flow's callback id, but first
 * registers a matching FINISH callback that dismisses progress and finishes the fragment, so
 * whoever fires that FINISH id closes the screen. If the fragment is destroyed while isFinished is
 * still false, onDestroy reports a user cancel for the active flow.
 */
package com.sybenex.android.mop.external;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.BaseNcFragment;
import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import java.util.List;

public class FacebookFragment extends BaseNcFragment {

    private final static String TAG = FacebookFragment.class.getSimpleName();

    /**
     * The argument key naming which flow to run; it is read in onCreate and again in
     * onActivityResult.
     */
    public static final String EXTRA_ACTION = "extra_action";

    /**
     * The switches below compare these codes only by equality, so each must stay distinct.
     */
    public static final int ACTION_LOGIN_WITH_READ_PERMISSIONS = 10000;

    public static final int ACTION_GAME_REQUESTS = 10001;

    public static final int ACTION_SHOW_SHARE_LINK = 10002;

    public static final int ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS = 20000;

    public static final String EXTRA_USER_FILTER = "request_filter";

    public static final String EXTRA_SHARE_CONTENT_URL = "content_url";

    public static final String EXTRA_SHARE_DIALOG_MODE = "share_dialog_node";

    /**
     * Kept from onCreate so that onDestroy knows which callback id to cancel.
     */
    private int mAction;

    /**
     * Created once per fragment in onCreate. Every dialog and login callback registers on it, and
     * those callbacks run only when onActivityResult forwards results here.
     */
    private CallbackManager mCallbackManager;

    /**
     * The result callback is registered before the dialog is shown, so a result arriving through
     * onActivityResult always has a handler. Results are (true, request id, recipient list) on
     * success, (false, USER_CANCELED code) on cancel and (false, FACEBOOK_GAME_REQUESTS_FAIL code,
     * message) on error.
     */
    private void gameRequests(GameRequestContent.Filters filter) {
        FacebookSdk.sdkInitialize(NcPlatformSdk.getApplicationContext());
        com.facebook.share.widget.GameRequestDialog gameRequestDialog = new com.facebook.share.widget.GameRequestDialog(getActivity());
        gameRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<com.facebook.share.widget.GameRequestDialog.Result>() {

            private void response(Object... result) {
                // The FINISH callback is registered before the result is delivered, so a receiver
                // that fires FACEBOOK_GAME_REQUESTS_FINISH from inside its handler still finds it.
                InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS_FINISH, new InternalCallback() {

                    @Override
                    public Object callback(Object... args) {
                        dismissProgress();
                        finish();
                        return null;
                    }
                });
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS, result);
            }

            @Override
            public void onCancel() {
                response(false, NcError.Error.USER_CANCELED.getErrorCode());
            }

            @Override
            public void onError(FacebookException e) {
                Log.e(TAG, "error : " + e);
                int errorCode = parseErrorCode(e);
                // Only parsed codes 190 and 102 call AccessToken.setCurrentAccessToken(null). Any other code, including -1
                // from an unparseable message, leaves it untouched.
                if (190 == errorCode || 102 == errorCode) {
                    com.facebook.AccessToken.setCurrentAccessToken(null);
                }
                response(false, NcError.Error.FACEBOOK_GAME_REQUESTS_FAIL.getErrorCode(),
                        e.getMessage());
            }

            @Override
            public void onSuccess(com.facebook.share.widget.GameRequestDialog.Result result) {
                String recvPostId = result.getRequestId();
                List<String> recvUsers = result.getRequestRecipients();
                response(true, recvPostId, recvUsers);
            }
        });

        // The same "ncmop_invite_title" string is passed to both setTitle(...) and setMessage(...).
        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setTitle(
                        NcPlatformSdk.getApplicationContext().getString(
                                ResourceUtils.getStringResId(
                                        NcPlatformSdk.getApplicationContext(), "ncmop_invite_title")
                        )
                ).setMessage(
                        NcPlatformSdk.getApplicationContext().getString(
                                ResourceUtils.getStringResId(
                                        NcPlatformSdk.getApplicationContext(), "ncmop_invite_title")
                        )
                );
        // With a null filter the content is built with no filter set.
        if (filter != null) {
            builder.setFilters(filter);
        }

        gameRequestDialog.show(
                builder.build()
        );
    }

    @Override
    protected int getLayoutResId() {
        return -1;
    }

    private void logInWithPublishPermissions() {
        // The permissions come from the FacebookBridge singleton at call time.
        makeLoginManager().logInWithPublishPermissions(getActivity(),
                FacebookBridge.get().getPublishPermissions());
    }

    private void logInWithReadPermissions() {
        // The list is read at call time, so permissions set through setReadPermissions before the
        // fragment starts are the ones requested.
        makeLoginManager().logInWithReadPermissions(getActivity(),
                FacebookBridge.get().getReadPermissions());
    }

    /**
     * Each call registers a new login callback on mCallbackManager. It then sets audience and
     * behavior on LoginManager.getInstance() before returning it.
     */
    private LoginManager makeLoginManager() {
        // LoginManager is process-wide, but this callback is bound to this fragment's
        // mCallbackManager, so it fires only for results that this fragment's onActivityResult
        // forwards.
        LoginManager.getInstance().registerCallback(mCallbackManager,
                new FacebookCallback<LoginResult>() {

                    private void response(Object... result) {
                        // Progress is shown before the result is delivered and stays until the
                        // FACEBOOK_LOGIN_FINISH callback dismisses it. The game request and share
                        // callbacks do not call showProgress.
                        showProgress(false, false);
                        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN_FINISH, new InternalCallback() {

                            @Override
                            public Object callback(Object... args) {
                                dismissProgress();
                                finish();
                                return null;
                            }
                        });
                        InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN, result);
                    }

                    @Override
                    public void onCancel() {
                        response(false, NcError.Error.USER_CANCELED.getErrorCode());
                    }

                    // Login errors always call AccessToken.setCurrentAccessToken(null). A null exception reports an empty
                    // message.
                    @Override
                    public void onError(FacebookException e) {
                        Log.e(TAG, "error : " + e);
                        com.facebook.AccessToken.setCurrentAccessToken(null);
                        response(false, NcError.Error.FACEBOOK_LOGIN_FAIL.getErrorCode(),
                                e == null ? "" : e.getMessage());
                    }

                    // Success reports (true, accessToken.getToken(), accessToken.getUserId()).
                    @Override
                    public void onSuccess(LoginResult result) {
                        com.facebook.AccessToken accessToken = result.getAccessToken();
                        response(true, accessToken.getToken(), accessToken.getUserId());
                    }
                });

        // These settings go on the shared LoginManager on every login, so they also apply to any
        // other use of LoginManager in the process.
        DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
        LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

        LoginManager loginManager = LoginManager.getInstance();
        loginManager.setDefaultAudience(defaultAudience);
        loginManager.setLoginBehavior(loginBehavior);

        return loginManager;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This dispatches on the arguments rather than mAction, though both hold the same code.
        // Every known action forwards to mCallbackManager, and an unknown code drops the result.
        switch (getArguments().getInt(EXTRA_ACTION)) {
            case ACTION_LOGIN_WITH_READ_PERMISSIONS:
            case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
            case ACTION_GAME_REQUESTS:
            case ACTION_SHOW_SHARE_LINK:
                mCallbackManager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialises the SDK with the application context ahead of every flow; the share path
        // initialises it again with the fragment's context.
        FacebookSdk.sdkInitialize(NcPlatformSdk.getApplicationContext());
        mCallbackManager = CallbackManager.Factory.create();

        Bundle bundle = getArguments();

        // A missing EXTRA_ACTION reads as 0, which matches no case, so no flow starts.
        mAction = bundle.getInt(EXTRA_ACTION);
        switch (mAction) {
            case ACTION_LOGIN_WITH_READ_PERMISSIONS:
                logInWithReadPermissions();
                break;
            case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
                logInWithPublishPermissions();
                break;
            case ACTION_GAME_REQUESTS:
                String filter = bundle.getString(EXTRA_USER_FILTER);

                GameRequestContent.Filters gameRequestFilter = null;
                // Null never equals these literals, so a missing filter maps to null. For example,
                // "app_users" gives APP_USERS and "all" gives null.
                if (TextUtils.equals(filter, "app_users")) {
                    gameRequestFilter = GameRequestContent.Filters.APP_USERS;
                } else if (TextUtils.equals(filter, "app_non_users")) {
                    gameRequestFilter = GameRequestContent.Filters.APP_NON_USERS;
                }

                gameRequests(gameRequestFilter);
                break;
            case ACTION_SHOW_SHARE_LINK:
                String content_url = bundle.getString(EXTRA_SHARE_CONTENT_URL);
                // This is the Serializable that FacebookBridge.showShareLink put in the bundle,
                // cast back to ShareDialog.Mode.
                ShareDialog.Mode dialogMode = (ShareDialog.Mode) bundle.getSerializable(EXTRA_SHARE_DIALOG_MODE);

                showShareLink(content_url, dialogMode);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // While isFinished is still false, the active flow's id gets a user cancel, so a caller
        // waiting on a screen torn down without a result is still answered. An unknown action
        // sends nothing.
        if (!isFinished) {
            switch (mAction) {
                case ACTION_LOGIN_WITH_READ_PERMISSIONS:
                case ACTION_LOGIN_WITH_PUBLISH_PERMISSIONS:
                    InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.FACEBOOK_LOGIN);
                    break;

                case ACTION_GAME_REQUESTS:
                    InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.FACEBOOK_GAME_REQUESTS);
                    break;

                case ACTION_SHOW_SHARE_LINK:
                    InternalCallbackHelper.executeUserCanceled(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK);
                    break;
            }
        }
    }

    /**
     * Extracts the integer between "facebookErrorCode:" and the next comma; a message containing
     * "facebookErrorCode: 190, ..." yields 190. It returns -1 for an empty message, a missing
     * marker, no comma after the marker, or text that is not an integer.
     */
    private int parseErrorCode(FacebookException e) {
        String EXTRA_ERROR_CODE = "facebookErrorCode:";
        int retVal = -1;
        String message = e.getMessage();
        if (TextUtils.isEmpty(message)) {
            return retVal;
        }

        int start = message.indexOf(EXTRA_ERROR_CODE);
        int len = EXTRA_ERROR_CODE.length();
        if (start != -1) {
            // Searching from the end of the marker stops a comma earlier in the message from
            // ending the match.
            int end = message.indexOf(",", start + len);
            if (end != -1) {
                // trim() drops the space after the colon, so " 102" parses as 102.
                String errorCodeString = message.substring(start + len, end).trim();
                try {
                    retVal = Integer.parseInt(errorCodeString);
                } catch (Exception exception) {
                    LogUtils.e(TAG, "parseErrorCode : " + exception.getMessage());
                }
            }
        }
        return retVal;
    }

    /**
     * The result callback is registered before canShow is checked, so a shown dialog's result
     * arrives through mCallbackManager. Results are (true, post id) on success, (false,
     * USER_CANCELED code) on cancel and (false, FACEBOOK_SHARE_LINK_FAIL code, message) on error.
     */
    private void showShareLink(final String content_url, final ShareDialog.Mode dialogMode) {
        FacebookSdk.sdkInitialize(getContext());

        ShareDialog shareDialog = new ShareDialog(getActivity());
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<com.facebook.share.Sharer.Result>() {

            private void response(Object... result) {
                InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK_FINISH, new InternalCallback() {

                    @Override
                    public Object callback(Object... args) {
                        dismissProgress();
                        finish();
                        return null;
                    }
                });
                InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK, result);
            }

            @Override
            public void onCancel() {
                LogUtils.d(TAG, "showShareLink onCancel");
                response(false, NcError.Error.USER_CANCELED.getErrorCode());
            }

            @Override
            public void onError(FacebookException error) {
                LogUtils.e(TAG, "showShareLink onError FacebookException : %s", error.toString());
                response(false, NcError.Error.FACEBOOK_SHARE_LINK_FAIL.getErrorCode(), error.getMessage());
            }

            @Override
            public void onSuccess(com.facebook.share.Sharer.Result result) {
                LogUtils.d(TAG, "showShareLink onSuccess PostId : %s", result.getPostId());
                response(true, result.getPostId());
            }
        });

        LogUtils.d(TAG, "showShareLink mode : %s", dialogMode.toString());
        // When link content cannot be shown, a failure goes straight to FACEBOOK_SHOW_SHARE_LINK,
        // and the fragment finishes itself without registering a FINISH callback.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            // Uri.parse accepts any string without checking it, so a malformed URL reaches the
            // dialog as-is.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(content_url))
                    .build();
            shareDialog.show(content, dialogMode);
        } else {
            InternalCallbackHelper.get()
                    .executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK,
                            false,
                            NcError.Error.FACEBOOK_SHARE_LINK_FAIL.getErrorCode(),
                            "Can not open ShareDialog.");
            finish();
        }
    }
}
