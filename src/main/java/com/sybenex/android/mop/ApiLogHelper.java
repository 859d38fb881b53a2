/*
 * Wraps an NcCallback so that each result first closes the API log for meta, when logging is
 * active, and then reaches the wrapped callback if one was given.
 */
package com.sybenex.android.mop;

public class ApiLogHelper {
    public static NcCallback wrap(final NcCallback callback, final MetaData meta) {
        return new NcCallback() {
            @Override
            public void onCompleted(NcResult result) {
                if (ApiLogManager.get().isActive(meta)) {

                    // A succeeded result logs its data and a failed one logs its error, both as
                    // the response record.
                    if (result.isSucceed()) {
                        ApiLogManager.get().end(true, result.getData(), meta);
                    } else {
                        ApiLogManager.get().end(false, result.getError(), meta);
                    }

                }

                if (callback != null) {
                    callback.onCompleted(result);
                }
            }
        };
    }
}
