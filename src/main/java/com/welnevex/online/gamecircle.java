/*
 * Connects the game's online layer to Amazon GameCircle for achievements, leaderboards and
 * Whispersync string storage. The client arrives asynchronously: onResume starts initialization,
 * the callback stores the client once the service is ready, and onPause or shutdown release it and
 * clear the field. Achievement, leaderboard and login-state calls therefore only act between a
 * ready callback and the next pause. Key-value get and store instead reach Whispersync through the
 * static client accessor and check only the activity, which shutdown clears. Login always reports
 * success, while being logged in means holding a client.
 */
package com.welnevex.online;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.whispersync.model.SyncableString;
import com.welnevex.core.therunactivity;

import java.util.EnumSet;

public class gamecircle extends online.OnlineAgent
{
    static void _log(final String msg)
    {
        Log.i("oyk-online-gc", msg);
    }

    static void _error(final String msg)
    {
        Log.e("oyk-online-gc", "!! " + msg);
    }

    public gamecircle(therunactivity activity)
    {
        _log("initialize:");
        this.m_activity = activity;
        // onServiceReady is the only place m_amazonClient is set, so until it fires, the overlay,
        // achievement and score methods log an error and return.
        m_amazonCallback = new AmazonGamesCallback() {
            @Override
            public void onServiceNotReady(AmazonGamesStatus status)
            {
                _log("onServiceNotReady: " + status);
            }
            @Override
            public void onServiceReady(AmazonGamesClient gamesClient)
            {
                _log("onServiceReady: got client");
                m_amazonClient = gamesClient;
            }
        };
        // Only achievements and leaderboards are requested from the service here.
        m_amazonGameFeatures = EnumSet.of(
            AmazonGamesFeature.Achievements,
            AmazonGamesFeature.Leaderboards
        );
    }

    @Override public boolean get(final String k, int index, final online.GetCompleteListener gcl)
    {
        // m_activity becomes null only in shutdown, so get and store refuse every call after
        // shutdown.
        if (this.m_activity == null)
        {
            _log("get: !! java-side not initialized");
            return false;
        }

        _log("get: k: " + k);

        SyncableString s = AmazonGamesClient.getWhispersyncClient().getGameData().getLatestString(k);
        // For a key that was never set, the listener is not called and false is returned, so
        // callers should read false as no value rather than wait for a callback.
        if (s.isSet())
        {
            gcl.onSuccess(s.getValue());
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override public boolean store(final String k, int index, final String v, final online.StoreCompleteListener scl)
    {
        if (this.m_activity == null)
        {
            _log("store: !! java-side not initialized");
            return false;
        }

        _log("store: k: " + k + ", v: " + v);

        // Success reaches the listener right after the local set returns, without waiting for any
        // sync.
        AmazonGamesClient.getWhispersyncClient().getGameData().getLatestString(k).set(v);
        scl.onSuccess();

        return true;
    }

    @Override public boolean handleActivityResult(int request, int resultCode, Intent data)
    {
        return false;
    }

    @Override public void openAchievementsUI()
    {
        if (m_amazonClient == null)
        {
            _error("openAchievementsUI: no amazonClient yet");
            return;
        }

        _log("openAchievementsUI:");
        m_amazonClient.getAchievementsClient().showAchievementsOverlay();
    }

    @Override public void openLeaderboardsUI()
    {
        if (m_amazonClient == null)
        {
            _error("openLeaderboardsUI: no amazonClient yet");
            return;
        }

        _log("openLeaderboardsUI:");
        m_amazonClient.getLeaderboardsClient().showLeaderboardsOverlay();
    }

    @Override public void updateAchievement(final String achievementKey, int index, int percentComplete
                                , final online.UpdateAchievementCompleteListener uacl)
    {
        _log("updateAchievement: id: " + achievementKey + ", progress: " + percentComplete);

        // Without a client, the listener is not notified either way, so the caller gets no
        // callback at all.
        if (m_amazonClient == null)
        {
            _error("updateAchievement: no amazonClient yet");
            return;
        }

        m_amazonClient.getAchievementsClient().updateProgress(achievementKey, percentComplete);
        uacl.onSuccess();
    }

    @Override public void submitScore(final String leaderboardKey, int index, long score, String meta
                            , final online.SubmitScoreCompleteListener sscl)
    {
        _log("submitScore: id: " + leaderboardKey + ", val: " + score);

        // As in updateAchievement, a missing client means the listener never hears back.
        if (m_amazonClient == null)
        {
            _error("no amazonClient yet");
            return;
        }

        m_amazonClient.getLeaderboardsClient().submitScore(leaderboardKey, score);
        sscl.onSuccess();
    }

    @Override public boolean cloudLogin(final online.LoginListener l)
    {
        return this.login(l);
    }

    @Override  public boolean cloudIsLoggedIn()
    {
        return this.isLoggedIn();
    }

    @Override public boolean socialLogin(final online.LoginListener l)
    {
        return this.login(l);
    }

    @Override public boolean socialIsLoggedIn()
    {
        return this.isLoggedIn();
    }

    @Override public void onResume()
    {
        // A non-null client means an earlier resume already finished initializing with no pause
        // since, so initializing again is skipped.
        if (m_amazonClient != null)
        {
            _error("onResume: client not null");
            return;
        }

        _log("onResume: initializing amazon games client");
        AmazonGamesClient.initialize(m_activity, m_amazonCallback, m_amazonGameFeatures);
    }

    @Override public void onPause()
    {
        _log("onPause:");

        if (m_amazonClient == null)
        {
            return;
        }

        _log("onPause: releasing amazon client");
        // The field is cleared after release so that the next onResume sees null and initializes a
        // fresh client.
        AmazonGamesClient.release();
        m_amazonClient = null;
    }

    @Override public void shutdown()
    {
        if (m_amazonClient != null)
        {
            _log("onPause: releasing amazon client");
            AmazonGamesClient.release();
            m_amazonClient = null;
        }

        // Clearing m_activity makes later get and store calls return false.
        m_amazonCallback = null;
        m_amazonGameFeatures = null;
        m_activity = null;
    }

    @Override public void loginAllServices()
    {
        this.login(null);
    }

    @Override public String getName()
    {
        return "GameCircle";
    }

    /**
     * Becomes false on every pause and stays false until onServiceReady fires again after the next
     * resume.
     */
    boolean isLoggedIn()
    {
        return m_amazonClient != null;
    }

    /**
     * No sign-in happens here: a given listener is told success at once and the result is always
     * true. loginAllServices passes null, so it notifies no one.
     */
    boolean login(final online.LoginListener l)
    {
        if (l != null)
        {
            l.onLoginResult(true);
        }
        return true;
    }

    Activity m_activity;
    AmazonGamesClient m_amazonClient;
    AmazonGamesCallback m_amazonCallback;
    EnumSet<AmazonGamesFeature> m_amazonGameFeatures;
}
