/*
 * A plain stand-in for the Facebook Android SDK's FacebookDialogBase, what the stand-in share and
 * game-request dialogs share. Showing a dialog starts the Facebook app's dialog screen for a result,
 * with the content in its extras; the screen's answer, handed back through the CallbackManager the
 * callback was registered on, is the dialog's result: OK gives the result the screen sent back,
 * anything else a cancel.
 */
package com.facebook.internal;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public abstract class FacebookDialogBase<RESULT> {

    private static final String ACTION = "com.facebook.platform.PLATFORM_ACTIVITY";

    private final Activity activity;
    private final int requestCode;

    protected FacebookDialogBase(Activity activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<RESULT> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(requestCode, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    callback.onSuccess(result(data == null ? new Intent() : data));
                } else {
                    callback.onCancel();
                }
                return true;
            }
        });
    }

    /** Starts the dialog's screen; the intent carries the content. */
    protected void show(Intent content) {
        activity.startActivityForResult(content.setAction(ACTION), requestCode);
    }

    /** The dialog's result from what the screen sent back. */
    protected abstract RESULT result(Intent data);
}
