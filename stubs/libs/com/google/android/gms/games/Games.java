/*
 * A plain stand-in for Google Play services' Games (play-services-games), which can't be had here:
 * only the members the SDK calls. It reaches no service and keeps the player on this machine:
 * whether one is signed in (a client with Games.API connects only then; see GoogleApiClient), the
 * achievements unlocked, the steps added to each and the best score on each leaderboard. The player
 * is the device's one Google user, "google-user-1" (as Plus's person); each server auth code is
 * made here and carries the player, "google-standin-<player>.<random>"; sign-out ends the player's
 * sign-in. The achievement and leaderboard screens are the Play Games app's, which is not here;
 * their intents carry what the screen shows: the achievements screen "unlocked" (the ids) and
 * "steps" (a bundle of id to steps), a leaderboard's screen the player's "score" on it.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Games {

    private static boolean signedIn;
    private static final Set<String> unlocked = new LinkedHashSet<>();
    private static final Map<String, Integer> steps = new LinkedHashMap<>();
    private static final Map<String, Long> scores = new LinkedHashMap<>();

    public static final Api<GamesOptions> API = new Api<GamesOptions>("Games.API") {
        @Override
        protected boolean connects(boolean signInShown) {
            signedIn |= signInShown;
            return signedIn;
        }
    };

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final Achievements Achievements = new Achievements() {
        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            Bundle shown = new Bundle();
            for (Map.Entry<String, Integer> each : steps.entrySet()) {
                shown.putInt(each.getKey(), each.getValue());
            }
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS")
                    .putStringArrayListExtra("unlocked", new ArrayList<>(unlocked)).putExtra("steps", shown);
        }

        @Override
        public void increment(GoogleApiClient client, String id, int numSteps) {
            steps.merge(id, numSteps, Integer::sum);
        }

        @Override
        public void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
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
                    .putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId)
                    .putExtra("score", scores.get(leaderboardId));
        }

        @Override
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            scores.merge(leaderboardId, score, Math::max);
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
        final String code = "google-standin-google-user-1." + UUID.randomUUID();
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
        signedIn = false;
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }
}
