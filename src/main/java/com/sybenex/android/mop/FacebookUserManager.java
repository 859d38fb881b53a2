/*
 * Reports the Facebook user id that FacebookBridge currently holds, or NOT_LOGGED_IN when it holds
 * none. The constructor registers a dispatcher under MODULE_FACEBOOK_USER, so method id 10201
 * reaches getFacebookUserId once get() has created the instance.
 */
package com.sybenex.android.mop;

import android.text.TextUtils;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.external.FacebookBridge;
import com.sybenex.android.mop.internal.InternalCallback;
import com.sybenex.android.mop.internal.InternalCallbackHelper;
import com.sybenex.android.mop.utils.NcResultBuilder;

class FacebookUserManager extends BaseManager {
    private static FacebookUserManager mInstance = null;
    private static final String TAG = FacebookUserManager.class.getSimpleName();

    private FacebookUserManager() {
        // Instance fields initialize before this body runs, so internalCallback is already set
        // when it is registered.
        InternalCallbackHelper.get().registerCallback(InternalCallbackHelper.CallbackId.MODULE_FACEBOOK_USER, internalCallback);
    }

    public static FacebookUserManager get() {
        if (mInstance == null) {
            synchronized (FacebookUserManager.class) {
                if (mInstance == null) {
                    mInstance = new FacebookUserManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * An empty or null id means no Facebook login. Otherwise the reply is {"facebook_user_id":
     * <id>}. A null callback means nothing is reported, but meta is still read on the error path.
     */
    void getFacebookUserId(NcCallback callback, MetaData meta) {
        final String facebookUserId = FacebookBridge.get().getUserId();
        if (TextUtils.isEmpty(facebookUserId)) {
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildError(meta.getApiDomain(), NcError.Error.NOT_LOGGED_IN));
            }
        } else {
            NcJSONObject userIdJSONObject = new NcJSONObject();
            userIdJSONObject.put("facebook_user_id", facebookUserId);
            if (callback != null) {
                callback.onCompleted(NcResultBuilder.buildSuccess(userIdJSONObject));
            }
        }
    }

    // dispatches module calls by method id
    private InternalCallback internalCallback = new InternalCallback() {
        @Override
        public Object callback(Object... params) {
            // params[0] is the method id; for 10201, params[1] is the callback and params[2] the
            // meta. Other ids are ignored and null is returned.
            Integer methodId = (Integer) params[0];
            switch (methodId) {
                case 10201: {
                    NcCallback callback = (NcCallback)params[1];
                    MetaData meta = (MetaData)params[2];
                    getFacebookUserId(callback, meta);
                }
                break;
            }
            return null;
        }
    };
}
