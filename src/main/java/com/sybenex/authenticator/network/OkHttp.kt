/*
 * Sends plain HTTP requests with OkHttp and returns the raw body text to one callback on the main
 * thread. The caller sets the url, query, media type, body and listener, then calls get, post or
 * delete, which all pass to execute. execute applies the timeout to the shared builder, builds a
 * new client, composes the request and enqueues it. A 2xx body is delivered as data, while a
 * non-2xx body or a connection failure is delivered as the error string.
 */
package com.sybenex.authenticator.network

import android.os.Handler
import com.google.gson.Gson
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.authenticator.App
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.utils.AuthLog
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

class OkHttp
{
    val tag = OkHttp::class.java.simpleName

    private val gson = Gson()
    // The callback gets (data, null) for a successful response and (null, error) in every other
    // case.
    private var callback:((data:String?, error:String?) -> Unit)? = null
    private var method = MethodType.GET
    private var url:String? = null
    private var query:String? = null
    private var mediaType:String? = null
    private var body:String? = null
    // This value is only applied as the connect timeout. Read and write timeouts keep the OkHttp
    // defaults.
    private var timeoutMillis = 30000L

    enum class MethodType { GET, POST, PUT, DELETE }

    private var builder: OkHttpClient.Builder? = null
    private var client: OkHttpClient? = null

    init
    {
        // At BODY level, the headers and full bodies of every request and response are written to
        // AuthLog.trace.
        val interceptor = HttpLoggingInterceptor(object: HttpLoggingInterceptor.Logger
        {
            override fun log(message: String)
            {
                AuthLog.trace(tag, message)
            }
        })
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY)

        // The builder is kept so that each execute call can build a fresh client from it with the
        // current timeout.
        builder = OkHttpClient.Builder().addInterceptor(interceptor)
    }

    fun setListener(listener:(data:String?, error:String?) -> Unit):OkHttp
    {
        callback = listener
        return this
    }

    fun setUrl(url:String?):OkHttp
    {
        this.url = url
        return this
    }

    fun setQuery(query:String?):OkHttp
    {
        this.query = query
        return this
    }

    fun setMediaType(mediaType:String?):OkHttp
    {
        this.mediaType = mediaType
        return this
    }

    fun setBody(body:String?):OkHttp
    {
        this.body = body
        return this
    }

    fun get()
    {
        execute(MethodType.GET)
    }

    fun post()
    {
        execute(MethodType.POST)
    }

    fun delete()
    {
        execute(MethodType.DELETE)
    }

    // Produces exactly one callback call per invocation, whether the request fails early, succeeds
    // or fails.
    private fun execute(type: MethodType)
    {
        if (builder == null)
        {
            if (callback != null)
                callback!!.invoke(null, gson.toJson(ErrorData(ErrorCodes.accountLockedCode, "okhttp builder is null")))
        }
        else
        {
            builder?.connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)

            client = builder?.build()
            if (client == null)
            {
                if (callback != null)
                    callback!!.invoke(null, gson.toJson(ErrorData(ErrorCodes.invalidCredentialCode, "okhttp client is null")))
            }
            else
            {

                val requestBuilder = Request.Builder()
                // The two strings are joined as they are, so query must bring its own "?". For
                // example, url ending in /list with query ?page=2 gives /list?page=2. A null query
                // adds nothing.
                requestBuilder.url(url + (query ?: ""))

                when (type)
                {
                    MethodType.GET -> requestBuilder.get()
                    // POST and PUT send body using the media type parsed from the mediaType
                    // string.
                    MethodType.POST -> requestBuilder.post(RequestBody.create(MediaType.parse(mediaType), body))
                    MethodType.PUT -> requestBuilder.put(RequestBody.create(MediaType.parse(mediaType), body))
                    MethodType.DELETE -> requestBuilder.delete()
                }

                client?.let {
                    val call = it.newCall(requestBuilder.build())
                    // OkHttp runs these callbacks on its worker thread, which is why both paths
                    // post to a main-looper Handler before calling back.
                    call?.enqueue(object : Callback
                    {
                        override fun onFailure(call: Call, exception: IOException)
                        {
                            // A connection failure becomes ErrorData JSON with invalidInputCode
                            // and the exception text.
                            Handler(NcPlatformSdk.getApplicationContext().mainLooper).post {
                                if (callback != null)
                                    callback!!.invoke(null, Gson().toJson(ErrorData(ErrorCodes.invalidInputCode, "FIDO RP connect failure : " + exception.toString(), exception)))
                            }
                        }

                        override fun onResponse(call: Call, response: Response)
                        {
                            // isSuccessful means a 2xx status. The body is read here on the worker
                            // thread, and a non-2xx body is passed on as-is, not wrapped in
                            // ErrorData.
                            if (response.isSuccessful)
                                deliverResult(response.body()!!.string(), null)
                            else
                                deliverResult(null, response.body()!!.string())
                        }
                    })
                }
            }
        }
    }

    // Posts the already-read strings to the main thread of App.instance, so the callback can touch
    // the UI.
    private fun deliverResult(data:String?, error:String?)
    {
        Handler(App.instance!!.mainLooper).post {
            if (callback != null)
                callback!!.invoke(data, error)
        }
    }
}
