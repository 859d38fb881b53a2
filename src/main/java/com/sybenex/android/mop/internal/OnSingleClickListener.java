package com.sybenex.android.mop.internal;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that takes one click and ignores any further click that comes within
 * MIN_CLICK_INTERVAL ms of it, so a double tap starts a flow only once.
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;

    /**
     * Starts one interval in the past, so the first click is taken even right after boot.
     */
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onSingleClick(View view);

    @Override
    public final void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onSingleClick(view);
    }
}
