package com.sybenex.authenticator.common

import java.io.Serializable

/**
 * Data that the screens hand on to each other in intents.
 */
object Extra {

    /**
     * The account being registered, from its login through to its FIDO registration, and the
     * backup-auth token that proves its owner.
     */
    class RegistrationData() : Serializable {
        var userId: String = ""
        var loginName: String = ""
        var session: String = ""
        var providerType: Int = 0
        var backupAuthTokenId: String? = null
            private set

        constructor(userId: String, loginName: String, session: String, providerType: Int) : this() {
            this.userId = userId
            this.loginName = loginName
            this.session = session
            this.providerType = providerType
        }

        fun setBackupAuthTokenId(tokenId: String?) {
            backupAuthTokenId = tokenId
        }
    }
}
