/*
 * Gathers stateless helpers used across the authenticator UI for accounts, layout, text and
 * navigation. Account records flow through getAccountName, which masks a login name through
 * maskEmail or picks a provider id. getAccountLabel then maps that name's domain suffix to a
 * string resource. requestSsoLogin chains a network token call into a login URL handed to a
 * callback. The only shared state is a set of fixed suffix constants, used for both masking and
 * labelling.
 */
package com.sybenex.authenticator.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.customtabs.CustomTabsIntent
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.sybenex.android.mop.NcEnvironment
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.authenticator.App
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.ProviderType
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.authenticator.ui.activity.BaseActivity
import com.sybenex.authenticator.ui.activity.WebViewActivity
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Utility methods for account
 *
 */
object AccountUtils {
    private val TAG = AccountUtils::class.java.simpleName

    /**
     * Domain suffixes that maskEmail strips before masking; the last two are also matched by
     * getAccountLabel to choose a game-specific label.
     */
    private val PLAYNC_SUFFIX = "@account.example"
    private val LINEAGE_SUFFIX = "@game-one.account.example"
    private val LINEAGE2_SUFFIX = "@game-two.account.example"

    /**
     * Inflates a layout resource without attaching it to a parent
     */
    fun inflateView(activity: Activity, resourceId: Int): View {
        return activity.layoutInflater.inflate(resourceId, null, false)
    }

    /**
     * The result is truncated by toInt, so at a density of 1.5, 10 dp gives 15 px and 3 dp gives 4
     * px, not 4.5.
     */
    fun dpToPx(context: Context, dp: Int): Int {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp.toFloat(),
                context.resources.displayMetrics
        ).toInt()
    }

    /**
     * Each call builds a new intent with the primary colour on the toolbar, no page title and
     * instant apps turned off.
     */
    fun buildCustomTab(context: Context): CustomTabsIntent {
        val builder = CustomTabsIntent.Builder()
        builder.setToolbarColor(context.resources.getColor(R.color.colorPrimary))
        builder.setShowTitle(false)
        builder.setInstantAppsEnabled(false)
        val intent: CustomTabsIntent = builder.build()

        return intent
    }

    /**
     * Format a duration to mm:ss
     */
    fun formatDuration(durationInMilliseconds: Long): String {
        // The input is divided as a count of seconds, not milliseconds: 125 gives minute 2 and
        // remainder 125 - 120 = 5, so the result is "02:05".
        val remainingSeconds =
                durationInMilliseconds - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(durationInMilliseconds))
        val minute = TimeUnit.SECONDS.toMinutes(durationInMilliseconds)

        // Values under 10 are zero-padded to two digits, but minutes of 100 or more are printed in
        // full.
        return "" + (if (minute == 0L) "00"
        else if (minute < 10) "0$minute" else minute) + ":" + if (remainingSeconds == 0L) "00" else if (remainingSeconds < 10) "0" + remainingSeconds else remainingSeconds
    }

    /**
     * Gets an account name
     */
    fun getAccountName(accountData: AuthRecord): String? {
        // Login-name accounts get a masked name, while the three social provider types return the
        // id of the first provider entry whose type matches. Any other type, or no match, yields
        // null.
        if (accountData.providerType == ProviderType.PLAYNC.value) {
            return maskEmail(accountData.loginName, accountData.providerType)
        } else if (accountData.providerType == ProviderType.FACEBOOK.value
                || accountData.providerType == ProviderType.GOOGLE.value
                || accountData.providerType == ProviderType.APPLEID.value) {
            if (accountData.providers != null && accountData.providers!!.size > 0) {
                for (providerInfo in accountData.providers!!) {
                    if (providerInfo.providerType == accountData.providerType) {
                        return providerInfo.providerId
                    }
                }
            }
        }
        return null
    }

    /**
     * Gets an account label
     */
    fun getAccountLabel(accountName: String?): String {
        // LINEAGE_SUFFIX is tested before LINEAGE2_SUFFIX, and a null or unmatched name falls back
        // to the common account label. App.get() must be non-null here or the call throws.
        if (accountName != null) {
            if (accountName.endsWith(LINEAGE_SUFFIX)) {
                return App.get()!!.resources.getString(R.string.all_lineage_account)
            } else if (accountName.endsWith(LINEAGE2_SUFFIX)) {
                return App.get()!!.resources.getString(R.string.all_lineage2_account)
            }
        }
        return App.get()!!.resources.getString(R.string.all_common_account)
    }

    /**
     * 이메일을 마스킹하여 반환
     * 1글자 @ 앞 마스킹 없음
     * 2글자 @ 앞 두번째글자 마스킹
     * 3글자 @ 앞 두번째글자 마스킹
     * 4글자 @ 앞 두번째, 세번째글자 마스킹
     * 5글자 @ 앞 두번째, 세번째, 네번째글자 마스킹
     * 6글자 이상 @ 앞 마지막 두 글자 앞의 세 글자 마스킹
     *
     * FACEBOOK, GOOGLE, APPLEID 계정은 마스킹하지 않고 그대로 반환함.
     */
    fun maskEmail(email: String?, providerType: Int): String? {
        var email = email
        var emailStr: String? = null

        if (email != null) {

            // The social provider types are returned unchanged; any other provider type is treated
            // as a login name to be masked.
            if (providerType == ProviderType.FACEBOOK.value || providerType == ProviderType.GOOGLE.value || providerType == ProviderType.APPLEID.value) {
                emailStr = email

            } else {

                if (email.indexOf(PLAYNC_SUFFIX) > 0) {
                    email = email.substring(0, email.indexOf(PLAYNC_SUFFIX))
                }
                if (email.indexOf(LINEAGE_SUFFIX) > 0) {
                    email = email.substring(0, email.indexOf(LINEAGE_SUFFIX))
                }
                if (email.indexOf(LINEAGE2_SUFFIX) > 0) {
                    email = email.substring(0, email.indexOf(LINEAGE2_SUFFIX))
                }

                // After stripping, the part before any remaining "@" is the id whose length picks
                // the mask; with no "@", the whole string is the id.
                var id: String = if (email.indexOf("@") > 0) {
                    email.substring(0, email.indexOf("@"))
                } else {
                    StringBuffer(email).toString()
                }

                // An empty id leaves emailStr null, so an empty input returns null.
                if (id.length >= 1) {
                    emailStr = when (id.length) {
                        1 -> email
                        2 -> email.replaceRange(1, 2, "*").toString()
                        3 -> email.replaceRange(1, 2, "*").toString()
                        4 -> email.replaceRange(1, 3, "**").toString()
                        5 -> email.replaceRange(1, 4, "***").toString()
                        else -> email.replaceRange(id.length - 5, id.length - 2, "***").toString()
                    }
                }
            }
        }
        return emailStr
    }

    /**
     * A new map is built on every call, holding only the SDK's current language code.
     */
    fun getHeaders() : HashMap<String, String> {
        var headers: HashMap<String, String> = HashMap<String, String>()
        headers["Accept-Language"] = NcPlatformSdk.getLanguageCode()

        return headers
    }

    /**
     * Open store page
     */
    fun openStorePage(curActiv: Activity) {
        val pkgNm = curActiv.packageName
        val marketUrl = "market://details?id=$pkgNm"
        val webUrl = "https://play.google.com/store/apps/details?id=$pkgNm"

        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // marketUrl is built from a non-empty literal, so the market URI is always the first
            // one tried.
            intent.data = if (!TextUtils.isEmpty(marketUrl)) {
                Uri.parse(marketUrl)
            } else {
                Uri.parse(webUrl)
            }
            curActiv.startActivity(intent)
        } catch (e: Exception) {
            // If starting the market intent throws, for example because no app handles market
            // links, the web URL is tried next. A second failure is dropped silently.
            try {
                intent.data = Uri.parse(webUrl)
                curActiv.startActivity(intent)
            } catch (ignored: Exception) {
            }

        }

    }

    fun requestSsoLogin(activity: Activity, accountData: AuthRecord, returnUrl: String?, callback: (String) -> Unit) {
        // The callback runs only when a token arrives and the URL is built. On an error, the error
        // is shown only when the activity is a BaseActivity, and otherwise nothing is reported.
        NetworkApis.AuthApi.getAuthnToken(activity, accountData) { authnToken, errorData ->
            if (errorData != null) {
                (activity as? BaseActivity)?.showError(WebViewActivity.TAG, ResultCodes.stepTenCode, errorData)
            } else {
                var targetUrl:String?

                try {
                    // The token and return URL are URL-encoded as UTF-8, and a null returnUrl
                    // becomes an empty return_url parameter.
                    targetUrl = String.format("%s/login/sso?app_id=%s&authn_token=%s&return_url=%s",
                            NcEnvironment.get().loginWebUrl, NcPlatformSdk.getAppId(),
                            URLEncoder.encode(authnToken, "UTF-8"),
                            URLEncoder.encode(returnUrl ?: "", "UTF-8"))
                    callback(targetUrl)
                } catch (e: UnsupportedEncodingException) {
                    (activity as? BaseActivity)?.showError(WebViewActivity.TAG, ResultCodes.stepTenCode, ErrorData(ErrorCodes.networkErrorCode, "${e.toString()}", e))
                }
            }
        }
    }

    fun underlineText(view: TextView?) {
        view?.let {
            // The current text is re-parsed as HTML inside <u> tags, so any '<' in it is read as
            // markup, and a null view is ignored.
            it.text = Html.fromHtml("<u>${it.text}</u>")
        }
    }

    /**
     * Gets the TopActivityName
     */
    fun getTopActivityName(context: Context): String? {
        var className: String?=  null
        try {
            val am = context.applicationContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only the single top task is requested, so an empty list makes index 0 throw. Like a
            // missing service, this is caught and logged, and the method returns null.
            val runningTaskInfo = am.getRunningTasks(1)

            val componentInfo = runningTaskInfo[0].topActivity
            className = componentInfo.className

        } catch (e: Exception) {
            AuthLog.errorf(TAG, "Exception ", e)
        }

        return className
    }

}
