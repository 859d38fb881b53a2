/*
 * Base fragment for the SDK's screens. onSaveInstanceState writes a flag, and when onCreate finds
 * it the fragment finishes its activity instead of rebuilding the screen; only a fresh start
 * creates the progress spinner. Subclasses give a layout through getLayoutResId and fill it in the
 * onCreateView hook. The progress helpers do nothing while no spinner exists, which includes the
 * restored case and the time after onDestroy.
 */
package com.sybenex.android.mop;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;

public abstract class BaseNcFragment extends Fragment {
    private static final String KEY_IS_SAVED_INSTANCE_STATE = "is_saved_instance_state";

    private static final String TAG = BaseNcFragment.class.getSimpleName();

    protected ProgressSpinnerDialog mProgressSpinner;
    protected View mRootView;
    /**
     * Set by finish only when an activity is attached.
     */
    protected boolean isFinished = false;

    protected abstract int getLayoutResId();

    /**
     * Gives subclasses the onFinishActivityWhenRestoreState hook before the activity is finished.
     */
    private void preventRestoreActivity() {
        // 액티비티 종료
        onFinishActivityWhenRestoreState();

        finish();
    }

    /**
     * <p>
     * Finish fragment
     */
    protected void finish() {
        final Activity activity = getActivity();
        if (activity != null) {
            isFinished = true;
            activity.finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogUtils.i(TAG, "onCreate!");

        // 액티비티 제거로 인하여 메모리가 부족하여 복원을 시도할 경우 처리
        if (savedInstanceState != null && savedInstanceState.getBoolean(KEY_IS_SAVED_INSTANCE_STATE)) { // 복원
            // mProgressSpinner stays null on this path.
            preventRestoreActivity();
        } else { // 새로 시작
            mProgressSpinner = new ProgressSpinnerDialog(getActivity());
        }
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Final, so subclasses use the no-argument onCreateView hook instead. A layout id of 0 or
        // less skips inflation, and mRootView is returned as it stands, which is null on first
        // creation. The view is inflated without a parent, so no container layout params are
        // applied.
        if (getLayoutResId() > 0) {
            mRootView = inflater.inflate(getLayoutResId(), null);
            onCreateView();
        }

        return mRootView;
    }

    protected void onCreateView() {
    }

    protected boolean onBackPressed() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.i(TAG, "onDestroy");

        // Dismissed and dropped so later progress calls become no-ops.
        if (mProgressSpinner != null) {
            mProgressSpinner.dismiss();
        }
        mProgressSpinner = null;
    }

    protected void onFinishActivityWhenRestoreState() {
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtils.i(TAG, "onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.i(TAG, "onResume");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to tell a restore from a fresh start.
        outState.putBoolean(KEY_IS_SAVED_INSTANCE_STATE, true);
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.i(TAG, "onStart : " + getClass());
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtils.i(TAG, "onStop");
    }

    /**
     * <p>
     * Show cancelable progress with dim behind
     */
    protected void showProgress() {
        showProgress(true);
    }

    /**
     * <p>
     * Show cancelable progress
     *
     * @param dimBehind dim behind flag
     */
    protected void showProgress(boolean dimBehind) {
        showProgress(dimBehind, true);
    }

    /**
     * <p>
     * Show progress
     *
     * @param dimBehind  dim behind flag
     * @param cancelable cancelable flag
     */
    protected void showProgress(boolean dimBehind, boolean cancelable) {

        // The shorter overloads pass true for both dim and cancelable.
        if (mProgressSpinner != null) {
            mProgressSpinner.setDimBehind(dimBehind);
            mProgressSpinner.setCancelable(cancelable);

            mProgressSpinner.show();
        }
    }

    /**
     * <p>
     * Dismiss progress
     */
    protected void dismissProgress() {
        if (mProgressSpinner != null) {
            Activity activity = getActivity();
            // Skips dismissing when the fragment is detached or its activity is finishing.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            mProgressSpinner.dismiss();
        }
    }
}
