// Stand-in for Amazon GameCircle's leaderboards client (a games-service stand-in): each call is
// recorded as a log line with tag "gamecircle".
package com.amazon.ags.api.leaderboards;

public interface LeaderboardsClient
{
    void showLeaderboardsOverlay();

    void submitScore(String id, long score);
}
