/*
 * A plain stand-in for Google Play services' GoogleApiAvailability (play-services-base), on the
 * real GoogleApiAvailabilityLight of play-services-basement: only the members the SDK calls. The
 * stand-in services are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability extends GoogleApiAvailabilityLight {

    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    @Override
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
