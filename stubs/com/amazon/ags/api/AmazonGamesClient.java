// Stand-in for Amazon GameCircle's AmazonGamesClient (a games-service stand-in): initialize hands a
// new client to the callback later, on the main looper. Achievement and leaderboard calls are
// recorded as log lines with tag "gamecircle". Whispersync strings live in a static in-memory map.
package com.amazon.ags.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.whispersync.GameDataMap;
import com.amazon.ags.api.whispersync.WhispersyncClient;
import com.amazon.ags.api.whispersync.model.SyncableString;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class AmazonGamesClient
{
    static final String TAG = "gamecircle";

    // Whispersync data: key -> value, for the life of the process.
    static final Map<String, String> sStrings = new HashMap<String, String>();

    private AmazonGamesClient()
    {
    }

    public static void initialize(Activity activity, final AmazonGamesCallback callback,
                                  EnumSet<AmazonGamesFeature> features)
    {
        Log.i(TAG, "initialize " + features);
        // The activity and features are ignored and onServiceReady is always posted, so
        // onServiceNotReady is never called; the real GameCircle client calls onServiceNotReady
        // when the service cannot start.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run()
            {
                callback.onServiceReady(new AmazonGamesClient());
            }
        });
    }

    public static void release()
    {
        Log.i(TAG, "release");
    }

    public static WhispersyncClient getWhispersyncClient()
    {
        return WHISPERSYNC;
    }

    public AchievementsClient getAchievementsClient()
    {
        return ACHIEVEMENTS;
    }

    public LeaderboardsClient getLeaderboardsClient()
    {
        return LEADERBOARDS;
    }

    static final AchievementsClient ACHIEVEMENTS = new AchievementsClient() {
        public void showAchievementsOverlay()
        {
            Log.i(TAG, "showAchievementsOverlay");
        }

        public void updateProgress(String id, float percent)
        {
            Log.i(TAG, "updateProgress " + id + " " + percent);
        }
    };

    static final LeaderboardsClient LEADERBOARDS = new LeaderboardsClient() {
        public void showLeaderboardsOverlay()
        {
            Log.i(TAG, "showLeaderboardsOverlay");
        }

        public void submitScore(String id, long score)
        {
            Log.i(TAG, "submitScore " + id + " " + score);
        }
    };

    static final GameDataMap GAME_DATA = new GameDataMap() {
        public SyncableString getLatestString(final String key)
        {
            return new SyncableString() {
                public boolean isSet()
                {
                    synchronized (sStrings) {
                        return sStrings.containsKey(key);
                    }
                }

                public String getValue()
                {
                    synchronized (sStrings) {
                        return sStrings.get(key);
                    }
                }

                public void set(String value)
                {
                    synchronized (sStrings) {
                        sStrings.put(key, value);
                    }
                }
            };
        }
    };

    static final WhispersyncClient WHISPERSYNC = new WhispersyncClient() {
        public GameDataMap getGameData()
        {
            return GAME_DATA;
        }
    };
}
