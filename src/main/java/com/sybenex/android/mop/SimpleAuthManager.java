/*
 * Sends NcSimpleAuth login requests to one of two activities and turns their positional callback
 * arrays into the caller's NcResult. The SharedAuthParams singleton is shared state: showLogin
 * fills it from the caller's params, while showLoginView and showLoginWebView reset it so values
 * from an earlier showLogin are not reused. Every path wraps the NcCallback through
 * toInternalCallback, which converts the activity's answer with toResult under the API domain of
 * the given MetaData.
 */
package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.simpleauth.account.AccountManagerHelper;
import com.sybenex.android.mop.simpleauth.common.data.SharedAuthParams;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthLoginActivity;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebActivity;
import com.sybenex.android.mop.simpleauth.ui.NcSimpleAuthWebTrivetActivity;
import com.sybenex.android.mop.utils.NcResultBuilder;

import org.json.JSONObject;

import java.util.Map;

/**
 * NcSimpleAuth's login through the NC accounts kept in the system AccountManager: the account list
 * (NcSimpleAuthLoginActivity), or the NC web login (NcSimpleAuthWebTrivetActivity with behavior
 * 2001) when no account is stored. The activities answer with [true, data, ...] or
 * [false, hint, code, message, extras, ...], which become the caller's NcResult.
 */
public class SimpleAuthManager {

    /**
     * Created once by get(); the manager keeps no other state of its own.
     */
    private static SimpleAuthManager mInstance;

    private SimpleAuthManager() {
    }

    public static SimpleAuthManager get() {
        if (mInstance == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // creating an instance.
            synchronized (SimpleAuthManager.class) {
                if (mInstance == null) {
                    mInstance = new SimpleAuthManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * params: user_id (an account of that user is logged in at once), login_name and
     * login_error_code (passed to the web login page).
     */
    void showLogin(Activity activity, Map<String, String> params, NcCallback callback, MetaData metaData) {
        try {
            // A non-numeric login_error_code makes this throw; the shared params are then reset so
            // half-parsed values do not linger, the caller gets INVALID_PARAMETER, and no activity
            // is started.
            SharedAuthParams.get().parseParams(params);
        } catch (NumberFormatException e) {
            SharedAuthParams.get().reset();
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(metaData.getApiDomain(), NcError.Error.INVALID_PARAMETER, "login_error_code is not a number"));
            }
            return;
        }

        // With no stored account the list would have nothing to pick, so the web login is opened
        // directly.
        if (new AccountManagerHelper(activity).isEmpty()) {
            startWebLogin(activity, callback, metaData);
        } else {
            NcSimpleAuthLoginActivity.startActivity(activity, toInternalCallback(callback, metaData));
        }
    }

    void showLoginView(Activity activity, NcCallback callback, MetaData metaData) {
        SharedAuthParams.get().reset();
        NcSimpleAuthLoginActivity.startActivity(activity, toInternalCallback(callback, metaData));
    }

    void showLoginWebView(Activity activity, NcCallback callback, MetaData metaData) {
        SharedAuthParams.get().reset();
        startWebLogin(activity, callback, metaData);
    }

    private void startWebLogin(Activity activity, NcCallback callback, MetaData metaData) {
        NcSimpleAuthWebTrivetActivity.startActivity(activity, NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_CLIENT,
                toInternalCallback(callback, metaData));
    }

    private InternalCallback toInternalCallback(final NcCallback callback, final MetaData metaData) {
        return new InternalCallback() {
            @Override
            public Object callback(Object... args) {
                // With a null callback the activity's answer is dropped; the return value is
                // always null.
                if (callback != null) {
                    callback.onCompleted(toResult(args, metaData.getApiDomain()));
                }
                return null;
            }
        };
    }

    /**
     * Worked cases: null or [] gives UNKNOWN; [true, json] gives success with json, while [true]
     * or [true, "x"] gives success with null data; [false, hint, 42, "msg"] gives error 42 with
     * message "msg" and null extras; a missing or non-Integer code becomes UNKNOWN.
     */
    private static NcResult toResult(Object[] args, int domain) {
        if (args == null || args.length == 0) {
            return NcResultBuilder.buildError(domain, NcError.Error.UNKNOWN);
        }
        if (Boolean.TRUE.equals(args[0])) {
            return NcResultBuilder.buildSuccess(args.length > 1 && args[1] instanceof JSONObject ? (JSONObject) args[1] : null);
        }

        int code = args.length > 2 && args[2] instanceof Integer ? (Integer) args[2] : NcError.Error.UNKNOWN.getErrorCode();
        // A cancel is rebuilt from the enum alone, so any message or extras the activity sent with
        // it are dropped.
        if (code == NcError.Error.USER_CANCELED.getErrorCode()) {
            return NcResultBuilder.buildError(domain, NcError.Error.USER_CANCELED);
        }
        String message = args.length > 3 && args[3] instanceof String ? (String) args[3] : null;
        JSONObject extras = args.length > 4 && args[4] instanceof JSONObject ? (JSONObject) args[4] : null;
        return NcResultBuilder.buildError(domain, code, message, extras);
    }
}
