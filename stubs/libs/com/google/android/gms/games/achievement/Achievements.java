/*
 * A plain stand-in for Google Play services' Achievements (play-services-games): only the members
 * the SDK calls; the stand-in Games.Achievements says what they do.
 */
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Achievements {

    Intent getAchievementsIntent(GoogleApiClient client);

    void increment(GoogleApiClient client, String id, int numSteps);

    void unlock(GoogleApiClient client, String id);
}
