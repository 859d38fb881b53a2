/*
 * Base for the SDK's dialogs. Every constructor stores the context and runs initialize, which sets
 * up a window with no title and a transparent background that does not cancel on outside touch.
 * initialize then creates a progress spinner and calls the subclass's setupUi. Because setupUi
 * runs inside the superclass constructor, subclass fields with initializers or constructor
 * assignments are not yet set when it runs.
 */
package com.sybenex.android.mop;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.sybenex.android.mop.internal.ProgressSpinnerDialog;
import com.sybenex.android.mop.utils.LogUtils;

public abstract class BaseNcDialog extends Dialog {
    private static final String TAG = BaseNcDialog.class.getSimpleName();

    protected ProgressSpinnerDialog mProgressSpinner;
    protected Context mContext;

    /**
     * Kept from initialize so focus changes can reapply flags and background; null when no window
     * is available.
     */
    private Window window;

    public BaseNcDialog(Context context) {
        super(context);

        this.mContext = context;

        initialize();
    }

    public BaseNcDialog(Context context, int themeResId) {
        super(context, themeResId);

        this.mContext = context;

        initialize();
    }

    protected BaseNcDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        this.mContext = context;

        initialize();
    }

    private void initialize() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        setCanceledOnTouchOutside(false);

        mProgressSpinner = new ProgressSpinnerDialog(mContext);

        setupUi();
    }

    protected abstract void setupUi();

    /**
     * Exceptions from dismissing are logged and swallowed, so callers never see them.
     */
    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            LogUtils.w(TAG, "Exception : ", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapply system UI flags when the dialog regains focus
        if (hasFocus && window != null) {
            final View decorView = window.peekDecorView();
            if (decorView != null) {
                // Flags are added to the current ones and never removed here. Layout-fullscreen is
                // added only when NcEnvironment reports no notch.
                int uiOption = decorView.getSystemUiVisibility();
                if (NcEnvironment.get().isImmersiveModeEnabled()) {
                    uiOption |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN;

                    if (Build.VERSION.SDK_INT >= 19) {
                        uiOption |= 0x00001000; // value of View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    }
                }
                if (!NcEnvironment.get().isNotchScreen()) {
                    uiOption |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                }
                decorView.setSystemUiVisibility(uiOption);
            }

            // The transparent background is set again on every focus gain.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }
}
