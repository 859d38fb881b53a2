/*
 * A plain stand-in for Realm's RealmQuery: filters the objects of one class by a field's value,
 * read through its getter.
 */
package io.realm;

import java.util.Iterator;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final RealmResults<E> results;

    RealmQuery(RealmResults<E> results) {
        this.results = results;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        for (Iterator<E> it = results.iterator(); it.hasNext(); ) {
            if (!Objects.equals(RealmResults.valueOf(it.next(), field), value)) {
                it.remove();
            }
        }
        return this;
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, long value) {
        for (Iterator<E> it = results.iterator(); it.hasNext(); ) {
            if (((Number) RealmResults.valueOf(it.next(), field)).longValue() < value) {
                it.remove();
            }
        }
        return this;
    }

    /**
     * Returns the snapshot Realm.where took, filtered in place; unlike Realm's live results, it
     * does not follow later writes.
     */
    public RealmResults<E> findAll() {
        return results;
    }

    public E findFirst() {
        return results.isEmpty() ? null : results.get(0);
    }
}
