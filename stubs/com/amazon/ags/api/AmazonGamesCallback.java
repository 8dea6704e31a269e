// Stand-in for Amazon GameCircle's AmazonGamesCallback (a games-service stand-in): told when the
// client asked for by AmazonGamesClient.initialize is ready.
package com.amazon.ags.api;

public interface AmazonGamesCallback
{
    void onServiceNotReady(AmazonGamesStatus status);

    void onServiceReady(AmazonGamesClient client);
}
