// Stand-in for Amazon GameCircle's AmazonGamesFeature (a games-service stand-in): the features a
// client is initialized with.
package com.amazon.ags.api;

public enum AmazonGamesFeature
{
    Achievements,
    Leaderboards
}
