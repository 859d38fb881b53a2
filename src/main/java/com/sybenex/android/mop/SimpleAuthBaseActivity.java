package com.sybenex.android.mop;

import android.app.Activity;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;

/**
 * Base of the simple-auth activities: a spinner that covers the activity while a login runs.
 */
public class SimpleAuthBaseActivity extends Activity {

    private ProgressSpinnerDialog mProgress;

    protected void showProgress() {
        if (isFinishing()) {
            return;
        }
        if (mProgress == null) {
            mProgress = new ProgressSpinnerDialog(this);
            mProgress.setCancelable(false);
        }
        if (!mProgress.isShowing()) {
            mProgress.show();
        }
    }

    protected void dismissProgress() {
        if (mProgress != null && mProgress.isShowing()) {
            mProgress.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // A spinner left open would leak the activity's window.
        dismissProgress();
        mProgress = null;
        super.onDestroy();
    }
}
