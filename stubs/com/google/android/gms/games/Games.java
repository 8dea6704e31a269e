// Stand-in for Google Play services' Games (a sign-in and cloud-save stand-in). Achievement and
// leaderboard calls are recorded in the log (tag "games": "unlock <id>", "setSteps <id> <steps>",
// "submitScore <id> <score>"); their UI calls give Intents with a plain
// action, and throw on a client that is not connected (IllegalStateException) or missing, as the
// real ones do. Snapshots are saved games kept in SnapshotServer's process-wide memory; each
// call's work and result happen later, on the main looper (see PendingResult).
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
    public static final Api API = new Api("Games.API");
    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final class Achievements {
        private Achievements() {
        }

        public static Intent getAchievementsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
        }

        public static void unlock(GoogleApiClient client, String id) {
            Log.i("games", "unlock " + id);
        }

        public static void setSteps(GoogleApiClient client, String id, int numSteps) {
            Log.i("games", "setSteps " + id + " " + numSteps);
        }
    }

    public static final class Leaderboards {
        private Leaderboards() {
        }

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            checkConnected(client);
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }

        public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Log.i("games", "submitScore " + leaderboardId + " " + score);
        }
    }

    public static final Snapshots Snapshots = new Snapshots() {
        public PendingResult<Snapshots.OpenSnapshotResult> open(final GoogleApiClient client,
                final String fileName, final boolean createIfNotFound) {
            return new PendingResult<Snapshots.OpenSnapshotResult>() {
                protected Snapshots.OpenSnapshotResult execute() {
                    return SnapshotServer.open(client, fileName, createIfNotFound);
                }
            };
        }

        public PendingResult<Snapshots.CommitSnapshotResult> commitAndClose(GoogleApiClient client,
                final Snapshot snapshot, SnapshotMetadataChange metadataChange) {
            return new PendingResult<Snapshots.CommitSnapshotResult>() {
                protected Snapshots.CommitSnapshotResult execute() {
                    return SnapshotServer.commit(snapshot);
                }
            };
        }

        public void discardAndClose(GoogleApiClient client, Snapshot snapshot) {
            SnapshotServer.discard(snapshot);
        }

        public PendingResult<Snapshots.OpenSnapshotResult> resolveConflict(GoogleApiClient client,
                final String conflictId, final Snapshot snapshot) {
            return new PendingResult<Snapshots.OpenSnapshotResult>() {
                protected Snapshots.OpenSnapshotResult execute() {
                    return SnapshotServer.resolve(conflictId, snapshot);
                }
            };
        }
    };

    private static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected())
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    private Games() {
    }
}
