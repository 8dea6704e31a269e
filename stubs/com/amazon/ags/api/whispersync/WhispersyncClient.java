// Stand-in for Amazon GameCircle's Whispersync client (a cloud-save stand-in): gives the game data
// map, which is kept in memory.
package com.amazon.ags.api.whispersync;

public interface WhispersyncClient
{
    GameDataMap getGameData();
}
