/*
 * Runs the FIDO step of account registration. It fetches a registration challenge from the server
 * using the backup auth token and hands the challenge's UAF request to a FIDO client through
 * FidoAuthLauncher. The client's result comes back through onActivityResult. On success, the UAF
 * response is pulled out of the returned JSON and posted to complete registration. The account
 * record is then filled with external account data and stored, the device is registered, and the
 * completion screen opens. registrationChallenge is shared between the first attempt and the retry
 * button, so a retry reuses a challenge that has already been received.
 */
package com.sybenex.authenticator.ui.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.widget.Button
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sybenex.android.mop.NcLogger
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AnalyticsEvents
import com.sybenex.authenticator.common.AuthRecord
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.Extra
import com.sybenex.authenticator.common.RequestCodes
import com.sybenex.authenticator.common.RequestReplyData
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.common.RpRequestData
import com.sybenex.authenticator.network.NetworkApis
import com.sybenex.authenticator.ui.dialog.MessageDialog.DialogFactory
import com.sybenex.authenticator.utils.AuthLog
import com.sybenex.authenticator.utils.FidoAuthLauncher
import com.sybenex.fido.client.FidoErrorCode
import com.sybenex.fido.client.FidoMessage
import com.sybenex.fido.uaf.model.UafResponseData
import org.json.JSONObject

class RegistrationFidoActivity : BaseRegistrationActivity() {

    private val logTag = RegistrationFidoActivity::class.java.simpleName

    /**
     * Starts as an empty instance and is replaced in onCreateSubView; later steps read the user
     * id, token and session fields from it.
     */
    private var registrationData = Extra.RegistrationData()
    /**
     * Stays null until requestRegistration succeeds; startFidoRegistration dereferences it with
     * !!, so it may only run after a challenge has been stored.
     */
    private var registrationChallenge: RequestReplyData? = null

    override fun getLayoutResId(): Int {
        return R.layout.activity_registration_confirm_fingerprint
    }

    override fun onCreateSubView(view: View) {
        NcLogger.sendCustomLog(AnalyticsEvents.screenName, AnalyticsEvents.eventName, null)

        // Must be assigned before requestRegistration, because the request context is taken from
        // its backupAuthTokenId.
        registrationData = getRegistrationData()
        requestRegistration()
    }

    private fun requestRegistration() {
        val requestRegRequestData = RpRequestData()
        requestRegRequestData.context = registrationData.backupAuthTokenId

        hideProgress()
        NetworkApis.FidoApi.requestRegistration(
            requestRegRequestData
        ) { result, error ->

            dismissProgress()

            if (result != null) {
                // Stored before launching so that a later retry can restart the FIDO client
                // without asking the server again.
                registrationChallenge = result
                startFidoRegistration()

            } else {
                // A null result is treated as failure, and the callback's error is shown under the
                // step six code.
                showError(logTag, ResultCodes.stepSixCode, error!!)
            }
        }
    }

    private fun startFidoRegistration() {
        try {
            // Passes the user id and the challenge's UAF request; the outcome arrives in
            // onActivityResult under RequestCodes.fidoAuth.
            FidoAuthLauncher.launchFidoAuth(this@RegistrationFidoActivity, registrationData.userId, registrationChallenge!!.uafRequest)

            hideProgress()

        } catch (e: PackageManager.NameNotFoundException) {
            AuthLog.logException(logTag, e)
            DialogFactory.createErrorDialog(
                this@RegistrationFidoActivity, ResultCodes.stepSixCode,
                ErrorData(ErrorCodes.serverErrorCode, "NameNotFoundException", e)
            ).show()
        } catch (e: ActivityNotFoundException) {
            AuthLog.logException(logTag, e)
            DialogFactory.createErrorDialog(
                this@RegistrationFidoActivity, ResultCodes.stepSixCode,
                ErrorData(ErrorCodes.serverErrorCode, "ActivityNotFoundException", e)
            ).show()
        } catch (e: Exception) {
            AuthLog.logException(logTag, e)
            DialogFactory.createErrorDialog(
                this@RegistrationFidoActivity, ResultCodes.stepSixCode,
                ErrorData(ErrorCodes.networkErrorCode, "Exception", e)
            ).show()
        }
    }

    private fun sendUafResponse(uafMessage: String) {
        // The anonymous TypeToken subclass keeps the generic ArrayList<UafResponseData> type,
        // which Gson needs and which erasure would otherwise drop.
        val listType = object : TypeToken<ArrayList<UafResponseData>>() {

        }.type

        // The client's message is a JSON object whose uafProtocolMessage field holds the response
        // array as a string; optString returns an empty string instead of throwing when the field
        // is missing.
        val jsonObject = JSONObject(uafMessage)
        val uafResponseArray = Gson()
            .fromJson<ArrayList<UafResponseData>>(
                jsonObject.optString("uafProtocolMessage").toString(),
                listType
            )

        val requestData = RpRequestData()
        // Completion uses the device model as its context, whereas the challenge request used the
        // backup auth token.
        requestData.context = Build.MODEL
        requestData.uafResponse = uafResponseArray

        hideProgress()

        NetworkApis.FidoApi.completeRegistration(
            requestData
        ) { result, error ->

            dismissProgress()

            if (result != null) {
                AuthLog.trace(logTag, "regResponse Success :" + result.toString())
                completeAccount()

            } else {
                showError(logTag, ResultCodes.stepSixCode, error!!)
            }
        }
    }

    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Results for any other request code are ignored.
        if (requestCode == RequestCodes.fidoAuth) {

            dismissProgress()

            if (data != null) {
                val extras = data.extras
                if (extras != null) {
                    // Every returned extra is logged at trace level to help diagnose client
                    // results.
                    val keys = extras.keySet()
                    for (key in keys) {
                        AuthLog.trace(
                            logTag,
                            String.format("onActivityResult: key= %s, value=%s", key, extras.get(key))
                        )
                    }
                }

                // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves the
                // screen unchanged.
                when (resultCode) {
                    // Parse failures thrown from sendUafResponse are caught here and shown as
                    // network errors.
                    Activity.RESULT_OK -> try {
                        val uafMessage = data.getStringExtra("message")
                        AuthLog.debugf(logTag, "Fido Authentication Success(UAF message: %s)", uafMessage)
                        sendUafResponse(uafMessage)

                    } catch (e: Exception) {
                        showError(logTag, ResultCodes.stepSixCode, ErrorData(ErrorCodes.networkErrorCode, e.toString(), e))
                    }

                    Activity.RESULT_CANCELED -> {
                        // Defaults to 0 when the client sent no error code.
                        val errorCode = data.getIntExtra("errorCode", 0)
                        val message = data.getStringExtra("message")
                        AuthLog.errorf(logTag, "Fido Authentication Canceled(errorCode : %d, message : %s", errorCode, message)

                        // The fingerprint-not-enrolled dialog appears only for UNKNOWN or
                        // USER_CANCELLED paired with one of the listed messages; any other
                        // combination shows no dialog.
                        if (errorCode == FidoErrorCode.UNKNOWN || errorCode == FidoErrorCode.USER_CANCELLED) {
                            if (message == FidoMessage.NOT_SUPPORTED || message == FidoMessage.LOW_API_VERSION) {
                                DialogFactory.createFingerprintNotEnrolled(
                                    this@RegistrationFidoActivity).show()

                            } else if (message == FidoMessage.INVALID_UAF_MESSAGE || message == FidoMessage.INVALID_USERNAME ||
                                message == FidoMessage.INVALID_KEYSTORE) {
                                DialogFactory.createFingerprintNotEnrolled(
                                    this@RegistrationFidoActivity).show()
                            }
                        }
                        // Retry is armed for every canceled result, whether or not a dialog was
                        // shown.
                        setRetryClickListener()
                    }
                }
            } else {
                // A missing result intent is reported with the storage error code.
                showError(logTag, ResultCodes.stepSixCode, ErrorData(ErrorCodes.storageErrorCode, "onActivityResult data is null"))
            }
        }
    }

    // Save account info, register the device and open the completion screen
    private fun completeAccount() {

        // Builds the account from the registration data and stamps it with the current time in
        // milliseconds.
        val accountInfo = AuthRecord(
                registrationData.userId,
                registrationData.loginName,
                registrationData.session,
                registrationData.providerType,
                System.currentTimeMillis())
        AuthLog.trace(logTag, "Complete Account : $accountInfo")

        hideProgress()

        NetworkApis.AuthApi.getExternalAccounts(
            this@RegistrationFidoActivity, accountInfo
        ) { autoLogin, providers, error ->

            dismissProgress()

            // autoLogin and providers are assigned before saving, so the stored record includes
            // them.
            if (error == null) {
                accountInfo.assignAutoLogin(autoLogin)
                accountInfo.assignProviders(providers)

                AuthLog.trace(logTag, "Store Account : $accountInfo")
                // The record is saved before device registration, so a failed device registration
                // does not lose the stored account.
                DatabaseHelper.saveObject(accountInfo)
                hideProgress()
                NetworkApis.AuthApi.registerDevice(
                    this@RegistrationFidoActivity, accountInfo
                ) { error1 ->
                    dismissProgress()
                    // The device registration result is only logged, and the completion screen
                    // opens whether it succeeded or failed.
                    AuthLog.debugf(
                        AccountManageActivity.TAG, "registerDeviceToken %s",
                        if (error1 != null) "Fail : $error1" else "Success"
                    )
                    startWithData(
                        this@RegistrationFidoActivity,
                        RegistrationCompletionActivity::class.java, registrationData)
                }
            } else {
                // This failure is reported with the step four code rather than step six.
                showError(logTag, ResultCodes.stepFourCode, error)
            }
        }
    }

    private fun setRetryClickListener() {
        findViewById<Button>(R.id.btn_retry).setOnClickListener {
            // The listener is cleared first so that repeated taps start only one attempt; the next
            // cancellation sets it again.
            clearRetryClickListener()

            // Relaunches with the stored challenge if one exists, and otherwise fetches a new
            // challenge from the server.
            if (registrationChallenge != null) {
                startFidoRegistration()
            } else {
                requestRegistration()
            }
        }
    }

    private fun clearRetryClickListener() {
        // Setting a null listener leaves the button visible but stops it from reacting to taps.
        findViewById<Button>(R.id.btn_retry).setOnClickListener(null)
    }
}
