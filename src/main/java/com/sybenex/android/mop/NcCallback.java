package com.sybenex.android.mop;

/**
 * Receives the result of an SDK call: data on success, an error object {domain, error, message,
 * extras} otherwise.
 */
public interface NcCallback {
    void onCompleted(NcResult result);
}
