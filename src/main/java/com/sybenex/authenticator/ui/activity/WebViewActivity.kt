/*
 * Hosts one WebView that loads the page named in the launch intent and decides each navigation by
 * scheme. Web links are reloaded with account headers or handed to another app, authenticator and
 * ncmop links return a token, close the screen or show a dialog, and any other scheme is tried as
 * an Android intent. An ncmop open_finder link is stored in pendingUri while the permission check,
 * the gallery picker and any recreation run. Its query parameters then drive an image upload whose
 * result goes back to the page through JavaScript, and every failure ends in a message dialog.
 */
package com.sybenex.authenticator.ui.activity

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.TextView
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcError
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.NcResult
import com.sybenex.android.mop.Utils
import com.sybenex.android.mop.apigate.MultiPartClient
import com.sybenex.android.mop.apigate.NcJSONObject
import com.sybenex.android.mop.internal.ImageFileUploadHelper
import com.sybenex.android.mop.utils.LogUtils
import com.android.volley.VolleyError
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.common.RequestCodes
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.utils.AccountUtils
import com.sybenex.authenticator.utils.AuthLog
import com.sybenex.authenticator.utils.ResourceLookup
import org.json.JSONException
import java.net.URISyntaxException
import java.util.Locale

internal class WebViewActivity : PushNoticeActivity() {
    /**
     * Used only as a divisor, so the size error reports whole megabytes: 3,500,000 bytes /
     * 1,048,576 gives 3.
     */
    val maxFileSize = 1024 * 1024 // 1mb
    /**
     * The scheme constants are compared case-insensitively in shouldOverrideUrlLoading to choose a
     * branch.
     */
    val httpScheme = "http"
    val httpsScheme = "https"
    val authenticatorScheme = "authenticator"
    val ncmopScheme = "ncmop"
    val intentScheme = "intent"

    /**
     * backupauth is checked only under the authenticator scheme, while close and alert are checked
     * only under ncmop.
     */
    val backupAuthHost = "backupauth"
    val closeHost = "close"
    val alertHost = "alert"

    /**
     * Set when an open_finder link arrives and read by the permission callback and
     * uploadImageFile. It is cleared when permission is denied or once an upload request has been
     * sent, and it is kept across recreation through the saved instance state.
     */
    private var pendingUri: Uri? = null
    private val pendingUriKey = "pending_uri"

    companion object Launcher {
        val TAG = WebViewActivity::class.java.name

        fun launch(context: Context, title: String?, url: String?) {
            launchWithRequestCode(context, title, url, null)
        }

        /**
         * Only an Activity context with a non-null request code is started for a result, which is
         * the only way a caller can receive the backup-auth token. Any other combination starts
         * the screen without a result.
         */
        fun launchWithRequestCode(context: Context,
                                  title: String?,
                                  url: String?,
                                  requestCode: Int?) {
            val intent = Intent(context, WebViewActivity::class.java)
            intent.putExtra(IntentKeys.titleKey, title)
            intent.putExtra(IntentKeys.urlKey, url)

            if (context is Activity && requestCode != null) {
                context.startActivityForResult(intent, requestCode)
            } else {
                context.startActivity(intent)
            }
        }
    }

    /**
     * Base client that decides every navigation. Subclasses supply only handleUri, which receives
     * ncmop links whose host is neither close nor alert.
     */
    private abstract inner class UrlOverrideClient : WebViewClient() {
        protected abstract fun handleUri(uri: Uri)

        /**
         * Returning true stops the WebView from loading the URL itself. http(s), authenticator and
         * ncmop links always return true. Other schemes return true only when an intent was
         * launched or the app store was shown.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // The URL is an argument, not the format: an escaped URL ("%20") would break the format.
            AuthLog.errorf(Launcher.TAG, "WEB OverUrl : %s", url)

            val uri = Uri.parse(url)
            var scheme = uri.scheme

            if (!TextUtils.isEmpty(scheme)) {
                scheme = scheme?.lowercase(Locale.getDefault())
            }

            val result = when {
                httpScheme.equals(scheme, true) || httpsScheme.equals(scheme, true) -> {
                    // 외부 웹브라우저가 지정된 경우
                    val sExtBrowser = uri.getQueryParameter("ext_browser")
                    val bWebViewClose = uri.getQueryParameter("wv_close")

                    val normalizedUrl = normalizeUrl(url)

                    if ("yes".equals(sExtBrowser, true)) {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(normalizedUrl))
                        startActivity(intent)
                    } else {
                        // Reloading through loadUrl2 rather than returning false means the account
                        // headers are attached to in-page navigations as well.
                        loadUrl2(normalizedUrl)
                    }

                    // The close flag is checked after either branch, so ext_browser=yes together
                    // with wv_close=yes opens the page in another app and closes this screen.
                    if ("yes".equals(bWebViewClose, true)) {
                        finish()
                    }
                    true
                }

                authenticatorScheme.equals(scheme, true) -> {
                    // 인증 시스템 API 호출형식
                    val host = uri.host
                    // Any other authenticator host is consumed without action, because the branch
                    // still returns true.
                    if (backupAuthHost.equals(host, true)) {
                        // 백업 인증 페이지 연결 인증 시스템으로 토근아이디 정보를 돌려 줄 수 있다.
                        // authenticator://backupauth?token=0&wv_close=yes

                        uri.getQueryParameter("token")?.let { tokenId ->
                            if (!TextUtils.isEmpty(tokenId)) {
                                // The token is put on this activity's own launch intent, which is
                                // then returned as the result. An empty or missing token sets no
                                // result at all.
                                intent.putExtra(IntentKeys.tokenIdKey, tokenId)
                                setResult(Activity.RESULT_OK, intent)
                            }
                        }

                        // The close flag is handled independently of the token, so a link can
                        // close the screen without returning a token.
                        uri.getQueryParameter("wv_close")?.let { wvClose ->
                            if ("yes".equals(wvClose, true)) finish()
                        }
                    }
                    true
                }

                ncmopScheme.equals(scheme, true) -> {
                    // ncmop:// 스키마
                    //  ex) ncmop://close
                    //      ncmop://alert?title=Message&content=Message

                    val host = uri.host
                    if (closeHost.equals(host, true)) {
                        finish()
                    } else if (alertHost.equals(host, true)) {
                        // Missing title or content becomes an empty string, so the dialog is still
                        // shown.
                        val title = uri.getQueryParameter("title") ?: ""
                        val content = uri.getQueryParameter("content") ?: ""
                        val dialog = MessageDialog.DialogFactory.createTitledMessage(
                            this@WebViewActivity,
                            title,
                            content
                        )
                        dialog.show()
                    } else {
                        // Hosts other than close and alert are delegated to the subclass.
                        handleUri(uri)
                    }

                    true
                }
                else -> {
                    // 웹브라우저 URL 호출 (intent 형식)
                    if (intentScheme.equals(scheme, true)) {
                        // intent: links are parsed with URI_INTENT_SCHEME, while every other
                        // unknown scheme is parsed without that flag.
                        if (openIntentUrl(url, Intent.URI_INTENT_SCHEME)) return true
                    } else {
                        if (openIntentUrl(url, 0)) return true
                    }
                    // Returning false lets the WebView try to load the URL itself.
                    false
                }
            }

            return result
        }

        private fun openIntentUrl(url: String, flags: Int): Boolean {
            val intent: Intent = try {
                Intent.parseUri(url, flags)
            } catch (e: URISyntaxException) {
                LogUtils.e(Launcher.TAG, "URISyntaxException", e)
                return false // 더 이상 실행 할 수 있는게 없다.
            }

            // Adding the browsable category and clearing the component and selector means the URL
            // cannot aim at one specific component. Only activities that accept browsable links
            // can receive it.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null

            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // With no target package, false is returned so the WebView handles the URL. With a
                // package, that package's store page is shown and the link counts as handled.
                if (TextUtils.isEmpty(intent.getPackage())) return false

                Utils.showAppStore(this@WebViewActivity, intent.getPackage())
            }

            return true
        }

        fun normalizeUrl(uriString: String): String = try {
            val regex =
                "(&?ext_browser=yes|&?ext_browser=no|&?wv_close=yes|&?wv_close=no)".toRegex()

            var normalizedUriString = uriString
            regex.replace(normalizedUriString, "").also { normalizedUriString = it }

            // url 중 invalid uri 치환
            // "?&"로 구성된 invalid url "~.php?&acc=ad...."을 "~.php?acc=ad...."로 변경
            val validCharReplace1 = "(\\?&)".toRegex()
            validCharReplace1.replace(normalizedUriString, "\\?").also { normalizedUriString = it }

            // 앞뒤 공백을 없앤다.
            normalizedUriString = normalizedUriString.dropWhile { it <= ' ' }
            normalizedUriString = normalizedUriString.dropLastWhile { it <= ' ' }

            if (normalizedUriString[normalizedUriString.length - 1] == '?') {
                normalizedUriString =
                    normalizedUriString.substring(0, normalizedUriString.length - 1)
            }

            Uri.parse(normalizedUriString).toString()
        } catch (e: Exception) {
            AuthLog.logException(Launcher.TAG, e)
            uriString
        }
    }

    private inner class SchemeHandlerClient : UrlOverrideClient() {

        public override fun handleUri(uri: Uri) {
            val host = uri.host
            // The permission check is asynchronous, so the link is stored first and the callback
            // reads pendingUri instead of the local uri.
            if ("open_finder".equals(uri.host)) {
                pendingUri = uri
                NcPlatformSdk.checkRuntimePermission(
                    this@WebViewActivity,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    object : NcCallback {
                        override fun onCompleted(result: NcResult) {
                            if (result.isSucceed) {
                                try {
                                    // Permission counts as granted only when the SDK result
                                    // reports is_granted_all as true.
                                    if (result.getData().getBoolean("is_granted_all")) {
                                        AuthLog.debugf(Launcher.TAG, "File Upload Button Scheme Uri[uri=%s]", pendingUri.toString())
                                        val type = pendingUri!!.getQueryParameter("type")
                                        val serviceType = pendingUri!!.getQueryParameter("service_type")

                                        // Only type=image opens the picker. Any other type does
                                        // nothing and leaves pendingUri set.
                                        if ("image".equals(type, true)) {
                                            val intent = Intent(Intent.ACTION_PICK)
                                            intent.type = "vnd.android.cursor.dir/image"
                                            intent.data =
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI

                                            // Only service_type=inquiry gets the inquiryGallery
                                            // code. onActivityResult acts only on that code, so a
                                            // pick started with 0 is ignored.
                                            val requestCode = when (serviceType) {
                                                "inquiry" -> RequestCodes.inquiryGallery
                                                else -> 0
                                            }
                                            startActivityForResult(intent, requestCode)
                                        }
                                    } else {
                                        pendingUri = null
                                    }
                                } catch (e: JSONException) {
                                    AuthLog.logException(Launcher.TAG, e)
                                    showUnknownError()
                                }
                            } else {
                                AuthLog.error(Launcher.TAG, "checkRuntimePermission fail")
                                showUnknownError()
                            }
                        }
                    })
            } else if (!TextUtils.isEmpty(host)) {
                // For any other non-empty host, the only action is closing the screen when
                // wv_close is yes, in any case.
                uri.getQueryParameter("wv_close")?.lowercase(Locale.getDefault()).let { wvClose ->
                    if (TextUtils.equals(wvClose, "yes")) finish()
                }
            }
        }
    }

    private inner class ProgressChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {}
    }

    private fun loadUrl2(url: String?) {
        val uri = Uri.parse(url)
        var loadUrl = url
        if (TextUtils.isEmpty(uri.scheme)) {
            loadUrl = "http://$url"
        }
        AuthLog.debugf(Launcher.TAG, "WEB LoadUrl : %s", loadUrl)
        findViewById<WebView>(R.id.webview)?.loadUrl(loadUrl, AccountUtils.getHeaders())
    }

    /**
     * Runs in onCreate before the first load, so both clients are in place before any navigation
     * happens.
     */
    private fun setupWebView() {
        findViewById<WebView>(R.id.webview)?.webChromeClient = ProgressChromeClient()
        findViewById<WebView>(R.id.webview)?.webViewClient = SchemeHandlerClient()
        findViewById<WebView>(R.id.webview)?.isHorizontalScrollBarEnabled = false
        findViewById<WebView>(R.id.webview)?.isVerticalScrollBarEnabled = true
        findViewById<WebView>(R.id.webview)?.clearCache(true)
        findViewById<WebView>(R.id.webview)?.clearHistory()
        findViewById<WebView>(R.id.webview)?.resumeTimers()

        // The WebView's current user agent is read inside getUserAgent and then replaced by the
        // combined string. Running this again would append the prefix a second time.
        findViewById<WebView>(R.id.webview)?.settings?.userAgentString = getUserAgent(findViewById<WebView>(R.id.webview))
        findViewById<WebView>(R.id.webview)?.settings?.javaScriptEnabled = true
        // Password and form-data saving are switched off for every page this screen shows.
        findViewById<WebView>(R.id.webview)?.settings?.savePassword = false
        findViewById<WebView>(R.id.webview)?.settings?.saveFormData = false
    }

    /**
     * Produces the SDK prefix, a space and the WebView's existing user agent. When the WebView is
     * null, only the prefix is returned.
     */
    fun getUserAgent(webview: WebView?): String {
        val stringBuffer = StringBuffer(buildDefaultUserAgent())
        webview?.settings?.let {
            stringBuffer.append(" ").append(it.userAgentString)
        }
        return stringBuffer.toString()
    }

    /**
     * Produces "NCMop/<sdk> (<appId>/<appVersion>; <model>; <language>; <country>)". Language and
     * country start from the default locale and are replaced by the SDK values. If getCountryCode
     * throws after getLanguageCode succeeds, the SDK language is paired with the locale country.
     */
    fun buildDefaultUserAgent(): String {
        val defaultLocale = Locale.getDefault()
        var language = defaultLocale.language.toString()
        var country = defaultLocale.country.toString()

        try {
            language = NcPlatformSdk.getLanguageCode()
            country = NcPlatformSdk.getCountryCode()
        } catch (e: Exception) {
            AuthLog.errorf(Launcher.TAG, "getCustomUserAgent Exception : ", e)
        }

        return StringBuffer().apply {
            append("NCMop/").append(NcPlatformSdk.getSdkVersion()).append(" (")
            append(NcPlatformSdk.getAppId()).append("/")
            append(NcPlatformSdk.getAppVersion()).append("; ")
            append(Build.MODEL).append("; ")
            append(language).append("; ")
            append(country).append(")")
        }.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // The finder's request outlives a recreation while the gallery is open.
        pendingUri = savedInstanceState?.getParcelable(pendingUriKey)

        setupWebView()

        val strTitle = intent.getStringExtra(IntentKeys.titleKey)
        val strUrl = intent.getStringExtra(IntentKeys.urlKey)

        // The top bar is hidden when the intent carries no title.
        findViewById<RelativeLayout>(R.id.layout_top_bar).visibility = if (TextUtils.isEmpty(strTitle)) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.txt_title).text = strTitle

        //WebView load url
        strUrl?.let(::loadUrl2)

        //Button Listeners
        findViewById<ImageButton>(R.id.btn_close).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(view: View) {
                    finish()
                }
            })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving pendingUri lets uploadImageFile still read the finder parameters after the
        // activity is recreated while the gallery is open.
        outState.putParcelable(pendingUriKey, pendingUri)
    }

    override fun onDestroy() {
        super.onDestroy()

        findViewById<WebView>(R.id.webview)?.stopLoading()
        findViewById<WebView>(R.id.webview)?.removeAllViews()
        findViewById<WebView>(R.id.webview)?.clearView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick usually returns null data, so nothing happens and pendingUri stays set.
        if (requestCode == RequestCodes.inquiryGallery && data != null) {
            val uri = data.data
            if (uri != null) {
                uploadImageFile(uri)
            } else {
                AuthLog.warn(Launcher.TAG, "Request Inquiry Gallery[uri is  null]")
                showFileNotFoundError()
            }
        }
    }

    /**
     * Requires pendingUri to still hold the open_finder link. Its size, extensions and
     * service_parameter values configure the helper's checks.
     */
    private fun uploadImageFile(fileUri: Uri) {
        val size = pendingUri!!.getQueryParameter("size")
        val extensions = pendingUri!!.getQueryParameter("extensions")
        val serviceParameter = pendingUri!!.getQueryParameter("service_parameter")

        // The upload URL comes from the uploadUrl field of the service_parameter JSON. Invalid
        // JSON leaves an empty URL, which is passed to the helper unchanged.
        val uploadUrl = try {
            NcJSONObject(serviceParameter).optString("uploadUrl", "")
        } catch (e: JSONException) {
            AuthLog.errorf(Launcher.TAG, "uploadUrl JSONException : %s", e)
            ""
        }

        val fileUploadHelper = ImageFileUploadHelper(fileUri, size, extensions, uploadUrl)

        // Only a result of 0 continues to the upload. Listed negative results show the matching
        // dialog, and any other value returns without a message.
        when (fileUploadHelper.checkBeforeImageFileUpload().toInt()) {
            -2, -3, -4 -> {
                showFileNotFoundError()
                return
            }

            -5 -> {
                showInvalidFileTypeError(fileUploadHelper.getExtensions())
                return
            }

            -6 -> {
                showFileSizeError(fileUploadHelper.getFileSize() / maxFileSize)
                return
            }

            -1 -> {
                showUnknownError()
                return
            }

            0 -> {
            }

            else -> return
        }

        // show proress
        progress()

        try {
            // Both callbacks dismiss the progress indicator before anything else, whichever way
            // the request ends.
            fileUploadHelper.sendImageFile(object : MultiPartClient.IResponseHandler {
                override fun onResponse(response: String) {
                    dismissProgress()
                    LogUtils.d(Launcher.TAG, "Multipart onResponse[response=%s]", response)

                    try {
                        // successed is read as a string. A missing field throws JSONException and
                        // shows the unknown error.
                        when (NcJSONObject(response).getString("successed")) {
                            "true" -> {
                                // On success, the raw response text is handed to the page's
                                // setUploadedFileInfo function.
                                findViewById<WebView>(R.id.webview)?.loadUrl(
                                    String.format("javascript:setUploadedFileInfo('%s')", response)
                                )
                            }
                            "INVALID_CHANNEL" -> {
                                showServerError(NcError.Error.INQUIRY_INVALID_CHANNEL)
                            }
                            "EXCEED_MAX_UPLOAD" -> {
                                showServerError(NcError.Error.INQUIRY_EXCEED_MAX_UPLOAD)
                            }
                            "INVALID_REQUEST" -> {
                                showServerError(NcError.Error.INQUIRY_INVALID_REQUEST)
                            }
                            "EXCEED_FILE_SIZE" -> {
                                showFileSizeError(fileUploadHelper.getFileSize() / maxFileSize)
                            }
                            "INVALID_TOKEN" -> {
                                showServerError(NcError.Error.INQUIRY_INVALID_TOKEN)
                            }
                            "EXPIRED_TOKEN" -> {
                                showServerError(NcError.Error.INQUIRY_EXPIRED_TOKEN)
                            }
                            "INVALID_FILE_TYPE" -> {
                                showInvalidFileTypeError(fileUploadHelper.getExtensions())
                            }
                            "FILESERVER_ERROR" -> {
                                showServerError(NcError.Error.INQUIRY_FILESERVER_ERROR)
                            }
                            else -> {
                                showUnknownError()
                            }
                        }
                    } catch (e: JSONException) {
                        LogUtils.e(
                            Launcher.TAG,
                            "executeMultiPartRequest response JSONException : %s",
                            e
                        )
                        showUnknownError()
                    }
                }

                override fun onErrorResponse(volleyError: VolleyError) {
                    dismissProgress()
                    LogUtils.e(Launcher.TAG, "Volley Error : $volleyError")
                    showUnknownError()
                }
            })
        } catch (e: Exception) {
            LogUtils.e(Launcher.TAG, "executeMultiPartRequest request Exception : %s", e)
            showUnknownError()
        }

        // Cleared as soon as the request is sent, because the callbacks use fileUploadHelper
        // rather than pendingUri. Validation failures return earlier, so pendingUri stays set
        // after them.
        pendingUri = null
    }

    /**
     * A null message shows an empty dialog. Failures while creating or showing the dialog are only
     * logged.
     */
    private fun showAlertDialog(message: String?) {
        AuthLog.errorf(Launcher.TAG, "AlertDialog Message : %s", message)

        try {
            MessageDialog.DialogFactory.createNoticeWithMessage(this@WebViewActivity, message ?: "").show()
        } catch (e: Exception) {
            AuthLog.errorf(Launcher.TAG, "AlertDialog Exception", e)
        }
    }

    /**
     * The message resource is looked up by name and formatted with the error's code.
     */
    private fun showFileNotFoundError() {
        val message = ResourceLookup.getFormattedString(
            NcPlatformSdk.getApplicationContext(),
            "webview_inquiry_cannot_find_file",
            NcError.Error.INQUIRY_CANNOT_FIND_FILE.errorCode
        )

        showAlertDialog(message)
    }

    /**
     * The rejected extension is formatted into the message before the error code.
     */
    private fun showInvalidFileTypeError(extension: String?) {
        val message = ResourceLookup.getFormattedString(
            NcPlatformSdk.getApplicationContext(),
            "webview_inquiry_invalid_file_type",
            extension,
            NcError.Error.INQUIRY_INVALID_FILE_TYPE.errorCode
        )

        showAlertDialog(message)
    }

    /**
     * Unknown failures reuse the server message with the INQUIRY_UNKNOWN code.
     */
    private fun showUnknownError() {
        showServerError(NcError.Error.INQUIRY_UNKNOWN)
    }

    /**
     * The size passed in is already in whole megabytes, divided by maxFileSize at each caller.
     */
    private fun showFileSizeError(formatedFileSize: Long) {
        val message = ResourceLookup.getFormattedString(
            NcPlatformSdk.getApplicationContext(),
            "webview_inquiry_exceed_file_size",
            formatedFileSize,
            NcError.Error.INQUIRY_EXCEED_FILE_SIZE.errorCode
        )

        showAlertDialog(message)
    }

    /**
     * Every server error shares one message text, and only the error code formatted into it
     * differs.
     */
    private fun showServerError(error: NcError.Error) {
        var serverError = error
        val message = ResourceLookup.getFormattedString(
            NcPlatformSdk.getApplicationContext(),
            "webview_inquiry_server_error",
            serverError.errorCode
        )

        showAlertDialog(message)
    }

}
