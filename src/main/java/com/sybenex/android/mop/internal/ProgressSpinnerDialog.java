package com.sybenex.android.mop.internal;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sybenex.android.mop.NcEnvironment;
import com.sybenex.android.mop.utils.LogUtils;

/**
 * Dialog layout에 ProgressBar와 TextView가 담긴 클래스
 */
public class ProgressSpinnerDialog extends Dialog {
	private final String TAG = ProgressSpinnerDialog.class.getSimpleName();

	private final int DEFAULT_PADDING = 10;

	private LinearLayout mLayout;
	private ProgressBar mProgress;
	private TextView mTextView;

	private Context mContext;

	public static class Style {
		public static final int NORMAL = android.R.attr.progressBarStyle;
		public static final int SMALL = android.R.attr.progressBarStyleSmall;
		public static final int LARGE = android.R.attr.progressBarStyleLarge;
		public static final int INVERSE = android.R.attr.progressBarStyleInverse;
		public static final int SMALL_INVERSE = android.R.attr.progressBarStyleSmallInverse;
		public static final int LARGE_INVERSE = android.R.attr.progressBarStyleLargeInverse;
	}

	public ProgressSpinnerDialog(Context context) {
		this(context, Style.NORMAL);
	}

	public ProgressSpinnerDialog(Context context, int progressStyle) {
		super(context);
		mContext = context;
		initialize(progressStyle);
	}

	private void initialize(int progressStyle) {
		// Window features must be requested before any content is added, so this has to run ahead
		// of addContentView below, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The transparent background leaves only the spinner and text drawn over the dimmed area.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setDimBehind(true);

		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		// The third argument is a style attribute, which is why the Style constants are theme
		// attribute ids rather than style resources.
		mProgress = new ProgressBar(mContext, null, progressStyle);
		mProgress.setLayoutParams(params);

		mTextView = new TextView(mContext);
		// Stays hidden until show() finds non-empty text.
		mTextView.setVisibility(View.GONE);
		mTextView.setLayoutParams(params);
		mTextView.setTextColor(Color.WHITE);
		// Top padding puts a gap between the spinner and the text below it; setOrientation
		// switches this to left padding for a horizontal layout.
		mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);

		mLayout = new LinearLayout(mContext);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.addView(mProgress);
		mLayout.addView(mTextView);

		addContentView(mLayout, params);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Flags are reapplied only when focus is gained, because the system can clear them while
		// the dialog lacks focus.
		if (!hasFocus) {
			return;
		}

		Window window = getWindow();
		if (NcEnvironment.get().isImmersiveModeEnabled() && window != null) {
			View contentView = window.peekDecorView();

			if (contentView != null) {
				int currentOption = contentView.getSystemUiVisibility();
				// OR keeps the flags already set and adds hide-navigation and fullscreen on top.
				int newOption = currentOption | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
				// IMMERSIVE_STICKY exists only from KITKAT, so older releases get just the two
				// flags above.
				newOption = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? newOption | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : newOption;

				contentView.setSystemUiVisibility(newOption);
			}

			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		}
	}

	/**
	 * Dim 속성을 설정하는 메소드
	 * @param isDimBehind Dim속성 사용여부
	 */
	public void setDimBehind(boolean isDimBehind) {
		// An IllegalArgumentException is logged and not rethrown, so the dim flag keeps its
		// previous state.
		try {
			if (isDimBehind) {
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			} else {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			}
		} catch (IllegalArgumentException e) {
			LogUtils.w(TAG, "IllegalArgumentException : ", e);
		}
	}

	/**
	 * Dialog layout의 orientation 설정
	 * @param orientation {@link LinearLayout#HORIZONTAL} 또는 {@link LinearLayout#VERTICAL}
	 */
	public void setOrientation(int orientation) {
		// Any value other than HORIZONTAL gets the vertical padding.
		if (orientation == LinearLayout.HORIZONTAL) {
			mTextView.setPadding(DEFAULT_PADDING, 0, 0, 0);
		} else {
			mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
		}
		mLayout.setOrientation(orientation);
	}

	/**
	 * ProgressBar의 progress drawable 설정
	 * @param id 설정할 drawable의 resource id
	 */
	public void setProgressDrawable(int id) {
		mProgress.setProgressDrawable(mContext.getResources().getDrawable(id));
	}

	/**
	 * ProgressBar의 progress drawable 설정
	 * @param drawable 설정할 drawable
	 */
	public void setProgressDrawable(Drawable drawable) {
		mProgress.setProgressDrawable(drawable);
	}

	/**
	 * Dialog layout의 text 설정
	 * @param resId text의 resource id
	 */
	public void setText(int resId) {
		mTextView.setText(resId);
	}

	/**
	 * Dialog layout의 text 설정
	 * @param text 설정할 text
	 */
	public void setText(String text) {
		mTextView.setText(text);
	}

	/**
	 * Dialog layout의 text color 설정
	 * @param color 설정할 color
	 */
	public void setTextColor(int color) {
		mTextView.setTextColor(color);
	}

	/**
	 * Dialog layout의 text color 설정
	 * @param colors 설정할 colorStateList
	 */
	public void setTextColor(ColorStateList colors) {
		mTextView.setTextColor(colors);
	}

	/**
	 * Dialog layout의 text size 설정
	 * @param size 설정할 text size
	 */
	public void setTextSize(float size) {
		mTextView.setTextSize(size);
	}
	/**
	 * Dialog layout의 text size 설정
	 * @param unit 설정할 unit
	 * @param size 설정할 size
	 */
	public void setTextSize(int unit, float size) {
		mTextView.setTextSize(unit, size);
	}

	@Override
	public void show() {
		// text를 설정하지 않으면 텍스트뷰는 보이지 않게한다.
		if (!TextUtils.isEmpty(mTextView.getText())) {
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
		}

		// Any exception from super.show() is logged and swallowed, so the caller gets no signal
		// that the dialog did not appear.
		try {
			super.show();
		} catch (Exception e) {
			LogUtils.w(TAG, "Exception : ", e);
		}
	}
}
