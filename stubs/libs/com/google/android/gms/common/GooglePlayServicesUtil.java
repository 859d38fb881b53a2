/*
 * A plain stand-in for Google Play services' GooglePlayServicesUtil (play-services-base), on the
 * real GooglePlayServicesUtilLight of play-services-basement: only the member the SDK calls. The
 * stand-in services are always there.
 */
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil extends GooglePlayServicesUtilLight {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
