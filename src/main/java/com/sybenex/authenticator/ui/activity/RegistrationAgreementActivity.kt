/*
 * Runs the terms-agreement step of registration. Three checkboxes (an "all" box and two individual
 * boxes) share this activity as their change listener, and tapping the row around each box toggles
 * it. onCheckedChanged copies the "all" box onto the individual boxes, recomputes "all" as both
 * individual boxes being checked, and enables and recolours the next button to match.
 * setCheckedSilently wraps each programmatic change so this syncing does not call itself again.
 * The next button moves on to the login step, and two image buttons open the game agreement and
 * privacy pages in a web view.
 */
package com.sybenex.authenticator.ui.activity

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import com.sybenex.android.mop.NcLogger
import com.sybenex.authenticator.R
import com.sybenex.authenticator.common.AnalyticsEvents
import com.sybenex.authenticator.common.AppSettings

class RegistrationAgreementActivity : BaseRegistrationActivity(), CompoundButton.OnCheckedChangeListener {

    override fun getLayoutResId(): Int {
        return R.layout.activity_registration_agreement
    }

    /**
     * Logs the screen view and wires every listener once; the next button's enabled state is only
     * changed later, by onCheckedChanged.
     */
    override fun onCreateSubView(view: View) {
        NcLogger.sendCustomLog(AnalyticsEvents.REGISTRATION_AGREEMENT, AnalyticsEvents.SCREEN_NAME, null)

        findViewById<CheckBox>(R.id.chk_agreement_all).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.chk_agreement_each_1).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.chk_agreement_each_3).setOnCheckedChangeListener(this)

        // The row click flips the box through isChecked, so the registered listener fires exactly
        // as it would for a direct tap on the box.
        findViewById<LinearLayout>(R.id.area_agreement_all).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                findViewById<CheckBox>(R.id.chk_agreement_all).isChecked = !findViewById<CheckBox>(R.id.chk_agreement_all).isChecked
            }
        })

        findViewById<LinearLayout>(R.id.area_agreement_each_1).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                findViewById<CheckBox>(R.id.chk_agreement_each_1).setChecked(!findViewById<CheckBox>(R.id.chk_agreement_each_1).isChecked)
            }
        })

        findViewById<LinearLayout>(R.id.area_agreement_each_3).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                findViewById<CheckBox>(R.id.chk_agreement_each_3).setChecked(!findViewById<CheckBox>(R.id.chk_agreement_each_3).isChecked)
            }
        })

        // This button only reaches the user once onCheckedChanged has enabled it, which needs both
        // individual boxes checked.
        findViewById<Button>(R.id.btn_next).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                BaseRegistrationActivity.start(this@RegistrationAgreementActivity, RegistrationLoginActivity::class.java)
            }
        })

        findViewById<ImageButton>(R.id.btn_game).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                WebViewActivity.Launcher.launch(this@RegistrationAgreementActivity, getString(R.string.all_game_agreement), AppSettings.gameAgreementUrl)
            }
        })

        findViewById<ImageButton>(R.id.btn_privacy).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                WebViewActivity.Launcher.launch(this@RegistrationAgreementActivity, getString(R.string.all_mobile_privacy), AppSettings.privacyUrl)
            }
        })
    }

    /**
     * For example, checking "all" while both boxes are clear sets each_1 and each_3 to true,
     * recomputes true, and enables next. Unchecking each_1 while all are set skips the first
     * block, recomputes false, clears "all" and disables next.
     */
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The parameter is shadowed so it can be overwritten with the derived all-checked value.
        var isChecked = isChecked

        if (findViewById<CheckBox>(R.id.chk_agreement_all) == buttonView) {
            setCheckedSilently(findViewById<CheckBox>(R.id.chk_agreement_each_1), isChecked)
            setCheckedSilently(findViewById<CheckBox>(R.id.chk_agreement_each_3), isChecked)
        }

        // After propagation the incoming value is discarded; only the two individual boxes decide
        // the outcome.
        isChecked = findViewById<CheckBox>(R.id.chk_agreement_each_1).isChecked && findViewById<CheckBox>(R.id.chk_agreement_each_3).isChecked

        // Keeps the "all" box consistent when a single box is toggled; the change is silent so it
        // does not re-enter this method.
        setCheckedSilently(findViewById(R.id.chk_agreement_all), isChecked)

        // The enabled flag and the background colour must change together, or the button would
        // look active while ignoring taps.
        findViewById<Button>(R.id.btn_next).isEnabled = isChecked
        if (isChecked) {
            findViewById<Button>(R.id.btn_next).setBackgroundResource(R.color.registration_step_button_enable)
        } else {
            findViewById<Button>(R.id.btn_next).setBackgroundResource(R.color.registration_step_button_disable)
        }
    }

    // Listeners are detached so that the programmatic change does not re-enter onCheckedChanged
    private fun setCheckedSilently(cb: CompoundButton, isChecked: Boolean) {
        findViewById<CheckBox>(R.id.chk_agreement_all).setOnCheckedChangeListener(null)
        findViewById<CheckBox>(R.id.chk_agreement_each_1).setOnCheckedChangeListener(null)
        findViewById<CheckBox>(R.id.chk_agreement_each_3).setOnCheckedChangeListener(null)

        cb.isChecked = isChecked

        // Reattaching restores handling, so later user taps reach onCheckedChanged again.
        findViewById<CheckBox>(R.id.chk_agreement_all).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.chk_agreement_each_1).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.chk_agreement_each_3).setOnCheckedChangeListener(this)
    }
}
