// Stand-in for Flurry Analytics' FlurryAgent (an analytics stand-in): keeps whether a session is
// open and logs each call with tag "flurry". Events outside an open session are logged as dropped.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public final class FlurryAgent
{
    static final String TAG = "flurry";

    static boolean sSessionOpen = false;

    private FlurryAgent()
    {
    }

    public static synchronized void setCaptureUncaughtExceptions(boolean capture)
    {
        Log.i(TAG, "setCaptureUncaughtExceptions " + capture);
    }

    public static synchronized void onStartSession(Context context, String apiKey)
    {
        sSessionOpen = true;
        Log.i(TAG, "onStartSession " + apiKey);
    }

    public static synchronized void onEndSession(Context context)
    {
        sSessionOpen = false;
        Log.i(TAG, "onEndSession");
    }

    public static synchronized void logEvent(String name)
    {
        event("logEvent " + name);
    }

    public static synchronized void logEvent(String name, Map<String, String> params)
    {
        // Sorted by key so the line does not depend on the map's order.
        event("logEvent " + name + " " + new TreeMap<String, String>(params));
    }

    static void event(String line)
    {
        if (sSessionOpen) {
            Log.i(TAG, line);
        } else {
            Log.i(TAG, "dropped (no session) " + line);
        }
    }
}
