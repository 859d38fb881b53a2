/*
 * Keeps per-user FIDO client state in a private SharedPreferences file: a stored key id and an
 * invalidation flag, each under a key made of a prefix plus the username. init must run first,
 * because until then reads return false or an empty string and writes are dropped.
 */
package com.sybenex.fido.client

import android.content.Context
import android.content.SharedPreferences

object FidoPreferences {
    private var PREFERENCES = "sybenex.fido"

    /**
     * A null username still forms a key, ending in the text "null".
     */
    var KEY_PREFIX_KEYID = "__keyId__"
    var KEY_PREFIX_INVALIDATED = "__invalidated__"

    private var mPref: SharedPreferences? = null


    fun init(context: Context) { mPref = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
    }

    private fun getBoolean(key: String?): Boolean {
        return mPref?.getBoolean(key, false) ?: false
    }

    private fun setBoolean(key: String?, value: Boolean) {
        if (mPref != null) {
            val editor = mPref!!.edit()
            editor.putBoolean(key, value)
            // commit writes synchronously, so a flag set just before the activity finishes is
            // already stored.
            editor.commit()
        }
    }

    private fun getString(key: String?): String {
        return mPref?.getString(key, "") ?: ""
    }

    private fun setString(key: String?, value: String) {
        if (mPref != null) {
            val editor = mPref!!.edit()
            editor.putString(key, value)
            editor.commit()
        }
    }

    private fun remove(key: String?) {
        if (mPref != null) {
            val editor = mPref!!.edit()
            editor.remove(key)
            editor.commit()
        }
    }

    fun getUserKeyId(username: String?): String {
        return getString(KEY_PREFIX_KEYID + username)
    }

    fun setUserKeyId(username: String?, keyId: String) {
        setString(KEY_PREFIX_KEYID + username, keyId)
    }

    fun isKeyInvalidated(username: String?): Boolean {
        return getBoolean(KEY_PREFIX_INVALIDATED + username)
    }

    fun setInvalidate(username: String?, invalidated: Boolean) {
        setBoolean(KEY_PREFIX_INVALIDATED + username, invalidated)
    }

    /**
     * Clears both entries, which is how a re-registration lifts a previous invalidation.
     */
    fun removeUser(username: String?) {
        remove(KEY_PREFIX_KEYID + username)
        remove(KEY_PREFIX_INVALIDATED + username)
    }
}
