// Stand-in for Google Play services' Result (a sign-in stand-in): anything a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
