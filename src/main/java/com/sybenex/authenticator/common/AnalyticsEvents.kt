/*
 * Holds the string constants of the registration screens' custom logs, at top level and in Keys;
 * SCREEN_NAME, logCategory, eventName and Keys.screenName all carry the same value "screen".
 */
package com.sybenex.authenticator.common

/**
 * Names and values of the custom logs that the registration screens send.
 */
object AnalyticsEvents {
    const val REGISTRATION_AGREEMENT = "registration_agreement"
    const val REGISTRATION_COMPLETION = "registration_completion"
    const val SCREEN_NAME = "screen"
    const val registrationLoginEvent = "registration_login"
    const val logCategory = "screen"
    /**
     * Differs from Keys.screenName, which is "screen", so the qualifier decides which value a
     * caller gets.
     */
    const val screenName = "registration_fido"
    const val eventName = "screen"

    object Keys {
        const val identificationEvent = "registration_identification"
        const val backupAuthEvent = "registration_backup_auth"
        const val screenName = "screen"
    }
}
