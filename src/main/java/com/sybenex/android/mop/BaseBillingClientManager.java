/*
 * Routes an NcResult to one stored callback, wrapping each delivery in overridable before and
 * after hooks. The AndDestroy variants hand a listener to the subclass's destroy and send only
 * when that listener fires.
 */
package com.sybenex.android.mop;

import com.sybenex.android.mop.apigate.NcJSONObject;
import com.sybenex.android.mop.utils.NcResultBuilder;

abstract class BaseBillingClientManager {
    private static final String TAG = BaseBillingClientManager.class.getSimpleName();

    /**
     * Target of every event; when it is null, results are discarded but both hooks still run.
     */
    protected NcCallback mCallback;

    interface OnDestroyListener {
        void onDestroy();
    }

    protected void executeCallbackPreAction() {
        // for child class
    }

    protected void executeCallbackPostAction() {
        // for child class
    }

    /**
     * The AndDestroy senders deliver nothing unless the implementation calls listener.onDestroy.
     */
    abstract void destroy(OnDestroyListener listener);

    protected void sendEventAndDestroyManager(final NcResult ncResult) {
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                sendEvent(ncResult);
            }
        });
    }

    protected void sendEvent(NcResult ncResult) {
        executeCallbackInternal(ncResult);
    }

    /**
     * Combines a payload and an error object into one result through NcResultBuilder.build.
     */
    protected void sendEvent(NcJSONObject jsonObject, NcJSONObject nhnError) {
        NcResult result = NcResultBuilder.build(jsonObject, nhnError);
        executeCallbackInternal(result);
    }

    protected void sendErrorEventAndDestroyManager(final NcJSONObject errorObj) {
        destroy(new OnDestroyListener() {
            @Override
            public void onDestroy() {
                sendErrorEvent(errorObj);
            }
        });
    }

    protected void sendErrorEvent(NcJSONObject errorObj) {
        NcResult result = NcResultBuilder.buildError(errorObj);
        executeCallbackInternal(result);
    }

    /**
     * A null result is replaced with a plain success result before delivery, and the pre and post
     * hooks run in that order even with no callback.
     */
    private void executeCallbackInternal(NcResult ncResult) {
        executeCallbackPreAction();

        if (mCallback != null) {
            if (ncResult == null) {
                ncResult = NcResultBuilder.buildSuccess();
            }
            mCallback.onCompleted(ncResult);
        }

        executeCallbackPostAction();
    }
}
