// Stand-in for Google Play services' SnapshotMetadataChange (a cloud-save stand-in): only the
// "change nothing" value that commits pass.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    public static final SnapshotMetadataChange EMPTY_CHANGE = new SnapshotMetadataChange();

    private SnapshotMetadataChange() {
    }
}
