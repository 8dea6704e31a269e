/*
 * Drives online on each of its three agents, picked by an index into AGENTS, through Host starts
 * whose manifest names that agent. Calls run on the renderer thread through engine(). Results come
 * back as engine log lines that engineSays awaits, and activity results are fed by calling the
 * activity's protected onActivityResult. The Google and Amazon client classes are steered through
 * static fields and reset methods such as sSignInRequired, sAvailability and the servers' reset.
 * end() clears online's static maps, those settings and the refuse property before destroying the
 * host, so each test closes every Host with end.
 */
package com.welnevex.online;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.amazon.ags.api.AmazonGamesClient;
import com.google.android.gms.appstate.AppStateManager;
import com.google.android.gms.appstate.AppStateServer;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotServer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.welnevex.core.Host;
import com.welnevex.core.therunactivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** O1..O9: online on its agents googleservices (0), googlegameservices (1) and gamecircle (2). */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest
{
    // online hands the leaderboards/achievements ui codes to the agents as sign-in/saved-game codes
    static final int SIGNIN = therunactivity.SIGNIN_REQUEST_CODE, PICK = therunactivity.CLOUD_SELECT_REQUEST_CODE;
    /**
     * Indexes 0, 1 and 2 are the agent numbers start takes; loops that stop below 2 cover only the
     * two Google agents.
     */
    static final String[] AGENTS = { "googleservices", "googlegameservices", "gamecircle" };

    /** Runs the call on the renderer thread as the engine does; the main looper waits meanwhile. */
    static <T> T engine(Host h, Callable<T> call) throws Exception
    {
        // The FutureTask carries the result back and wraps a thrown exception in
        // ExecutionException; get waits at most 10 seconds, then throws TimeoutException rather
        // than hanging.
        FutureTask<T> f = new FutureTask<T>(call);
        h.activity.postToRenderer(f);
        return f.get(10, TimeUnit.SECONDS);
    }

    /** The activity's preferences, where online counts its startup logins. */
    static SharedPreferences prefs()
    {
        return RuntimeEnvironment.getApplication().getSharedPreferences("therunactivity", Context.MODE_PRIVATE);
    }

    /** Starts a build whose manifest names this agent, with so many startup logins used; the start initializes online. */
    static Host start(int agent, int prompts)
    {
        // commit, unlike apply, writes at once, so the count is in place before the Host starts.
        prefs().edit().putInt(online.s_numStartupPromptsKey, prompts).commit();
        return new Host("com.welnevex.online", AGENTS[agent]);
    }

    /** Starts with the startup logins used up, so online posts none (an agent may still log in as it starts). */
    static Host start(int agent) { return start(agent, 3); }

    /**
     * Shuts down on the renderer thread, like the engine's other calls.
     */
    static void shutdown(Host h) throws Exception { engine(h, () -> { online.shutdown(); return null; }); }

    /**
     * Advances the paused main looper three seconds so that delayed posts, such as a startup
     * login, run.
     */
    static void later() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); }

    /**
     * The dot is escaped for the regex; returns the whole matching engine line, which some tests
     * compare in full.
     */
    static String engineSays(String start) { return Host.waitFor("engine", "online\\.native" + start); }

    static void result(Host h, int request, int code, Intent data) throws Exception
    {
        // onActivityResult is protected, so reflection delivers a result the way the system would.
        java.lang.reflect.Method m = therunactivity.class.getDeclaredMethod("onActivityResult",
            int.class, int.class, Intent.class);
        m.setAccessible(true);
        m.invoke(h.activity, request, code, data);
    }

    static void end(Host h)
    {
        try
        {
            // Resets every static the tests change, so the next start sees empty maps, no forced
            // sign-in, available Play services and nothing refused.
            online.shutdown();
            online.s_dataHashes.clear();
            online.s_cloudIDMap.clear();
            online.s_leaderboardIDMap.clear();
            online.s_leaderboardStringIDMap.clear();
            online.s_achievementsIDMap.clear();
            online.s_achievementsIDStringMap.clear();
            AppStateServer.reset();
            SnapshotServer.reset();
            GoogleApiClient.sSignInRequired = false;
            GooglePlayServicesUtil.sAvailability = ConnectionResult.SUCCESS;
            System.clearProperty("engine.refuse");
        }
        finally { h.destroy(); }
    }

    /** O1: init on each agent, startup login while under 3 prompts, refused init. */
    @Test
    public void initializeTellsTheEngineAndLogsInAtStartupAtMostThreeTimes() throws Exception
    {
        SharedPreferences prefs = prefs();
        // Two prompts used: the startup login raises the count to 3.
        Host h = start(0, 2);
        try
        {
            engineSays("Initialize GoogleGameServices true true true");
            // Lets the delayed startup login run before the count is read.
            later();
            assertEquals(3, prefs.getInt(online.s_numStartupPromptsKey, 0));
        }
        finally { end(h); }
        h = start(2);
        try
        {
            engineSays("Initialize GameCircle false true true");
            later();
            // Already at 3, no startup login is posted, so the count stays 3.
            assertEquals(3, prefs.getInt(online.s_numStartupPromptsKey, 0));
        }
        finally { end(h); }

        // With nativeInitialize refused, the start shuts online down once, and the social calls
        // then return false.
        System.setProperty("engine.refuse", "online.nativeInitialize");
        h = start(1);
        try
        {
            assertEquals(1, Collections.frequency(Host.logs("engine"), "online.nativeShutdown"));
            // || makes the assert hold only if both calls return false.
            assertFalse(engine(h, () -> online.socialLogin(11) || online.socialIsLoggedIn()));
        }
        finally { end(h); }
    }

    /** O2: socialLogin answers the engine on each agent; ctx 0 gets no answer. */
    @Test
    public void socialLoginAnswersTheEngine() throws Exception
    {
        for (int a = 0; a < 3; a++)
        {
            Host h = start(a);
            try
            {
                // ctx 20, 21 or 22, one per agent, keeps each pass's awaited engine lines apart.
                final long ctx = 20 + a;
                assertTrue(engine(h, () -> online.socialLogin(ctx)));
                engineSays("LoginResult " + ctx + " true");
                assertTrue(engine(h, online::socialIsLoggedIn));
                // ctx 0 is accepted yet never answered, as the last assert checks; ctx+5 gets its
                // LoginResult.
                assertTrue(engine(h, () -> online.socialLogin(0) && online.socialLogin(ctx + 5)));
                engineSays("LoginResult " + (ctx + 5) + " true");
                assertFalse(Host.logs("engine").contains("online.nativeLoginResult 0 true"));
            }
            finally { end(h); }
        }
    }

    /** O2: without Play services both logins fail at once. */
    @Test
    public void loginFailsWithoutPlayServices() throws Exception
    {
        for (int a = 0; a < 2; a++)
        {
            // Set before each start because end() restores SUCCESS.
            GooglePlayServicesUtil.sAvailability = ConnectionResult.SERVICE_MISSING;
            Host h = start(a);
            try
            {
                // Called from the test thread; the results are read only from the engine log.
                online.socialLogin(100 + a);
                online.cloudLogin(102 + a);
                engineSays("LoginResult " + (100 + a) + " false");
                engineSays("LoginResult " + (102 + a) + " false");
            }
            finally { end(h); }
        }
    }

    /** Opens the UI and submits or updates under a renamed and a plain id, in the first session. */
    static void scoresOrAchievements(boolean scores) throws Exception
    {
        for (int a = 0; a < 3; a++)
        {
            Host h = start(a);
            try
            {
                // best gets a number and a string id; plain is never named, so it is sent under
                // its own name, as the logs show.
                online.nameLeaderboard("best", 7);
                online.renameLeaderboard("best", "CgkIbest");
                online.nameAchievement("best", 8);
                online.renameAchievement("best", "CgkIbest");
                // n is 30..32 for scores and 40..42 for achievements, one per agent; e.g. agent 1
                // with scores gives n 31 and a best score of 931.
                final int n = a + (scores ? 30 : 40);
                // The first send passes ctx 0 and the second ctx n, so only one success line is
                // awaited, and the final check shows ctx 0 got none.
                Callable<Boolean> send = scores
                    ? () -> online.submitScore("best", 900 + n, "", 0) && online.submitScore("plain", n, "", n)
                    : () -> online.updateAchievement("best", 100, 0) && online.updateAchievement("plain", n, n);
                // && stops at the first false, so a refused UI call also fails the assert.
                assertTrue(engine(h, () -> (scores ? online.openLeaderboardsUI() : online.openAchievementsUI()) && send.call()));
                engineSays((scores ? "OnSubmitScoreSuccess " : "OnUpdateAchievementSuccess ") + n);
                // The Google agents start the Play games screen for result; gamecircle shows
                // overlays and logs to its own channel.
                if (a < 2)
                {
                    assertEquals("com.google.android.gms.games.SHOW_" + (scores ? "LEADERBOARDS" : "ACHIEVEMENTS"),
                        shadowOf(h.activity).getNextStartedActivityForResult().intent.getAction());
                    // An update to 100 is logged as unlock, any other value as setSteps.
                    assertTrue(Host.logs("games").containsAll(scores
                        ? Arrays.asList("submitScore CgkIbest " + (900 + n), "submitScore plain " + n)
                        : Arrays.asList("unlock CgkIbest", "setSteps plain " + n)));
                }
                else
                {
                    // GameCircle logs progress as a float, hence 100.0 and n.0.
                    assertTrue(Host.logs("gamecircle").containsAll(scores
                        ? Arrays.asList("showLeaderboardsOverlay", "submitScore CgkIbest " + (900 + n), "submitScore plain " + n)
                        : Arrays.asList("showAchievementsOverlay", "updateProgress CgkIbest 100.0", "updateProgress plain " + n + ".0")));
                }
                assertFalse(Host.logs("engine").toString().contains("Success 0"));
            }
            finally { end(h); }
        }
    }

    /** O3 (and O9 overlays): leaderboards UI, submitScore. */
    @Test
    public void leaderboardsAndScores() throws Exception { scoresOrAchievements(true); }

    /** O4 (and O9 overlays): achievements UI, updateAchievement. */
    @Test
    public void achievementsAndUpdates() throws Exception { scoresOrAchievements(false); }

    /** O5 (and O9 whispersync): cloud login, store then get, changed flag; GameCenter has no cloud. */
    @Test
    public void cloudStoresAndGetsOnEachAgent() throws Exception
    {
        // Only the two Google agents store to the cloud; gamecircle's refusal is checked after the
        // loop.
        for (int a = 0; a < 2; a++)
        {
            Host h = start(a);
            try
            {
                online.nameCloudKey("o5", 4);
                // n is 50 or 55, and n+1..n+4 give the later calls distinct contexts.
                final int n = 50 + 5 * a;
                final String v = "v" + a;
                assertTrue(engine(h, () -> online.cloudLogin(n)));
                engineSays("LoginResult " + n + " true");
                // A login with ctx 0 is also accepted, and the agent then reports itself logged
                // in.
                assertTrue(engine(h, () -> online.cloudLogin(0) && online.cloudIsLoggedIn()));
                if (a == 1) // the snapshot does not exist before a first get creates it, empty
                {
                    engine(h, () -> online.get("o5", n + 1));
                    engineSays("OnGetFailure " + (n + 1) + " o5");
                }
                assertTrue(engine(h, () -> online.store("o5", v, n + 2)));
                engineSays("OnStoreSuccess " + (n + 2) + " o5");
                // Storing the same value a second time returns false.
                assertFalse(engine(h, () -> online.store("o5", v, n + 3)));
                engine(h, () -> online.get("o5", n + 4));
                // The last field is the changed flag: false when the value read is the one this
                // client stored.
                assertEquals("online.nativeOnGetSuccess " + (n + 4) + " o5 " + v + " false", engineSays("OnGetSuccess " + (n + 4)));
            }
            finally { end(h); }
        }
        Host h = start(2);
        try
        {
            // Through online, gamecircle refuses every cloud call.
            assertFalse(engine(h, () -> online.cloudLogin(60) || online.cloudIsLoggedIn()
                || online.store("o5", "v", 60) || online.get("o5", 60)));

            // gamecircle's whispersync, which GameCenter leaves off, on the start's agent itself
            StringBuilder heard = new StringBuilder();
            online.GetCompleteListener got = new online.GetCompleteListener() {
                public void onSuccess(String value) { heard.append("got " + value + ","); }
                public void onFailure(String msg) { heard.append("failed,"); }
            };
            // Seeds the value the first get below reads.
            AmazonGamesClient.getWhispersyncClient().getGameData().getLatestString("o5w").set("w0");
            // Calls the agent itself, past online's refusal, with a key, a number and a listener.
            assertTrue(online.s_agent.get("o5w", 0, got) && online.s_agent.store("o5w", 0, "w1", new online.StoreCompleteListener() {
                public void onSuccess() { heard.append("stored,"); }
                public void onFailure(String msg) { heard.append("failed,"); }
            }) && online.s_agent.get("o5w", 0, got));
            // An unset key makes get return false without calling the listener, as the heard
            // string shows.
            assertFalse(online.s_agent.get("unset", 0, got));
            assertEquals("got w0,stored,got w1,", heard.toString());
        }
        finally { end(h); }
    }

    /** O6 (and O9 client release): sign-in and saved-game results, pause/resume, shutdown. */
    @Test
    public void activityResultsPauseResumeAndShutdown() throws Exception
    {
        for (int a = 0; a < 2; a++)
        {
            // Set before each start because end() clears it.
            GoogleApiClient.sSignInRequired = true; // the player has not signed in: the sign-in screen comes
            Host h = start(a);
            try
            {
                // Not connected yet, so the first activity started is the sign-in screen.
                online.openAchievementsUI(); // not connected yet: no screen opens
                online.openLeaderboardsUI();
                online.socialLogin(70 + a);
                online.cloudLogin(72 + a);
                Host.idle();
                assertEquals("com.google.android.gms.SIGN_IN", shadowOf(h.activity).getNextStartedActivityForResult().intent.getAction());
                // Cancelling sign-in fails both pending logins.
                result(h, SIGNIN, Activity.RESULT_CANCELED, null);
                engineSays("LoginResult " + (70 + a) + " false");
                engineSays("LoginResult " + (72 + a) + " false");
                if (a == 1) // googlegameservices' saved game pick
                {
                    // A pick result without snapshot metadata fails the cloud login; the next one,
                    // with metadata, succeeds.
                    online.cloudLogin(76);
                    result(h, PICK, Activity.RESULT_OK, new Intent());
                    engineSays("LoginResult 76 false");
                    online.cloudLogin(77);
                    result(h, PICK, Activity.RESULT_OK,
                        new Intent().putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, new SnapshotMetadata("picked")));
                    engineSays("LoginResult 77 true");
                }
                online.socialLogin(74 + a);
                Host.idle();
                // Cleared before the OK result so that sign-in is no longer required.
                GoogleApiClient.sSignInRequired = false;
                result(h, SIGNIN, Activity.RESULT_OK, null);
                engineSays("LoginResult " + (74 + a) + " true");
                if (a == 1) // the picked saved game is the one stored
                {
                    // The picked saved game starts empty; the store then writes it, which opening
                    // picked directly confirms.
                    engine(h, () -> online.get("o6", 78));
                    engineSays("OnGetFailure 78 o6");
                    engine(h, () -> online.store("o6", "p", 79));
                    engineSays("OnStoreSuccess 79 o6");
                    AtomicReference<String> picked = new AtomicReference<String>();
                    Games.Snapshots.open(null, "picked", false)
                        .setResultCallback(r -> picked.set(new String(r.getSnapshot().readFully())));
                    Host.idle();
                    assertEquals("p", picked.get());
                }
            }
            finally { end(h); }
        }

        Host h = start(2);
        try
        {
            Host.idle();
            // Pausing releases the gamecircle client; while paused it reports logged out and
            // refuses scores.
            h.controller.pause();
            assertEquals("release", Host.logs("gamecircle").get(Host.logs("gamecircle").size() - 1));
            assertFalse(engine(h, () -> online.socialIsLoggedIn() || online.submitScore("plain", 1, "", 80)));
            h.controller.resume();
            Host.idle();
            assertTrue(engine(h, online::socialIsLoggedIn));
            shutdown(h);
            // Shutdown releases the client a second time.
            assertEquals(2, Collections.frequency(Host.logs("gamecircle"), "release"));
            // After shutdown all these return false, activity results included.
            assertFalse(engine(h, () -> online.socialIsLoggedIn() || online.openLeaderboardsUI()
                || online.handleActivityResult(SIGNIN, 0, null)));
        }
        finally { end(h); }
    }

    /** O7: googleservices app state conflict with another client. */
    @Test
    public void appStateConflictKeepsTheServerCopy() throws Exception
    {
        Host h = start(0);
        try
        {
            online.nameCloudKey("o7", 7);
            Host.idle();
            // Stored first; another client then writes theirs to slot 7, the number given to o7.
            engine(h, () -> online.store("o7", "mine", 81));
            engineSays("OnStoreSuccess 81 o7");
            AppStateManager.updateImmediate(new GoogleApiClient.Builder(h.activity).build(), 7, "theirs".getBytes());
            Host.idle();
            engine(h, () -> online.store("o7", "mine2", 82));
            // The conflict fails this store; the get returns the server copy with the changed flag
            // true, and storing again succeeds.
            engineSays("OnStoreFailure 82 o7");
            engine(h, () -> online.get("o7", 83));
            assertEquals("online.nativeOnGetSuccess 83 o7 theirs true", engineSays("OnGetSuccess 83"));
            engine(h, () -> online.store("o7", "mine2", 84));
            engineSays("OnStoreSuccess 84 o7");
        }
        finally { end(h); }
    }

    /** Another device opens the saved game, this one stores v, then that one commits over it: a conflict. */
    static void conflict(Host h, String v, int ctx) throws Exception
    {
        // The other device's snapshot is opened before this store and committed after it, so its
        // commit meets a saved game changed since it was opened.
        AtomicReference<Snapshot> theirs = new AtomicReference<Snapshot>();
        Games.Snapshots.open(new GoogleApiClient.Builder(h.activity).build(), "main", false)
            .setResultCallback(r -> theirs.set(r.getSnapshot()));
        Host.idle();
        engine(h, () -> online.store("o8", v, ctx));
        engineSays("OnStoreSuccess " + ctx + " o8");
        theirs.get().writeBytes("b".getBytes());
        Games.Snapshots.commitAndClose(null, theirs.get(), SnapshotMetadataChange.EMPTY_CHANGE);
        Host.idle();
    }

    /** O8: googlegameservices snapshot conflicts with another device, resolved by a get and by a store; each open is closed again. */
    @Test
    public void snapshotConflictKeepsTheFirstCommit() throws Exception
    {
        Host h = start(1);
        try
        {
            Host.idle();
            // Fails because the snapshot does not exist before a first get creates it.
            engine(h, () -> online.get("o8", 91));
            engineSays("OnGetFailure 91 o8");
            conflict(h, "a", 92);
            engine(h, () -> online.get("o8", 93));
            // Resolved on read in favour of a, the first commit, with changed false; the next get
            // still sees a.
            assertEquals("online.nativeOnGetSuccess 93 o8 a false", engineSays("OnGetSuccess 93"));
            engine(h, () -> online.get("o8", 94));
            engineSays("OnGetSuccess 94 o8 a");
            // A second conflict, this time met by a store instead of a get.
            conflict(h, "c", 95);
            engine(h, () -> online.store("o8", "d", 96));
            engineSays("OnStoreFailure 96 o8"); // resolved, and the store is to be retried
            engine(h, () -> online.store("o8", "d", 97));
            engineSays("OnStoreSuccess 97 o8");
        }
        finally { end(h); }
    }
}
