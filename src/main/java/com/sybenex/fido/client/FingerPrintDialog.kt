/*
 * Shows a non-cancellable fingerprint prompt and starts FingerprintManager authentication over the
 * given CryptoObject as soon as it is constructed. The caller's callback receives the
 * authenticated CryptoObject on a match, or null when the user presses the close button; failures
 * and errors only change the text. Dismissing the dialog cancels the pending authentication
 * through the shared CancellationSignal.
 */
package com.sybenex.fido.client

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.fingerprint.FingerprintManager
import android.os.CancellationSignal
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.sybenex.fido.R

class FingerPrintDialog(
    activity: Activity,
    cryptoObject: FingerprintManager.CryptoObject,
    callback: (FingerprintManager.CryptoObject?) -> Unit
) : Dialog(activity) {

    private val TAG = FingerPrintDialog::class.java.simpleName
    var mActivity: Activity? = null

    init {
        mActivity = activity

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        setContentView(R.layout.dialog_sybenex_fido_fingerprint)
        // Back press and outside touches cannot close it, so the user closes it only through the
        // button or a successful match, each of which calls back first.
        setCancelable(false)

        val cancellationSignal = CancellationSignal()

        // Any dismissal, whether by the button or a match, cancels the sensor request so it does
        // not keep listening after the dialog is gone.
        setOnDismissListener { cancellationSignal.cancel() }

        //find views
        val icon = findViewById<ImageView>(R.id.img_fingerprint_icon)
        val info = findViewById<TextView>(R.id.txt_fingerprint_info)
        val button = findViewById<Button>(R.id.close_button)
        button.setOnClickListener {
            // callback
            callback(null)
            dismiss()
        }

        // Authentication Callback
        val authCallback = object : FingerprintManager.AuthenticationCallback() {
            // After an error authentication has stopped, so the icon is hidden and the button
            // relabelled; the callback fires only when the user then presses it, with null.
            override fun onAuthenticationError(errMsgId: Int, errString: CharSequence) {
                icon.visibility = View.GONE
                button.text = activity.resources.getString(R.string.sybenex_fido_fingerprint_ok)
                info.text = errString
                info.setTextColor(activity.resources.getColor(R.color.sybenex_fido_white))

            }

            override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence) {
                info.text = helpString
                info.setTextColor(activity.resources.getColor(R.color.sybenex_fido_error))
            }

            // A non-matching finger leaves authentication running, so only the message changes.
            override fun onAuthenticationFailed() {
                info.text = activity.resources.getString(R.string.sybenex_fido_fingerprint_fail)
                info.setTextColor(activity.resources.getColor(R.color.sybenex_fido_error))
            }

            override fun onAuthenticationSucceeded(result: FingerprintManager.AuthenticationResult) {
                // callback
                callback(result.cryptoObject)
                dismiss()

            }
        }

        //Fingerprint authenticating
        activity.getSystemService(FingerprintManager::class.java).authenticate(cryptoObject, cancellationSignal, 0, authCallback, null)

    }

    /**
     * Dismiss runs while the activity is finishing too, so the dismiss listener's cancel runs. Once
     * the activity is destroyed, dismiss does nothing.
     */
    override fun dismiss() {
        if (mActivity != null && !mActivity!!.isDestroyed) {
            super.dismiss()
        }
    }
}
