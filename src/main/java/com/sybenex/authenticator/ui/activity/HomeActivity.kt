package com.sybenex.authenticator.ui.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.google.gson.reflect.TypeToken
import com.sybenex.android.mop.NcAuth
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.Extra
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.authenticator.ui.dialog.AccountListDialog
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.ui.dialog.MessageDialog.DialogFactory
import com.sybenex.authenticator.utils.AuthLog
import com.sybenex.fido.uaf.model.UafResponseData
import kotlin.jvm.internal.Ref

class HomeActivity : BaseActivity() {

    /** Where a sign-in request stands on the home screen. */
    enum class STATUS {
        DEFAULT, REQUEST, PROGRESS, FAIL, SUCCESS, CANCEL, NOREQUEST
    }

    private var accountListDialog: AccountListDialog? = null
    private var appName: String? = null

    companion object {
        /** The account list dialog while the home screen holds one. */
        fun getAccountListDialog(activity: HomeActivity): AccountListDialog? = activity.accountListDialog

        /** Forgets the app whose sign-in request was announced. */
        fun resetAppNameState(activity: HomeActivity) {
            activity.appName = null
        }
    }

    /**
     * A TypeToken subclass keeps the ArrayList<UafResponseData> element type at runtime, which is
     * lost to erasure on a plain generic reference.
     */
    class UafResponseListToken : TypeToken<ArrayList<UafResponseData>>()

    /**
     * Acts only while the account list dialog exists and is showing. The appNameKey extra is then
     * required, and the !! throws if it is absent.
     */
    inner class AppNameDialogReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val alDialog = getAccountListDialog(this@HomeActivity)

            if (intent != null && alDialog != null) {
                if (alDialog.isShowing) {
                    val appName: String = intent.getStringExtra(IntentKeys.appNameKey)!!

                    val popupAppAuth = DialogFactory.createAuthRequest(this@HomeActivity, appName)
                    // Confirming closes both the auth prompt and the account list dialog, then
                    // resets the app name state.
                    popupAppAuth.setPositiveClickListener {
                        popupAppAuth.dismiss()
                        getAccountListDialog(this@HomeActivity)!!.dismiss()
                        resetAppNameState(this@HomeActivity)
                    }
                    popupAppAuth.show()
                }
            }
        }
    }

    /**
     * 등록을 클릭한 경우
     */
    class RegistrationClickListener(private val dialog: MessageDialog,
                                    private val activity: HomeActivity,
                                    private val ref: Ref.ObjectRef<AuthRecord?>) : View.OnClickListener {

        /**
         * Shows progress and starts a social login for the record held in ref. A null login result
         * only hides the progress.
         */
        override fun onClick(view: View) {

            activity.showProgress()
            NetworkApis.SocialLoginApi.login(activity, ref.element!!) {
                activity.hideProgress()
                if (it != null) {
                    val loginSession = it.optString("user_id")
                    val userName = it.optString("login_name")
                    // linkedData is read from the current NcAuth session, not from the login
                    // response.
                    val linkedData = NcAuth.getCurrentSession().optString("session")
                    val providerType: Int = ref.element!!.providerType
                    val extra = Extra.RegistrationData(loginSession, userName, linkedData, providerType)

                    // Registration continues only when the logged-in user id equals the selected
                    // record's id. A mismatch is logged and shown as a notice.
                    if (!TextUtils.equals(ref.element!!.userId, extra.userId)) {
                        AuthLog.errorf(AccountManageActivity.TAG, "Selected UserId(%s) is different with Logged in UserId(%s)",
                                ref.element!!.userId, extra.userId)
                        DialogFactory.createNoticeById(activity, R.string.dialog_user_id_mismatch).show()
                    } else {
                        val bundle = Bundle()
                        // The registration data travels as a Serializable inside a Bundle, which
                        // is itself passed as an intent extra.
                        bundle.putSerializable(BaseRegistrationActivity.registrationDataKey, extra)

                        val intent = Intent(activity, RegistrationIdentificationActivity::class.java)
                        intent.putExtra(BaseRegistrationActivity.topBarTitleKey, activity.resources.getString(R.string.setting_menu_account_management))
                        intent.putExtra(BaseRegistrationActivity.bundleRegistrationDataKey, bundle)
                        activity.startActivity(intent)
                    }
                }
            }
            // Runs right after the login request starts, so the dialog closes before the callback
            // fires.
            dialog.dismiss()
        }
    }
}
