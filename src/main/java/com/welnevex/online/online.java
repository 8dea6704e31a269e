/*
 * Bridges native game code to one pluggable online-service backend for login, leaderboards,
 * achievements and cloud key-value storage. An initialize method builds an OnlineAgent and passes
 * it to initializeWithAgent, which stores the agent and activity in static fields, initializes the
 * native side and may schedule a login prompt; shutdown clears them again. Most public entry
 * points first check that state and the matching enable flag, then forward to the agent, often
 * through runOnUiThread. They wrap a listener that posts the outcome back to native code with
 * postToRenderer, using the caller's context value. Key maps turn the game's names into the IDs a
 * backend expects, and a per-key cache of the last cloud value lets get report changes and store
 * skip unchanged writes.
 */
package com.welnevex.online;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.welnevex.core.therunactivity;

import java.util.HashMap;
import java.util.Map;

public class online {

    /**
     * Backend contract that each service implementation fills in; the static wrappers call it only
     * after their own checks. socialLogin and cloudLogin may receive a null listener when the
     * native caller gave context 0, so implementations must accept that. onPause and onResume have
     * empty defaults.
     */
    public static abstract class OnlineAgent {
        public abstract String getName();
        public abstract void shutdown();

        /**
         * Called only from the startup prompt runnable posted by initializeWithAgent.
         */
        public abstract void loginAllServices();
        public abstract boolean handleActivityResult(int requestCode, int responseCode, Intent intent);
        public void onPause() {
        }
        public void onResume() {
        }

        public abstract boolean socialIsLoggedIn();
        public abstract boolean socialLogin(final LoginListener lr);
        public abstract void openLeaderboardsUI();
        public abstract void submitScore(final String leaderboardID, final int okLeaderboardID, final long score, final String scoretext, final SubmitScoreCompleteListener lr);
        public abstract void openAchievementsUI();
        public abstract void updateAchievement(final String achievement, final int okachievementID, final int progress, final UpdateAchievementCompleteListener lr);

        public abstract boolean cloudIsLoggedIn();
        public abstract boolean cloudLogin(final LoginListener lr);
        public abstract boolean get(final String key, final int cloudKeyID, final GetCompleteListener completeListener);
        public abstract boolean store(final String key, final int cloudKeyID, final String value, final StoreCompleteListener lr);
    }
    /**
     * With a cap of 3, the fourth and later startups skip the automatic login, because the stored
     * count has reached the cap.
     */
    static final int s_maxNumStartupPrompts = 3;
    static final String s_numStartupPromptsKey = "com.welnevex.num_startup_prompts";
    /**
     * Entry points treat a null s_activity as "not initialized" and return false before touching
     * s_agent.
     */
    static therunactivity s_activity = null;
    static OnlineAgent s_agent = null;
    /**
     * These flags keep their last values after shutdown, but every entry point that reads them
     * tests s_activity first.
     */
    static boolean s_enableCloud = false;
    static boolean s_enableLeaderboards = false;
    static boolean s_enableAchievements = false;
    /**
     * Game key to integer cloud slot, filled by nameCloudKey; getCloudKeyID reports -1 for keys
     * not present here.
     */
    static Map<String, Integer> s_cloudIDMap = new HashMap<String, Integer>();
    /**
     * Holds the last fetched or successfully stored value for each key, compared with equals by
     * dataHasChanged, so it keeps whole strings rather than digests.
     */
    static Map<String, String> s_dataHashes = new HashMap<String, String>();

    // maps for use when service uses integer ids (gamecircle)
    static Map<String, Integer> s_leaderboardIDMap = new HashMap<String, Integer>();
    /**
     * String renames filled by renameLeaderboard and renameAchievement; lookups fall back to the
     * game key itself when no entry exists.
     */
    static Map<String, String> s_leaderboardStringIDMap = new HashMap<String, String>();
    /**
     * An integer ID of 0 means "no mapping", which is why the name methods refuse to store 0.
     */
    static Map<String, Integer> s_achievementsIDMap = new HashMap<String, Integer>();
    static Map<String, String> s_achievementsIDStringMap = new HashMap<String, String>();

    /**
     * A false return aborts initialization; the later native callbacks take the caller's context
     * value back unchanged.
     */
    public static native boolean nativeInitialize(String agentName, boolean enableCloud,
            boolean enableLeaderboards, boolean enableAchievements);
    public static native void nativeShutdown();
    public static native void nativeLoginResult(long ctx, boolean success);
    public static native void nativeOnGetFailure(long ctx, String key);
    public static native void nativeOnGetSuccess(long ctx, String key, String value, boolean changed);
    public static native void nativeOnSubmitScoreFailure(long ctx);
    public static native void nativeOnSubmitScoreSuccess(long ctx);
    public static native void nativeOnStoreFailure(long ctx, String key);
    public static native void nativeOnStoreSuccess(long ctx, String key);
    public static native void nativeOnUpdateAchievementFailure(long ctx);
    public static native void nativeOnUpdateAchievementSuccess(long ctx);

    public static boolean handleActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // Returns false before initialization; otherwise the result is whatever the agent reports
        // for this activity result.
        if (null == s_activity) { return false; } // !!here and following: warn?

        return s_agent.handleActivityResult(requestCode, responseCode, intent);
    }

    public static boolean initializeGoogleServices(therunactivity activity,
            int signinActivityRequestCode, int cloudSelectActivityRequestCode,
            boolean enableCloud, boolean enableLeaderboards,
            boolean enableAchievements)
    {
        // The two request codes go to the agent's constructor; activity results the host routes
        // here reach the agent through handleActivityResult.
        OnlineAgent agent = new googleservices(activity,
                signinActivityRequestCode, cloudSelectActivityRequestCode);


        return initializeWithAgent(activity, agent, enableCloud,
                enableLeaderboards, enableAchievements);
    }

    public static boolean initializeGoogleGameServices(therunactivity activity,
            int signinActivityRequestCode, int cloudSelectActivityRequestCode,
            boolean enableCloud, boolean enableLeaderboards,
            boolean enableAchievements, String savedGameName)
    {
        OnlineAgent agent = new googlegameservices(activity,
                signinActivityRequestCode, cloudSelectActivityRequestCode, savedGameName);

        return initializeWithAgent(activity, agent, enableCloud,
                enableLeaderboards, enableAchievements);
    }

    /* Initialize GameCenter. */
    public static boolean initializeGameCenter(therunactivity activity,
            boolean enableCloud, boolean enableLeaderboards,
            boolean enableAchievements)
    {
        // The enableCloud argument is not used, so cloudIsLoggedIn, cloudLogin, get and store all
        // return false with this agent.
        OnlineAgent agent = new gamecircle(activity);

        return initializeWithAgent(activity, agent, false, // no cloud
                enableLeaderboards, enableAchievements);
    }

    static boolean initializeWithAgent(therunactivity activity, final OnlineAgent agent,
            boolean enableCloud, boolean enableLeaderboards,
            boolean enableAchievements)
    {
        // The static fields are set before nativeInitialize so that, on failure, shutdown can find
        // s_agent and release it.
        _log("initializing: " + agent.getName());
        s_activity = activity;
        s_agent = agent;
        s_enableCloud = enableCloud;
        s_enableLeaderboards = enableLeaderboards;
        s_enableAchievements = enableAchievements;

        if (!nativeInitialize(agent.getName(), enableCloud, enableLeaderboards,
                enableAchievements))
        {
            _error("nativeInitialize failed");
            // shutdown also calls nativeShutdown and the agent's shutdown, and clears s_activity
            // so later calls return false.
            shutdown();
            return false;
        }

        // log in after initialization, but don't prompt on every
        // startup.  instead, keep track of how many times the user is
        // prompted, and stop after a few
        final int startupPrompts = getNumStartupPrompts(0);
        // Example: on a first launch the stored count defaults to 0, so a login is posted and 1 is
        // written; once three prompts have been recorded, reading 3 fails this test and only a log
        // line follows.
        if (startupPrompts < s_maxNumStartupPrompts) {
            // The count is read now but written only when the posted runnable runs after
            // loginAllServices returns, so a prompt whose runnable never runs is not counted.
            s_activity.getHandler().postAtTime(new Runnable() {
                public void run() {
                    s_agent.loginAllServices();

                    // increment prompt count
                    setNumStartupPrompts(startupPrompts + 1);
                }
            }, 2000);
        } else {
            _log("not logged in.  " + startupPrompts + " prompts used.  " +
                    "not prompting again");
        }
        return true;
    }

    public static void nameAchievement(String key, int ID)
    {
        // 0 is rejected because getOKAchievementID returns 0 for unmapped keys; a later call with
        // the same key overwrites the earlier ID.
        if (ID == 0) { _error("nameAchievement: Bad achievement ID: " + ID); return; }
        s_achievementsIDMap.put(key, ID);
    }

    public static void nameCloudKey(String key, int keyID)
    {
        // Any int is accepted, so mapping a key to -1 makes it look unmapped to getCloudKeyID.
        s_cloudIDMap.put(key, keyID);
    }

    public static void nameLeaderboard(String key, int ID)
    {
        if (ID == 0) { _error("nameLeaderboard: Bad leaderboard ID: " + ID); return; }
        s_leaderboardIDMap.put(key, ID);
    }

    static void updateDataCache(String key, String value)
    {
        s_dataHashes.put(key, value);
    }

    public static void onPause()
    {
        if (s_agent != null) { s_agent.onPause(); }
    }

    public static void onResume()
    {
        if (s_agent != null) { s_agent.onResume(); }
    }

    public static void renameAchievement(String key, String newID)
    {
        // The string form is what getMappedAchievementID hands to the agent; without an entry the
        // game key is passed through unchanged.
        s_achievementsIDStringMap.put(key, newID);
    }

    public static void renameLeaderboard(String key, String newID)
    {
        s_leaderboardStringIDMap.put(key, newID);
    }

    public static void shutdown()
    {
        // Native state is torn down before the agent; the ID maps and value cache are left intact,
        // so names registered earlier still apply after reinitializing.
        nativeShutdown();
        if (null != s_agent) { s_agent.shutdown(); s_agent = null; }
        s_activity = null;
    }



    /**
     * Carries the native context so the agent's login callback, on whatever thread the agent uses,
     * can be forwarded to the renderer thread.
     */
    public static class LoginListener
    {
        long mContext;
        public LoginListener(long ctx) { mContext = ctx; }
        public void onLoginResult(boolean ok)
        {
            _log("onLoginResult: success: " + Boolean.toString(ok));
            s_activity.postToRenderer(new Runnable() {
                public void run() {
                    _log("onLoginResult: calling native");
                    nativeLoginResult(mContext, ok);
                }
            });
        }
    }
    /** Finds whether social services (leaderboards) is logged in. */
    public static boolean socialIsLoggedIn()
    {
        if (null == s_activity) {
            _log("socialIsLoggedIn: !! java-side not initialized");
            return false;
        }
        return s_agent.socialIsLoggedIn();
    }

    /**
     * A return of true means only that the login was queued on the UI thread; the result arrives
     * later through LoginListener, or not at all when ctx is 0 and the listener is null.
     */
    public static boolean socialLogin(long ctx)
    {
        if (null == s_activity) {
            _log("socialLogin: !! java-side not initialized");
            return false;
        }

        final LoginListener lr = (0L != ctx) ? new LoginListener(ctx) : null;
        s_activity.runOnUiThread(new Runnable() {
            public void run() { s_agent.socialLogin(lr); }
        });
        return true;
    }

    /**
     * Unlike submitScore, this does not check the login state before opening the UI.
     */
    public static boolean openLeaderboardsUI()
    {
        if (null == s_activity) {
            _error("openLeaderboardsUI: !! java-side not initialized");
            return false;
        }
        if (! s_enableLeaderboards) {
            _error("openLeaderboardsUI: leaderboards marked unavailable");
            return false;
        }
        s_activity.runOnUiThread(new Runnable() {
            public void run() { s_agent.openLeaderboardsUI(); }
        });
        return true;
    }


    /**
     * Returns 0 when the key has no integer ID; submitScore warns about that but still sends the
     * request.
     */
    static int getOKLeaderboardID(String key)
    {
        Integer id = s_leaderboardIDMap.get(key);
        return id != null ? id.intValue() : 0;
    }
    /**
     * Example: after renameLeaderboard("best", "lb_best"), key "best" maps to "lb_best", while an
     * unnamed key "daily" is returned as "daily".
     */
    static String getMappedLeaderboardID(String key)
    {
        String id = s_leaderboardStringIDMap.get(key);
        if (null == id) {
            _log("getMappedLeaderboardID: no map entry for: " + key);
            id = key; // no entry. use same id passed in, does not matter.
        }
        return id;
    }


    public interface SubmitScoreCompleteListener
    {
        public void onSuccess();
        public void onFailure(String msg);
    }

    /**
     * Checks run in order (initialized, leaderboards enabled, logged in), and the login test runs
     * on the calling thread before the hop to the UI thread. True means the submission was queued,
     * not that it succeeded.
     */
    public static boolean submitScore(String key, long score, String scoreString, long ctx)
    {
        if (null == s_activity) {
            _error("submitScore: !! java-side not initialized");
            return false;
        }
        if (! s_enableLeaderboards) {
            _error("submitScore: leaderboards marked unavailable");
            return false;
        }

        // make sure logged in
        if (! s_agent.socialIsLoggedIn())
        {
            _error("submitScore: not logged in");
            return false;
        }

        // format leaderboard id if needed (gameservices)
        final int ok_id = getOKLeaderboardID(key);
        if (ok_id == 0) { _warning("submitScore: !! no integer ID for leaderboard: " + key); }
        final String leaderboardID = getMappedLeaderboardID(key);

        s_activity.runOnUiThread(new Runnable() {
            public void run() {
                _log("submitScore(uithread): '" + key
                        + "' (okid: " + ok_id + "): " + score);

                // With ctx 0, either outcome is logged and dropped; otherwise the matching native
                // callback runs on the renderer thread. The failure message is not passed to
                // native code.
                final SubmitScoreCompleteListener lr = new SubmitScoreCompleteListener() {
                    public void onSuccess() {
                        if (0L == ctx) { _log("submitScore: no native context given"); return; }
                        s_activity.postToRenderer(new Runnable() {
                            public void run() { nativeOnSubmitScoreSuccess(ctx); }
                        });
                    }
                    public void onFailure(String msg) {
                        if (0L == ctx) { _log("submitScore: no native context given"); return; }
                        s_activity.postToRenderer(new Runnable() {
                            public void run() { nativeOnSubmitScoreFailure(ctx); }
                        });
                    }
                };

                s_agent.submitScore(leaderboardID, ok_id, score, scoreString, lr);
            }
        });
        return true;
    }


    public static boolean openAchievementsUI()
    {
        if (null == s_activity) {
            _error("openAchievementsUI: !! java-side not initialized");
            return false;
        }
        if (! s_enableAchievements) {
            _error("openAchievementsUI: achievements marked unavailable");
            return false;
        }

        s_activity.runOnUiThread(new Runnable() {
            public void run() { s_agent.openAchievementsUI(); }
        });
        return true;
    }

    public interface UpdateAchievementCompleteListener
    {
        public void onSuccess();
        public void onFailure(String msg);
    }

    /**
     * Same 0-for-missing rule as getOKLeaderboardID, backed by s_achievementsIDMap.
     */
    static int getOKAchievementID(String key)
    {
        Integer id = s_achievementsIDMap.get(key);
        return id != null ? id.intValue() : 0;
    }
    static String getMappedAchievementID(String key)
    {
        String id = s_achievementsIDStringMap.get(key);
        if (null == id) {
            _log("getMappedAchievementID: no map entry for: " + key);
            id = key; // blank is bad default. use given id
        }
        return id;
    }

    /**
     * progress is passed to the agent unchanged; its meaning and range are left to the backend.
     */
    public static boolean updateAchievement(String key, int progress, long ctx)
    {
        if (null == s_activity) {
            _error("updateAchievement: !! java-side not initialized");
            return false;
        }
        if (! s_enableAchievements) {
            _error("updateAchievement: achievements marked unavailable");
            return false;
        }

        // As in submitScore, the login check happens before queuing, so a logged-out user gets
        // false and no native callback.
        if (! s_agent.socialIsLoggedIn())
        {
            _error("updateAchievement: not logged in");
            return false;
        }

        // format achievement id if needed (game circle)
        final int ok_id = getOKAchievementID(key);
        if (ok_id == 0) { _warning("updateAchievement: !! no integer id for achievement: " + key); }
        final String achievement = getMappedAchievementID(key);

        // Both IDs are resolved before the UI-thread hop, so renames made after this call do not
        // affect the queued update.
        s_activity.runOnUiThread(new Runnable() {
            public void run() {
                _log("updateAchievement(uithread): '" + key
                        + "' (" + ok_id + "): " + progress);

                final UpdateAchievementCompleteListener lr = new UpdateAchievementCompleteListener() {
                    public void onSuccess() {
                        if (0L == ctx) { _log("updateAchievement: no native context given"); return; }
                        s_activity.postToRenderer(new Runnable() {
                            public void run() { nativeOnUpdateAchievementSuccess(ctx); }
                        });
                    }
                    public void onFailure(String msg) {
                        if (0L == ctx) { _log("updateAchievement: no native context given"); return; }
                        s_activity.postToRenderer(new Runnable() {
                            public void run() { nativeOnUpdateAchievementFailure(ctx); }
                        });
                    }
                };

                s_agent.updateAchievement(achievement, ok_id, progress, lr);
            }
        });

        return true;
    }


    /**
     * Returns false both before initialization and when cloud was disabled at init, so callers
     * cannot tell the two apart from the result.
     */
    public static boolean cloudIsLoggedIn()
    {
        if (null == s_activity) {
            _error("cloudIsLoggedIn: !! java-side not initialized");
            return false;
        }
        if (! s_enableCloud) {
            _error("cloudIsLoggedIn: !! cloud services marked unavailable");
            return false;
        }
        return s_agent.cloudIsLoggedIn();
    }
    public static boolean cloudLogin(long ctx)
    {
        if (null == s_activity) {
            _error("cloudLogin: !! java-side not initialized");
            return false;
        }
        if (! s_enableCloud) {
            _error("cloudLogin: !! cloud services marked unavailable");
            return false;
        }

        // A null listener for ctx 0 means the outcome of the cloud login is never reported to
        // native code.
        final LoginListener lr = (0L != ctx) ? new LoginListener(ctx) : null;
        s_activity.runOnUiThread(new Runnable() {
            public void run() { s_agent.cloudLogin(lr); }
        });

        return true;
    }


    /** Determines if the given data has changed since loaded. */
    static boolean dataHasChanged(String k, String v)
    {
        // get original data that was fetched
        String hash = s_dataHashes.get(k);
        // A missing entry counts as changed, so the first fetch or store of a key always goes
        // through; once an entry exists, v must be non-null because equals is called on it.
        if (null == hash) { return true; } // first load
        return (! v.equals(hash));
    }

    public interface GetCompleteListener
    {
        public void onSuccess(String value);
        public void onFailure(String msg);
    }

    /**
     * Returns -1 for unmapped keys; that value is passed to the agent as the slot ID.
     */
    static int getCloudKeyID(String k)
    {
        Integer keyID = s_cloudIDMap.get(k);
        if (null != keyID) { return keyID; }

        return -1;
    }

    /** Attempts to retrieve data from online storage.
     * Returns whether the request was issued. */
    public static boolean get(String key, long ctx)
    {
        // Unlike the social calls, get and store reach the agent on the calling thread and attach
        // listeners without checking ctx, so native callbacks are posted even for context 0.
        if (null == s_activity) {
            _error("get: !! java-side not initialized");
            return false;
        }
        if (! s_enableCloud) {
            _error("get: !! cloud services marked unavailable");
            return false;
        }

        // format cloud key (id needed for google)
        final int keyID = getCloudKeyID(key);
        _log("get: (ctx: " + ctx + ") k: " + key + ", keyID: " + keyID);

        s_agent.get(key, keyID, new GetCompleteListener() {
            public void onFailure(String msg) {
                s_activity.postToRenderer(new Runnable() {
                    public void run() {
                        _log("get: !! failure: " + msg);
                        nativeOnGetFailure(ctx, key);
                    }
                });
            }
            public void onSuccess(String value) {
                s_activity.postToRenderer(new Runnable() {
                    public void run() {
                        // Example: with "x" cached for a key, a fetch of "x" gives changed false
                        // and leaves the cache alone, while a fetch of "y" reports changed true to
                        // native code and then caches "y". Both steps run on the renderer thread.
                        boolean changed = dataHasChanged(key, value);
                        _log("get: success. changed: " + Boolean.toString(changed)
                            + ", v: " + value);
                        nativeOnGetSuccess(ctx, key, value, changed);

                        // set last data fetched if changed
                        if (changed) { updateDataCache(key, value); }
                    }
                });
            }
        });

        return true;
    }

    public interface StoreCompleteListener
    {
        public void onSuccess();
        public void onFailure(String msg);
    }

    /**
     * Example: the first store of "x" for a key finds no cache entry and sends it; after success,
     * a second store of "x" matches the cache and returns false without contacting the agent or
     * calling back into native code.
     */
    public static boolean store(String key, String value, long ctx)
    {
        if (null == s_activity) {
            _error("store: !! java-side not initialized");
            return false;
        }
        if (! s_enableCloud) {
            _error("store: !! cloud services marked unavailable");
            return false;
        }

        // format cloud key
        final int keyID = getCloudKeyID(key);
        _log("store: (ctx: " + ctx + ") k: " + key + ", keyID: " + keyID + ", v: " + value);

        // only bother if data is new
        if (! dataHasChanged(key, value)) { _log("!! data has not changed. not saving"); return false; }

        // On success the cache is updated right away, on the agent's callback thread, before the
        // native notification is posted; on failure the cache keeps its old value, so storing the
        // same value again is retried.
        s_agent.store(key, keyID, value, new StoreCompleteListener() {
            public void onFailure(String msg) {
                _log("store: !! failure: " + msg);
                s_activity.postToRenderer(new Runnable() {
                    public void run() { nativeOnStoreFailure(ctx, key); }
                });
            }
            public void onSuccess() {
                _log("store: success");

                // set last data fetched
                updateDataCache(key, value);

                s_activity.postToRenderer(new Runnable() {
                    public void run() { nativeOnStoreSuccess(ctx, key); }
                });
            }
        });

        return true;
    }

    static void _log(String str) {
    }
    static void _error(String str) {
        // Errors and warnings go to the Android log under one tag, so both kinds can be filtered
        // together.
        Log.e("oyk-online", str);
    }
    static void _warning(String str) {
        Log.w("oyk-online", str);
    }

    /**
     * Reads the activity's private preferences, so s_activity must already be set; a missing entry
     * yields defaultValue.
     */
    static int getNumStartupPrompts(int defaultValue)
    {
        SharedPreferences prefs = s_activity.getPreferences(Context.MODE_PRIVATE);
        return prefs.getInt(s_numStartupPromptsKey, defaultValue);
    }
    static void setNumStartupPrompts(int n)
    {
        // commit writes synchronously on the calling thread, which here is the handler thread
        // running the startup prompt.
        SharedPreferences prefs = s_activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(s_numStartupPromptsKey, n);
        editor.commit();
    }
}
