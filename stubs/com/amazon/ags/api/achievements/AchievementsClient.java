// Stand-in for Amazon GameCircle's achievements client (a games-service stand-in): each call is
// recorded as a log line with tag "gamecircle".
package com.amazon.ags.api.achievements;

public interface AchievementsClient
{
    void showAchievementsOverlay();

    void updateProgress(String id, float percent);
}
