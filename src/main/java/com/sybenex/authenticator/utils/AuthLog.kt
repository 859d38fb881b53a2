/*
 * Sends error and warning messages to the Android log, with each tag built from a fixed prefix
 * plus the caller's tag. The formatted variants build their text with String.format and report a
 * formatting failure through logException under this object's own class name. The debug and trace
 * entry points drop their input. Neither field is reassigned anywhere in this object.
 */
package com.sybenex.authenticator.utils

import android.util.Log

object AuthLog {

    /** The object itself, for callers that read it as AuthLog.instance. */
    @JvmField val instance = this

    private var prefix: String = "ACMECORP(AUTHENTICATOR):"
    private val logTag = AuthLog::class.java.simpleName

    fun error(tag: String, message: String?) {
        Log.e(prefix + tag, message ?: "")
    }

    fun errorf(tag: String, msg: String?, vararg args: Any?) {
        try {
            if (null != msg) {
                // A null msg skips logging altogether, and a mismatch between the pattern and the
                // args throws and is caught below.
                val message = String.format(msg, *args)
                Log.e(prefix + tag, message)
            }
        } catch (e : Exception) {
            logException(logTag, e)
        }
    }

    fun warn(tag: String, message: String?) {
        Log.w(prefix + tag, message ?: "")
    }

    fun warnf(tag: String, msg: String?, vararg args: Any?) {
        try {
            if (null != msg) {
                val message = String.format(msg, *args)
                Log.w(prefix + tag, message)
            }
        } catch (e : Exception) {
            logException(logTag, e)
        }
    }

    fun debug(tag: String, message: String?) {
        // 출력하지 않는다
    }

    fun debugf(tag: String, msg: String?, vararg args: Any?) {
        // 출력하지 않는다
    }

    fun trace(tag: String, message: String?) {
        // 출력하지 않는다
    }

    fun logException(tag: String,  e: Throwable) {
        Log.e(prefix + tag, e.message ?: "", e)
    }
}
