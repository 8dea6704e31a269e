// Stand-in for Google Play services' Snapshots (a cloud-save stand-in): the saved-games calls
// (Games.Snapshots), their results, and the Intent extra that carries a chosen SnapshotMetadata.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Snapshots {
    String EXTRA_SNAPSHOT_METADATA = "com.google.android.gms.games.SNAPSHOT_METADATA";

    interface OpenSnapshotResult extends Result {
        Snapshot getSnapshot();
        /** With STATUS_SNAPSHOT_CONFLICT: the commit that lost the race; else null. */
        Snapshot getConflictingSnapshot();
        String getConflictId();
    }

    interface CommitSnapshotResult extends Result {
    }

    PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound);

    PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange metadataChange);

    void discardAndClose(GoogleApiClient client, Snapshot snapshot);

    PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot);
}
