/*
 * Runs a sign-in flow with no page of its own. It starts NcSimpleAuthWebActivity, using its
 * behavior value as the request code, then hands the returned token to SimpleAuthHandler and
 * reports the outcome. Callers go through startActivity, which stores the callback in the static
 * mCallback before launching, so only one flow can hold a callback at a time. Handler results and
 * failures both end in responseAndFinish, which routes them by behavior to the callback or to the
 * account-manager response. executeCallback and onDestroy clear the callback, so this class calls
 * it at most once per flow.
 */
package com.sybenex.android.mop.simpleauth.ui;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sybenex.android.mop.NcError;
import com.sybenex.android.mop.SimpleAuthBaseActivity;
import com.sybenex.android.mop.SimpleAuthHandler;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

import org.json.JSONObject;

import java.util.Arrays;

public class NcSimpleAuthWebTrivetActivity extends SimpleAuthBaseActivity {
    private static final String TAG = NcSimpleAuthWebTrivetActivity.class.getSimpleName();

    /**
     * The pending caller callback is kept in a static slot because startActivity, which is static,
     * sets it before the activity instance exists.
     */
    protected static InternalCallback mCallback;

    /**
     * The slot is cleared after the call so that a later responseAndFinish or onDestroy cannot
     * call the callback again.
     */
    private void executeCallback(Object... objs) {
        if (mCallback != null) {
            mCallback.callback(objs);
            mCallback = null;
        }
    }

    private void responseAndFinish(Object... objs) {
        LogUtils.d(TAG, "responseAndFinish=%s", objs);

        int behavior = getIntent().getIntExtra(NcSimpleAuthWebActivity.INTENT_PARAM_BEHAVIOR, -1);
        dismissProgress();

        // For these two flows the behavior is appended to the result: [true, token] becomes [true,
        // token, 2003]. The settings flow answers the add-account request that started it and
        // finishes. An unknown behavior neither calls back nor finishes.
        if (behavior == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_SIMPLE_AUTH_ANOTHER_ACCOUNT
                || behavior == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_SIMPLE_AUTH_EMPTY_ACCOUNT) {
            if (mCallback != null) {
                Object[] newObjs = Arrays.copyOf(objs, objs.length + 1);
                newObjs[newObjs.length - 1] = behavior;
                executeCallback(newObjs);
            }
            finish();
        } else if (behavior == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_SETTINGS_ACCOUNT) {
            AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
            // On success the result is read as true followed by a JSONObject carrying
            // account_name. On failure, index 2 is read as the error code and index 3 as the
            // message. A user-canceled code maps to ERROR_CODE_CANCELED and any other code to
            // ERROR_CODE_BAD_AUTHENTICATION. Without a response object nothing is reported, but
            // the activity still finishes.
            if (response != null && Boolean.TRUE.equals(objs[0])) {
                Bundle account = new Bundle();
                account.putString(AccountManager.KEY_ACCOUNT_NAME, ((JSONObject) objs[1]).optString("account_name"));
                account.putString(AccountManager.KEY_ACCOUNT_TYPE, ResourceUtils.getString(this, "ncmop_sa_account_type"));
                response.onResult(account);
            } else if (response != null) {
                response.onError((int) objs[2] == NcError.Error.USER_CANCELED.getErrorCode() ? AccountManager.ERROR_CODE_CANCELED
                        : AccountManager.ERROR_CODE_BAD_AUTHENTICATION, String.valueOf(objs[3]));
            }
            finish();
        } else if (behavior == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_CLIENT) {
            executeCallback(objs);
            finish();
        }
    }

    protected static void setCallback(InternalCallback callback) {
        mCallback = callback;
    }

    /**
     * The callback is set before launching so the new activity can reach it. The behavior is sent
     * both as the extra and as the request code.
     */
    public static void startActivity(final Activity activity, final int behavior, final InternalCallback callback) {
        setCallback(callback);

        final Intent intent = new Intent(activity, NcSimpleAuthWebTrivetActivity.class);
        intent.putExtra(NcSimpleAuthWebActivity.INTENT_PARAM_BEHAVIOR, behavior);
        activity.startActivityForResult(intent, behavior);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The web activity always answers with RESULT_OK and a "data" extra, so resultCode is not
        // checked and the first element decides instead. A false first element is forwarded
        // unchanged. Otherwise objs[1] is the authn token.
        Object[] objs = (Object[]) data.getSerializableExtra("data");

        if (((Boolean) objs[0]) == false) {
            // user canceled or failed
            responseAndFinish(objs);
        } else {
            if (requestCode == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_CLIENT
                    || requestCode == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_SIMPLE_AUTH_ANOTHER_ACCOUNT
                    || requestCode == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_SIMPLE_AUTH_EMPTY_ACCOUNT) {
                // simple authorization
                showProgress();
                // The progress shown above stays up until responseAndFinish dismisses it once the
                // handler calls back.
                String authnToken = (String) objs[1];
                new SimpleAuthHandler().loginWithPlayncAuthnToken(getApplicationContext(), authnToken, new InternalCallback() {
                    @Override
                    public Object callback(Object... objs) {
                        responseAndFinish(objs);
                        return null;
                    }
                });
            } else if (requestCode == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_SETTINGS_ACCOUNT) {
                // store platform account
                showProgress();
                String authnToken = (String) objs[1];
                new SimpleAuthHandler().storeSimpleAuthAccount(getApplicationContext(), authnToken, new InternalCallback() {
                    @Override
                    public Object callback(Object... objs) {
                        responseAndFinish(objs);
                        return null;
                    }
                });
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int behavior = getIntent().getIntExtra(NcSimpleAuthWebActivity.INTENT_PARAM_BEHAVIOR, -1);

        // The behavior travels on as the request code, which onActivityResult then switches on to
        // pick login or account storage.
        Intent intent = new Intent(this, NcSimpleAuthWebActivity.class);
        intent.putExtra(NcSimpleAuthWebActivity.INTENT_PARAM_BEHAVIOR, behavior);
        startActivityForResult(intent, behavior);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // For the client flow, a callback still pending at destruction means no result reached it,
        // so the caller is told the user canceled. The slot is then cleared for every flow.
        if (getIntent().getIntExtra(NcSimpleAuthWebActivity.INTENT_PARAM_BEHAVIOR, -1) == NcSimpleAuthWebActivity.REQUEST_BEHAVIOR_CLIENT) {
            if (mCallback != null) {
                InternalCallbackHelper.executeSimpleAuthUserCanceled(TAG, mCallback);
            }
        }
        mCallback = null;
    }
}
