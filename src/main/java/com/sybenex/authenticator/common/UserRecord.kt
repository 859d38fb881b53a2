/*
 * Stores a user's id, name, auth result type and timestamp as a Realm object. Every property has a
 * default, so instances can be created without arguments.
 */
package com.sybenex.authenticator.common

import io.realm.RealmObject

open class UserRecord(

        open var userId: String = "",

        open var userName: String? = null,

        open var authType: Int = AuthResultType.NONE.value,

        open var timestamp: Long = 0L

) : RealmObject()
