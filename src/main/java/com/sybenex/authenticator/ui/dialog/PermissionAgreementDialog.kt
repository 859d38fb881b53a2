/*
 * Shows a full-screen permission notice that the user cannot cancel. Tapping confirm runs the
 * callback given to setOnConfirmed, saves in PreferenceStore that the dialog was shown, and then
 * dismisses it. show does nothing while the host activity is finishing, and dismiss does nothing
 * once the host is destroyed.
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
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.PreferenceKeys
import com.sybenex.authenticator.common.PreferenceStore

class PermissionAgreementDialog(context: Context) : Dialog(context, R.style.AppTheme_NoActionBar)
{
  private val tag = PermissionAgreementDialog::class.java.simpleName
  private var hostContext: Context? = context
  var confirmCallback: (() -> Unit)? = null
    private set

  init
  {
    requestWindowFeature(Window.FEATURE_NO_TITLE)
    window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    setContentView(R.layout.dialog_permission_agreement)
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    // Back presses and outside touches do not close the dialog, so the confirm area is the only
    // way to close it.
    setCancelable(false)
    findViewById<View>(R.id.layout_permission_agreement_confirm).setOnClickListener {
      // The callback runs before the shown flag is saved and before the dialog is dismissed.
      confirmCallback?.invoke()
      PreferenceStore.putBoolean(PreferenceKeys.permissionDialogShownKey, true)
      dismiss()
    }
  }

  /**
   * Returns this so the caller can chain show() right after setting the callback.
   */
  fun setOnConfirmed(callback: () -> Unit): PermissionAgreementDialog
  {
    confirmCallback = callback
    return this
  }

  override fun dismiss()
  {
    if (hostContext != null)
    {
      if ((hostContext as Activity).isDestroyed)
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
      }
    }
  }
}
