/*
 * Runs the home screen that approves or refuses a pending sign-in request for one chosen account.
 * On resume it picks the account: the user id a push named, else the one already shown, else the
 * first. checkRequest then asks the server for a challenge and moves status to REQUEST when a live
 * one exists. Confirming fetches the UAF request from the RP and hands it to the FIDO client, and
 * onActivityResult sends the signed responses back; refusing deletes the session. Success, failure
 * and refusal each go through finishSignIn, which saves a UserRecord for the history screen.
 * setStatus alone sets the status text and buttons and decides whether request is kept; while
 * status is PROGRESS, resumes and account picks leave account and request alone.
 */
package com.sybenex.authenticator.ui.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.support.v4.content.LocalBroadcastManager
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sybenex.android.mop.NcAuth
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.AuthResultType
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.Extra
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.common.PreferenceKeys
import com.sybenex.authenticator.common.PreferenceStore
import com.sybenex.authenticator.common.PreparedAuthRequestData
import com.sybenex.authenticator.common.RequestCodes
import com.sybenex.authenticator.common.RpRequestData
import com.sybenex.authenticator.common.UserRecord
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.authenticator.ui.dialog.AccountListDialog
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.ui.dialog.MessageDialog.DialogFactory
import com.sybenex.authenticator.utils.AccountUtils
import com.sybenex.authenticator.utils.AuthLog
import com.sybenex.authenticator.utils.FidoAuthLauncher
import com.sybenex.fido.client.FidoMessage
import com.sybenex.fido.uaf.model.UafResponseData
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class HomeActivity : BaseActivity() {

    /** Where a sign-in request stands on the home screen. */
    enum class STATUS {
        /**
         * In setStatus, DEFAULT and NOREQUEST drop the held request and REQUEST alone shows the
         * confirm and cancel buttons. PROGRESS makes onSafeResume return early and makes account
         * picks be ignored.
         */
        DEFAULT, REQUEST, PROGRESS, FAIL, SUCCESS, CANCEL, NOREQUEST
    }

    private val tag = HomeActivity::class.java.simpleName
    /**
     * Set each time the list is opened and not cleared on dismissal, so the receiver checks
     * isShowing before acting.
     */
    private var accountListDialog: AccountListDialog? = null
    private var appName: String? = null
    private var account: AuthRecord? = null
    /**
     * Challenge from getAuthChallenge. Its token drives confirm and refuse, and its appName fills
     * the status text and the saved history record.
     */
    private var request: PreparedAuthRequestData? = null
    private var status = STATUS.DEFAULT
    private val appNameReceiver = AppNameDialogReceiver()

    companion object {
        /** The account list dialog while the home screen holds one. */
        fun getAccountListDialog(activity: HomeActivity): AccountListDialog? = activity.accountListDialog

        /** Forgets the app whose sign-in request was announced. */
        fun resetAppNameState(activity: HomeActivity) {
            activity.appName = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        findViewById<View>(R.id.txt_home_account).setOnClickListener { showAccountList() }
        findViewById<View>(R.id.btn_home_confirm).setOnClickListener { confirm() }
        findViewById<View>(R.id.btn_home_cancel).setOnClickListener { refuse() }
        findViewById<View>(R.id.btn_home_add_account).setOnClickListener {
            startActivity(Intent(this, RegistrationStartActivity::class.java))
        }
        findViewById<View>(R.id.btn_home_manage).setOnClickListener {
            startActivity(Intent(this, AccountManageActivity::class.java))
        }
        findViewById<View>(R.id.btn_home_history).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java).putExtra(IntentKeys.userIdKey, account?.userId))
        }
        // Registered here and unregistered in onDestroy, so push-notice broadcasts reach
        // appNameReceiver for the activity's whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(appNameReceiver, IntentFilter(PushNoticeActivity.getReceiverAction()))
    }

    override fun onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(appNameReceiver)
        super.onDestroy()
    }

    /**
     * Shows the chosen account (the one a push named, else the last one shown, else the first)
     * and looks for its pending sign-in request, unless one is being confirmed.
     */
    override fun onSafeResume() {
        super.onSafeResume()
        val accounts = DatabaseHelper.findAllAccounts() ?: ArrayList()
        // Push payload saved as JSON under gcmExtraKey; a malformed string throws JSONException
        // here. It is read even during PROGRESS but removed only further down, so a push that
        // arrives mid sign-in is handled on a later resume.
        val push = PreferenceStore.getString(PreferenceKeys.gcmExtraKey)?.let { JSONObject(it) }
        // While a sign-in is in progress, stopping here keeps the account and request that
        // onActivityResult uses.
        if (status == STATUS.PROGRESS) {
            return
        }
        // optString gives an empty string, not null, for a missing user_id, so a push without one
        // matches no account and falls to the first. The current account is used only when there
        // is no push.
        val wanted = push?.optString("user_id") ?: account?.userId
        account = accounts.firstOrNull { it.userId == wanted } ?: accounts.firstOrNull()
        findViewById<TextView>(R.id.txt_home_account).text =
                account?.let { AccountUtils.getAccountName(it) } ?: getString(R.string.home_no_account)
        if (push != null) {
            PreferenceStore.remove(PreferenceKeys.gcmExtraKey)
            // optLong reads a missing expired_date as 0, which counts as expired. The notice is
            // shown, but checkRequest still runs.
            if (push.optLong("expired_date") < System.currentTimeMillis()) {
                showExpired()
            }
        }
        checkRequest()
    }

    private fun showAccountList() {
        accountListDialog = AccountListDialog(this).apply {
            // During PROGRESS the pick is ignored. Either way the dialog closes and onSafeResume
            // runs again, reloading the request for the chosen account.
            setOnItemSelectedListener {
                if (status != STATUS.PROGRESS) {
                    account = it
                }
                dismiss()
                onSafeResume()
            }
            show()
        }
    }

    private fun checkRequest() {
        // With no account there is nothing to query, so status goes to DEFAULT, which shows the
        // no-account text.
        val current = account ?: return setStatus(STATUS.DEFAULT)
        // Setting DEFAULT first hides the buttons and drops any earlier request while the server
        // call is outstanding.
        setStatus(STATUS.DEFAULT)
        NetworkApis.AuthApi.getAuthChallenge(this, current) { data, error ->
            when {
                // A failed call, missing data or an empty token all mean there is no pending
                // request.
                data == null || error != null || data.token.isNullOrEmpty() -> setStatus(STATUS.NOREQUEST)
                // expiredDate is compared with System.currentTimeMillis, so it is read as epoch
                // milliseconds. A stale challenge shows the expiry notice instead of the buttons.
                data.expiredDate < System.currentTimeMillis() -> {
                    showExpired()
                    setStatus(STATUS.NOREQUEST)
                }
                else -> {
                    request = data
                    setStatus(STATUS.REQUEST)
                }
            }
        }
    }

    private fun showExpired() {
        DialogFactory.createNoticeById(this, R.string.all_time_expire).show()
    }

    /** Asks the RP for the request's challenge, then the FIDO client to sign it with a finger. */
    private fun confirm() {
        val current = account ?: return
        val pending = request ?: return
        // PROGRESS is set before the network call. This hides the buttons and keeps resumes and
        // account picks from swapping account or request mid sign-in.
        setStatus(STATUS.PROGRESS)
        NetworkApis.FidoApi.requestAuthentication(RpRequestData(pending.token)) { reply, error ->
            if (reply == null || error != null) {
                finishSignIn(STATUS.FAIL)
            } else {
                try {
                    // onActivityResult handles only results under
                    // RequestCodes.fidoAuthRequestCode, and only while a request is still held.
                    FidoAuthLauncher.launchFidoAuth(this, current.userId, reply.uafRequest)
                } catch (e: PackageManager.NameNotFoundException) {
                    AuthLog.logException(tag, e)
                    finishSignIn(STATUS.FAIL)
                }
            }
        }
    }

    private fun refuse() {
        // The server session is deleted without waiting for a reply, and the refusal is recorded
        // as CANCEL straight away.
        request?.token?.let { NetworkApis.FidoApi.deleteAuthSession(it) }
        finishSignIn(STATUS.CANCEL)
    }

    /**
     * The FIDO client's answer: a signed assertion goes to the RP, whose verdict ends the request.
     * A key invalidated by a newly enrolled finger offers to register the account again.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val pending = request
        // Other request codes are ignored, as are results that arrive after request was cleared.
        if (requestCode != RequestCodes.fidoAuthRequestCode || pending == null) {
            return
        }
        val message = data?.getStringExtra(IntentKeys.messageKey)
        if (resultCode != Activity.RESULT_OK || message == null) {
            // A key invalidated by a newly enrolled fingerprint offers to register the current
            // account again; the attempt is still recorded as FAIL.
            if (message == FidoMessage.FINGERPRINT_KEY_INVALIDATED) {
                val dialog = DialogFactory.createFingerprintAdded(this)
                // ObjectRef holds the account as it is at this moment, for
                // RegistrationClickListener to read when clicked.
                dialog.setPositiveClickListener(RegistrationClickListener(dialog, this, Ref.ObjectRef<AuthRecord?>().apply { element = account }))
                dialog.show()
            }
            finishSignIn(STATUS.FAIL)
            return
        }
        // The client's message is JSON whose uafProtocolMessage string is itself a JSON list of
        // UAF responses. Gson needs UafResponseListToken's type to build
        // ArrayList<UafResponseData> rather than a raw list, and malformed JSON throws here.
        val responses: ArrayList<UafResponseData> = Gson().fromJson(JSONObject(message).getString("uafProtocolMessage"), UafResponseListToken().type)
        NetworkApis.FidoApi.completeAuthentication(RpRequestData(pending.token, null, responses)) { reply, _ ->
            finishSignIn(if (reply != null) STATUS.SUCCESS else STATUS.FAIL)
        }
    }

    /** Keeps the outcome in the account's history and shows it. */
    private fun finishSignIn(outcome: STATUS) {
        // Only SUCCESS and CANCEL have their own result types; FAIL and any other status are saved
        // as FAIL.
        val type = when (outcome) {
            STATUS.SUCCESS -> AuthResultType.SUCCESS
            STATUS.CANCEL -> AuthResultType.CANCEL
            else -> AuthResultType.FAIL
        }
        // The record takes request's appName, which is null if no request is held; with no account
        // nothing is saved. HistoryActivity later lists these records by user id and timestamp and
        // shows authType as the result.
        account?.let { DatabaseHelper.saveObject(UserRecord(it.userId, request?.appName, type.value, System.currentTimeMillis())) }
        setStatus(outcome)
    }

    private fun setStatus(value: STATUS) {
        status = value
        val name = request?.appName ?: ""
        val text = when (value) {
            STATUS.DEFAULT -> if (account == null) getString(R.string.home_no_account) else getString(R.string.home_status_default)
            STATUS.REQUEST -> getString(R.string.home_status_request, name)
            STATUS.PROGRESS -> getString(R.string.home_status_progress, name)
            STATUS.FAIL -> getString(R.string.home_status_fail, name)
            STATUS.SUCCESS -> getString(R.string.home_status_success, name)
            STATUS.CANCEL -> getString(R.string.home_status_cancel, name)
            STATUS.NOREQUEST -> getString(R.string.home_status_norequest)
        }
        findViewById<TextView>(R.id.txt_home_status).text = text
        val asking = if (value == STATUS.REQUEST) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_home_confirm).visibility = asking
        findViewById<View>(R.id.btn_home_cancel).visibility = asking
        // Manage and history need an account; the history screen is given account's userId.
        val hasAccount = if (account != null) View.VISIBLE else View.GONE
        findViewById<View>(R.id.btn_home_manage).visibility = hasAccount
        findViewById<View>(R.id.btn_home_history).visibility = hasAccount
        // REQUEST and PROGRESS keep the request, and DEFAULT and NOREQUEST clear it. FAIL, SUCCESS
        // and CANCEL also keep it, so their status text still names the app until the next
        // checkRequest sets DEFAULT.
        if (value != STATUS.REQUEST && value != STATUS.PROGRESS) {
            request = if (value == STATUS.DEFAULT || value == STATUS.NOREQUEST) null else request
        }
    }

    /**
     * Subclassing TypeToken keeps the generic type ArrayList<UafResponseData> available at run
     * time for Gson.
     */
    class UafResponseListToken : TypeToken<ArrayList<UafResponseData>>()

    /**
     * Reacts to the push-notice broadcast only while the account list dialog is open. It shows an
     * auth-request popup naming the app, whose positive button closes the popup and the account
     * list and clears appName.
     */
    inner class AppNameDialogReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val alDialog = getAccountListDialog(this@HomeActivity)

            if (intent != null && alDialog != null) {
                if (alDialog.isShowing) {
                    // The app name extra must be present; a missing one throws here.
                    val appName: String = intent.getStringExtra(IntentKeys.appNameKey)!!

                    val popupAppAuth = DialogFactory.createAuthRequest(this@HomeActivity, appName)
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
         * Logs in again with the account held in ref, then starts registration only if the
         * logged-in user id matches it. The fingerprint dialog closes at once, before the login
         * reply arrives.
         */
        override fun onClick(view: View) {

            activity.showProgress()
            NetworkApis.SocialLoginApi.login(activity, ref.element!!) {
                activity.dismissProgress()
                if (it != null) {
                    val loginSession = it.optString("user_id")
                    val userName = it.optString("login_name")
                    // The session field of NcAuth's current session becomes the registration's
                    // linked data.
                    val linkedData = NcAuth.getCurrentSession().optString("session")
                    val providerType: Int = ref.element!!.providerType
                    val extra = Extra.RegistrationData(loginSession, userName, linkedData, providerType)

                    // If a different account signed in, the mismatch is logged and shown and no
                    // registration starts.
                    if (!TextUtils.equals(ref.element!!.userId, extra.userId)) {
                        AuthLog.errorf(AccountManageActivity.TAG, "Selected UserId(%s) is different with Logged in UserId(%s)",
                                ref.element!!.userId, extra.userId)
                        DialogFactory.createNoticeById(activity, R.string.dialog_user_id_mismatch).show()
                    } else {
                        val bundle = Bundle()
                        // The registration data travels as a Serializable inside a Bundle, and
                        // that Bundle is put in the intent under registrationDataKey.
                        bundle.putSerializable(BaseRegistrationActivity.bundleRegistrationDataKey, extra)

                        val intent = Intent(activity, RegistrationIdentificationActivity::class.java)
                        intent.putExtra(BaseRegistrationActivity.topBarTitleKey, activity.resources.getString(R.string.setting_menu_account_management))
                        intent.putExtra(BaseRegistrationActivity.registrationDataKey, bundle)
                        activity.startActivity(intent)
                    }
                }
            }
            dialog.dismiss()
        }
    }
}
