// Stand-in for Google Play services' ConnectionResult (a sign-in stand-in): the availability codes
// and a connection outcome. Only SIGN_IN_REQUIRED has a resolution: the sign-in screen, started
// for a result.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public ConnectionResult(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean hasResolution() {
        return statusCode == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!hasResolution())
            throw new IntentSender.SendIntentException("no resolution for status " + statusCode);
        activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
    }

    @Override
    public String toString() {
        return "ConnectionResult{statusCode=" + statusCode + ", resolution=" + (hasResolution() ? "sign-in" : "null") + "}";
    }
}
