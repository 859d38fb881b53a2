/*
 * Sends one API request through the platform SDK's NcHttpRequest and quietly renews an expired
 * login session before sending that request again. The caller first sets the path, params and
 * listener, then calls get, post or put. Each of these stores a method code and calls sendRequest.
 * Requests carry an app-type access token, or a session-type token when the account already holds
 * a session. If a reply reports an expired session, refreshSession runs login again for the
 * account's provider, saves the new session to the stored record and calls sendRequest again with
 * the same settings, so the listener sees the result of the retry and not the expiry error.
 */
package com.sybenex.authenticator.network

import android.app.Activity
import android.text.TextUtils
import com.google.gson.Gson
import com.sybenex.android.mop.NcAccessToken
import com.sybenex.android.mop.NcAuth
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcHttpRequest
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.apigate.BaseHttpRequest
import com.sybenex.android.mop.apigate.HttpResponse
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.ProviderType
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.ui.activity.BaseActivity
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.utils.NetworkUtils
import io.realm.Realm
import io.realm.RealmChangeListener
import org.json.JSONObject

/**
 * Holds the settings for a single request. activity is used to show dialogs and login screens
 * during a session refresh, and account supplies the session, user id and provider type.
 */
class NpHttp(val activity: Activity, val account: AuthRecord?)
{
    /**
     * The values are bits, so they combine with or. The default JWT or HEADER gives 1 or 16 = 17,
     * and a post adds BODY (32) to make 49.
     */
    enum class RequestType(val value:Int)
    {
        JWT(1 shl 0),
        BEARER(1 shl 1),
        HEADER(1 shl 4),
        BODY(1 shl 5),
    }

    private val tag = NpHttp::class.java.simpleName

    private var host:String? = null
    private var method:Int = 0
    private var path:String? = null
    private var params:JSONObject? = null
    /**
     * This app-type token with no value is used unless init finds a session on the account.
     */
    private var accessToken:NcAccessToken? = NcAccessToken(NcAccessToken.Type.APP, null)
    private var requestFlags = RequestType.JWT.value or RequestType.HEADER.value
    private var responseType = BaseHttpRequest.ResponseType.`object`
    private var timeout = 30000                     // default 30 seconds
    private var listener:BaseHttpRequest.Listener? = null

    init
    {
        // A null account or a null session keeps the app-type token.
        if (account?.session != null)
        {
            accessToken = NcAccessToken(NcAccessToken.Type.SESSION, account.session)
        }
    }

    fun setListener(listener:BaseHttpRequest.Listener):NpHttp
    {
        this.listener = listener
        return this
    }

    fun setPath(path:String?):NpHttp
    {
        this.path = path
        return this
    }

    fun setParams(params:JSONObject):NpHttp
    {
        this.params = params
        return this
    }

    fun get()
    {
        method = 0
        sendRequest()
    }

    /**
     * Code 1 is the only method code for which sendRequest adds the BODY flag.
     */
    fun post()
    {
        method = 1
        sendRequest()
    }

    fun put()
    {
        method = 3
        sendRequest()
    }

    /**
     * Starts a new login for the account's provider. loginCallback then either sends the pending
     * request again with the new session or reports the login failure.
     */
    fun refreshSession()
    {
// 세션 만료가 되면 세션 재생성해서 계정정보 업데이트를 해야 합니다.(잊어버리면 실신할 수 있으니 꼭 체크할 것.)
// 세션 재생성을 위해서는 PLAYNC 계정의 경우는 showSimpleLogin() 호출하면 되고,
// 소샬계정의 경우는 loginWith<providerName>() 로 재요청 하면 됩니다.
        val loginCallback = NcCallback { result ->
            if (result.isSucceed)
            {
                // account can't be null here because loginCallback is only handed to login calls
                // made inside account?.let below.
                val existingAccount = DatabaseHelper.findAccount(account!!.userId)
                if (existingAccount == null)
                {
// This is a new account, so just update the session and retry the request.
                    accessToken = NcAccessToken(NcAccessToken.Type.SESSION, NcAuth.getCurrentSession().optString("session"))
                    // The path, params and flags are still set on this instance, so the same
                    // request goes out again.
                    sendRequest()
                }
                else
                {
// This account already exists, so verify uid and update the account before retrying the request.
                    if (!TextUtils.equals(account!!.userId, result.data.optString("user_id")))
                    {
                        // On a user id mismatch the request is not sent again, and the listener
                        // never receives a result.
                        MessageDialog.DialogFactory.createNoticeById(activity, R.string.dialog_user_id_mismatch).show()
                    }
                    else
                    {
                        // The retry is made in the change listener, after the transaction has
                        // written the new session, so existingAccount.session already holds that
                        // value when the token is rebuilt.
                        DatabaseHelper.updateInTransaction(object : DatabaseHelper.UpdateBlock {
                            override fun execute()
                            {
                                // The Realm isManaged and isValid checks skip the write if the
                                // record has been deleted or is no longer backed by the database.
                                if (existingAccount.isManaged && existingAccount.isValid)
                                {
                                    existingAccount.assignSession(NcAuth.getCurrentSession().optString("session"))
                                    existingAccount.assignLoginName(result.data.optString("login_name"))
                                }
                            }
                        }, RealmChangeListener<Realm> {

                            accessToken = NcAccessToken(NcAccessToken.Type.SESSION, existingAccount.session)
                            sendRequest()

                            // Once the retry has been sent, the linked external accounts are
                            // fetched again. Each returned provider's id and token are copied onto
                            // the stored provider with the same providerType. Returned types that
                            // have no stored entry are not added.
                            NetworkApis.AuthApi.getExternalAccounts(activity, existingAccount) { autoLogin, providers, error ->
                                if (error == null)
                                {
                                    DatabaseHelper.update(object : DatabaseHelper.UpdateBlock {
                                        override fun execute()
                                        {
                                            if (existingAccount.isManaged && existingAccount.isValid)
                                            {
                                                existingAccount.assignAutoLogin(autoLogin)

                                                providers?.let {
                                                    for (new in it)
                                                    {
                                                        for (old in existingAccount.providers!!)
                                                        {
                                                            if (new.providerType == old.providerType)
                                                            {
                                                                old.providerId = new.providerId
                                                                old.providerToken = new.providerToken
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    })
                                }
                            }
                        })
                    }
                }
            }
            else
            {
                // The login error JSON is parsed into ErrorData so its code can pick how it is
                // handled.
                val errorData = Gson().fromJson(result.error.toString(), ErrorData::class.java)

// protocol errors are ignored
                if (errorData.code == ErrorCodes.ProtocolCodes.protocolCode)
                    return@NcCallback

                if (errorData.code == ErrorCodes.ApiCodes.loginCode)
                {
// your account banned within the game
                    MessageDialog.DialogFactory.createBanUser(activity).show()
                }
                else
                {
                    // Other errors are shown only when the activity is a BaseActivity. Otherwise
                    // they are dropped without any message.
                    if (activity is BaseActivity)
                        activity.showError(tag, ResultCodes.stepElevenCode, errorData)
                }
            }
        }

        // For any provider type other than these four, no login starts. The expired request is
        // then neither sent again nor reported to the listener.
        account?.let {
            when (it.providerType)
            {
                ProviderType.PLAYNC.value -> NetworkApis.SocialLoginApi.showSimpleLogin(activity, it.userId, it.loginName, loginCallback)
                ProviderType.FACEBOOK.value -> NetworkApis.SocialLoginApi.loginWithFacebook(activity, loginCallback)
                ProviderType.GOOGLE.value -> NetworkApis.SocialLoginApi.loginWithGoogle(activity, loginCallback)
                ProviderType.APPLEID.value -> NetworkApis.SocialLoginApi.loginWithApple(activity, loginCallback)
            }
        }
    }

    /**
     * Either reports that the network is missing or builds and runs the request. Session expiry
     * found in the reply goes to refreshSession and is not passed to the listener.
     */
    private fun sendRequest()
    {
        val context = NcPlatformSdk.getApplicationContext()
        // When offline, no request is made. A NETWORK_ERROR response is built here and delivered
        // through the listener's onError.
        if (!NetworkUtils.isNetworkAvailable(context))
        {
            val response = HttpResponse(null, null,
                    NcError.buildErrorJsonObject(NcError.Error.NETWORK_ERROR, "인터넷이 연결되어 있지 않습니다"))
            listener?.let {
                it.onError(response)
            }
        }
        else
        {
            // The flag is or-ed into the field itself, so it stays set for any later send from
            // this instance, such as the retry after a refresh.
            if (method == 1)
                requestFlags = requestFlags or RequestType.BODY.value

            val httpRequest = NcHttpRequest(method, path, params, accessToken, requestFlags, responseType, timeout, object : BaseHttpRequest.Listener {

                override fun onError(response: HttpResponse)
                {
                    // The error JSON is expected to carry an integer "error" code, which is used
                    // to check whether the session has expired.
                    if (NetworkUtils.isSessionExpired(response.error.getInt("error")))
                        refreshSession()
                    else if (listener != null)
                        listener!!.onError(response)
                }

                override fun onResponse(response: HttpResponse)
                {
                    // Errors can also arrive through onResponse, so the same expiry check is
                    // repeated here.
                    if (response.hasError())
                    {
                        if (NetworkUtils.isSessionExpired(response.error.getInt("error")))
                            refreshSession()
                        else if (listener != null)
                            listener!!.onError(response)
                    }
                    else if (listener != null)
                    {
                        listener!!.onResponse(response)
                    }
                }
            })

            if (!host.isNullOrEmpty())
                httpRequest.setHost(host)

            // The request runs asynchronously, and its result arrives through the anonymous
            // listener above.
            httpRequest.execute(null)
        }
    }
}
