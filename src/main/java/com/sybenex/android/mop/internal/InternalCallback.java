package com.sybenex.android.mop.internal;

/**
 * A callback between the SDK's own parts, with its arguments given positionally.
 */
public interface InternalCallback {
    Object callback(Object... args);
}
