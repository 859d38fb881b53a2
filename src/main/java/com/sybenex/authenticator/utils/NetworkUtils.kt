package com.sybenex.authenticator.utils

import android.content.Context
import android.net.ConnectivityManager
import com.sybenex.android.mop.NcError

/**
 * Network checks for the app's own API calls.
 */
object NetworkUtils {

    fun isNetworkAvailable(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }

    /** Whether the API gate's error code means the session is no longer valid or has expired. */
    fun isSessionExpired(code: Int): Boolean = NcError.isInvalidSession(code) || NcError.shouldRefreshSession(code)
}
