/*
 * Turns resource names into ids by looking them up by type in the app's own package. Its
 * formatted-string and bitmap helpers build on those ids.
 */
package com.sybenex.authenticator.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

/**
 * 프로젝트 내 참조 리소스 아이디 검색
 */
object ResourceLookup {

    /** The object itself, for callers that read it as ResourceLookup.instance. */
    @JvmField val instance = this
    /**
     * Returns 0, which Android treats as no resource, when the name is unknown or the lookup
     * throws.
     */
    private fun findResourceId(context: Context, name: String?, type: String): Int {
        var resId = 0
        try {
            resId = context.resources.getIdentifier(name, type, context.packageName)
        } catch (ignore : Exception) { }
        return resId
    }

    fun getMipmapId(context: Context, name: String?): Int {
        return findResourceId(context, name, "mipmap")
    }

    /**
     * An unknown name gives id 0, which getString rejects with Resources.NotFoundException.
     */
    fun getFormattedString(context: Context, xmlName: String?, vararg formatArgs: Any?): String {
        return context.getString(getStringId(context, xmlName), *formatArgs)
    }

    fun decodeBitmap(context: Context, resId: Int): Bitmap {
        return BitmapFactory.decodeResource(context.resources, resId)
    }

    fun getDrawableId(context: Context, name: String?): Int {
        return findResourceId(context, name, "drawable")
    }

    fun getStringId(context: Context, name: String?): Int {
        return findResourceId(context, name, "string")
    }

}
