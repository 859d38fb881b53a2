/*
 * A login button view: it inflates the ncmop_view_login_item layout, looking up every resource by
 * name through ResourceUtils against the SDK's application context, and adds that layout as its
 * child. Callers then configure it with setUI, which sets the provider icon, label, background
 * drawable and background height, and records the provider name that getProviderName returns.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sybenex.android.mop.NcPlatformSdk;
import com.sybenex.android.mop.utils.ResourceUtils;

public class LoginItemView extends LinearLayout {

	private static final String TAG = LoginItemView.class.getSimpleName();
	private static final int BUTTON_TEXT_MAX_LINES = 1;
	private static final int BUTTON_TEXT_MAX_EMS = 11;
	
	private ImageView mImageView;
	private TextView mTextView;
	private View mMarginView;
	private RelativeLayout mLayout;
	private View mBackgroundView;
	private String mProviderName;
	
	/**
	 * Each constant names the drawable resource that setUI applies to the background view.
	 */
	public enum BackgroundColor {
		White("ncmop_login_select_item_border_white"),
		Gray("ncmop_login_select_item_border_gray");
		
		private String drawableName;
		
		BackgroundColor(String drawableName) {
			this.drawableName = drawableName;
		}
	}
	
	public LoginItemView(Context context) {
		super(context);
		init();
	}
	
	public LoginItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public LoginItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * If the inflater service is unavailable, nothing is inflated and the view fields stay null;
	 * setUI and getViewLayoutParams depend on the fields set here.
	 */
	private void init() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		if (inflater != null) {
			View v = inflater.inflate(ResourceUtils.getLayoutResId(NcPlatformSdk.getApplicationContext(), "ncmop_view_login_item"), null);			
			mImageView = (ImageView) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "login_item_button_icon_image"));
			mTextView = (TextView) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "login_item_button_icon_text"));
			mMarginView = v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "login_item_button_icon_margin"));
			mLayout = (RelativeLayout) v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "login_item_layout"));
			mBackgroundView = v.findViewById(ResourceUtils.getIdResId(NcPlatformSdk.getApplicationContext(), "login_item_background"));
			addView(v);
		}
	}
	
	public RelativeLayout getLayout() {
		return mLayout;
	}

    public String getProviderName() {
        return mProviderName;
    }

	/**
	 * The cast requires the inner layout's parameters to be LinearLayout.LayoutParams; any other
	 * type throws ClassCastException.
	 */
	public LinearLayout.LayoutParams getViewLayoutParams() {
		return (LinearLayout.LayoutParams) mLayout.getLayoutParams();
	}
	
	/**
	 * Does nothing when providerName is null or empty. The icon is found by name, so provider
	 * "Email" loads the drawable ncmop_btn_login_email.
	 */
	public void setUI(String providerName, BackgroundColor color, int backgroundHeight, String text, boolean showIcon) {
		
		if (!TextUtils.isEmpty(providerName)) {
			if (showIcon) {
				String drawableName = "ncmop_btn_login_".concat(providerName.toLowerCase());
				mImageView.setImageResource(ResourceUtils.getDrawableResId(NcPlatformSdk.getApplicationContext(), drawableName));
			} else {
				mImageView.setVisibility(View.GONE);
				mMarginView.setVisibility(View.GONE);
			}
			
			// Only null hides the label, and an empty string still shows an empty TextView. Hiding
			// either the icon or the label also hides the margin view between them.
			if (text == null) {
				mTextView.setVisibility(View.GONE);
				mMarginView.setVisibility(View.GONE);
			} else {
				mTextView.setText(text);
				mTextView.setEllipsize(TextUtils.TruncateAt.END);
				// Limits the label to one line about 11 ems wide, cutting longer text with a
				// trailing ellipsis.
				mTextView.setMaxEms(BUTTON_TEXT_MAX_EMS);
				mTextView.setMaxLines(BUTTON_TEXT_MAX_LINES);
			}
			
			mBackgroundView.setBackgroundResource(ResourceUtils.getDrawableResId(NcPlatformSdk.getApplicationContext(), color.drawableName));
			RelativeLayout.LayoutParams backgroundParam = (RelativeLayout.LayoutParams) mBackgroundView.getLayoutParams();
			// The height is in pixels, as in all layout parameters; passing the params back
			// through setLayoutParams makes the new height take effect in the next layout.
			backgroundParam.height = backgroundHeight;
			mBackgroundView.setLayoutParams(backgroundParam);

			// Set last, so getProviderName keeps its previous value when the call is skipped for
			// an empty name.
			mProviderName = providerName;
		}
	}

}
