/*
 * Registers and unregisters a push device token for an account with the server's user-device
 * endpoint. Each method checks its inputs, builds a JSON body from the app id, the token, a fixed
 * push provider code and the account's user id, and sends it through NpHttp. The single callback
 * gets null on success or an ErrorData on failure. A successful registration saves the token in
 * PreferenceStore, and unregistration reads it back from there, so unregistration sends whatever
 * token the last successful registration saved.
 */
package com.sybenex.authenticator.common

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.authenticator.network.NpHttp
import org.json.JSONObject

class DeviceTokenManager {
    private val appIdKey = "app_id"
    private val deviceTokenKey = "device_token"
    private val pushProviderKey = "push_provider_code"
    private val userKeyKey = "user_key"
    /**
     * Both the register and the unregister body carry this same provider code.
     */
    private val gcmProviderCode = "GCM"
    private val overwriteKey = "overwrite"
    private val gson = Gson()

    /**
     * Checks run in order: a null or empty device token is reported before an empty session, so
     * only the first failure reaches the callback, and no request is made in either case.
     */
    fun registerDeviceToken(activity: Activity, account: AuthRecord, deviceToken: String?, options: JSONObject?, callback: (error: ErrorData?) -> Unit) {
        when {
            TextUtils.isEmpty(deviceToken) -> callback(ErrorData(ErrorCodes.getDeviceErrorCode(), "FCM Device Token is 'null' or 'empty'"))
            TextUtils.isEmpty(account.session) -> callback(ErrorData(ErrorCodes.getTokenErrorCode(), "NP Session Device Token is 'null' or 'empty'"))
            else -> {
                val json = JSONObject().apply {
                    put(appIdKey, NcPlatformSdk.getAppId())
                    put(deviceTokenKey, deviceToken)
                    put(pushProviderKey, gcmProviderCode)
                    put(userKeyKey, account.userId)
                    // Always asks the server to overwrite an existing registration
                    put(overwriteKey, true)

                    // Caller options are copied in after the defaults, so a matching key replaces
                    // a default. For example, options {"overwrite": false} sends overwrite false.
                    // Null options add nothing.
                    options?.run {
                        // Gets all of the keys.
                        val keys = keys()

                        // Adds all of the values.
                        while (keys.hasNext()) {
                            val key = keys.next()
                            val value = options.get(key)

                            // Inside run, this is options, so this@apply is needed to write into
                            // the body being built and not back into options.
                            this@apply.put(key, value)
                        }
                    }
                }

                // Creates an http request.
                NpHttp(activity, account).apply {
                    setPath("/users/v1.0/user/devices")
                    setParams(json)
                    setListener(object : BaseHttpRequest.Listener {
                        override fun onResponse(response: HttpResponse) {
                            if (!response.hasError()) {
                                // The token is saved only when the response has no error, and
                                // before the callback runs, so unregisterDeviceToken can read it
                                // afterwards.
                                PreferenceStore.putString(PreferenceKeys.getDeviceTokenKey(), deviceToken); callback(null)
                            } else {
                                // The error JSON is mapped onto ErrorData by field name;
                                // unmatched fields are dropped.
                                callback(gson.fromJson(response.error.toString(), ErrorData::class.java))
                            }
                        }

                        override fun onError(response: HttpResponse) {
                            // A request-level failure is parsed into ErrorData the same way as an
                            // error response.
                            callback(gson.fromJson(response.error.toString(), ErrorData::class.java))
                        }
                    })
                }.post()
            }
        }
    }

    /**
     * Only the session is checked. If no token was saved, getString returns null, and
     * JSONObject.put with null leaves device_token out of the body.
     */
    fun unregisterDeviceToken(activity: Activity, account: AuthRecord, callback: (error: ErrorData?) -> Unit) {
        when {
            TextUtils.isEmpty(account.session) -> callback(ErrorData(ErrorCodes.getTokenErrorCode(), "NP Session Device Token is 'null' or 'empty'"))
            else -> {
                val json = JSONObject().apply {
                    put(appIdKey, NcPlatformSdk.getAppId())
                    put(deviceTokenKey, PreferenceStore.getString(PreferenceKeys.getDeviceTokenKey()))
                    put(pushProviderKey, gcmProviderCode)
                    put(userKeyKey, account.userId)
                }

                // Creates an http request.
                NpHttp(activity, account).apply {
                    // This path is the singular "device", unlike registration's "devices", and the
                    // request is sent with put() rather than post().
                    setPath("/users/v1.0/user/device")
                    setParams(json)
                    setListener(object : BaseHttpRequest.Listener {
                        override fun onError(response: HttpResponse) {
                            callback(gson.fromJson(response.error.toString(), ErrorData::class.java))
                        }

                        override fun onResponse(response: HttpResponse) {
                            if (!response.hasError()) {
                                callback(null)
                            } else {
                                callback(gson.fromJson(response.error.toString(), ErrorData::class.java))
                            }
                        }
                    })
                }.put()
            }
        }
    }
}
