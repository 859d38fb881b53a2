package com.sybenex.authenticator.common

import io.realm.RealmList
import io.realm.RealmObject

/**
 * A registered account: the user, the login name and session it was registered with, how it logs
 * in, when it was registered, and the outside accounts linked to it.
 */
open class AuthRecord(
    open var userId: String = "",
    open var loginName: String = "",
    open var session: String = "",
    open var providerType: Int = 0,
    open var date: Long = System.currentTimeMillis()
) : RealmObject() {

    /** Whether the account logs in by its own login name (PlayNC) rather than only by a provider. */
    open var autoLogin: Boolean? = false
    open var providers: RealmList<ProviderInfo>? = RealmList()

    constructor(userId: String, loginName: String, session: String, providerType: Int)
            : this(userId, loginName, session, providerType, System.currentTimeMillis())

    fun assignUserId(value: String) { userId = value }
    fun assignLoginName(value: String) { loginName = value }
    fun assignSession(value: String) { session = value }
    fun assignProviderType(value: Int) { providerType = value }
    fun assignAutoLogin(value: Boolean?) { autoLogin = value }
    fun assignProviders(value: RealmList<ProviderInfo>?) { providers = value }
}
