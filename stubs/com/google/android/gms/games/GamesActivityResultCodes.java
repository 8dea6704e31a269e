// Stand-in for Google Play services' GamesActivityResultCodes (a sign-in stand-in): the result
// code a games screen gives when the client must reconnect. Clear of RESULT_OK and RESULT_CANCELED.
package com.google.android.gms.games;

import android.app.Activity;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = Activity.RESULT_FIRST_USER + 10000;

    private GamesActivityResultCodes() {
    }
}
