/*
 * A ListView that caps its own size at fixed dp limits chosen by the current screen orientation:
 * 388 by 300 dp in landscape, 348 by 530 dp otherwise. onMeasure recomputes the limits on every
 * pass, so a rotation takes effect at the next measure. It then rewrites both measure specs before
 * passing them to ListView.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ListView;

import com.sybenex.android.mop.Utils;

public class SimpleLoginListView extends ListView {

	private Context mContext;
	private int maxWidth;
	private int maxHeight;

	public SimpleLoginListView(Context context) {
		this(context, null);
	}

	public SimpleLoginListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SimpleLoginListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	private void setMaxHeight() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			maxWidth = Utils.dpToPx(mContext, 388);
			maxHeight = Utils.dpToPx(mContext, 300);
		} else {
			maxWidth = Utils.dpToPx(mContext, 348);
			maxHeight = Utils.dpToPx(mContext, 530);
		}
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		setMaxHeight();

		// The width is set to maxWidth in the parent's mode, or to the parent's offer when that is
		// less.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthMode == MeasureSpec.UNSPECIFIED ? maxWidth
				: Math.min(maxWidth, MeasureSpec.getSize(widthMeasureSpec)), widthMode);

		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The height spec is replaced only when the parent offers more than the cap, keeping the
		// parent's mode; an UNSPECIFIED spec of size 0 is left as it is.
		if (maxHeight > 0 && maxHeight < height) {
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight,
					heightMode);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
