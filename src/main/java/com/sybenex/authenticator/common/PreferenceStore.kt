/*
 * Wraps one private SharedPreferences file for the app and fetches it through the App instance on
 * every call. Writes use commit, so each write blocks until it is saved and returns whether it
 * succeeded. Callers can register listeners to react to changes in the same file.
 */
package com.sybenex.authenticator.common

import android.content.Context
import android.content.SharedPreferences
import com.sybenex.authenticator.App

object PreferenceStore {
    private val TAG = PreferenceStore::class.java.simpleName
    private var prefsName = "sybenex.authenticator"

    private fun getPreferences(): SharedPreferences {
        // The !! throws if App.getInstance() returns null, so every accessor must run after the
        // App instance exists.
        return App.getInstance()!!.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return getPreferences().getBoolean(key, defaultValue)
    }

    fun getString(key: String): String? {
        return getPreferences().getString(key, null)
    }

    fun putBoolean(key: String, value: Boolean): Boolean {
        return getPreferences().edit().run { putBoolean(key, value); commit() }
    }

    fun putString(key: String, value: String?): Boolean {
        // A null value makes the editor remove the key rather than store anything.
        return getPreferences().edit().run { putString(key, value); commit() }
    }

    fun remove(key: String): Boolean {
        return getPreferences().edit().run { remove(key); commit() }
    }

    /**
     * SharedPreferences keeps listeners only weakly, so the caller must hold its own reference or
     * the listener may stop firing.
     */
    fun registerPreferenceListener(listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener) {
        getPreferences().registerOnSharedPreferenceChangeListener(listener)
    }

    fun unregisterPreferenceListener(listener: android.content.SharedPreferences.OnSharedPreferenceChangeListener) {
        getPreferences().unregisterOnSharedPreferenceChangeListener(listener)
    }
}
