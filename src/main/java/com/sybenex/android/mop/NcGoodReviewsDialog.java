/*
 * A feedback dialog where the user gives a rating, picks a feedback type from a list, and writes
 * free text. setupUi loads two parallel resource arrays, one of type names and one of type codes,
 * builds the layout, and registers this class as the click listener for the type picker and for
 * the done and close buttons. The visible type text holds a name, and getFeedbackType maps that
 * name back to its code by array index. Callers read the three getters, usually from inside the
 * submit listener.
 */
package com.sybenex.android.mop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sybenex.android.mop.internal.RatingView;
import com.sybenex.android.mop.utils.LogUtils;
import com.sybenex.android.mop.utils.ResourceUtils;

/**
 * 만족도 조사를 위한 Dialog 클래스
 */
public class NcGoodReviewsDialog extends BaseNcDialog implements View.OnClickListener {
    private static final String TAG = NcGoodReviewsDialog.class.getSimpleName();

    private TextView mReviewStatusText;
    private TextView mFeedbackTypeText;
    private EditText mfeedBackContentText;
    private RatingView mRatingView;
    private ImageButton mDoneBtn;

    private ImageButton mCloseBtn;

    private DialogInterface.OnCancelListener mOnCancelListener;
    private View.OnClickListener mOnSubmitListener;
    /**
     * Parallel to mFeedbackTypeCodes: the name at index i pairs with the code at the same index.
     */
    private String[] mFeedbackTypeNames;
    private int[] mFeedbackTypeCodes;

    public NcGoodReviewsDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
    }

    /**
     * Scans the names in order and returns the code at the first index whose name equals typeName,
     * or 0 if none match. With names {"A","B"} and codes {10,20}, "B" gives 20 and "C" gives 0.
     */
    private int feedTypeNameToFeedTypeCode(String typeName) {
        int feedTypeCode = 0;
        for (int i = 0; i < mFeedbackTypeNames.length; i++) {
            if (TextUtils.equals(typeName, mFeedbackTypeNames[i])) {
                feedTypeCode = mFeedbackTypeCodes[i];
                break;
            }
        }
        return feedTypeCode;
    }

    /**
     * When a cancel listener is set, it runs instead of super.cancel(), so the dialog stays open
     * unless that listener closes it. Without a listener, exceptions from super.cancel() are
     * logged and not rethrown.
     */
    @Override
    public void cancel() {
        if (mOnCancelListener == null) {
            try {
                super.cancel();
            } catch (Exception e) {
                LogUtils.w(TAG, "Exception : ", e);
            }
        } else {
            mOnCancelListener.onCancel(this);
        }
    }

    @Override
    public void dismiss() {
        // Exceptions from super.dismiss() are logged and swallowed, so a dismiss that fails never
        // reaches the caller.
        try {
            super.dismiss();
        } catch (Exception e) {
            LogUtils.e(TAG, "Exception : ", e);
        }
    }

    /**
     * 만족도 조사 답변 내용(자유텍스트)
     * 
     * @return 만족도 조사 답변
     */
    public String getFeedbackContent() {
        return mfeedBackContentText.getText().toString();
    }

    /**
     * 만족도 조사를 위해 설정한 항목에 대한 평가 점수
     * 
     * @return 만족도 조사 평가 점수
     */
    public int getFeedbackScore() {
        return mRatingView.getRatingPoint();
    }

    /**
     * 만족도 조사를 위해 설정한 선택형 항목에 대한 선택 항목 코드
     * 
     * @return 만족도 조사를 위해 설정한 선택항목
     */
    public int getFeedbackType() {
        // The code comes from the displayed text, so it reflects the last picked item, or the
        // first name set in setupUi.
        return feedTypeNameToFeedTypeCode(mFeedbackTypeText.getText().toString());
    }

    @Override
    public void onClick(View v) {
        // Dispatch is by view id. The type text opens a list picker that writes the chosen name
        // back into the text. The done button only forwards to the submit listener and does not
        // dismiss the dialog. The close button goes through cancel().
        if (v.getId() == mFeedbackTypeText.getId()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(mReviewStatusText.getText());
            builder.setItems(mFeedbackTypeNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mFeedbackTypeText.setText(mFeedbackTypeNames[which]);
                }
            });
            builder.show();
        } else if (v.getId() == mDoneBtn.getId()) {
            if (mOnSubmitListener != null) {
                mOnSubmitListener.onClick(v);
            }
        } else if (v.getId() == mCloseBtn.getId()) {
            cancel();
        }
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        // The listener is stored here and not passed to super, so only the cancel() override above
        // invokes it.
        this.mOnCancelListener = onCancelListener;
    }

    /**
     * 내장된 '완료'버튼에 대한 콜백 인터페이스
     * 
     * @param onSubmitListener 콜백 핸들러
     */
    public void setOnSubmitListener(View.OnClickListener onSubmitListener) {
        mOnSubmitListener = onSubmitListener;
    }

    @Override
    protected void setupUi() {
        Resources res = NcPlatformSdk.getApplicationContext().getResources();
        mFeedbackTypeCodes = res.getIntArray(ResourceUtils.getArrayResId(NcPlatformSdk.getApplicationContext(), "ncmop_good_reviews_feedback_type_code"));
        mFeedbackTypeNames = res.getStringArray(ResourceUtils.getArrayResId(NcPlatformSdk.getApplicationContext(), "ncmop_good_reviews_feedback_type_name"));

        View v = LayoutInflater.from(NcPlatformSdk.getApplicationContext()).inflate(ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_good_reviews"), null);

        mRatingView = (RatingView) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_rating_view"));
        mReviewStatusText = (TextView) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_review_status"));
        mFeedbackTypeText = (TextView) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_feedback_type"));
        mfeedBackContentText = (EditText) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_feedback_content"));

        mFeedbackTypeText.setOnClickListener(this);
        // Sets the default selection to the first name, so getFeedbackType returns codes[0] until
        // the user picks another type.
        mFeedbackTypeText.setText(mFeedbackTypeNames[0]);

        mDoneBtn = (ImageButton) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_done"));
        mDoneBtn.setOnClickListener(this);

        mCloseBtn = (ImageButton) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "ncmop_close"));
        mCloseBtn.setOnClickListener(this);

        setContentView(v);
    }
}
