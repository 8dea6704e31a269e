// Stand-in for Amazon GameCircle's AmazonGamesStatus (a games-service stand-in): why a service is
// not ready. This stand-in always becomes ready, so no status is ever reported.
package com.amazon.ags.api;

public enum AmazonGamesStatus
{
    NOT_READY
}
