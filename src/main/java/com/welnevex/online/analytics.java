/*
 * Static hub that fans app lifecycle calls and named events out to the analytics providers held in
 * s_providers. initialize stores the activity and runs native setup, and initializeFlurry must
 * come after it, because the provider keeps whichever activity is stored when it is created. The
 * lifecycle methods and doEvent act only while an activity is stored and skip empty slots. doEvent
 * parses its JSON parameters and passes both the object and a flattened string map to each
 * provider. shutdown runs native shutdown, shuts down and clears each provider, and forgets the
 * activity.
 */
package com.welnevex.online;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class analytics 
{
    public static boolean initialize(Activity activity)
    {
        _log("initialize:");
        s_activity = activity;
        
        // The return value comes entirely from the native side.
        return nativeInitialize();
    }
    
    public static void shutdown()
    {
        nativeShutdown();
        for (int i = 0; i < NUM_PROVIDERS; i++) 
        {
            if (s_providers[i] != null) 
            {
                s_providers[i].shutdown();
                s_providers[i] = null;
            }
        }
        // With the activity cleared, lifecycle calls log "not initialized" and doEvent returns
        // false until initialize runs again.
        s_activity = null;
    }
    
    public static void onResume()
    {
        // A null activity is the test for "not initialized" in every lifecycle method.
        if (s_activity == null) 
        {
            _error("onResume: not initialized");
        } 
        else
        {
            for (int i = 0; i < NUM_PROVIDERS; i++) 
            {
                if (s_providers[i] != null) {
                    s_providers[i].onResume();
                }
            }
        }
    }

    public static void onPause()
    {
        if (s_activity == null) 
        {
            _error("onPause: not initialized");
        } 
        else
        {
            for (int i = 0; i < NUM_PROVIDERS; i++) 
            {
                if (s_providers[i] != null) {
                    s_providers[i].onPause();
                }
            }
        }
    }

    public static void onStart()
    {
        if (s_activity == null) 
        {
            _error("onStart: not initialized");
        } 
        else
        {
            for (int i = 0; i < NUM_PROVIDERS; i++) 
            {
                if (s_providers[i] != null) {
                    s_providers[i].onStart();
                }
            }
        }
    }
    
    public static void onStop()
    {
        if (s_activity == null) 
        {
            _error("onStop: not initialized");
        } 
        else
        {
            for (int i = 0; i < NUM_PROVIDERS; i++) 
            {
                if (s_providers[i] != null) {
                    s_providers[i].onStop();
                }
            }
        }
    }

    public static boolean initializeFlurry(String key)
    {
        // Crash reporting defaults to on; if this runs before initialize the provider keeps a null
        // activity, and its onStart then only logs an error.
        s_providers[FLURRY] = new FlurryProvider(s_activity, key, true);
        return true;
    }
    
    public static boolean initializeFlurry(String key, boolean enablecrash)
    {
        s_providers[FLURRY] = new FlurryProvider(s_activity, key, enablecrash);
        return true;
    }

    /**
     * Returns false only when not initialized. Bad or null JSON still sends the event, with a null
     * object and an empty map.
     */
    public static boolean doEvent(String name, String paramsjson)
    {
        boolean ret = true;

        if (s_activity == null) 
        {
            ret = false;
        } 
        else
        {
            _log("doEvent: name: " + name);
            _log("doEvent: params: " + paramsjson);
        
            JSONObject json = null; 
            if (null != paramsjson) {
                try {
                    json = new JSONObject(paramsjson);
                } catch (JSONException ex) {
                    _error("failed to convert json params: " + paramsjson);
                    _error("because: " + ex);
                }
            }
            
            Map<String, String> map = new HashMap<String, String>();

            if (null != json) 
            {
                // Example: {"level":3,"ok":true} flattens to level="3" and ok="true"; nested
                // objects become their JSON text.
                Iterator<String> iter = json.keys();
                while (iter.hasNext()) 
                {
                    String key = iter.next();
                    try 
                    {
                        map.put(key, json.get(key).toString());
                    } 
                    catch (JSONException ex) 
                    {
                        _error("event: failed to decode value for key '" + key + "'");
                    }
                }
            }
            
            // Only the first NUM_PROVIDERS slots are visited.
            for (int i = 0; i < NUM_PROVIDERS; i++) 
            {
                if (s_providers[i] != null) {
                    s_providers[i].event(name, json, map);
                }
            }
        }
        
        return ret;
    }
    
    static void _error(String msg) { Log.e("oyk-analytics", "!! " + msg); }
    static void _log(String msg)   { Log.i("oyk-analytics", msg); }
    
    /**
     * Lifecycle hooks do nothing unless overridden; each provider must handle events and shutdown.
     */
    static abstract class Provider 
    {
        public void onStart() { }
        public void onStop() { }
        public void onResume() { }
        public void onPause() { }
        public abstract void event(String name, JSONObject params, Map<String, String> flattedParams);
        public abstract void shutdown();
    };

    static class FlurryProvider extends Provider
    {
        Activity mActivity = null;
        String mApiKey = null;
        /**
         * Tracks whether a session is open, so onStart and onStop can't start or end it twice.
         */
        boolean mStarted = false;
        boolean mEnableCrashReport = true;
        
        public FlurryProvider(Activity activity, String key, boolean crashReport)
        {
            mActivity = activity;
            mApiKey = key;
            mEnableCrashReport = crashReport;
        }

        public void onStart()
        {
            if (null == mActivity) 
            {
                _error("FlurryProvider: onStart called with null data");
            } 
            else if (mStarted)
            {
                _error("FlurryProvider: already started");
            }
            else 
            {
                // Crash capture is configured just before each session starts.
                FlurryAgent.setCaptureUncaughtExceptions(mEnableCrashReport);
                FlurryAgent.onStartSession(mActivity, mApiKey);
                mStarted = true;
            }
        }
        
        public void onStop()
        {
            if (null == mActivity) 
            {
                _error("FlurryProvider: onStop called with null data");
            } 
            else if (!mStarted)
            {
                _error("FlurryProvider: not started yet");
            }
            else 
            {
                FlurryAgent.onEndSession(mActivity);
                mStarted = false;
            }
        }
        
        /**
         * Events that arrive before onStart are logged and dropped. doEvent never passes a null
         * map, so its events go through the overload that takes the map.
         */
        public void event(String name, JSONObject params, Map<String, String> map) 
        {
            if (!mStarted) 
            {
                _error("FlurryProvider: event: not started");
            } 
            else 
            {
                if (null == map) {
                    FlurryAgent.logEvent(name);
                } else {
                    FlurryAgent.logEvent(name, map);
                }
            }
        }
        
        /**
         * Ends an open session first, then drops the activity, so a later onStart only logs an
         * error.
         */
        public void shutdown()
        {
            if (mStarted) {
                onStop();
            }
            mApiKey = null;
            mActivity = null;
        }
    };

    /**
     * Implemented in native code loaded elsewhere; initialize and shutdown call them.
     */
    public static native boolean nativeInitialize();
    public static native void nativeShutdown();

    static final int FLURRY      = 0;
    /**
     * The array has four slots, but the loops only reach slot 0.
     */
    static final int NUM_PROVIDERS = 1;

    static Activity s_activity = null;
    static Provider[] s_providers = { null, null, null, null };
}
