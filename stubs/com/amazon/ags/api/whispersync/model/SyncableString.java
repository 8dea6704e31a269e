// Stand-in for Amazon GameCircle's Whispersync SyncableString (a cloud-save stand-in): one named
// string in the in-memory game data.
package com.amazon.ags.api.whispersync.model;

public interface SyncableString
{
    boolean isSet();

    String getValue();

    void set(String value);
}
