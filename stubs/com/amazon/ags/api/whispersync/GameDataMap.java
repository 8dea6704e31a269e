// Stand-in for Amazon GameCircle's Whispersync game data (a cloud-save stand-in): named strings
// kept in memory.
package com.amazon.ags.api.whispersync;

import com.amazon.ags.api.whispersync.model.SyncableString;

public interface GameDataMap
{
    SyncableString getLatestString(String key);
}
