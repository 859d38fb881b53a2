/*
 * Shows every stored account in a full-screen dialog with a transparent background. The
 * constructor loads the accounts from DatabaseHelper; if that fails, it reports an error through
 * the host BaseActivity. Otherwise it binds an AccountListAdapter whose item clicks go to the
 * callback set by setOnItemSelectedListener. Each call to show reloads the accounts, so the list
 * matches the database. Both show and dismiss do nothing while the host activity is finishing.
 */
package com.sybenex.authenticator.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ListView
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AccountListAdapterType
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.ui.accountlist.AccountListAdapter
import com.sybenex.authenticator.ui.activity.AccountManageActivity
import com.sybenex.authenticator.ui.activity.BaseActivity
import com.sybenex.authenticator.utils.AuthLog

class AccountListDialog(context: Context) : Dialog(context, R.style.AppTheme_NoActionBar)
{
  private val tag = AccountListDialog::class.java.simpleName
  /**
   * This stays null until setOnItemSelectedListener is called, and item clicks are ignored until
   * then.
   */
  var onItemSelected: ((AuthRecord) -> Unit)? = null
    private set
  /**
   * The context is kept so show and dismiss can check the activity's state. It is cast to Activity
   * there, so the dialog expects an Activity context.
   */
  private var hostContext: Context? = context
  private var accountAdapter: AccountListAdapter? = null

  init
  {
    // Android requires window features to be requested before any content is set, so this line
    // must come before setContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setContentView(R.layout.dialog_account_list)
    // This is set after setContentView so the dialog layout fills the whole screen.
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

    val btnClose = findViewById<View>(R.id.btn_close)
    val listAccount = findViewById<ListView>(R.id.list_account)

    btnClose.setOnClickListener {
      dismiss()
    }

    val accounts = DatabaseHelper.findAllAccounts()
    // A null result is reported as a database error. No adapter is created, so later calls to show
    // skip the refresh.
    if (accounts == null)
    {
      if (context is BaseActivity)
      {
        (context as BaseActivity).showError(AccountManageActivity.TAG, ResultCodes.stepTwelveCode,
                                            ErrorData(ErrorCodes.databaseErrorCode, "accounts == null"))
      }
    }
    else
    {
      accountAdapter = AccountListAdapter(context, accounts, AccountListAdapterType.LIST_DIALOG)
      if (accountAdapter == null)
      {
        if (context is BaseActivity)
        {
          (context as BaseActivity).showError(AccountManageActivity.TAG, ResultCodes.stepTwelveCode,
                                              ErrorData(ErrorCodes.cryptoErrorCode, "adapter == null"))
        }
      }
      else
      {
        // A click reaches onItemSelected only when a listener is set and the clicked record is not
        // null.
        accountAdapter!!.setOnItemClickCallback { accountRecord ->
          if (onItemSelected != null)
          {
            if (accountRecord != null)
            {
              AuthLog.trace(tag, "click account item : $accountRecord")
              onItemSelected?.invoke(accountRecord)
            }
          }
        }
        listAccount.adapter = accountAdapter
      }
    }
  }

  fun setOnItemSelectedListener(callback: (AuthRecord) -> Unit)
  {
    onItemSelected = callback
  }

  override fun dismiss()
  {
    if (hostContext != null)
    {
      // Dismissing is skipped while the host is finishing. A null hostContext also skips it.
      if ((hostContext as Activity).isFinishing)
      {
        // do nothing
      }
      else
      {
        super.dismiss()
      }
    }
  }

  override fun show()
  {
    if (hostContext != null)
    {
      if ((hostContext as Activity).isFinishing)
      {
        // do nothing
      }
      else
      {
        super.show()
        // The list is reloaded after the dialog is shown. For example, an account added after the
        // dialog was built appears the next time show is called.
        val accounts: ArrayList<AuthRecord>? = DatabaseHelper.findAllAccounts()
        if (accounts != null && accountAdapter != null)
        {
          accountAdapter!!.setItems(accounts)
        }
      }
    }
  }
}
