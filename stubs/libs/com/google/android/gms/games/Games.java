/*
 * A plain stand-in for Google Play services' Games (play-services-games), which can't be had here:
 * only the members the SDK calls. It reaches no service: a server auth code is made on this
 * machine ("google-standin-<random>"), sign-out and the achievement and leaderboard updates
 * succeed at once, and the achievement and leaderboard screens are intents that no screen answers.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.UUID;

public final class Games {

    public static final Api<GamesOptions> API = new Api<>("Games.API");

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements Achievements = new Achievements() {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }

        @Override
        public void increment(GoogleApiClient client, String id, int numSteps) {
        }

        @Override
        public void unlock(GoogleApiClient client, String id) {
        }
    };

    public static final Leaderboards Leaderboards = new Leaderboards() {
        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        @Override
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES")
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
        }

        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        }
    };

    public interface GetServerAuthCodeResult extends Result {
        String getCode();
    }

    public static final class GamesOptions {
        private GamesOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {
            private Builder() {
            }

            public GamesOptions build() {
                return new GamesOptions();
            }
        }
    }

    private Games() {
    }

    public static PendingResult<GetServerAuthCodeResult> getGamesServerAuthCode(GoogleApiClient client, String serverClientId) {
        final String code = "google-standin-" + UUID.randomUUID();
        return new PendingResult<GetServerAuthCodeResult>(new GetServerAuthCodeResult() {
            @Override
            public String getCode() {
                return code;
            }

            @Override
            public Status getStatus() {
                return Status.RESULT_SUCCESS;
            }
        });
    }

    public static PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
