/*
 * Shows the final registration screen. On creation it logs the screen view, fills in the new
 * account's details, and requests a campaign for CAMPAIGN_KEY. bindRegistrationData reads the user
 * id from the launching intent, looks the account up in DatabaseHelper, and shows the main login
 * row only when autoLogin is true. It then reveals one row per linked Facebook, Google or Apple
 * provider, showing that provider's id. A missing account is reported through showError, and the
 * confirm button simply finishes the activity.
 */
package com.sybenex.authenticator.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.sybenex.android.mop.NcCallback
import com.sybenex.android.mop.NcCampaign
import com.sybenex.android.mop.NcLogger
import com.sybenex.android.mop.NcResult
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AnalyticsEvents
import com.sybenex.authenticator.common.DatabaseHelper
import com.sybenex.authenticator.common.ErrorCodes
import com.sybenex.authenticator.common.ErrorData
import com.sybenex.authenticator.common.Extra
import com.sybenex.authenticator.common.ProviderType
import com.sybenex.authenticator.common.ResultCodes
import com.sybenex.authenticator.utils.AccountUtils
import com.sybenex.authenticator.utils.AuthLog

class RegistrationCompletionActivity : BaseActivity() {

    private val TAG = RegistrationCompletionActivity::class.java.simpleName

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration_completion)
        NcLogger.sendCustomLog(AnalyticsEvents.REGISTRATION_COMPLETION, AnalyticsEvents.SCREEN_NAME, null)
        bindRegistrationData()
        requestCampaign()
    }

    fun bindRegistrationData() {
        // The confirm listener is attached before the lookup, so the button still closes the
        // screen when the account is missing.
        findViewById<Button>(R.id.btn_confirm).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                this@RegistrationCompletionActivity.finish()
            }
        })

        // The launching intent must carry a bundle holding Extra.RegistrationData under
        // bundleRegistrationDataKey.
        val bundle = intent.getBundleExtra(BaseRegistrationActivity.registrationDataKey)
        // If the bundle is absent or holds another type, this line throws instead of reaching
        // showError.
        val data = bundle.getSerializable(BaseRegistrationActivity.bundleRegistrationDataKey) as Extra.RegistrationData

        val account = DatabaseHelper.findAccount(data.userId)

        // The early return leaves every row in its layout-defined visibility.
        if (account == null) {
            showError(TAG, ResultCodes.stepSixCode, ErrorData(ErrorCodes.databaseErrorCode, "account == null"))
            return
        } else {
            // autoLogin must be non-null here; the !! throws otherwise.
            if (account.autoLogin!!) {
                //플레이엔씨 로그인
                findViewById<LinearLayout>(R.id.layout_registration_complete_plaync).visibility = View.VISIBLE
                // The login name passes through AccountUtils.maskEmail with the PLAYNC type value
                // before display.
                findViewById<TextView>(R.id.txt_registration_complete_name).text = AccountUtils.maskEmail(account.loginName, ProviderType.PLAYNC.value)
                findViewById<TextView>(R.id.txt_registration_complete_type).text = AccountUtils.getAccountLabel(account.loginName)
            } else {
                findViewById<LinearLayout>(R.id.layout_registration_complete_plaync).visibility = View.GONE
            }

            //초기화
            findViewById<LinearLayout>(R.id.layout_registration_complete_facebook).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_registration_complete_google).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_registration_complete_appleid).visibility = View.GONE

            val providerList = account.providers

            // A null or empty list leaves every provider row hidden. For example, providers
            // [google, facebook] shows the Google and Facebook rows, each with its providerId.
            if (providerList != null && providerList.size > 0) {
                for (providerInfo in providerList) {
                    // Types other than these three are ignored. If two entries share a type, the
                    // later entry's id overwrites the earlier one in the same text view.
                    if (providerInfo.providerType == ProviderType.FACEBOOK.value) {
                        //페이스북 계정
                        findViewById<LinearLayout>(R.id.layout_registration_complete_facebook).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txt_registration_complete_external_name_facebook).setText(providerInfo.providerId)
                    } else if (providerInfo.providerType == ProviderType.GOOGLE.value) {
                        //구글 계정
                        findViewById<LinearLayout>(R.id.layout_registration_complete_google).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txt_registration_complete_external_name_google).setText(providerInfo.providerId)
                    } else if(providerInfo.providerType == ProviderType.APPLEID.value) {
                        //애플 계정
                        findViewById<LinearLayout>(R.id.layout_registration_complete_appleid).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.txt_registration_complete_external_name_appleid).setText(providerInfo.providerId)
                    }
                }
            }
        }
    }

    private fun requestCampaign() {
        // The callback only logs a failure; a successful result is not used, and the screen does
        // not wait for it.
        NcCampaign.showWebTypeCampaignOrGetNativeTypeCampaignData(this, CAMPAIGN_KEY, object : NcCallback {
            override fun onCompleted(result: NcResult?) {
                // A null result would throw on the !! before the error check.
                if (result!!.hasError()) {
                    AuthLog.errorf(TAG, "showWebTypeCampaignOrGetNativeTypeCampaignData : %s", result.getError().toString())
                }
            }
        })
    }

    companion object {

        private const val CAMPAIGN_KEY = "reg_complete"
    }
}
