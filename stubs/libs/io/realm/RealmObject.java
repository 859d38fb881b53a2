/*
 * A plain stand-in for Realm's RealmObject: an object is managed once copied to the Realm and
 * stops being valid when deleted from it.
 */
package io.realm;

public abstract class RealmObject {

    Realm realm;
    private boolean deleted;

    public boolean isManaged() {
        return realm != null;
    }

    public boolean isValid() {
        return !deleted;
    }

    public void deleteFromRealm() {
        if (realm != null) {
            realm.remove(this);
        }
        deleted = true;
    }
}
