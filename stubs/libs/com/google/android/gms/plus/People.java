/*
 * A plain stand-in for Google Play services' Plus People API (play-services-plus): only the member
 * the SDK calls; the stand-in Plus.PeopleApi says what it does.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public interface People {

    Person getCurrentPerson(GoogleApiClient client);
}
