// Part of the Google Play services stand-in (a cloud-save stand-in): the in-memory saved-game
// "server" behind Games.Snapshots, shared by the whole process. Each name holds bytes and a
// version (1 when created, +1 per stored commit). An opened snapshot is a copy that remembers the
// version it was opened at; committing it when the server has moved on since keeps it as the
// name's pending conflict (still STATUS_OK), and the next open of that name answers
// STATUS_SNAPSHOT_CONFLICT until resolveConflict is called. A client holds a name open from its open
// until commitAndClose or discardAndClose (resolveConflict hands the resolved snapshot back still
// open); opening the name again meanwhile answers STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE. reset() is
// for tests only.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.Snapshots;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class SnapshotServer {
    private static final class Entry {
        byte[] data = new byte[0];
        int version = 1;
        String conflictId;
        byte[] conflictData;
        final Set<GoogleApiClient> openBy = new HashSet<GoogleApiClient>();
    }

    /** A snapshot as handed to the game: a copy of the contents and the version it came from. */
    private static final class SavedSnapshot implements Snapshot {
        final GoogleApiClient client;
        final String name;
        final int version;
        private byte[] data;

        SavedSnapshot(GoogleApiClient client, String name, int version, byte[] data) {
            this.client = client;
            this.name = name;
            this.version = version;
            this.data = data.clone();
        }

        public synchronized byte[] readFully() {
            return data.clone();
        }

        public synchronized boolean writeBytes(byte[] content) {
            data = content.clone();
            return true;
        }
    }

    private static final class Answer implements Snapshots.OpenSnapshotResult, Snapshots.CommitSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflicting;
        private final String conflictId;

        Answer(int statusCode, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            this.status = new Status(statusCode);
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        public String getConflictId() {
            return conflictId;
        }
    }

    private static final Map<String, Entry> entries = new HashMap<String, Entry>();
    private static final Map<String, String> conflictNames = new HashMap<String, String>();
    private static int nextConflict = 1;

    private SnapshotServer() {
    }

    /** Test-only: forgets every saved game and pending conflict. */
    public static synchronized void reset() {
        entries.clear();
        conflictNames.clear();
    }

    static synchronized Answer open(GoogleApiClient client, String name, boolean create) {
        Entry e = entries.get(name);
        if (e == null) {
            if (!create)
                return new Answer(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null, null, null);
            e = new Entry();
            entries.put(name, e);
        }
        if (!e.openBy.add(client))
            return new Answer(GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, null, null, null);
        SavedSnapshot current = new SavedSnapshot(client, name, e.version, e.data);
        if (e.conflictId != null) {
            return new Answer(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, current,
                    new SavedSnapshot(client, name, e.version, e.conflictData), e.conflictId);
        }
        return new Answer(GamesStatusCodes.STATUS_OK, current, null, null);
    }

    static synchronized Answer commit(Snapshot snapshot) {
        if (!(snapshot instanceof SavedSnapshot))
            return new Answer(GamesStatusCodes.STATUS_INTERNAL_ERROR, null, null, null);
        SavedSnapshot s = (SavedSnapshot) snapshot;
        discard(s);
        Entry e = entries.get(s.name);
        if (e == null) {
            // Reset since it was opened: store it afresh.
            e = new Entry();
            entries.put(s.name, e);
        } else if (s.version != e.version) {
            if (e.conflictId == null) {
                e.conflictId = "conflict-" + nextConflict++;
                conflictNames.put(e.conflictId, s.name);
            }
            e.conflictData = s.readFully();
            return new Answer(GamesStatusCodes.STATUS_OK, null, null, null);
        }
        e.data = s.readFully();
        e.version++;
        return new Answer(GamesStatusCodes.STATUS_OK, null, null, null);
    }

    static synchronized Answer resolve(String conflictId, Snapshot chosen) {
        String name = conflictNames.remove(conflictId);
        Entry e = name == null ? null : entries.get(name);
        if (e == null)
            return new Answer(GamesStatusCodes.STATUS_INTERNAL_ERROR, null, null, null);
        e.data = chosen.readFully();
        e.version++;
        e.conflictId = null;
        e.conflictData = null;
        return new Answer(GamesStatusCodes.STATUS_OK,
                new SavedSnapshot(((SavedSnapshot) chosen).client, name, e.version, e.data), null, null);
    }

    /** Closes the snapshot without storing it, so its client may open the name again. */
    static synchronized void discard(Snapshot snapshot) {
        SavedSnapshot s = (SavedSnapshot) snapshot;
        Entry e = entries.get(s.name);
        if (e != null)
            e.openBy.remove(s.client);
    }
}
