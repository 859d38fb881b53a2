/*
 * Shows the stored authenticator accounts in a list, lets the user add one through a footer row
 * while below a fixed limit, and deletes accounts through a chain of screens and server calls.
 * setupUi rebuilds the list on every resume, and it needs the footer that onCreate creates first.
 * Deletion starts from the adapter's delete callback. It runs a confirm dialog, a social login
 * whose user id must match the account, and then backup identification. Its result, under
 * requestBackupAuth, leads to deleteAccount, which asks the server to deregister and then starts
 * FIDO auth. A separate requestUserIdSelect result removes the chosen account locally.
 */
package com.sybenex.authenticator.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageButton
import android.widget.ListView
import com.sybenex.android.mop.NcAuth
import com.sybenex.android.mop.NcUser
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AccountListAdapterType
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.Extra
import com.sybenex.authenticator.common.IntentKeys
import com.sybenex.authenticator.common.PreferenceKeys
import com.sybenex.authenticator.common.PreferenceStore
import com.sybenex.authenticator.common.RequestCodes
import com.sybenex.authenticator.common.RequestReplyData
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.common.RpRequestData
import com.sybenex.authenticator.common.UserRecord
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.authenticator.ui.accountlist.AccountListAdapter
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.utils.AccountUtils
import com.sybenex.authenticator.utils.AuthLog
import com.sybenex.authenticator.utils.FidoAuthLauncher
import io.realm.Realm
import io.realm.RealmChangeListener

/**
 * Depends on PushNoticeActivity calling onSafeResume, which is where the list is built.
 */
class AccountManageActivity : PushNoticeActivity() {

    companion object {
        /**
         * Used as the log tag, in error reports, and as the caller value passed to
         * RegistrationIdentificationActivity.
         */
        val TAG = AccountManageActivity::class.java.simpleName
    }

    /**
     * Replaced with a new adapter each time setupUi runs; only this class can assign it.
     */
    var adapter: AccountListAdapter? = null
        private set

    /**
     * The same list instance is handed to the adapter, and removeAccount removes entries from it
     * before the adapter is notified.
     */
    var accounts: ArrayList<AuthRecord>? = null
        private set

    /**
     * At 5 stored accounts the footer is hidden, and a footer click shows the limit dialog instead
     * of opening registration.
     */
    private val maxAccounts = 5
    /**
     * Created in onCreate and dereferenced with !! in setupUi, so onCreate must have run before
     * any resume.
     */
    private var footerView: View? = null

    /**
     * Reloads accounts from the database, builds a fresh adapter, sets footer visibility, installs
     * the delete callback and binds the list. On a null account list it reports a database error
     * and leaves the old adapter in place.
     */
    private fun setupUi() {
        accounts = DatabaseHelper.findAllAccounts()
        if (accounts == null) {
            showError(TAG, ResultCodes.INSTANCE.stepTwelveCode,
                    ErrorData(ErrorCodes.databaseErrorCode, "accounts == null"))
            return
        }

        adapter = AccountListAdapter(this, accounts!!, AccountListAdapterType.ACCOUNT_MANAGER)
        if (adapter == null) {
            showError(TAG, ResultCodes.INSTANCE.stepTwelveCode,
                    ErrorData(ErrorCodes.cryptoErrorCode, "adapter == null"))
            return
        }

        /*
         * 계정 제한 갯수 : 최대 maxAccounts개
         * 계정 제한 걸릴 시에는 footer 숨김
         */
        footerView!!.visibility = if (accounts!!.size < maxAccounts) View.VISIBLE else View.GONE
        // The footer line above shows the add row only below the limit: 4 accounts gives VISIBLE,
        // 5 gives GONE. The callback deletes nothing itself; it only starts the ownership check
        // that leads to backup identification.
        adapter!!.setOnDeleteCallback { account ->
                    val dialog = MessageDialog.DialogFactory.createAccountDelete(this@AccountManageActivity)
                    // A null account is reported as an error; otherwise a social login proves the
                    // user owns the account before any removal.
                    dialog.setPositiveClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            if (account == null) {
                                showError(TAG, ResultCodes.INSTANCE.stepNineCode,
                                        ErrorData(ErrorCodes.databaseErrorCode, "Account is 'null' or 'empty'"))
                            } else {
                                hideProgress()
                                // When the reply json is null, nothing further happens after the
                                // progress is dismissed.
                                NetworkApis.SocialLoginApi.login(this@AccountManageActivity, account, { json ->
                                    dismissProgress()
                                    if (json != null) {
                                        val userId = json.optString("user_id")
                                        val loginName = json.optString("login_name")
                                        // The session comes from the current NcAuth session, not
                                        // from the account record.
                                        val session = NcAuth.getCurrentSession().optString("session")
                                        val data = Extra.RegistrationData(userId, loginName, session, account.providerType)

                                        // Backup identification starts only when the logged-in
                                        // user id equals the selected account's user id; on a
                                        // mismatch the ids are logged and a notice is shown.
                                        if (TextUtils.equals(account.userId, data.userId)) {
                                            val registrationData = Bundle()
                                            registrationData.putSerializable(BaseRegistrationActivity.bundleRegistrationDataKey, data)
                                            val intent = Intent(this@AccountManageActivity, RegistrationIdentificationActivity::class.java)
                                            intent.putExtra(BaseRegistrationActivity.topBarTitleKey, resources.getString(R.string.setting_menu_account_management))
                                            intent.putExtra(BaseRegistrationActivity.registrationDataKey, registrationData)
                                            intent.putExtra(IntentKeys.activityCallerKey, TAG)
                                            // The outcome comes back through onActivityResult
                                            // under requestBackupAuth, where deleteAccount is
                                            // called.
                                            startActivityForResult(intent, RequestCodes.requestBackupAuth)
                                        } else {
                                            AuthLog.errorf(TAG, "Selected UserId(%s) is different with Logged in UserId(%s)", account.userId, data.userId)
                                            MessageDialog.DialogFactory.createNoticeById(this@AccountManageActivity, R.string.dialog_user_id_mismatch).show()
                                        }
                                    }
                                })
                                // Closes the confirm dialog right after the login request is sent,
                                // without waiting for its reply.
                                dialog.dismiss()
                            }
                        }
                    })
                    dialog.show()
                }

        val listAccount = findViewById<ListView>(R.id.list_account)
        listAccount.adapter = adapter
    }

    /**
     * Queries the database again instead of reading the in-memory list; a null result or zero rows
     * both count as empty.
     */
    private val isAccountListEmpty: Boolean
        get() {
            val dbAccounts = DatabaseHelper.findAllAccounts()

            return dbAccounts == null || dbAccounts.size == 0
        }


    /**
     * Looks up the UserRecord rows with the same userId before the transaction. Inside the
     * transaction it drops the account from the in-memory list, deletes those rows and deletes the
     * account. The change listener then refreshes the adapter and clears the stored last-clicked
     * user id.
     */
    private fun removeAccount(account: AuthRecord) {
        val results = DatabaseHelper.findAllByField(UserRecord::class.java, "userId", account.userId)
        DatabaseHelper.updateInTransaction(object : DatabaseHelper.UpdateBlock {
            override fun execute() {
                accounts?.remove(account)
                results?.deleteAllFromRealm()
                account.deleteFromRealm()
            }
        }, RealmChangeListener<Realm> { adapter?.notifyDataSetChanged()
            PreferenceStore.remove(PreferenceKeys.historyLastClickUserIdKey)
        })
    }

    /**
     * Sends a deregistration request carrying the backup-auth token id. A client-code error means
     * local removal after confirmation, any other error is shown, and success launches FIDO
     * authentication.
     */
    private fun deleteAccount(tokenId: String?, account: AuthRecord) {
        AuthLog.trace(TAG, "Delete Account Data : " + account.toString())
        NetworkApis.FidoApi.requestDeregistration(RpRequestData(tokenId)) { data: RequestReplyData?, error: ErrorData? ->
                if (error != null) {
                    // The client code is handled as an account already deregistered on the server.
                    // The dialog's positive button removes it locally and closes the screen once
                    // the database holds no accounts.
                    if (error.code == ErrorCodes.ClientCodes.clientCode) {
                        val dialog = MessageDialog.DialogFactory.createAlreadyDeregistered(this@AccountManageActivity)
                        dialog.setPositiveClickListener(object : View.OnClickListener {
                            override fun onClick(v: View) {
                                removeAccount(account)
                                dialog.dismiss()
                                if (isAccountListEmpty) {
                                    finish()
                                }
                            }
                        })
                        dialog.show()
                    } else {
                        showError(TAG, ResultCodes.INSTANCE.stepNineCode, error)
                    }
                } else {
                    try {
                        // Uses the UAF request from the reply for this account's user; a null
                        // error is taken to mean the reply is present.
                        FidoAuthLauncher.launchFidoAuth(this@AccountManageActivity, account.userId, data!!.uafRequest)
                    } catch (e: PackageManager.NameNotFoundException) {
                        AuthLog.logException(TAG, e)
                        MessageDialog.DialogFactory.createErrorDialog(this@AccountManageActivity, ResultCodes.INSTANCE.stepSevenCode,
                                ErrorData(ErrorCodes.serverErrorCode, "NameNotFoundException", e)).show()
                    } catch (e: ActivityNotFoundException) {
                        AuthLog.logException(TAG, e)
                        MessageDialog.DialogFactory.createErrorDialog(this@AccountManageActivity, ResultCodes.INSTANCE.stepSevenCode,
                                ErrorData(ErrorCodes.serverErrorCode, "ActivityNotFoundException", e)).show()
                    } catch (e: Exception) {
                        AuthLog.logException(TAG, e)
                        MessageDialog.DialogFactory.createErrorDialog(this@AccountManageActivity, ResultCodes.INSTANCE.stepSevenCode,
                                ErrorData(ErrorCodes.networkErrorCode, "Exception", e)).show()
                    }

                }
        }
    }

    /**
     * Rebuilding on each resume makes accounts added in RegistrationAgreementActivity appear on
     * return.
     */
    override fun onSafeResume() {
        setupUi()
    }

    /**
     * Handles two request codes independently: backup identification for deletion, and user id
     * selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RequestCodes.requestBackupAuth) {
            // A cancelled result is ignored silently; any other non-OK code is reported as a
            // step-eight error.
            if (resultCode == Activity.RESULT_OK) {
                AuthLog.trace(TAG, "Delete Account BackupAuth Complete")
                if (data != null) {
                    val registrationData = data.getBundleExtra(
                            BaseRegistrationActivity.registrationDataKey)
                    // The cast assumes the returned bundle still holds a RegistrationData under
                    // the bundle key; it is the same key used when the intent was built.
                    val resultData = registrationData
                            .getSerializable(BaseRegistrationActivity.bundleRegistrationDataKey) as Extra.RegistrationData
                    // The account is found again by the returned user id, so a record deleted in
                    // the meantime ends in a database error.
                    val accountData = DatabaseHelper.findAccount(resultData.userId)
                    if (accountData == null) {
                        showError(TAG, ResultCodes.INSTANCE.stepNineCode,
                                ErrorData(ErrorCodes.databaseErrorCode, "accountData == null"))
                        return
                    }
                    // The token id returned by backup identification authorises the server-side
                    // deregistration.
                    deleteAccount(resultData.backupAuthTokenId, accountData)
                } else {
                    showError(TAG, ResultCodes.INSTANCE.stepEightCode,
                            ErrorData(ErrorCodes.storageErrorCode, "onActivityResult data == null"))
                    return
                }
            } else if (resultCode != Activity.RESULT_CANCELED) {
                showError(TAG, ResultCodes.INSTANCE.stepEightCode,
                        ErrorData(ErrorCodes.timeoutErrorCode, "resultCode != Activity.RESULT_OK"))
            }
        }

        /*
		 * 계정별 사용자 번호 선택 요청 시, Callback으로 호출 됨
		 */
        if (requestCode == RequestCodes.requestUserIdSelect && resultCode == Activity.RESULT_OK && data != null) {
                // The "username" extra carries the selected user id used for the account lookup.
                val userId = data.getStringExtra("username")
                val accountData = DatabaseHelper.findAccount(userId)
                if (accountData == null) {
                    showError(TAG, ResultCodes.INSTANCE.stepEightCode,
                            ErrorData(ErrorCodes.databaseErrorCode, "accountData == null"))
                    return
                }

                /*
				 * 현재 세션에 PUSH Device를 해지해 주는 작업
				 */
                if (accountData.userId == NcUser.getUserId()) {
                    // A temporary record built from the current session, user id and provider type
                    // is used only to unregister the push device. The reply is logged, with null
                    // treated as success.
                    val removeAccount = AuthRecord()
                    removeAccount.assignSession(NcAuth.getCurrentSession().optString("session"))
                    removeAccount.assignUserId(accountData.userId)
                    removeAccount.assignProviderType(accountData.providerType)
                    NetworkApis.AuthApi.unregisterPushDevice(this@AccountManageActivity, removeAccount, { replyData ->
                        AuthLog.debugf(TAG, "unregisterDeviceToken %s",
                                if (replyData != null) "Fail : $replyData" else "Success")
                    })
                }

                /*
				 * 선택한 사용자 번호 인증기 삭제 처리
				 */
                removeAccount(accountData)
                // The account is already removed when this dialog appears; dismissing it closes
                // the screen if the database has no accounts left.
                val dialog = MessageDialog.DialogFactory.createAccountDeleteComplete(this@AccountManageActivity)
                dialog.setPositiveClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        dialog.dismiss()
                        if (isAccountListEmpty) {
                            finish()
                        }
                    }
                })
                dialog.show()
        }
    }

    /**
     * Sets up the layout, the back button and the footer once; list contents are filled later in
     * onSafeResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_manage)

        val backButton = findViewById<ImageButton>(R.id.btn_back)
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // The footer must exist before setupUi runs, because setupUi sets its visibility.
        footerView = AccountUtils.inflateView(this, R.layout.list_account_manage_item_footer)
        // The click checks the database count again rather than trusting the footer's visibility.
        // A null account list is treated as below the limit, so registration opens.
        footerView!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // DB에서 계정 목록을 다시 조회
                val accounts = DatabaseHelper.findAllAccounts()

                // 1. 이미 최대 갯수에 도달한 경우
                if (accounts!= null &&accounts.size >= maxAccounts) {
                    MessageDialog.DialogFactory.createAccountLimitExceeded(this@AccountManageActivity).show()
                } else {
                    // 기기인증 등록 페이지 이동
                    val intent = Intent(this@AccountManageActivity, RegistrationAgreementActivity::class.java)
                    startActivity(intent)
                }
            }
        })

        val listAccount = findViewById<ListView>(R.id.list_account)
        // The footer is added once here, so the adapters that setupUi creates on each resume do
        // not add it again.
        listAccount.addFooterView(footerView)
    }
}
