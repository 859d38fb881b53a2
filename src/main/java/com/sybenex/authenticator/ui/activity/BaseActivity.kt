/*
 * Gives every screen shared helpers for toasts, error dialogs and one progress spinner, and logs
 * each lifecycle callback. The spinner is created in onCreate and dropped in onDestroy, so the
 * show and dismiss helpers do nothing outside that span. In onStart and onResume, any subclass
 * other than SplashActivity checks AppSettings.isLoggedIn(). When it is true, the call goes on to
 * onSafeStart or onSafeResume; otherwise the restart dialog is shown, and dismissing it closes the
 * task's activities. A flag in the saved state makes a recreated activity show the same dialog.
 */
package com.sybenex.authenticator.ui.activity

import android.os.Bundle
import android.os.PersistableBundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.sybenex.android.mop.internal.ProgressSpinnerDialog
import com.sybenex.authenticator.common.AppSettings
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.utils.AuthLog

open class BaseActivity : AppCompatActivity() {
    /**
     * Null before onCreate and after onDestroy.
     */
    private var progressDialog: ProgressSpinnerDialog? = null

    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Logs the domain, code and message, then the attached exception's stack if there is one,
     * before showing an error dialog built from the same domain and error.
     */
    fun showError(tag: String, domain: Int, error: ErrorData) {
        AuthLog.errorf(tag, "[Domain:%d][Code:%d][Message:%s]", domain, error.code, error.message)
        error.exception?.let { AuthLog.logException(tag, it) }
        MessageDialog.DialogFactory.createErrorDialog(this, domain, error).show()
    }

    fun showProgress() {
        showProgress(true)
    }

    /** Shows the progress dialog, dimming what is behind it. */
    fun progress() {
        showProgress()
    }

    /** The view with this id; RegistrationStartActivity keeps the views it finds. */
    open fun findCachedViewById(viewId: Int): android.view.View? = findViewById(viewId)

    fun showProgress(dimBehind: Boolean) {
        showProgressDialog(dimBehind, false)
    }

    /**
     * A null dialog means onCreate has not run yet or onDestroy already has, so the call is
     * ignored and no new dialog is created.
     */
    fun showProgressDialog(dimBehind: Boolean, cancelable: Boolean) {
        if (progressDialog != null) {
            progressDialog?.setDimBehind(dimBehind)
            progressDialog?.setCancelable(cancelable)
            progressDialog?.show()
        }
    }

    fun showToastResId(resId: Int) {
        Toast.makeText(this, resources.getString(resId), Toast.LENGTH_SHORT).show()
    }

    /**
     * Called from onResume only when the user is logged in and this is not SplashActivity; the
     * default only logs.
     */
    open fun onSafeResume() {
        AuthLog.debug(localClassName, "=== onSafeResume ===")
    }

    open fun onSafeStart() {
        AuthLog.debug(localClassName, "=== onSafeStart ===")
    }

    fun hideProgress() {
        showProgress(false)
    }

    /**
     * Does nothing before onCreate, after onDestroy, or once the activity is finishing.
     */
    fun dismissProgress() {
        if (progressDialog != null) {
            if (!isFinishing) {
                progressDialog?.dismiss()
            }
        }
    }

    /**
     * Whichever way the dialog is dismissed, finishAffinity closes this activity and those below
     * it in the task.
     */
    fun showRestartDialog() {
        val dialog = MessageDialog.DialogFactory.createAbnormalShutdown(this)
        dialog.setOnDismissListener {
            finishAffinity()
        }
        dialog.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AuthLog.debug(localClassName, "=== onCreate ===")
        super.onCreate(savedInstanceState)
        progressDialog = ProgressSpinnerDialog(this)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        AuthLog.debug(localClassName, "=== onCreate ===")
        super.onCreate(savedInstanceState, persistentState)
        progressDialog = ProgressSpinnerDialog(this)
    }

    override fun onDestroy() {
        AuthLog.debug(localClassName, "=== onDestroy ===")
        super.onDestroy()
        progressDialog = null
    }


    override fun onPause() {
        AuthLog.debug(localClassName, "=== onPause ===")
        super.onPause()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        AuthLog.debug(localClassName, "=== onRestoreInstanceState ===")
        // the process was killed while in the background
        val isKilled = savedInstanceState.getBoolean("IS_KILLED", false)
        if (isKilled) {
            showRestartDialog()
        }
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        AuthLog.debug(localClassName, "=== onResume ===")
        super.onResume()
        // SplashActivity is exempt because its own flow is what sets the logged-in flag; the check
        // here would fire before that flow finishes.
        if (this !is SplashActivity) {
            if (AppSettings.isLoggedIn()) {
                onSafeResume()
            } else {
                showRestartDialog()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        AuthLog.debug(localClassName, "=== onSaveInstanceState ===")
        // Set on every save, so a true value in onRestoreInstanceState means the activity is being
        // recreated from saved state.
        outState.putBoolean("IS_KILLED", true)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        AuthLog.debug(localClassName, "=== onStart ===")
        super.onStart()
        if (this !is SplashActivity) {
            if (AppSettings.isLoggedIn()) {
                onSafeStart()
            } else {
                showRestartDialog()
            }
        }
    }

    override fun onStop() {
        AuthLog.debug(localClassName, "=== onStop ===")
        super.onStop()
    }
}
