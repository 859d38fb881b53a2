/*
 * A plain stand-in for the Realm database, which can't run under Robolectric: only the members the
 * app calls, holding its objects in memory for the life of the process.
 */
package io.realm;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Realm DEFAULT = new Realm();

    final List<RealmObject> objects = new ArrayList<>();

    public static Realm getDefaultInstance() {
        return DEFAULT;
    }

    public synchronized void executeTransaction(Transaction transaction) {
        transaction.execute(this);
    }

    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        object.realm = this;
        objects.add(object);
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> cls) {
        RealmResults<E> all = new RealmResults<>();
        synchronized (this) {
            for (RealmObject object : objects) {
                if (cls.isInstance(object)) {
                    all.add(cls.cast(object));
                }
            }
        }
        return new RealmQuery<>(all);
    }

    synchronized void remove(RealmObject object) {
        objects.remove(object);
    }

    /** The objects stay held for the life of the process, so closing an instance frees nothing. */
    @Override
    public void close() {
    }
}
