/*
 * Static logger that writes to the Android info log under a settable tag. Each message is tagged
 * with the calling thread id and a level label, and is dropped when its level number exceeds the
 * current mode.
 */
package com.welnevex.core;

import android.util.Log;

public class log {

  public static int MODE_ALWAYS   = 0;
  public static int MODE_ERROR    = 1;
  public static int MODE_WARNING  = 2;

  public static int MODE_INFO     = 5;

  public static int MODE_NUMLEVELS = 6;

  public static void error(String msg) {
    messageAtLevel(MODE_ERROR, msg);
  }

  public static void info(String msg) {
    messageAtLevel(MODE_INFO, msg);
  }

  static void messageAtLevel(int level, String msg) {
    // Lower numbers are more important. With the default mode MODE_ERROR (1), only print (0) and
    // error (1) appear, while info (5) is dropped.
    if (level <= m_currentMode) {
      String prefix = "(" + Thread.currentThread().getId() + ")";
      String levelName = "UNKNOWN";
      // Levels at or beyond MODE_NUMLEVELS get the label "UNKNOWN"; levels 3 and 4 get "--".
      if (level < MODE_NUMLEVELS) {
        levelName = m_levelNames[level];
      }
      Log.i(m_moduleName, prefix + levelName + msg);
    }
  }

  public static void print(String msg) {
    messageAtLevel(MODE_ALWAYS, msg);
  }

  public static void setMode(int mode) {
    m_currentMode = mode;
  }

  public static void setModuleName(String name) {
    m_moduleName = name;
  }

  public static void warning(String msg) {
    messageAtLevel(MODE_WARNING, msg);
  }

  static final String[] m_levelNames = { "PRINT  : ",
                                         "ERROR  : ",
                                         "WARNING: ",
                                         "--",
                                         "--",
                                         "INFO   : " };

  static String m_moduleName = "nonamemod";
  static int m_currentMode = MODE_ERROR;
}

// EOF
