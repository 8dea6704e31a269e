/*
 * Static online-score facade whose calls check that initialize has stored an activity, then only
 * log and return status. initialize keeps the activity, game identifiers and toast flags in static
 * fields, and shutdown clears them. Calls made before initialize or after shutdown log an error
 * and return false, except doInitialize and doIsLoggedIn, which log but return a fixed value.
 */
package com.welnevex.core;

public class onlinescore {

  /**
   * Always returns true; a missing activity is only logged.
   */
  public static boolean doInitialize()  {
    if (s_activity == null) {
      log.error("!! doInitialize() called before initialize()\n");
    }
    return true;
  }

  public static boolean doIsLoggedIn()  {
    // Never changes from false, so this always reports logged out.
    boolean rval = false;
    if (s_activity == null) {
      log.info("!! doIsLoggedIn() called before initialize()\n");
    }
    return rval;
  }

  public static boolean doLogin() {
    boolean rval = true;
    if (s_activity == null) {
      log.error("!! doLogin() called before initialize()\n");
      rval = false;
    } else {
      log.info("onlinescore::doLogin(): logging in ...\n");
    }
    return rval;
  }

  public static boolean doOpenAchievements() {
    log.info("onlinescore::doOpenAchievements()");
    boolean rval = true;
    if (s_activity == null) {
      log.error("!! doOpenAchievements() called before initialize()\n");
      rval = false;
    } else {
      // Posts to the activity's handler, so the task runs later on that handler's thread; the task
      // only logs, and true is returned before it runs.
      s_activity.getHandler().post(new Runnable() {
        public void run() {
          log.info("onlinescore::doOpenAchievements(): (thread) opening");
          log.info("onlinescore::doOpenAchievements(): (thread) back");
        }
      });
      log.info("onlinescore::doOpenAchievements(): back");
    }
    return rval;
  }

  public static boolean doOpenLeaderboards() {
    log.info("onlinescore::doOpenLeaderboards()");
    boolean rval = true;
    if (s_activity == null) {
      log.error("!! doOpenLeaderboards() called before initialize()\n");
      rval = false;
    } else {
      s_activity.getHandler().post(new Runnable() { public void run() {
        log.info("onlinescore::doOpenLeaderboards(): (thread) opening");
        log.info("onlinescore::doOpenLeaderboards(): (thread) back");
      }
      });
      log.info("onlinescore::doOpenLeaderboards(): back");
    }
    return rval;
  }

  /**
   * Returns false only when initialize has not run; otherwise the score is logged and true
   * returned.
   */
  public static boolean doPostScore(String leaderboardID, long value, String textValue) {
    boolean rval = true;
    if (s_activity == null) {
      log.error("!! doPostScore() called before initialize()\n");
      rval = false;
    } else {
      log.info("onlinescore::doPostScore(): leaderboardID: " + leaderboardID + " value: " + value + " textValue: " + textValue + "\n");
    }
    return rval;
  }

  public static boolean doPostScoreToNamedLeaderboard(String leaderboardName, long value, String textValue) {
    boolean rval = true;
    if (s_activity == null) {
      // The error text names doPostScore, so log searches for that name also match this method.
      log.error("!! doPostScore() called before initialize()\n");
      rval = false;
    } else {
      log.info("doPostScoreToNamedLeaderboard(): Update to named leaderboard: " + leaderboardName + "\n");
    }
    return rval;
  }

  /**
   * Ignores its arguments and returns true even before initialize.
   */
  public static boolean doUnlockAchievement(String id) {
    // does nothing!
    return true;
  }

  public static boolean doUpdateAchievement(String id, float percent) {
    // does nothing!
    return true;
  }

  /**
   * A second call logs an error but still overwrites every stored field, and it always returns
   * true.
   */
  public static boolean initialize(therunactivity activity, String gameName,
                                      String gameID, String gameKey, String gameSecret,
                                         boolean successToasts,
                                         boolean errorToasts) {
    if (s_activity != null) {
      log.error("onlinescore already initialized\n");
    }
    s_activity = activity;

    s_gameName = gameName;
    s_gameID = gameID;
    s_gameKey = gameKey;
    s_gameSecret = gameSecret;
    s_successToasts = successToasts;
    s_errorToasts = errorToasts;

    log.print("doInitialize(): starting up ...\n");
    return true;
  }

  /**
   * Clears the activity and game strings but leaves the toast flags as they were.
   */
  public static void shutdown() {
    log.print("onlinescore.shutdown():");
    s_activity = null;
    s_gameName = null;
    s_gameID = null;
    s_gameKey = null;
    s_gameSecret = null;
    log.print("onlinescore.shutdown(): done");
  }

  static therunactivity s_activity = null;
  static String s_gameName;
  static String s_gameID;
  static String s_gameKey;
  static String s_gameSecret;
  static boolean s_successToasts;
  static boolean s_errorToasts;

}

// EOF
