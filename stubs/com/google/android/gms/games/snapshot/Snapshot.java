// Stand-in for Google Play services' Snapshot (a cloud-save stand-in): an opened saved game,
// holding a copy of its contents.
package com.google.android.gms.games.snapshot;

public interface Snapshot {
    byte[] readFully();

    /** Replaces the contents; true when written. */
    boolean writeBytes(byte[] content);
}
