/*
 * Opens Facebook's link share dialog and reports the resulting post id, or an error, to the
 * caller. A non-empty Facebook access token from FacebookBridge is required; without one the
 * caller gets NOT_LOGGED_IN and no dialog opens. The result arrives asynchronously through a
 * callback registered under FACEBOOK_SHOW_SHARE_LINK just before the dialog is shown. The
 * constructor registers no module dispatcher, so callers reach it only through get().
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.text.TextUtils;

import com.facebook.share.widget.ShareDialog;
import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

class FacebookShareManager extends BaseManager {
    private static FacebookShareManager mInstance = null;
    private static final String TAG = FacebookShareManager.class.getSimpleName();
    private static final String NOT_FOUND_FACEBOOK_SDK = "Can not find facebook sdk";

    private FacebookShareManager() {
    }

    /**
     * Double-checked locking creates one instance on first use.
     */
    public static FacebookShareManager get() {
        if (mInstance == null) {
            synchronized (FacebookShareManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookShareManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * meta must be non-null, because its api domain is read for every error. A null callback makes
     * the method silent but still opens the dialog.
     */
    void showFacebookShareLink(Activity activity, String link, ShareDialog.Mode mode, final NcCallback callback, final MetaData meta) {
        if (TextUtils.isEmpty(FacebookBridge.get().getAccessToken())) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.NOT_LOGGED_IN));
            }
        } else {
            // The listener is registered before showShareLink so that the bridge's result has
            // somewhere to go.
            InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK, new InternalCallback() {
                @Override
                public Object callback(Object... params) {
                    // The FINISH notification fires before the caller hears the result.
                    InternalCallbackHelper.get().executeCallback(InternalCallbackHelper.CallbackId.FACEBOOK_SHOW_SHARE_LINK_FINISH);

                    // params[0] is the success flag. On failure, params[1] is an int code and
                    // params[2] an optional message; on success, params[1] is the post id.
                    boolean success = (boolean) params[0];
                    if (!success) {
                        // error
                        if (callback != null) {
                            int errorCode = (int) params[1];
                            String errorMsg = null;
                            if (params.length >= 3) {
                                errorMsg = (String) params[2];
                            }
                            // An empty or missing message falls back to an error built from the
                            // code alone.
                            if (TextUtils.isEmpty(errorMsg)) {
                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode)));
                            } else {
                                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.getError(errorCode), errorMsg));
                            }
                        }

                    } else {
                        // success
                        if (callback != null) {
                            String postId = (String) params[1];
                            NcJSONObject responseData = new NcJSONObject();
                            // The success reply has the form {"post_id": <id>}.
                            responseData.put("post_id", postId);
                            callback.onCompleted(NcResultBuilder.buildSuccess(responseData));
                        }
                    }
                    return null;
                }
            });
            FacebookBridge.get().showShareLink(activity, link, mode);
        }
    }
}
