/*
 * Draws a row of five star bitmaps centred horizontally and lets a touch choose how many are lit.
 * onMeasure sizes the view and finds the left edge of the first star cell; on its first pass it
 * places the touch position in the middle of the third star. onTouchEvent stores the raw touch x
 * and redraws, and onDraw turns that x into lit and unlit stars, recording the count in
 * mRatingPoint as it draws. After a configuration change, the next measure moves the touch x back
 * onto the recorded rating, so the choice keeps its place at the new width.
 */
package com.sybenex.android.mop.internal;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.sybenex.android.mop.utils.ResourceUtils;

public class RatingView extends View {
    private static final String TAG = RatingView.class.getSimpleName();
    private static final int RATING_COUNT = 5;
    private static final int DEFAULT_RATING = 3;
    private static final int ORIENTATION_WIDTH = 0;
    private static final int ORIENTATION_HEIGHT = 1;
    private int mRatingWidth;
    private int mRatingHeight;
    private int mRatingRealWidth;
    private int mRatingPadding;
    private Bitmap mRatingOnBitmap;
    private Bitmap mRatingOffBitmap;
    private float mLastTouchX;
    private int mRatingPoint;
    private int mFirstRatingStartX;
    private boolean mIsFirst;
    private boolean mConfigurationChanged;

    public RatingView(Context context) {
        super(context);
        init();
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RatingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Returns the x at the centre of the cell for a 1-based rating. Example: star 40 px, padding
     * 10 px (cell 60 px), first cell at 50: rating 3 gives 50 + 120 + 30 = 200.
     */
    private float calculateRatingPointToTouchX(int ratingPoint) {
        return (mFirstRatingStartX + (mRatingRealWidth * (ratingPoint - 1))) + (mRatingRealWidth / 2);
    }

    /**
     * EXACTLY and UNSPECIFIED use the spec size; AT_MOST wraps to five padded star cells, or to the
     * star height plus vertical padding.
     */
    private int getAdaptedSize(int orientationId, int measureSpec) {
        int width = 0;
        int measureSpecMode = MeasureSpec.getMode(measureSpec);

        switch(measureSpecMode) {
            case MeasureSpec.EXACTLY:
                width = MeasureSpec.getSize(measureSpec);
                break;
            case MeasureSpec.AT_MOST:
                if(orientationId == ORIENTATION_WIDTH) {
                    // AT_MOST returns the content size without clamping it to the size the parent
                    // offers.
                    width = mRatingRealWidth * RATING_COUNT;

                    return width;
                } else if(orientationId == ORIENTATION_HEIGHT) {
                    width = getPaddingTop() + mRatingHeight + getPaddingBottom();

                    return width;
                }
                break;
            case MeasureSpec.UNSPECIFIED:
                width = MeasureSpec.getSize(measureSpec);
                break;
        }
        return width;
    }

    public int getRatingPoint() {
        return mRatingPoint;
    }

    public void init() {
        mRatingOnBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_ic_star_on");
        mRatingOffBitmap = ResourceUtils.getBitmapFromResource(getContext(), "ncmop_ic_star_off");

        mRatingWidth = mRatingOnBitmap.getWidth();
        mRatingHeight = mRatingOnBitmap.getHeight();
        mRatingPadding = getResources().getDimensionPixelSize(ResourceUtils.getDimenResId(getContext(), "ncmop_dp_12.5"));
        // A cell is the star plus padding on both sides; the bitmap is drawn after the left
        // padding.
        mRatingRealWidth = mRatingWidth + mRatingPadding + mRatingPadding;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Only sets a flag; the touch x is moved back onto mRatingPoint in the next onMeasure,
        // after mFirstRatingStartX has been recomputed.
        mConfigurationChanged = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap bitmap = null;
        for(int i=0; i<RATING_COUNT; ++i) {
            int ratingStartX = mFirstRatingStartX + (mRatingRealWidth*i);
            int ratingEndX = ratingStartX + mRatingPadding;

            // A star is lit when the touch x is past the start of its cell, and the first star is
            // lit for any x, so the rating is at least 1. Lit stars always form a prefix. With
            // cells starting at 50, 110, 170, 230 and 290, x = 200 lights three.
            if((mLastTouchX > (ratingEndX-mRatingPadding)) || ((i == 0) && (mLastTouchX <= (ratingEndX-mRatingPadding)))) {
                bitmap = mRatingOnBitmap;
                mRatingPoint = i+1;
            } else {
                bitmap = mRatingOffBitmap;
            }

            canvas.drawBitmap(bitmap, ratingEndX, getPaddingTop(), null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getAdaptedSize(ORIENTATION_WIDTH, widthMeasureSpec);
        int height = getAdaptedSize(ORIENTATION_HEIGHT, heightMeasureSpec);

        // Centres the five cells. If the measured width is less than the content, this is negative
        // and the stars spill over both edges.
        mFirstRatingStartX = ((width - (mRatingRealWidth * RATING_COUNT))/2);

        if(!mIsFirst) {
            // Uses mFirstRatingStartX as just computed above.
            mLastTouchX = calculateRatingPointToTouchX(DEFAULT_RATING);
            mIsFirst = true;
        }

        if(mConfigurationChanged) {
            mLastTouchX = calculateRatingPointToTouchX(mRatingPoint);
            mConfigurationChanged = false;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch action, including moves, updates x. Returning true keeps the gesture's later
        // events coming to this view.
        mLastTouchX = event.getX();
        invalidate();

        return true;
    }
}
