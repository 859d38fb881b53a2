/*
 * A plain stand-in for Google Play services' Leaderboards (play-services-games): only the members
 * the SDK calls; the stand-in Games.Leaderboards says what they do.
 */
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface Leaderboards {

    Intent getAllLeaderboardsIntent(GoogleApiClient client);

    Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId);

    void submitScore(GoogleApiClient client, String leaderboardId, long score);
}
