/*
 * Holds the callbacks waiting for SDK results, at most one per CallbackId, keyed by the id's
 * ordinal. Ids marked permanent keep their callback after it is fetched. All other ids are removed
 * on the first fetch, so they fire at most once per registration. executeCallback fetches and
 * calls in one step.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.utils.NcResultBuilder;

import java.util.HashMap;
import java.util.Map;

public final class CallbackHelper {
    public enum CallbackId {
        Login(true),
        Billing(true),
        Payment(true),
        WebLogout(true),
        PushRegisterDeviceToken,
        PushUnRegisterDeviceToken,
        PushUpdateDeviceTokenOptions,
        PushGetDeviceTokenInfo,
        RedeemedItem(true),
        ShowAgreement,
        OneStorePayment(true),
        OpenWebView;

        /**
         * True only for ids declared with true; the no-argument constructor passes false.
         */
        private boolean isPermanent = false;

        private CallbackId() {
            this(false);
        }

        private CallbackId(boolean isPermanent) {
            this.isPermanent = isPermanent;
        }
    }

    private static CallbackHelper mInstance;
    private Map<Integer, NcCallback> mCallbacks = new HashMap<Integer, NcCallback>();
    private static final String TAG = CallbackHelper.class.getSimpleName();

    /**
     * Double-checked creation under the class lock, so the instance is built once.
     */
    public static CallbackHelper get() {
        if (mInstance == null) {
            synchronized (CallbackHelper.class) {
                if (mInstance == null) {
                    mInstance = new CallbackHelper();
                }
            }
        }
        return mInstance;
    }

    private CallbackHelper() {
    }

    public void executeCallback(final CallbackId callbackId, final NcResult result) {
        final NcCallback ncCallback = getCallback(callbackId);
        if (ncCallback != null) {
            // A null result is turned into a plain success.
            ncCallback.onCompleted((result == null) ? NcResultBuilder.buildSuccess() : result);
        }
    }

    public NcCallback getCallback(final CallbackId callbackId) {
        return mCallbacks != null ? (!callbackId.isPermanent ? mCallbacks.remove(callbackId.ordinal()) : mCallbacks.get(callbackId.ordinal())) : null;
    }

    /**
     * Null callbacks are ignored; a second registration for the same id replaces the first.
     */
    public void registerCallback(CallbackId callbackId, NcCallback callback) {
        if (callback != null) {
            mCallbacks.put(callbackId.ordinal(), callback);
        }
    }

    public void unregisterCallback(final CallbackId callbackId) {
        mCallbacks.remove(callbackId.ordinal());
    }
}
