// Stand-in for Google Play services' GooglePlayServicesUtil (a sign-in stand-in): services are
// available here unless a test says otherwise.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    /** Test control: what isGooglePlayServicesAvailable answers, e.g. SERVICE_MISSING. */
    public static int sAvailability = ConnectionResult.SUCCESS;

    public static int isGooglePlayServicesAvailable(Context context) {
        return sAvailability;
    }

    /** A plain dialog naming the error; null for SUCCESS, which needs none. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (errorCode == ConnectionResult.SUCCESS)
            return null;
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services error " + errorCode)
                .create();
    }
}
