package com.sybenex.authenticator.common

import io.realm.Realm
import io.realm.RealmChangeListener
import io.realm.RealmObject
import io.realm.RealmResults

/**
 * The app's account store: registered accounts (AuthRecord) and their sign-in history
 * (UserRecord), kept in the default Realm. Writes run in a transaction.
 */
object DatabaseHelper {

    /** Changes to stored objects, made inside a transaction. */
    interface UpdateBlock {
        fun execute()
    }

    private fun realm(): Realm = Realm.getDefaultInstance()

    fun findAccount(userId: String?): AuthRecord? =
        realm().where(AuthRecord::class.java).equalTo("userId", userId).findFirst()

    fun findAllAccounts(): ArrayList<AuthRecord>? =
        ArrayList(realm().where(AuthRecord::class.java).findAll())

    fun <T : RealmObject> findAllByField(cls: Class<T>, field: String, value: String?): RealmResults<T>? =
        realm().where(cls).equalTo(field, value).findAll()

    /** The records of this user from sinceMillis on. */
    fun <T : RealmObject> findAllByUserAndDate(cls: Class<T>, userId: String?, sinceMillis: Long): RealmResults<T>? =
        realm().where(cls).equalTo("userId", userId).greaterThanOrEqualTo("timestamp", sinceMillis).findAll()

    fun saveObject(obj: RealmObject) {
        realm().use { r -> r.executeTransaction { it.copyToRealm(obj) } }
    }

    fun update(block: UpdateBlock) {
        realm().use { it.executeTransaction { block.execute() } }
    }

    /** Runs the block in a transaction, then tells the listener once it is committed. */
    fun updateInTransaction(block: UpdateBlock, onCommitted: RealmChangeListener<Realm>) {
        val realm = realm()
        realm.executeTransaction { block.execute() }
        onCommitted.onChange(realm)
    }
}
