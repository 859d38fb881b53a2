/*
 * A plain stand-in for Google Play services' PendingResult (play-services-base): only the members
 * the SDK calls. The stand-in services answer at once, so it holds a result that is already
 * there; a result callback is still answered on the main thread, as the real one is.
 */
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }
}
