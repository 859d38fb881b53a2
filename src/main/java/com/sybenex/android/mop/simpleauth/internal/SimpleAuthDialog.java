package com.sybenex.android.mop.simpleauth.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.sybenex.android.mop.internal.OnSingleClickListener;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * The simple-auth screens' dialog: a title, a content text, a positive and an optional negative
 * button. The negative button closes it. A positive listener runs without closing it, so the
 * caller dismisses it once its work is done; without a listener the positive button just closes
 * it.
 */
public class SimpleAuthDialog {

    private final Context mContext;
    private CharSequence mTitle;
    private CharSequence mContent;
    private CharSequence mPositiveButtonText;
    private CharSequence mNegativeButtonText;
    private View.OnClickListener mOnPositiveClickListener;
    private AlertDialog mDialog;

    public SimpleAuthDialog(Context context) {
        mContext = context;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public void setContent(CharSequence content) {
        mContent = content;
    }

    public void setPositiveButtonText(CharSequence text) {
        mPositiveButtonText = text;
    }

    public void setNegativeButtonText(CharSequence text) {
        mNegativeButtonText = text;
    }

    public void setOnPositiveClickListener(View.OnClickListener listener) {
        mOnPositiveClickListener = listener;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setMessage(mContent)
                .setCancelable(false);
        // A missing string resource gives null text, which would hide the button.
        if (mPositiveButtonText != null) {
            builder.setPositiveButton(mPositiveButtonText, null);
        } else {
            builder.setPositiveButton(android.R.string.ok, null);
        }
        if (mNegativeButtonText != null) {
            builder.setNegativeButton(mNegativeButtonText, null);
        }
        mDialog = builder.create();
        mDialog.show();

        // Set after show, when the button exists; this replaces the builder's closing listener.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (mOnPositiveClickListener != null) {
                    mOnPositiveClickListener.onClick(view);
                } else {
                    dismiss();
                }
            }
        });
    }

    public void dismiss() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    /**
     * Ready-made dialogs.
     */
    public static class Sample {

        private Sample() {
        }

        /**
         * The common login failure: ncmop_sa_login_fail_desc with a confirm button that closes the
         * dialog and then runs onConfirm, if given. Nothing is shown over a finishing activity.
         */
        public static SimpleAuthDialog showCommonErrorDialog(Activity activity, final View.OnClickListener onConfirm) {
            if (activity == null || activity.isFinishing()) {
                return null;
            }

            final SimpleAuthDialog dialog = new SimpleAuthDialog(activity);
            dialog.setContent(ResourceUtils.getString(activity, "ncmop_sa_login_fail_desc"));
            dialog.setPositiveButtonText(ResourceUtils.getString(activity, "ncmop_common_confirm"));
            dialog.setOnPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (onConfirm != null) {
                        onConfirm.onClick(view);
                    }
                }
            });
            dialog.show();
            return dialog;
        }
    }
}
