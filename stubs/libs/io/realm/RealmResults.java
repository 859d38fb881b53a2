/*
 * A plain stand-in for Realm's RealmResults: the objects a query found, which can be sorted by a
 * field or deleted from the Realm together.
 */
package io.realm;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;

public class RealmResults<E extends RealmObject> extends ArrayList<E> {

    @SuppressWarnings("unchecked")
    public RealmResults<E> sort(String field, Sort order) {
        RealmResults<E> sorted = new RealmResults<>();
        sorted.addAll(this);
        Comparator<E> byField = Comparator.comparing(e -> (Comparable<Object>) valueOf(e, field));
        sorted.sort(order == Sort.DESCENDING ? byField.reversed() : byField);
        return sorted;
    }

    public boolean deleteAllFromRealm() {
        for (E object : new ArrayList<>(this)) {
            object.deleteFromRealm();
        }
        clear();
        return true;
    }

    /** The value of a field through its getter; a field the class lacks is an error, as in Realm. */
    static Object valueOf(Object object, String field) {
        String getter = "get" + Character.toUpperCase(field.charAt(0)) + field.substring(1);
        try {
            Method method = object.getClass().getMethod(getter);
            return method.invoke(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: '" + field + "'", e);
        }
    }
}
