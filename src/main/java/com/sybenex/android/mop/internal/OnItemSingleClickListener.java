package com.sybenex.android.mop.internal;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An item click listener that takes one click and ignores any further item click that comes within
 * MIN_CLICK_INTERVAL ms of it, so a double tap on a list row starts a flow only once.
 */
public abstract class OnItemSingleClickListener implements AdapterView.OnItemClickListener {

    private static final long MIN_CLICK_INTERVAL = 600;

    /**
     * Starts one interval in the past, so the first click is taken even right after boot.
     */
    private long mLastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onItemSingleClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        mLastClickTime = now;
        onItemSingleClick(parent, view, position, id);
    }
}
