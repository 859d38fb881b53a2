/*
 * Wraps the app's server, FIDO and social-login calls in three singleton objects, each turning
 * listener-style network or SDK results into Kotlin lambdas. AuthApi sends account-scoped requests
 * through NpHttp with the given AuthRecord and turns every reply into either a parsed data object
 * or an ErrorData. FidoApi posts JSON bodies to the server URL from AppSettings through OkHttp,
 * and most of its calls treat only replies with one particular statusCode as success.
 * SocialLoginApi picks a login flow from the account's provider type and shows error dialogs
 * before it reports back. No request shown here is retried.
 */
package com.sybenex.authenticator.network

import android.app.Activity
import android.text.TextUtils
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.Gson
import com.sybenex.android.mop.NcAuth
import com.sybenex.android.mop.NcBackupAuth
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.NcFacebookSdk
import com.sybenex.android.mop.NcGoogleSdk
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.NcResult
import com.sybenex.android.mop.NcSimpleAuth
import com.sybenex.android.mop.NcUtil
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.android.mop.utils.LogUtils
import com.sybenex.authenticator.common.AppSettings
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorCodes.ApiCodes
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.DeviceTokenManager
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.FacetIdListReplyData
import com.sybenex.authenticator.common.PreparedAuthRequestData
import com.sybenex.authenticator.common.ErrorCodes.ProtocolCodes
import com.sybenex.authenticator.common.ProviderInfo
import com.sybenex.authenticator.common.ProviderType
import com.sybenex.authenticator.common.RequestReplyData
import com.sybenex.authenticator.common.ResponseReplyData
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.common.RpRequestData
import com.sybenex.authenticator.common.UserFingerprintInfoListData
import com.sybenex.authenticator.ui.activity.AccountManageActivity
import com.sybenex.authenticator.ui.activity.BaseActivity
import com.sybenex.authenticator.ui.dialog.MessageDialog
import io.realm.RealmList
import org.json.JSONObject
import java.util.HashMap

object NetworkApis {
    /**
     * Log tag for AuthApi's log calls; SocialLoginApi defines its own TAG.
     */
    private val tag = "Apis"
    /**
     * One Gson instance, shared by the nested objects, parses replies into data classes and
     * serialises RpRequestData bodies.
     */
    private val gson = Gson()

    /**
     * Each call builds an NpHttp for the given activity and AuthRecord and sets a path. Its
     * listener turns the error JSON into ErrorData through gson on two paths: onError, and an
     * onResponse whose response reports hasError.
     */
    object AuthApi {

        // Maps an integer key to a waiter for a token; completeCallback consumes the entries.
        private val pendingCallbacks: HashMap<Int, RegistrationService> = HashMap()
        private interface RegistrationService {
            fun onToken(token: String)
        }

        // Asks Firebase for the instance ID asynchronously and reports the token through the
        // callback. On failure the result is an empty string together with the exception, so
        // callers must check e before they use the token.
        private fun fetchFcmToken(callback: ResultCallback<String>) {
            val firebaseInstanceId = FirebaseInstanceId.getInstance()
            firebaseInstanceId.getInstanceId()
                .addOnSuccessListener { instanceIdResult ->
                    val newToken = instanceIdResult.token
                    LogUtils.d(tag, "getFcmInstanceId InstanceId : $newToken")
                    callback.onResult(newToken, null)
                }
                .addOnFailureListener { e ->
                    LogUtils.d(tag, "getFcmInstanceId Failure : $e")
                    callback.onResult("", e)
                }
        }


        // Passes the token to the waiter stored under key and then removes that entry, so each
        // entry fires at most once; a key with no entry is ignored.
        fun completeCallback(key: Int, token: String) {
            if (pendingCallbacks.containsKey(key) && pendingCallbacks[key] != null) {
                pendingCallbacks[key]!!.onToken(token)
                pendingCallbacks.remove(key)
            }
        }

        // Builds the push settings before the token is known: country, language, timezone offset,
        // and ad and night push, both set to "1". It then fetches the FCM token and hands both to
        // DeviceTokenManager, which reports to callback.
        fun registerDevice(activity: Activity, account: AuthRecord, callback: (ErrorData?) -> Unit) {
            val ref = JSONObject()
            ref.put("country", NcPlatformSdk.getCountryCode())
            ref.put("language", NcPlatformSdk.getLanguageCode())
            ref.put("timezone", NcUtil.getTimeZoneOffset())
            ref.put("ad_push_enable", "1")
            ref.put("night_push_enable","1")

            fetchFcmToken(object : ResultCallback<String> {
                override fun onResult(result: String, e: Exception?) {
                    if (e == null) {
                        DeviceTokenManager().registerDeviceToken(activity, account, result, ref, callback)
                    } else {
                        // When the token fetch fails, the caller gets the token error.
                        LogUtils.e(tag, "registerDeviceToken exception: " + e.message)
                        callback(ErrorData(ErrorCodes.getTokenErrorCode(), e.message ?: "", e))
                    }
                }
            })
        }

        // Hands the whole job to DeviceTokenManager; no token is fetched here.
        fun unregisterPushDevice(activity: Activity, account: AuthRecord, callback: (ErrorData?) -> Unit) {
            DeviceTokenManager().unregisterDeviceToken(activity, account, callback)
        }

        // GETs the next auth request for account.userId, which String.format puts into the path.
        // On success the reply data is parsed into PreparedAuthRequestData.
        fun getAuthChallenge(activity: Activity, account: AuthRecord, callback: (PreparedAuthRequestData?, ErrorData?) -> Unit) {
            NpHttp(activity, account)
                .setPath(String.format("/fido/v1.0/my/auth;next?user_id=%s", account.userId))
                .setListener(object : BaseHttpRequest.Listener {
                    override fun onError(response: HttpResponse) {
                        callback(null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                    }

                    override fun onResponse(response: HttpResponse) {
                        // A response can carry an error even on the onResponse path, so both paths
                        // map the error into an ErrorData.
                        if (!response.hasError()) {
                            callback(gson.fromJson(response.data.toString(), PreparedAuthRequestData::class.java), null)
                        } else {
                            callback(null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                        }
                    }
                }).get()
        }

        // GETs the user's fingerprint list with an empty params object; the reply is parsed the
        // same way as in getAuthChallenge.
        fun getFingerprints(activity: Activity, account: AuthRecord, callback: (UserFingerprintInfoListData?, ErrorData?) -> Unit) {
            val params = JSONObject()
            NpHttp(activity, account)
                .setPath("/fido/v1.0/my/fingerprint")

                .setParams(params)
                .setListener(object : BaseHttpRequest.Listener {
                    override fun onError(response: HttpResponse) {
                        callback(null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                    }

                    override fun onResponse(response: HttpResponse) {
                        if (!response.hasError()) {
                            callback(gson.fromJson(response.data.toString(), UserFingerprintInfoListData::class.java), null)
                        } else {
                            callback(null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                        }
                    }
                }).get()
        }

        // The callback gets (validated flag, provider list, null) on success and (null, null,
        // error) on failure.
        fun getExternalAccounts(activity: Activity, account: AuthRecord, callback: (Boolean?, RealmList<ProviderInfo>?, ErrorData?) -> Unit) {

            NpHttp(activity, account)
                .setPath("/users/v1.0/me?external_account=")
                .setListener(object : BaseHttpRequest.Listener {
                    override fun onError(response: HttpResponse) {
                        callback(null, null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                    }

                    override fun onResponse(response: HttpResponse) {
                        if (!response.hasError()) {
                            // True only when the field is exactly the string "1"; "0" or any other
                            // text gives false.
                            val validate = TextUtils.equals(response.data.getString("is_login_name_validated"), "1")
                            var type: Int
                            val externalAccounts = RealmList<ProviderInfo>()
                            val externalJsonArray = response.data.getJSONArray("external_accounts")
                            if (externalJsonArray != null) {
                                for (i in 0 until externalJsonArray.length()) {
                                    val externalAccount = externalJsonArray.getJSONObject(i)

                                    // The code is lowercased before matching, so "Google" and
                                    // "GOOGLE" both map to ProviderType.GOOGLE.value. An unknown
                                    // code such as "twitter" gets type 0 but is still added to the
                                    // list.
                                    val provider = externalAccount.getString("auth_provider_code").lowercase()
                                    when (provider) {
                                        "google" -> type = ProviderType.GOOGLE.value
                                        "appleid" -> type = ProviderType.APPLEID.value
                                        "facebook" -> type = ProviderType.FACEBOOK.value
                                        else -> type = 0
                                    }
                                    // Built from the mapped type plus the account name and key;
                                    // entries keep the order of the server's array.
                                    val providerInfo = ProviderInfo(
                                        type, externalAccount.getString("external_account_name"), externalAccount.getString("external_account_key")
                                    )
                                    externalAccounts.add(providerInfo)
                                }
                            }

                            callback(validate, externalAccounts, null)
                        } else {
                            callback(null, null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                        }
                    }
                }).get()
        }

        // POSTs the app id from NcEnvironment and returns the authn_token string taken from the
        // reply data.
        fun getAuthnToken(activity: Activity, account: AuthRecord, callback: (String?, ErrorData?) -> Unit) {
            val params = JSONObject()
            val environment = NcEnvironment.get()
            params.put("app_id", environment.playncAppId)

            NpHttp(activity, account)
                .setPath("/sessions/v1.0/authn_token")

                .setParams(params)
                .setListener(object : BaseHttpRequest.Listener {
                    override fun onError(response: HttpResponse) {
                        callback(null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                    }

                    override fun onResponse(response: HttpResponse) {
                        if (!response.hasError()) {
                            callback(response.data.getString("authn_token"), null)
                        } else {
                            callback(null, gson.fromJson(response.error.toString(), ErrorData::class.java))
                        }
                    }
                }).post()
        }

        // Reports only success or failure; no profile data from the reply is passed back.
        fun getUserProfile(activity: Activity, account: AuthRecord, callback: (ErrorData?) -> Unit) {
            NpHttp(activity, account).setPath("/users/v1.0/me/user_profile")
                    .setListener(object : BaseHttpRequest.Listener {
                        override fun onError(response: HttpResponse) {
                            callback(gson.fromJson(response.error.toString(), ErrorData::class.java))
                        }

                        override fun onResponse(response: HttpResponse) {
                            if (response.hasError()) {
                                callback.invoke(gson.fromJson(response.error.toString(), ErrorData::class.java))
                            } else {
                                callback.invoke(null)
                            }
                        }
                    }).get()
        }
    }

    /**
     * Sends requests to the FIDO server at AppSettings.getServerUrl() without an AuthRecord. Each
     * call sets its path as the query, a content type, an optional JSON body and a listener that
     * gets either the raw result string or an exception.
     */
    object FidoApi {

        /**
         * Used only by startAuthentication; fidoContentType serves the UAF request, response and
         * delete calls, and trustedAppsContentType serves only getFacetIdList.
         */
        private val jsonContentType = "application/json"
        private val fidoContentType = "application/fido+uaf"
        private val trustedAppsContentType = "application/fido.trusted-apps+json"
        /**
         * Returned by getTimeout and compared with the statusCode of each reply to decide whether
         * that reply counts as success.
         */
        private val timeout = 1200


        fun getTimeout(): Int {
            return timeout
        }

        /**
         * POSTs the serialised RpRequestData to /authResponse.
         */
        fun completeAuthentication(requestData: RpRequestData, callback: (ResponseReplyData?, ErrorData?) -> Unit) {
            val url = "/authResponse"
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(fidoContentType)
                .setBody(gson.toJson(requestData)).setListener { result, e ->
                    if (result != null) {
                        // The result is parsed once here to read statusCode and description; on
                        // success the same string is parsed again for the callback.
                        val responseData = Gson().fromJson(result, ResponseReplyData::class.java)

                        // Only a reply whose statusCode equals getTimeout() is passed on as data.
                        // Any other code becomes an ErrorData carrying that code and the
                        // description, or "" when the description is null. The same rule is used
                        // by every FidoApi call that posts an RpRequestData.
                        if (responseData.statusCode == getTimeout()) {
                            callback(gson.fromJson(result, ResponseReplyData::class.java), null)
                        } else {
                            callback(null, ErrorData(responseData.statusCode, responseData.description ?: "", null))
                        }

                    } else {
                        // With no result, the exception's text is parsed as an ErrorData.
                        callback(null, gson.fromJson(e.toString(), ErrorData::class.java))
                    }
                }.post()
        }

        /**
         * Follows the same flow as completeAuthentication, against /regResponse. For example, a
         * reply with statusCode 1200 reaches the callback as data, while statusCode 400 with a
         * null description becomes ErrorData(400, "", null).
         */
        fun completeRegistration(requestData: RpRequestData, callback: (ResponseReplyData?, ErrorData?) -> Unit) {
            val url = "/regResponse"
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(fidoContentType)
                .setBody(gson.toJson(requestData)).setListener { result, e ->
                    if (result != null) {
                        val responseData = Gson().fromJson(result, ResponseReplyData::class.java)

                        if (responseData.statusCode == getTimeout()) {
                            callback(gson.fromJson(result, ResponseReplyData::class.java), null)
                        } else {
                            callback(null, ErrorData(responseData.statusCode, responseData.description ?: "", null))
                        }

                    } else {
                        callback(null, gson.fromJson(e.toString(), ErrorData::class.java))
                    }
                }.post()
        }


        /**
         * GETs the facet ID list with no body. Unlike the request and response calls, it makes no
         * statusCode check, so any reply that parses is passed on as data.
         */
        fun getFacetIdList(callback: (FacetIdListReplyData?, ErrorData?) -> Unit) {
            val url = "/facetIdList"
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(trustedAppsContentType)
                .setListener { result, e ->
                    if (result != null) {
                        callback(gson.fromJson(result, FacetIdListReplyData::class.java), null)
                    } else {
                        callback(null, gson.fromJson(e.toString(), ErrorData::class.java))
                    }
                }.get()
        }


        /**
         * POSTs to /deregRequest and parses the reply into RequestReplyData, using the same
         * statusCode rule as the response calls.
         */
        fun requestDeregistration(requestData: RpRequestData, callback: (RequestReplyData?, ErrorData?) -> Unit) {
            val url = "/deregRequest"
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(fidoContentType)
                .setBody(gson.toJson(requestData)).setListener { result, e ->
                    if (result != null) {
                        val responseData = Gson().fromJson(result, RequestReplyData::class.java)
                        if (responseData.statusCode == getTimeout()) {
                            callback(gson.fromJson(result, RequestReplyData::class.java), null)
                        } else {
                            callback(null, ErrorData(responseData.statusCode, responseData.description ?: "", null))
                        }

                    } else {
                        callback(null, gson.fromJson(e.toString(), ErrorData::class.java))
                    }
                }.post()
        }

        /**
         * Works like requestDeregistration, but against /authRequest.
         */
        fun requestAuthentication(requestData: RpRequestData, callback: (RequestReplyData?, ErrorData?) -> Unit) {
            val url = "/authRequest"
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(fidoContentType)
                .setBody(gson.toJson(requestData)).setListener { result, e ->
                    if (result != null) {
                        val responseData = Gson().fromJson(result, RequestReplyData::class.java)
                        if (responseData.statusCode == getTimeout()) {
                            callback(gson.fromJson(result, RequestReplyData::class.java), null)
                        } else {
                            callback(null, ErrorData(responseData.statusCode, responseData.description ?: "", null))
                        }

                    } else {
                        callback(null, gson.fromJson(e.toString(), ErrorData::class.java))
                    }
                }.post()
        }

        /**
         * Puts token into the path and sends a DELETE with no listener, so neither success nor
         * failure is reported to anyone.
         */
        fun deleteAuthSession(token: String) {
            val url = String.format("/auth/%s", token)
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(fidoContentType).delete()
        }

        /**
         * POSTs a JSON object with user_id and two app id fields to /Fido/StartAuthentication,
         * using the plain JSON content type.
         */
        fun startAuthentication(userId:String,  callback: () -> Unit) {
            val url = "/Fido/StartAuthentication"
            val params = JSONObject()
            params.put("user_id",userId)
            params.put("target_app_id","YOUR_TARGET_APP_ID")
            params.put("app_id","YOUR_APP_ID")
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(jsonContentType)
                .setBody(params.toString())
                .setListener {  result, error -> // the callback runs whatever the result
                    callback()
                }.post()
        }

        /**
         * Works like requestAuthentication, but against /regRequest; FidoApi's request calls
         * differ only in path and reply class.
         */
        fun requestRegistration(requestData: RpRequestData, callback: (RequestReplyData?, ErrorData?) -> Unit) {
            val url = "/regRequest"
            OkHttp().setUrl(AppSettings.getServerUrl()).setQuery(url).setMediaType(fidoContentType)
                .setBody(gson.toJson(requestData)).setListener { result, e ->
                    if (result != null) {
                        val responseData = Gson().fromJson(result, RequestReplyData::class.java)
                        if (responseData.statusCode == getTimeout()) {
                            callback(gson.fromJson(result, RequestReplyData::class.java), null)
                        } else {
                            callback(null, ErrorData(responseData.statusCode, responseData.description ?: "", null))
                        }

                    } else {
                        callback(null, gson.fromJson(e.toString(), ErrorData::class.java))
                    }
                }.post()
        }
    }

    /**
     * Wraps the SDK's login and backup-auth entry points. The provider flows hand their NcResult
     * straight through, and login adds the error dialogs on top.
     */
    object SocialLoginApi {
        private val TAG = NetworkApis::class.java.simpleName + ":" + SocialLoginApi::class.java.simpleName
        /**
         * Passed as the auth type by every backup-auth call below; no code shown here changes it.
         */
        private var authType = "sms"

        /**
         * Initialises the Facebook SDK and logs in by provider code. It then starts a provider
         * logout without waiting for it and forwards the login result at once, so the caller's
         * callback may run before the logout finishes.
         */
        fun loginWithFacebook(activity: Activity, callback: NcCallback) {
            NcFacebookSdk.initialize()

            NcAuth.loginViaAuthProviderCode(activity, "facebook", object : NcCallback {
                override fun onCompleted(result: NcResult) {
                    NcAuth.logoutAuthProvider(activity, "facebook", object : NcCallback {
                        override fun onCompleted(result: NcResult) {}
                    })
                    callback.onCompleted(result)
                }
            })
        }

        /**
         * Routes by account.providerType to one of four flows. Any other provider value starts no
         * flow, and callback is then never invoked.
         */
        fun login(activity: Activity, account: AuthRecord, callback: (JSONObject?) -> Unit) {
            val innerCallback = object : NcCallback {
                override fun onCompleted(result: NcResult) {
                    if (result.hasError()) {
                        val errorData = Gson().fromJson(result.error.toString(), ErrorData::class.java)
                        // For ProtocolCodes.protocolCode nothing is shown. loginCode shows the ban
                        // dialog and logoutCode shows the withdrawal dialog. Any other code goes
                        // to showError, and only when the activity is a BaseActivity.
                        when (errorData.code) {
                            ProtocolCodes.protocolCode -> {
                            }
                            ApiCodes.loginCode -> {
                                MessageDialog.DialogFactory.createBanUser(activity).show()
                            }
                            ApiCodes.logoutCode -> {
                                MessageDialog.DialogFactory.createWithdrawalUser(activity).show()
                            }

                            else -> {
                                if (activity is BaseActivity) {
                                    (activity as BaseActivity).showError(AccountManageActivity.TAG, ResultCodes.stepElevenCode, errorData)
                                }
                            }
                        }
                        // Every error path reports null after its UI step, so callers can't tell
                        // the error codes apart.
                        callback(null)
                    } else {
                        // On success the result's JSON data goes to the caller as it is.
                        callback(result.data)
                    }
                }
            }

            val providerType = account.providerType

            if (providerType == ProviderType.PLAYNC.value) {
                showSimpleLogin(activity, account.userId, account.loginName, callback = innerCallback)
            } else if (providerType == ProviderType.FACEBOOK.value) {
                loginWithFacebook(activity, callback = innerCallback)
            } else if (providerType == ProviderType.GOOGLE.value) {
                loginWithGoogle(activity, callback = innerCallback)
            } else if (providerType == ProviderType.APPLEID.value) {
                loginWithApple(activity, innerCallback)
            }
        }


        /**
         * is_persistent is always "false". user_id and login_name are added only when they are
         * non-empty, so null or "" leaves them out of the options.
         */
        fun showSimpleLogin(activity: Activity, userId: String?, loginName: String?, callback: NcCallback) {
            val options = HashMap<String, String>()
            options["is_persistent"] = "false"
            if (!TextUtils.isEmpty(userId)) {
                options["user_id"] = userId!!
            }
            if (!TextUtils.isEmpty(loginName)) {
                options["login_name"] = loginName!!
            }

            NcSimpleAuth.showLogin(activity, options, callback)
        }

        /**
         * Starts backup auth with authType and an empty options map.
         */
        fun startBackupAuth(
                callback: NcCallback) {
            val options = HashMap<String, Any>()

            NcBackupAuth.startBackupAuthAuthentication(authType, options, callback)
        }

        /**
         * Sends the entered code as verification_code and passes session through unchanged to
         * finish the backup-auth step.
         */
        fun finishBackupAuth(smsCode: String, session: String, callback: NcCallback) {
            val info = HashMap<String, Any>()
            info["verification_code"] = smsCode

            NcBackupAuth.finishBackupAuthAuthentication(authType, info, session, callback)
        }

        /**
         * Follows the same pattern as loginWithFacebook, but with the Google SDK and provider
         * code; here too the logout is not awaited.
         */
        fun loginWithGoogle(activity: Activity, callback: NcCallback) {
            NcGoogleSdk.initialize()

            NcAuth.loginViaAuthProviderCode(activity, "google", object : NcCallback {
                override fun onCompleted(result: NcResult) {
                    NcAuth.logoutAuthProvider(activity, "google", object : NcCallback {
                        override fun onCompleted(result: NcResult) {}
                    })
                    callback.onCompleted(result)
                }
            })
        }

        /**
         * Asks for the information about the auth type held in authType.
         */
        fun getBackupAuthTypeInfo(callback: NcCallback) {
            NcBackupAuth.getAuthTypeInfo(authType, callback)
        }

        /**
         * Unlike the Facebook and Google flows, this one calls no SDK initialise and no provider
         * logout; the result is forwarded as it is.
         */
        fun loginWithApple(activity: Activity, callback: NcCallback) {
            NcAuth.loginViaAuthProviderCode(activity, "appleid", object : NcCallback {
                override fun onCompleted(result: NcResult) {
                    callback.onCompleted(result)
                }
            })
        }

    }

    /**
     * Generic result-plus-exception callback used by fetchFcmToken; e is null on success.
     */
    private interface ResultCallback<TResult> {
        fun onResult(result: TResult, e: Exception?)
    }
}
