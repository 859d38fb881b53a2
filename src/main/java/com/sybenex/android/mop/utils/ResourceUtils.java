/*
 * Every lookup goes through getResId, which asks the app's Resources for a name and type in the
 * app's own package. The value getters read the resource only when that id is non-zero.
 * getBitmapFromResource tries drawable before mipmap.
 */
package com.sybenex.android.mop.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Looks the app's resources up by name, so the SDK needs no R of its own. A name that is not found
 * gives 0 (or null).
 */
public class ResourceUtils {

    /** The string resource that holds the Firebase sender id. */
    private static final String FCM_SENDER_ID = "gcm_defaultSenderId";

    private ResourceUtils() {
    }

    /**
     * A null context or name yields 0, the same value getIdentifier returns for a name it cannot
     * find, so callers test a single value.
     */
    private static int getResId(Context context, String name, String type) {
        if (context == null || name == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getIdResId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getLayoutResId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getDrawableResId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getStringResId(Context context, String name) {
        return getResId(context, name, "string");
    }

    public static int getArrayResId(Context context, String name) {
        return getResId(context, name, "array");
    }

    public static int getMipmapResId(Context context, String name) {
        return getResId(context, name, "mipmap");
    }

    public static int getDimenResId(Context context, String name) {
        return getResId(context, name, "dimen");
    }

    public static int getIntegerResId(Context context, String name) {
        return getResId(context, name, "integer");
    }

    public static String getString(Context context, String name, Object... args) {
        int id = getStringResId(context, name);
        if (id == 0) {
            return null;
        }
        // Without args the string is returned as stored; with args it is formatted, so format
        // specifiers in a string fetched with no args stay in the text literally.
        return args == null || args.length == 0 ? context.getString(id) : context.getString(id, args);
    }

    public static int getColor(Context context, String name) {
        int id = getResId(context, name, "color");
        // A missing color gives 0, which as an ARGB int is fully transparent black, so it cannot
        // be told apart from a real transparent color.
        return id == 0 ? 0 : context.getResources().getColor(id, null);
    }

    public static int getInteger(Context context, String name) {
        int id = getIntegerResId(context, name);
        // A missing integer also gives 0, which cannot be told apart from a resource whose value
        // is 0.
        return id == 0 ? 0 : context.getResources().getInteger(id);
    }

    public static Bitmap getBitmapFromResource(Context context, String name) {
        int id = getDrawableResId(context, name);
        // Example: an icon that exists only under mipmap is found here, after the drawable lookup
        // gives 0.
        if (id == 0) {
            id = getMipmapResId(context, name);
        }
        return getBitmapFromResource(context, id);
    }

    public static Bitmap getBitmapFromResource(Context context, int resId) {
        // decodeResource can itself return null for a resource it cannot decode, so null means
        // either missing or undecodable.
        return resId == 0 ? null : BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static String getFcmSenderId(Context context) {
        // Null when the app has no string resource of that name.
        return getString(context, FCM_SENDER_ID);
    }
}
