/*
 * Drives the backup identification step of registration. getLayoutResId seeds an AuthRecord from
 * the registration data, fetches the user profile and then the backup-auth type info. From the
 * returned level it shows either the wait layout or the identification layout. When the sub-view
 * is created, onCreateSubView hands it to SmsCodeController if an E.164 number was received, and
 * otherwise opens a web identification page whose token arrives in onActivityResult. Both routes
 * store a backup-auth token id in registrationData, then either return it to an
 * AccountManageActivity caller as a result or continue to RegistrationFidoActivity.
 */
package com.sybenex.authenticator.ui.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.Gson
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcLogger
import com.sybenex.authenticator.App
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AnalyticsEvents
import com.sybenex.authenticator.common.AppSettings
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.Extra
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.common.RequestCodes
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.common.support.CountdownTimer
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.utils.AccountUtils
import com.sybenex.authenticator.utils.AuthLog

/**
 * The screen content is chosen only after two network calls finish. State written in their
 * callbacks (backupAuthRequired, phoneNumber) is read later by onSafeResume and onCreateSubView.
 */
@Suppress("MemberVisibilityCanBePrivate")
class RegistrationIdentificationActivity: BaseRegistrationActivity() {

    private val logTag = RegistrationIdentificationActivity::class.java.simpleName

    /**
     * A non-null value selects the SMS flow in onCreateSubView, and null selects the web
     * identification flow.
     */
    private var phoneNumber: String? = null
    /**
     * Compared against the lowercased backup_auth_level, so "ALL" or "Mobile" also match.
     */
    private val allAuthLevel = "all"
    private val mobileAuthLevel = "mobile"
    private var accountData = AuthRecord()
    /**
     * Created only in onCreateSubView's SMS branch and stays null on the web path, which is why
     * every call on it uses safe access.
     */
    private var smsCodeController: SmsCodeController? = null
    /**
     * False until the backup-auth info callback succeeds. Read by onSafeResume.
     */
    private var backupAuthRequired = false

    /**
     * Replaced in getLayoutResId by the value from getRegistrationData. It receives the
     * backup-auth token id on either path and is passed to the next step or back to the caller.
     */
    private var registrationData = Extra.RegistrationData()

    /** Starts from a new, unsaved record, which getLayoutResId fills from the registration data. */
    private fun prepareAccountData() {
        accountData = AuthRecord()
    }

    /**
     * Returns -1 and leaves the screen empty at first, because the layout is inflated in the
     * callbacks below once both replies arrive. prepareAccountData must run first so the
     * assignments fill a fresh record.
     */
    override fun getLayoutResId(): Int {
        prepareAccountData()

        with(accountData) {
            assignUserId(getRegistrationData().userId)
            assignLoginName(getRegistrationData().loginName)
            assignSession(getRegistrationData().session)
            assignProviderType(getRegistrationData().providerType)
        }

        registrationData = getRegistrationData()

        // The profile request gates the backup-auth info request, so only success or the signup
        // error code lets the flow continue.
        NetworkApis.AuthApi.getUserProfile(this, accountData) { error ->

            var isSignupChecked = true

            if (error != null) {
                // Any other error shows the step-five error and stops. The signup code is
                // tolerated and widens the accepted levels below, so "mobile" then qualifies as
                // well as "all".
                if (error.code != ErrorCodes.ApiCodes.signupCode) {
                    showError(logTag, ResultCodes.stepFiveCode, error)
                    return@getUserProfile
                } else {
                    isSignupChecked = false
                }
            }

            // The progress dialog is dismissed before branching, so every outcome leaves it
            // hidden.
            NetworkApis.SocialLoginApi.getBackupAuthTypeInfo(NcCallback { result ->
                dismissProgress()

                // The error payload is parsed as ErrorData so its code can choose between a limit
                // dialog, the wait screen and a generic error.
                if (result.hasError()) {
                    val errorData = Gson().fromJson(result.error.toString(), ErrorData::class.java)

                    when (errorData.code) {
                        ErrorCodes.ApiCodes.deleteCode -> {
                            MessageDialog.DialogFactory.createSmsLimitExceeded(this@RegistrationIdentificationActivity).show()
                        }

                        // The profile and OTP error codes both fall back to the wait layout rather
                        // than an error.
                        ErrorCodes.ApiCodes.profileCode -> {
                            inflateSubView(R.layout.activity_wait)
                        }

                        ErrorCodes.ApiCodes.otpCode -> {
                            inflateSubView(R.layout.activity_wait)
                        }

                        else -> showError(logTag, ResultCodes.stepFiveCode, errorData)
                    }
                } else {
                    // A missing level yields an empty string, which matches neither level, so the
                    // wait layout is shown.
                    val backupAuthLevel = result.data.optString("backup_auth_level", "")

                    // These are null only when the phone_number object is absent. A missing field
                    // inside it yields an empty string instead.
                    val phoneNumberE164 = result.data.optJSONObject("phone_number")?.optString("e164")
                    val phonePrefix = result.data.optJSONObject("phone_number")?.optString("country_code")
                    val phoneNumber = result.data.optJSONObject("phone_number")?.optString("national_phone_number")

                    // Without a signup error only the "all" level needs SMS identification
                    backupAuthRequired = if (isSignupChecked) {
                        backupAuthLevel.lowercase() == allAuthLevel
                    } else {
                        backupAuthLevel.lowercase() == allAuthLevel || backupAuthLevel.lowercase() == mobileAuthLevel
                    }

                    if (backupAuthRequired) {
                        // Only the E.164 form is kept. A null here sends onCreateSubView to the
                        // web identification branch.
                        this@RegistrationIdentificationActivity.phoneNumber = phoneNumberE164

                        inflateSubView(R.layout.activity_registration_identification)
                    } else {
                        inflateSubView(R.layout.activity_wait)
                    }
                }
            })
        }

        return -1
    }

    override fun onSafeResume() {
        // The info is re-fetched on each resume only while the SMS step is active, so the hint
        // follows the latest server number.
        if (backupAuthRequired && !TextUtils.isEmpty(phoneNumber)) {
            NetworkApis.SocialLoginApi.getBackupAuthTypeInfo(NcCallback { result ->
                if (result.isSucceed) {
                    val phoneNumberE164 = result.data.optJSONObject("phone_number")?.optString("e164").orEmpty()

                    // A blank number from the server leaves the current hint untouched.
                    if (phoneNumberE164.isNotBlank() && smsCodeController != null) {
                        smsCodeController?.showPhoneNumber(phoneNumberE164)
                    }
                }
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Handles the web identification page opened in onCreateSubView with
        // RequestCodes.backupAuth.
        if (requestCode == RequestCodes.backupAuth) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val tokenIdKey = data.getStringExtra(IntentKeys.tokenIdKey)

                // The token is stored before branching, so both the returned bundle and the next
                // activity carry it.
                if (tokenIdKey != null) {
                    registrationData.setBackupAuthTokenId(tokenIdKey)

                    // For an AccountManageActivity caller, the registration data goes back as a
                    // serialized bundle in the result intent. Otherwise registration moves on to
                    // the FIDO step.
                    if (intent.getStringExtra(IntentKeys.activityCallerKey) == AccountManageActivity.TAG) {
                        val bundle = Bundle().apply {
                            putSerializable(bundleRegistrationDataKey, registrationData)
                        }

                        this.intent.putExtra(registrationDataKey, bundle)
                        this.setResult(Activity.RESULT_OK, this.intent)
                        this.finish()
                    } else {
                        startWithData(this, RegistrationFidoActivity::class.java, registrationData)
                    }

                } else {
                    showError(logTag, ResultCodes.stepFiveCode, ErrorData(ErrorCodes.unknownErrorCode, "backupAuthToken == null"))
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish()
            } else {
                finish()
            }
        }
    }

    /**
     * Each branch sends an analytics event naming the flow it shows.
     */
    override fun onCreateSubView(view: View) {
        if (phoneNumber != null) {
            NcLogger.sendCustomLog(AnalyticsEvents.Keys.identificationEvent, AnalyticsEvents.Keys.screenName, null)

            smsCodeController = SmsCodeController(this, view, accountData, registrationData, phoneNumber)
        } else {
            NcLogger.sendCustomLog(AnalyticsEvents.Keys.backupAuthEvent, AnalyticsEvents.Keys.screenName, null)

            // The SSO URL is opened in WebViewActivity for a result, which onActivityResult reads.
            AccountUtils.requestSsoLogin(this, accountData, AppSettings.phone) { url ->
                WebViewActivity.launchWithRequestCode(this,
                        resources.getString(R.string.all_user_identification),
                        url,
                        RequestCodes.backupAuth)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Stops the countdown. For an AccountManageActivity caller, cancelTimer also sets a
        // canceled result.
        smsCodeController?.cancelTimer()
    }

    /**
     * Runs the SMS identification view. bindViews wires the widgets and starts the first
     * countdown, which also requests a backup-auth session. submitSmsCode then sends the entered
     * code together with that session id.
     */
    class SmsCodeController(parent: Activity, view: View, accountData: AuthRecord, registrationData: Extra.RegistrationData, phoneNumber: String?) {
        private val tag = SmsCodeController::class.java.simpleName
        private val tickMillis = 1000L
        /**
         * Minimum input length that enables the confirm button.
         */
        private val codeLength = 6
        /**
         * At one tick per 1000 ms, the timer starts at 180 × 1000 = 180000 ms.
         */
        private val countdownSeconds = 3L * 60
        private val countdownTimer = CountdownTimer()
        private val activity: Activity = parent
        private val rootView: View = view
        private var indicatorImage: ImageView? = null
        private var resendView: TextView? = null
        private var myInfoView: TextView? = null
        private var insertHintView: TextView? = null
        private var smsCodeInput: EditText? = null
        private var confirmButton: Button? = null
        private var accountData :AuthRecord = accountData
        private var registrationData : Extra.RegistrationData = registrationData
        private var countdownView: TextView? = null
        private var phoneNumber: String? = phoneNumber
        /**
         * Filled by a successful startBackupAuth. An empty id is what submitSmsCode sends if the
         * code is submitted before that reply arrives.
         */
        private var sessionId = ""

        init {
            bindViews()
        }

        /**
         * A progress dialog appears only when the host is a BaseActivity; any other activity gets
         * none.
         */
        fun showLoading() {
            if (this.activity is BaseActivity) {
                this.activity.showProgressDialog(false, false)
            }
        }

        /**
         * Called from onSafeResume to refresh the stored number and the HTML hint.
         */
        fun showPhoneNumber(phoneNumber: String) {
            this.phoneNumber = phoneNumber

            this.insertHintView?.text = Html.fromHtml(this.activity.getString(R.string.registration_identification_text_3, this.phoneNumber))
        }

        fun hideLoading() {
            if (this.activity is BaseActivity) {
                this.activity.dismissProgress()
            }
        }

        /**
         * Runs once, from init. Because it ends by starting the countdown, constructing the
         * controller already fires the first startBackupAuth request.
         */
        fun bindViews() {

            indicatorImage = rootView.findViewById(R.id.img_indicator)
            resendView = rootView.findViewById(R.id.txt_resend_auth_sms_code)
            myInfoView = rootView.findViewById(R.id.txt_my_info_mgmt)
            insertHintView = rootView.findViewById(R.id.txt_sms_code_insert)
            smsCodeInput = rootView.findViewById(R.id.edit_sms_code)
            confirmButton = rootView.findViewById(R.id.btn_confirm)
            countdownView = rootView.findViewById(R.id.txt_countdown)

            AccountUtils.underlineText(resendView)

            AccountUtils.underlineText(myInfoView)

            // For AccountManageActivity callers the step indicator is hidden but keeps its space.
            if (TextUtils.equals(activity.intent.getStringExtra(IntentKeys.activityCallerKey), AccountManageActivity.TAG)) {
                indicatorImage?.visibility = View.INVISIBLE
            } else {
                indicatorImage?.visibility = View.VISIBLE
            }


            smsCodeInput?.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {

                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // For example, "12345" keeps the button disabled, while "123456" enables it
                    // and switches its background colour.
                    val enable = (smsCodeInput?.length() ?: 0) >= codeLength
                    confirmButton?.isEnabled = enable

                    if (enable) {
                        confirmButton?.setBackgroundResource(R.color.registration_step_button_enable)
                    } else {
                        confirmButton?.setBackgroundResource(R.color.registration_step_button_disable)
                    }
                }
            })

            confirmButton?.setOnClickListener {
                submitSmsCode()
            }

            // Unlike the button, the keyboard action submits any non-empty input, even one shorter
            // than codeLength. Returning false leaves the event unconsumed.
            smsCodeInput?.setOnEditorActionListener { _, actionId, event ->
                if (actionId == EditorInfo.IME_ACTION_DONE || event != null && event.keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (!TextUtils.isEmpty(smsCodeInput?.text.toString())) {
                        submitSmsCode()
                    }
                }
                false
            }

            // Resending switches to the alternate hint and restarts the countdown. That requests a
            // new session and, on success, replaces sessionId.
            resendView?.setOnClickListener {
                insertHintView?.text = Html.fromHtml(this.activity.getString(R.string.registration_identification_text_3_a, phoneNumber))
                startCountdown()
            }

            myInfoView?.setOnClickListener {

                // Opens the SSO URL for AppSettings.userId in a custom tab rather than in
                // WebViewActivity.
                accountData?.let {
                    AccountUtils.requestSsoLogin(activity, it, AppSettings.userId) { url ->
                        AuthLog.debugf(tag, "onclick txt_my_info_mgmt : %s", url)

                        val customTabsIntent = AccountUtils.buildCustomTab(activity)
                        customTabsIntent.launchUrl(activity, Uri.parse(url))
                    }
                }
            }

            // The hint stays hidden when no number was passed.
            if (phoneNumber != null) {
                insertHintView?.text = Html.fromHtml(this.activity.getString(R.string.registration_identification_text_3, phoneNumber))
                insertHintView?.visibility = View.VISIBLE
            }

            showLoading()
            startCountdown()
        }

        fun startCountdown() {
            // Cancelling first makes a resend restart the full 180 seconds instead of running two
            // timers.
            countdownTimer.cancel()
            countdownTimer.start(countdownSeconds * tickMillis, tickMillis) { millisUntilFinished ->
                if (millisUntilFinished > 0) {
                    // Integer division turns the remaining milliseconds into whole seconds, for
                    // example 95400 ms becomes 95.
                    countdownView?.text = AccountUtils.formatDuration(millisUntilFinished / tickMillis)
                } else {
                    countdownView?.text = App.getInstance()?.getText(R.string.all_time_expire)
                }
            }

            showLoading()
            NetworkApis.SocialLoginApi.startBackupAuth(NcCallback { result ->
                hideLoading()

                if (result.hasError()) {
                    val errorData = Gson().fromJson(result.error.toString(), ErrorData::class.java)

                    // On the limit code the dialog is made non-cancelable. Its button either
                    // cancels back to an AccountManageActivity caller or restarts registration at
                    // RegistrationAgreementActivity.
                    if (errorData.code == ErrorCodes.ApiCodes.deleteCode) {
                        MessageDialog.DialogFactory.createSmsLimitExceeded(activity).apply {
                            setPositiveClickListener(View.OnClickListener {
                                if (TextUtils.equals(activity.intent.getStringExtra(IntentKeys.activityCallerKey), AccountManageActivity.TAG)) {
                                    activity.setResult(Activity.RESULT_CANCELED, activity.intent)
                                    activity.finish()
                                } else {
                                    BaseRegistrationActivity.start(activity, RegistrationAgreementActivity::class.java)
                                }
                            })

                            setCancelable(false)
                        }.show()
                    } else {
                        if (activity is BaseActivity) {
                            activity.showError(tag, ResultCodes.stepFiveCode, errorData)
                        }
                    }
                } else {
                    // If the reply has no session, optString yields an empty string.
                    this.sessionId = result.data.optString("session")
                }
            })
        }

        fun submitSmsCode() {
            // Once the timer has run out, the code is rejected locally and no request is sent.
            if (countdownTimer.isFinished) {
                MessageDialog.DialogFactory.createSmsCodeExpired(activity).show()
                return
            }

            val sms = smsCodeInput?.text.toString()

            showLoading()
            NetworkApis.SocialLoginApi.finishBackupAuth(sms, sessionId, NcCallback { result ->
                hideLoading()

                if (result.hasError()) {
                    val errorData = Gson().fromJson(result.error.toString(), ErrorData::class.java)

                    // Each known code gets its own dialog: unmatched code, verify limit, or expiry
                    // for three codes. Anything else goes to the generic error.
                    when (errorData.code) {
                        ErrorCodes.ApiCodes.pushCode -> {
                            MessageDialog.DialogFactory.createSmsCodeUnmatched(activity).show()
                        }

                        ErrorCodes.ApiCodes.verifyCode -> {
                            MessageDialog.DialogFactory.createVerifyLimitExceeded(activity).show()
                        }

                        ErrorCodes.ApiCodes.passwordCode, ErrorCodes.ApiCodes.syncCode, ErrorCodes.ApiCodes.refreshCode -> {
                            MessageDialog.DialogFactory.createSmsCodeExpired(activity).show()
                        }

                        else -> {
                            if (activity is BaseActivity) {
                                activity.showError(tag, ResultCodes.stepFiveCode, errorData)
                            }
                        }
                    }
                } else {
                    // On success the token id is stored, and the screen leaves in the same two
                    // ways onActivityResult uses on the web path.
                    registrationData.setBackupAuthTokenId(result.data.optString("token_id"))

                    if (TextUtils.equals(activity.intent.getStringExtra(IntentKeys.activityCallerKey), AccountManageActivity.TAG)) {
                        val bundle = Bundle().apply {
                            putSerializable(bundleRegistrationDataKey, registrationData)
                        }

                        activity.intent.putExtra(registrationDataKey, bundle)
                        activity.setResult(Activity.RESULT_OK, activity.intent)
                        activity.finish()
                    } else {
                        BaseRegistrationActivity.startWithData(activity, RegistrationFidoActivity::class.java, registrationData)
                    }
                }
            })
        }

        /**
         * Called from the activity's onDestroy. For AccountManageActivity callers the canceled
         * result is set without an intent.
         */
        fun cancelTimer() {
            if (TextUtils.equals(activity.intent.getStringExtra(IntentKeys.activityCallerKey), AccountManageActivity.TAG)) {
                activity.setResult(Activity.RESULT_CANCELED)
            }

            countdownTimer.cancel()
        }
    }

}
