package com.sybenex.authenticator.common

import io.realm.RealmObject

/**
 * An outside account (Facebook, Google, Apple ID) linked to a registered account: its provider
 * type, its id there and its token.
 */
open class ProviderInfo(
    open var providerType: Int = 0,
    open var providerId: String = "",
    open var providerToken: String = ""
) : RealmObject()
