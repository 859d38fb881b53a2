/*
 * Shows the registration start screen: a three-page swipeable pager with a page indicator, and
 * four provider sign-in buttons that each start a login through SocialLoginApi. Each login
 * callback either handles the error or passes the returned JSON and a provider type to stepNext.
 * stepNext combines that JSON with the current NcAuth session and asks AuthApi.getFingerprints
 * about the account. It then opens RegistrationIdentificationActivity, either directly or after
 * the user confirms a re-registration dialog. Each asynchronous call is preceded by hideProgress,
 * and its callback starts with dismissProgress.
 */
package com.sybenex.authenticator.ui.activity

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.sybenex.android.mop.NcAuth
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcLogger
import com.sybenex.android.mop.NcResult
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AnalyticsEvents
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.Extra
import com.sybenex.authenticator.common.ProviderType
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.network.NetworkApis.AuthApi
import com.sybenex.authenticator.network.NetworkApis.SocialLoginApi
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.rd.PageIndicatorView
import org.json.JSONObject

class RegistrationLoginActivity : BaseRegistrationActivity() {

    /**
     * Passed as the tag to every showError call in this activity.
     */
    private val logTag = RegistrationLoginActivity::class.java.simpleName

    override fun getLayoutResId(): Int {
        return R.layout.activity_registration_login
    }

    override fun onCreateSubView(view: View) {

        NcLogger.sendCustomLog(AnalyticsEvents.registrationLoginEvent, AnalyticsEvents.logCategory, null)

        // The adapter is attached before the indicator is bound to the same pager, so the
        // indicator is given a pager that already has its pages.
        findViewById<ViewPager>(R.id.view_pager).apply {
            adapter = RegistrationPagerAdapter(this@RegistrationLoginActivity)
        }
        findViewById<PageIndicatorView>(R.id.page_indicator).apply {
            setViewPager(this@RegistrationLoginActivity.findViewById(R.id.view_pager))
        }

        findViewById<View>(R.id.login_plaync_btn).setOnClickListener {
            hideProgress()
            SocialLoginApi.showSimpleLogin(this@RegistrationLoginActivity, null, null, object : NcCallback {
                override fun onCompleted(result: NcResult?) {
                    dismissProgress()
                    // A null result would throw here, because the callback assumes the login API
                    // always delivers a result.
                    result!!.let {
                        if (it.hasError()) {
                            // The numeric code is read from the "error" key of the error JSON. The
                            // protocol code shows nothing and leaves the user on this screen. The
                            // login code opens the ban dialog. Any other code is parsed into
                            // ErrorData with Gson and reported with stepOneCode. Each button
                            // reports with its own code (stepOne, stepTwo, stepThree,
                            // stepThirteen), so failures can be told apart by provider.
                            when (it.error.getInt("error")) {
                                ErrorCodes.ProtocolCodes.protocolCode -> {
                                    // no message for this error code
                                }
                                ErrorCodes.ApiCodes.loginCode -> MessageDialog.DialogFactory.createBanUser(this@RegistrationLoginActivity).show()
                                else -> showError(logTag, ResultCodes.stepOneCode, Gson().fromJson(it.error.toString(), ErrorData::class.java))
                            }
                            // Returning here ensures that stepNext runs only for results without
                            // an error.
                            return
                        }
                        // The login data must be a JSONObject, or the cast throws. The provider
                        // type passed here is kept in the registration data carried forward.
                        stepNext(it.data as JSONObject, ProviderType.PLAYNC.value)
                    }
                }
            })
        }

        findViewById<View>(R.id.login_facebook_btn).setOnClickListener {
            hideProgress()
            // Same error handling as the first button, but unmatched errors are reported with
            // stepTwoCode.
            SocialLoginApi.loginWithFacebook(this@RegistrationLoginActivity, object : NcCallback {
                override fun onCompleted(result: NcResult?) {
                    dismissProgress()
                    result!!.let {
                        if (it.hasError()) {
                            when (it.error.getInt("error")) {
                                ErrorCodes.ProtocolCodes.protocolCode -> {
                                    // no message for this error code
                                }
                                ErrorCodes.ApiCodes.loginCode -> MessageDialog.DialogFactory.createBanUser(this@RegistrationLoginActivity).show()
                                else -> showError(logTag, ResultCodes.stepTwoCode, Gson().fromJson(it.error.toString(), ErrorData::class.java))
                            }
                            return
                        }
                        stepNext(it.data as JSONObject, ProviderType.FACEBOOK.value)
                    }
                }
            })
        }

        findViewById<View>(R.id.login_google_btn).setOnClickListener {
            hideProgress()
            // Same error handling as the first button, but unmatched errors are reported with
            // stepThreeCode.
            SocialLoginApi.loginWithGoogle(this@RegistrationLoginActivity, object : NcCallback {
                override fun onCompleted(result: NcResult?) {
                    dismissProgress()
                    result!!.let {
                        if (it.hasError()) {
                            when (it.error.getInt("error")) {
                                ErrorCodes.ProtocolCodes.protocolCode -> {
                                    // no message for this error code
                                }
                                ErrorCodes.ApiCodes.loginCode -> MessageDialog.DialogFactory.createBanUser(this@RegistrationLoginActivity).show()
                                else -> showError(logTag, ResultCodes.stepThreeCode, Gson().fromJson(it.error.toString(), ErrorData::class.java))
                            }
                            return
                        }
                        stepNext(it.data as JSONObject, ProviderType.GOOGLE.value)
                    }
                }
            })
        }

        findViewById<View>(R.id.login_appleid_btn).setOnClickListener {
            hideProgress()
            // Same error handling as the first button, but unmatched errors are reported with
            // stepThirteenCode.
            SocialLoginApi.loginWithApple(this@RegistrationLoginActivity, object : NcCallback {
                override fun onCompleted(result: NcResult?) {
                    dismissProgress()
                    result!!.let {
                        if (it.hasError()) {
                            when (it.error.getInt("error")) {
                                ErrorCodes.ProtocolCodes.protocolCode -> {
                                    // no message for this error code
                                }
                                ErrorCodes.ApiCodes.loginCode -> MessageDialog.DialogFactory.createBanUser(this@RegistrationLoginActivity).show()
                                else -> showError(logTag, ResultCodes.stepThirteenCode, Gson().fromJson(it.error.toString(), ErrorData::class.java))
                            }
                            return
                        }
                        stepNext(it.data as JSONObject, ProviderType.APPLEID.value)
                    }
                }
            })
        }

    }

    /**
     * Called from each login callback after a successful login. It builds the registration data,
     * checks for existing entries with getFingerprints, and decides whether to confirm before
     * navigating.
     */
    fun stepNext(data: JSONObject, providerType: Int) {
        // optString does not throw when a key is missing, so an incomplete login payload still
        // reaches getFingerprints.
        val userId = data.optString("user_id")
        val loginName = data.optString("login_name")
        // The session is read from NcAuth at this moment, after the provider login has completed,
        // rather than taken from the login payload.
        val session = NcAuth.getCurrentSession().optString("session")
        val registrationData = Extra.RegistrationData(userId, loginName, session, providerType)
        // Built from the same four values. The AuthRecord is used only for the fingerprint lookup,
        // while registrationData is what the next activity receives.
        val authRecord = AuthRecord(registrationData.userId, registrationData.loginName, registrationData.session, registrationData.providerType)

        hideProgress()
        AuthApi.getFingerprints(this@RegistrationLoginActivity, authRecord) { userInfo, error ->
            dismissProgress()
            if (error != null) {
                showError(logTag, ResultCodes.stepFourCode, error)
                // A getFingerprints error ends the flow here with stepFourCode, and no navigation
                // follows.
                return@getFingerprints
            }
            val infoList = userInfo?.infoList
            // A null userInfo or an empty list goes straight to identification. With, say, two
            // existing entries, the re-registration dialog is shown instead, and navigation
            // happens only if the user taps the positive button. Otherwise the user stays on this
            // screen.
            if (infoList != null && infoList.size > 0) {
                val builder = MessageDialog.DialogFactory.createReregistration(this@RegistrationLoginActivity)
                builder.setPositiveClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The dialog is dismissed before the next activity is started, so it does
                        // not remain open behind it.
                        builder.dismiss()
                        BaseRegistrationActivity.startWithData(this@RegistrationLoginActivity, RegistrationIdentificationActivity::class.java, registrationData)
                    }
                })
                builder.show()
                return@getFingerprints
            }
            BaseRegistrationActivity.startWithData(this@RegistrationLoginActivity, RegistrationIdentificationActivity::class.java, registrationData)
        }
    }

    /**
     * Supplies the three static intro pages shown in the pager at the top of the screen.
     */
    private inner class RegistrationPagerAdapter constructor(context: Context) : PagerAdapter() {
        private val inflater: LayoutInflater = LayoutInflater.from(context)

        override fun getCount(): Int {
            // Must match the positions that createView inflates, 0 through 2.
            return 3
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            return createView(container, position)
        }

        /**
         * Removes the same view that createView added, since each page's key object is its own
         * view.
         */
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            (container as ViewPager).removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // A page matches only when the view and the object returned by instantiateItem are the
            // same instance.
            return view == obj as View
        }

        fun createView(container: ViewGroup, position: Int): View {
            val view: View
            when (position) {
                0 -> {
                    // Each page is inflated without a parent and then added to the pager by
                    // createView itself before it is returned.
                    view = inflater.inflate(R.layout.view_pager_registration_login_1, null)
                }
                1 -> {
                    view = inflater.inflate(R.layout.view_pager_registration_login_2, null)
                }
                2 -> {
                    view = inflater.inflate(R.layout.view_pager_registration_login_3, null)
                }
                else -> {
                    // A blank view is used for positions outside 0 to 2, which a count of 3 never
                    // requests.
                    view = android.view.View(inflater.context)
                }
            }

            (container as ViewPager).addView(view)
            return view
        }
    }

}
