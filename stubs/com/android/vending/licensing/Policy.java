// Stand-in for the Android Market licensing library's Policy (a licence-server stand-in that always
// refuses): decides whether the app may run.
package com.android.vending.licensing;

public interface Policy
{
    boolean allowAccess();
}
