/*
 * A plain stand-in for Google Play services' Person (play-services-plus): only the member the SDK
 * calls.
 */
package com.google.android.gms.plus.model.people;

public interface Person {

    String getId();
}
