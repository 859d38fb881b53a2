/*
 * A plain stand-in for Realm's RealmList: a list held by a Realm object.
 */
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
