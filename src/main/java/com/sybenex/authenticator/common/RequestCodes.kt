package com.sybenex.authenticator.common

/**
 * Request codes of the screens started for a result. The FIDO client's result comes back under
 * one code, whichever screen started it.
 */
object RequestCodes {
    const val fidoAuthRequestCode = 1001
    const val fidoAuth = fidoAuthRequestCode
    const val requestUserIdSelect = fidoAuthRequestCode
    const val backupAuth = 1002
    const val requestBackupAuth = 1003
    const val inquiryGallery = 1004
}
