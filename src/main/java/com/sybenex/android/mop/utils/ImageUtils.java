/*
 * Computes a BitmapFactory down-sampling factor from an image's decoded dimensions.
 */
package com.sybenex.android.mop.utils;

import android.graphics.BitmapFactory;

public class ImageUtils {
    private static final String TAG = ImageUtils.class.getSimpleName();

    private static final int IMAGE_SIZE_MIN = 8;

    /**
     * options must already carry outWidth and outHeight. The result is 1 for null options, a
     * reqSize below 8, or an image that already fits within reqSize. Otherwise it is the larger
     * rounded side-to-reqSize ratio. For a 1000x600 image with reqSize 300, the ratios are
     * round(3.33)=3 and round(2.0)=2, so the result is 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int inSampleSize = 1;

        if (options != null && reqSize >= IMAGE_SIZE_MIN) {
            final int width = options.outWidth;
            final int height = options.outHeight;

            LogUtils.d(TAG, "image width=%s, height=%s", width, height);

            if (height > reqSize || width > reqSize) {
                final int halfHeight = Math.round((float) height / (float) reqSize);
                final int halfWidth = Math.round((float) width / (float) reqSize);

                inSampleSize = halfHeight >= halfWidth ? halfHeight : halfWidth;
            }

            LogUtils.d(TAG, "calculateInSampleSize : %s", inSampleSize);
        }

        return inSampleSize;
    }
}
