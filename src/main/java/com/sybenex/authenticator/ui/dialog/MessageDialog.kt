/*
 * Builds small modal message dialogs with a title, a body text, up to two buttons and an optional
 * detail area. They refuse to show or dismiss once the hosting activity is finishing or destroyed.
 * The constructor inflates the layout and wires both buttons to dismiss. The text setters then
 * fill in and reveal only the parts a dialog uses, and the click setters replace a button's
 * default dismiss. The nested DialogFactory object creates one dialog per method, applies a fixed
 * set of strings and flags, and returns it unshown, so callers attach listeners and then call
 * show.
 */
package com.sybenex.authenticator.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.ErrorData

/**
 * The Context passed to the constructor is kept in its own field and cast to Activity in show and
 * dismiss, so a dialog built from any other kind of Context fails with ClassCastException at its
 * first show.
 */
class MessageDialog : Dialog {

    private var titleView: TextView? = null
    private var negativeButton: Button? = null
    private var contentView: TextView? = null

    /**
     * Set once in initViews and read only by show and dismiss.
     */
    private var context: Context? = null
    private var positiveButton: Button? = null
    private var detailLayout: LinearLayout? = null

    constructor(context: Context) : super(context) {
        initViews(context)
    }

    private fun initViews(context: Context) {
        this.context = context

        // requestWindowFeature must come before setContentView, because the platform rejects
        // feature requests once content has been added, so these two lines cannot be swapped.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setBackgroundDrawable(ColorDrawable(0))
        setContentView(R.layout.dialog_my)

        // The lookups depend on ids inside R.layout.dialog_my. A missing id leaves its field null,
        // and every setter that uses that field then does nothing because of the safe calls.
        titleView = findViewById(R.id.title_txt)
        contentView = findViewById(R.id.content_txt)

        negativeButton = findViewById(R.id.negative_btn)
        positiveButton = findViewById(R.id.positive_btn)

        detailLayout = findViewById(R.id.content_detail_layout)

        // Both buttons close the dialog through the overridden dismiss by default, so a dialog
        // with no custom listeners still closes on either button.
        negativeButton?.apply {
            setOnClickListener { dismiss() }
        }
        positiveButton?.apply {
            setOnClickListener { dismiss() }
        }
    }

    /*
     * Set ClickListeners
     */
    fun setPositiveClickListener(listener: View.OnClickListener) {
        // Replaces the default dismiss listener rather than adding to it, so the given listener
        // must call dismiss itself if the dialog should close; the error dialog's
        // ExitOnClickListener, for example, never dismisses it.
        positiveButton?.apply {
            setOnClickListener(listener)
        }
    }

    fun setNegativeClickListener(listener: View.OnClickListener) {
        negativeButton?.apply {
            setOnClickListener(listener)
        }
    }

    /*
     * Set Text
     */
    fun setTitle(title: String) {
        // Each text setter also forces its view visible, so parts a factory leaves unset keep
        // whatever visibility the layout declares.
        titleView?.apply {
            text = title
            visibility = View.VISIBLE
        }
    }

    fun setContent(content: String) {
        contentView?.apply {
            text = content
            visibility = View.VISIBLE
        }
    }

    fun setPositiveButtonText(value: String) {
        positiveButton?.apply {
            visibility = View.VISIBLE
            text = value
        }
    }

    fun setNegativeButtonText(value: String) {
        negativeButton?.apply {
            visibility = View.VISIBLE
            text = value
        }
    }

    // Only dismiss while the owning activity is still alive
    override fun dismiss() {
        context?.apply {
            // The constructor's context must be an Activity: this cast throws ClassCastException
            // for any other Context. Once the activity is destroyed the call is dropped, so the
            // buttons' default dismiss does nothing then.
            if (!(context as Activity).isDestroyed) {
                super.dismiss()
            }
        }
    }

    /**
     * Mirrors dismiss at the start of the lifecycle: while the activity is finishing the call is
     * dropped, so callers cannot assume show made the dialog visible. The same Activity cast
     * applies.
     */
    override fun show() {
        context?.apply {
            if (!(context as Activity).isFinishing) {
                super.show()
            }
        }
    }

    /**
     * Terminates the whole process with status 0 once ActivityCompat.finishAffinity has been called
     * with the activity, so nothing placed after this listener runs.
     */
    private class ExitOnClickListener(private val context: Context) : View.OnClickListener {
        override fun onClick(view: View) {
            // finishAffinity finishes this activity and the activities below it in the current
            // task that share its affinity, before the process is ended.
            android.support.v4.app.ActivityCompat.finishAffinity(context as Activity)
            System.exit(0)
        }
    }

    /**
     * Every method returns a newly built dialog that has not been shown. None calls show, and only
     * the error and auth request dialogs turn off cancelability.
     */
    object DialogFactory {
        fun createErrorDialog(context: Context, errorNumber: Int, error: ErrorData): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_error_title))
                // The format string receives errorNumber first and error.code second, so its
                // placeholders must take them in that order; errorNumber 3, for example, fills the
                // first placeholder and error.code the second.
                setContent(String.format(context.getString(R.string.dialog_error_content), errorNumber, error.code))
                // With cancel disabled the back key cannot close the dialog, so the positive
                // button, which ends the process, is the only action this factory wires.
                setCancelable(false)
                setPositiveButtonText(context.getString(R.string.all_confirm))
                setPositiveClickListener(ExitOnClickListener(context))

                this
            }
        }

        fun createTitledMessage(context: Context, title: String, message: String): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(title)
                setContent(message)
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        /**
         * Both buttons keep the default dismiss listener, so a caller that wants retry or shutdown
         * behaviour must install it with the click setters after creating the dialog.
         */
        fun createNetworkError(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.all_notification))
                setContent(context.getString(R.string.error_network))
                setNegativeButtonText(context.getString(R.string.all_shutdown))
                setPositiveButtonText(context.getString(R.string.all_retry))
                this
            }
        }

        fun createAbnormalShutdown(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_abnormal_shutdown_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        /**
         * Only the positive button is labelled here, and the dialog stays cancelable, so the back
         * key can close it unless the caller changes that.
         */
        fun createAppUpdate(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_app_update_info_title))
                setContent(context.getString(R.string.dialog_app_force_update_info_content))
                setPositiveButtonText(context.getString(R.string.dialog_app_update_info_positive_button))
                this
            }
        }

        fun createSelectionUpdate(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_app_update_info_title))
                setContent(context.getString(R.string.dialog_app_selection_update_info_content))
                setNegativeButtonText(context.getString(R.string.all_cancel))
                setPositiveButtonText(context.getString(R.string.dialog_app_update_info_positive_button))
                this
            }
        }

        /**
         * The delete button only dismisses until the caller sets a listener; the factory performs
         * no deletion itself.
         */
        fun createAccountDelete(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_account_delete_content))
                setNegativeButtonText(context.getString(R.string.all_cancel))
                setPositiveButtonText(context.getString(R.string.all_delete))
                this
            }
        }

        fun createAccountDeleteComplete(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_account_delete_complete_title))
                setContent(context.getString(R.string.dialog_account_delete_complete_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createAccountLimitExceeded(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_account_limit_exceed_title))
                setContent(context.getString(R.string.dialog_account_limit_exceed_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        /**
         * messageId must be a string resource id, because Context.getString throws
         * Resources.NotFoundException for any other value.
         */
        fun createNoticeById(context: Context, messageId: Int): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_all_notice_title))
                setContent(context.getString(messageId))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createNoticeWithMessage(context: Context, message: String): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_all_notice_title))
                setContent(message)
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createSmsLimitExceeded(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_sms_limit_exceed_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createVerifyLimitExceeded(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_verify_limit_exceed_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createSmsCodeUnmatched(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_sms_code_unmatched_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createSmsCodeExpired(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_sms_code_expired_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createAuthFailed(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_auth_fail_title))
                setContent(context.getString(R.string.dialog_fingerprint_unavailable_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createReregistration(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_reregistration_title))
                setContent(context.getString(R.string.dialog_reregistration_content))
                setNegativeButtonText(context.getString(R.string.all_cancel))
                setPositiveButtonText(context.getString(R.string.all_reregistration))

                // Inflating with a null parent means the root element's layout parameters from the
                // XML are not applied; the view gets default parameters when addView attaches it.
                val reregistrationDetailLayout = LayoutInflater.from(context)
                        .inflate(R.layout.view_my_dialog_reregistration_detail, null)
                // If the layout has no content_detail_layout, the helper returns null and the
                // detail view is not added, while the rest of the dialog is still returned.
                getDetailLayout(this)?.apply {
                    addView(reregistrationDetailLayout)
                }

                this
            }
        }

        fun createFingerprintNotEnrolled(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_auth_fail_title))
                setContent(context.getString(R.string.dialog_fingerprint_not_enrolled_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createAuthRequest(context: Context, appName: String): MessageDialog {
            return with(MessageDialog(context)) {
                // appName is substituted with String.format, so the resource string needs a
                // matching placeholder for it.
                setContent(String.format(context.getString(R.string.dialog_auth_request_received), appName))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                // As with the error dialog, the back key cannot dismiss this one, which leaves the
                // positive button's default dismiss as its way to close.
                this.setCancelable(false)
                this
            }
        }

        fun createMaintenance(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setTitle(context.getString(R.string.dialog_maintenance_info_title))
                setContent(context.getString(R.string.dialog_maintenance_info_content))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createBanUser(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_ban_user))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        fun createWithdrawalUser(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_withdrawal_user))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        /**
         * The positive button is labelled to register again, but the factory attaches no action to
         * it; it only dismisses until the caller sets a listener.
         */
        fun createFingerprintAdded(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_fingerprint_added))
                setPositiveButtonText(context.getString(R.string.all_register_again))
                this
            }
        }

        fun createAlreadyDeregistered(context: Context): MessageDialog {
            return with(MessageDialog(context)) {
                setContent(context.getString(R.string.dialog_already_deregister))
                setPositiveButtonText(context.getString(R.string.all_confirm))
                this
            }
        }

        /**
         * Gives the factory access to the outer class's private detail container, and returns null
         * when the layout lacked that id.
         */
        private fun getDetailLayout(dialog: MessageDialog): LinearLayout? {
            return dialog.detailLayout
        }
    }
}
