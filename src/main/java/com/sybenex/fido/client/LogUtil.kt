/*
 * Sends log messages to android.util.Log with every tag prefixed by PREFIX, so a tag "Auth"
 * appears as "SYBENEX(FIDO):Auth". The e methods write at error priority, while w and force write
 * at warning priority. The format-string overloads build their text with String.format. If
 * formatting throws, they log that exception through e under this object's own TAG instead of
 * letting it propagate. A null message is logged as an empty string.
 */
package com.sybenex.fido.client

import android.util.Log
import android.widget.Toast

object LogUtil {
    private var PREFIX = "SYBENEX(FIDO):"
    private var mToast: Toast? = null

    /**
     * Resolves to "LogUtil" and tags the failures this object reports about itself.
     */
    private val TAG = LogUtil::class.java.simpleName

    /**
     * get calling class name
     * @return class name
     */
    private val tag: String
        get() {
            try {
                val throwable = Throwable()
                val stack = throwable.stackTrace
                // With fewer than three frames there is no outer caller to name, so the tag is
                // empty.
                if (stack.size < 3) {
                    return ""
                }

                // Frame 0 is this getter and frame 1 its direct caller, such as n(msg), so frame 2
                // is the code that called LogUtil.
                val strClassName = stack[2].className
                val dotIndex = strClassName.indexOf(".") //drop text up to the first dot

                // For "com.sybenex.fido.client.Foo" the first dot is at index 3, leaving
                // "sybenex.fido.client.Foo". With no dot, indexOf gives -1 and the whole name is
                // kept.
                return stack[2].className.substring(dotIndex + 1)


            } catch (e: Exception) {
                Log.w(TAG, "[NcLog][$e]", e)
                return ""
            }

        }

    fun d(tag: String, format: String, vararg args: Any) {}

    fun d(tag: String, msg: String?) {}

    fun d(tag: String, msg: String?, tr: Throwable) {}

    fun e(tag: String, format: String, vararg args: Any) {
        try {
            Log.e(PREFIX + tag, String.format(format, *args))
        } catch (ex: Exception) {
            e(TAG, ex)
        }

    }

    fun e(tag: String, tr: Throwable) {
        Log.e(PREFIX + tag, if (tr.message != null) tr.message else "", tr)
    }

    fun e(tag: String, msg: String?) {
        Log.e(PREFIX + tag, if (msg != null) msg else "")
    }

    fun force(tag: String, format: String, vararg args: Any) {
        try {
            Log.w(PREFIX + tag, String.format(format, *args))
        } catch (ex: Exception) {
            e(TAG, ex)
        }

    }

    fun force(tag: String, tr: Throwable) {
        Log.w(PREFIX + tag, tr)
    }

    fun force(tag: String, msg: String?) {
        Log.w(PREFIX + tag, if (msg != null) msg else "")
    }

    fun force(tag: String, msg: String?, tr: Throwable) {
        Log.w(PREFIX + tag, if (msg != null) msg else "", tr)
    }

    fun getStackTraceString(tr: Throwable): String {
        return ""
    }

    fun i(tag: String, format: String, vararg args: Any) {}

    fun i(tag: String, msg: String?) {}

    fun i(tag: String, msg: String?, tr: Throwable) {}

    fun n(tag: String, format: String, vararg args: Any) {}

    fun n(msg: String) {
        n(tag, msg, *arrayOf<Any>())
    }

    fun n(tag: String, msg: String?) {}

    fun n(tag: String, msg: String?, tr: Throwable) {}

    fun println(priority: Int, tag: String, msg: String?) {}

    fun v(tag: String, format: String, vararg args: Any) {}

    fun v(tag: String, msg: String?) {}

    fun v(tag: String, msg: String?, tr: Throwable) {}

    fun w(tag: String, format: String, vararg args: Any) {
        try {
            Log.w(PREFIX + tag, String.format(format, *args))
        } catch (ex: Exception) {
            e(TAG, ex)
        }

    }

    fun w(tag: String, tr: Throwable) {
        Log.w(PREFIX + tag, tr)
    }

    fun w(tag: String, msg: String?) {
        Log.w(PREFIX + tag, if (msg != null) msg else "")
    }

    fun w(tag: String, msg: String?, tr: Throwable) {
        Log.w(PREFIX + tag, if (msg != null) msg else "", tr)
    }

}
