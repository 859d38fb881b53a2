/*
 * Runs the launch sequence as a three-step state machine driven by advanceStep: a fingerprint
 * hardware and enrollment check, then a configuration fetch followed by a maintenance-status
 * fetch, then a timed hand-off to HomeActivity. Each step increments step before doing its work,
 * and SDK callbacks or dialog buttons call advanceStep again to move on. The configuration
 * callback stores server values in AppSettings, sets the logged-in flag that BaseActivity checks
 * on other screens, and registers foreground and background listeners. Before HomeActivity starts,
 * campaigns are prefetched, an app-launch campaign may be shown and privacy consent is checked, in
 * a nested chain of callbacks.
 */
package com.sybenex.authenticator.ui.activity

import android.content.Intent
import android.hardware.fingerprint.FingerprintManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcCampaign
import com.sybenex.android.mop.NcConfiguration
import com.sybenex.android.mop.NcLogger
import com.sybenex.android.mop.NcPlatformSdk
import com.sybenex.android.mop.NcResult
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AppSettings
import com.sybenex.authenticator.common.ForegroundObserver
import com.sybenex.authenticator.common.PreferenceKeys
import com.sybenex.authenticator.common.PreferenceStore
import com.sybenex.authenticator.ui.dialog.MessageDialog
import com.sybenex.authenticator.ui.dialog.PermissionAgreementDialog
import com.sybenex.authenticator.utils.AccountUtils
import com.sybenex.authenticator.utils.AuthLog
import com.sybenex.crashreport.CrashReporter

class SplashActivity : BaseActivity() {
    private val tag: String = SplashActivity::class.java.simpleName

    // 1: fingerprint check, 2: configuration and maintenance check, 3: go home
    private var step = 1

    /**
     * Set at the end of onCreate; delayThenGoHome measures elapsed splash time from this value.
     */
    private var startTimeMillis: Long = 0

    /**
     * Errors are only logged, and onDone runs either way, so a failed prefetch never stops the
     * launch.
     */
    private fun prefetchCampaigns(onDone: () -> Unit) {
        NcCampaign.prefetchCampaigns(null, object : NcCallback {
            override fun onCompleted(result: NcResult) {
                if (result.hasError()) {
                    AuthLog.errorf(tag, "prefetchCampaigns : %s", result.error.toString())
                }
                onDone()
            }
        })
    }

    /**
     * Follows the same pattern as prefetchCampaigns for the app_launch placement: onDone runs
     * after the SDK callback, whether or not it reported an error.
     */
    private fun showWebCampaign(onDone: () -> Unit) {
        NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(this, "app_launch", object : NcCallback {
            override fun onCompleted(result: NcResult) {
                if (result.hasError()) {
                    AuthLog.errorf(tag, "showWebTypeCampaignOrGetNativeTypeCampaignData : %s", result.error.toString())
                }
                onDone()
            }
        })
    }

    /**
     * If the stored flag is set, onConsent runs at once; otherwise the agreement dialog is shown,
     * and onConsent is the callback it runs on confirmation.
     */
    private fun checkPrivacyConsent(onConsent: () -> Unit) {
        val shown = PreferenceStore.getBoolean(PreferenceKeys.getPermissionDialogShownKey(), false)
        if (shown) {
            onConsent()
        } else {
            val permissionDialog = PermissionAgreementDialog(this)
            permissionDialog.setOnConfirmed(onConsent)
            permissionDialog.show()
        }
    }

    /**
     * Returns true only when a FingerprintManager exists, detects hardware and has at least one
     * enrolled fingerprint. Each failing check shows its own dialog that finishes the activity on
     * dismiss, then returns false, so advanceStep does not go on.
     */
    private fun checkFingerprint(): Boolean {
        try {
            val fingerprintManager = getSystemService(FingerprintManager::class.java)
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected) {
                MessageDialog.DialogFactory.createAuthFailed(this).apply {
                    setOnDismissListener {
                        finish()
                    }
                    show()
                }

                return false
            }

            if (!fingerprintManager.hasEnrolledFingerprints()) {
                MessageDialog.DialogFactory.createFingerprintNotEnrolled(this).apply {
                    setOnDismissListener {
                        finish()
                    }
                    show()
                }

                return false
            }
        } catch (error: NoClassDefFoundError) {
            return false
        }

        return true
    }

    /**
     * On a configuration error, the network error dialog is shown. On success, the install log is
     * sent once, listeners are registered, the returned values are stored and the user is marked
     * logged in. Then maintenance info is requested, and its status decides what happens next.
     */
    private fun fetchConfiguration() {
        AuthLog.trace(tag, "TEST NcMobileSdk.getAppVersion(): " + NcPlatformSdk.getAppVersion())
        NcConfiguration.getConfiguration(NcPlatformSdk.getAppVersion(), null, object : NcCallback {

            override fun onCompleted(result: NcResult) {
                if (result.hasError()) {
                    showExitDialog()
                } else {

                    // The flag is written only after a successful send, so a failed send is tried
                    // again on a later launch that reaches this point.
                    val sent = PreferenceStore.getBoolean(PreferenceKeys.getSendInstallLogKey(), false)
                    if (!sent) {
                        NcLogger.sendInstallLog(null, null, object : NcCallback {
                            override fun onCompleted(result: NcResult) {
                                if (!result.hasError()) {
                                    PreferenceStore.putBoolean(PreferenceKeys.getSendInstallLogKey(), true)
                                }
                            }
                        })
                    }

                    // Fires on every foreground and background switch, sending the SDK start log
                    // or end log.
                    ForegroundObserver.getInstance(application).addListener(object : ForegroundObserver.ForegroundListener {
                        override fun onForeground() {
                            NcLogger.sendStartLog(null)
                            AppSettings.setEnabled(false)

                        }

                        override fun onBackground() {
                            NcLogger.sendEndLog(null)
                            AppSettings.setEnabled(true)
                        }
                    })

                    // Each value is read by its key from the configuration's JSON data and passed
                    // to the setter on the same line; optString does not throw on a missing key.
                    AppSettings.setToken(result.data.optString("cs_web_url"))
                    AppSettings.setUserId(result.data.optString("account_web_url"))
                    AppSettings.setDeviceId(result.data.optString("policy_game_web_url"))
                    AppSettings.setAccountName(result.data.optString("policy_mobile_privacy_web_url"))
                    AppSettings.setEmail(result.data.optString("policy_privacy_web_url"))
                    AppSettings.setPhone(result.data.optString("backup_auth_web_url"))
                    AppSettings.setServerUrl(result.data.optString("rp_server_url"))
                    AppSettings.setLanguage(result.data.optString("pw_change_web_url"))
                    AppSettings.setRegion(result.data.optString("license_web_url"))

                    // Set before the maintenance check, so BaseActivity's onStart and onResume
                    // checks pass on later screens once configuration has succeeded.
                    AppSettings.setLoggedIn(true)

                    AuthLog.trace(tag, "NcMobileSdk.getAppVersion(): " + NcPlatformSdk.getAppVersion())
                    AuthLog.trace(tag, "NcMobileSdk.getLanguageCode(): " + NcPlatformSdk.getLanguageCode())
                    NcConfiguration.getMaintenanceInfo(
                            NcPlatformSdk.getAppVersion(),
                            NcPlatformSdk.getLanguageCode(),
                            object : NcCallback {
                                override fun onCompleted(result: NcResult) {
                                    if (result.hasError()) {
                                        showExitDialog()
                                    } else {
                                        // Status 1 continues to step 3. Status 2 shows a dialog
                                        // that finishes on confirm or cancel. Status 3 opens the
                                        // store page and finishes. Status 4 offers the store page,
                                        // or continues on decline or cancel.
                                        AppSettings.setState(result.data.optInt("service_status"))
                                        when (AppSettings.getState()) {
                                            1 -> advanceStep()
                                            2 -> {
                                                val dialog = MessageDialog.DialogFactory.createMaintenance(this@SplashActivity)
                                                dialog.setPositiveClickListener(View.OnClickListener {
                                                    finish()
                                                })
                                                dialog.setOnCancelListener {
                                                    finish()
                                                }
                                                dialog.show()
                                            }
                                            3 -> {
                                                val dialog = MessageDialog.DialogFactory.createAppUpdate(this@SplashActivity)
                                                dialog.setPositiveClickListener(View.OnClickListener {
                                                    AccountUtils.openStorePage(this@SplashActivity)
                                                    finish()
                                                })
                                                dialog.setOnCancelListener {
                                                    finish()
                                                }
                                                dialog.show()
                                            }
                                            4 -> {
                                                val dialog = MessageDialog.DialogFactory.createSelectionUpdate(this@SplashActivity)
                                                dialog.setPositiveClickListener(View.OnClickListener {
                                                    AccountUtils.openStorePage(this@SplashActivity)
                                                    finish()
                                                })
                                                dialog.setNegativeClickListener(View.OnClickListener {
                                                    advanceStep()
                                                })
                                                dialog.setOnCancelListener {
                                                    advanceStep()
                                                }
                                                dialog.show()
                                            }
                                        }
                                    }
                                }
                            })
                }
            }
        })
    }

    /**
     * Retry calls fetchConfiguration directly rather than advanceStep, because step is already
     * past 2; declining or cancelling finishes the splash.
     */
    private fun showExitDialog() {
        val dialog = MessageDialog.DialogFactory.createNetworkError(this)
        dialog.setPositiveClickListener(View.OnClickListener {
            fetchConfiguration()
            dialog.dismiss()
        })
        dialog.setNegativeClickListener(View.OnClickListener {
            finish()
        })
        dialog.setOnCancelListener {
            finish()
        }
        dialog.show()
    }

    // keeps the splash screen visible for at least 1.5 seconds
    private fun delayThenGoHome() {
        // Example: reached 400 ms after startTimeMillis, diff is 1100 and home is posted 1100 ms
        // later; reached at 2000 ms, diff is -500 and goHome runs at once.
        val diff = 1500 - (System.currentTimeMillis() - startTimeMillis)
        if (diff > 0) {
            Handler().postDelayed({
                runOnUiThread {
                    // The activity can finish during the wait, and in that case HomeActivity is
                    // not started.
                    if (!isFinishing) goHome()
                }
            }, diff)
        } else {
            goHome()
        }
    }

    /**
     * HomeActivity starts, and the splash finishes, only after prefetch, the launch campaign and
     * consent have each completed, in that order.
     */
    private fun goHome() {
        val intent = Intent(this, HomeActivity::class.java)
        prefetchCampaigns {
            showWebCampaign {
                checkPrivacyConsent {
                    startActivity(intent)
                    finish()
                }
            }
        }
    }

    /**
     * Increments step before running the current stage, so the recursive call after a passed
     * fingerprint check lands in step 2. At step 4 no branch matches. Example: with the
     * optional-update dialog, a negative click moves step from 3 to 4 and goes home, and a later
     * cancel call is ignored.
     */
    fun advanceStep() {
        when (step) {
            1 -> {
                ++step
                if (checkFingerprint()) {
                    advanceStep()
                }
            }
            2 -> {
                ++step
                fetchConfiguration()
            }
            3 -> {
                ++step
                delayThenGoHome()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        CrashReporter
                .initialize(this, "com.sybenex.authenticator", getString(R.string.settings_crash_report_url), 1024 * 2)

        advanceStep()

        // Recorded after advanceStep has started the flow; delayThenGoHome counts the minimum
        // splash time from here.
        startTimeMillis = System.currentTimeMillis()
    }

    companion object
}
