/*
 * Shows a fatal assertion to the user. doAssert pauses the game window, then switches to the UI
 * thread, notifies any registered listener and shows a dialog that can't be dismissed. Its only
 * button throws, so the message ends up as an uncaught exception. init must set the activity
 * before any assert.
 */
package com.welnevex.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class platformassert {

  public interface AssertListener {
    void onAssert(String assertMsg);
  }

  /**
   * Pauses on the calling thread first; the dialog is built later on the UI thread because dialogs
   * need it.
   */
  static void doAssert(final String assertMsg) {
    gamewindow.pause();
    s_activity.runOnUiThread(new Runnable() {
      public void run() {
        guiDoAssert(assertMsg);
      }
    });
  }

  static void guiDoAssert(final String assertMsg) {
    if (s_listener != null) {
      s_listener.onAssert(assertMsg);
    }
    AlertDialog.Builder adb = new AlertDialog.Builder(s_activity);
    // Not cancelable, so the only way out is Quit, whose click throws on the UI thread with the
    // assert message.
    adb.setTitle("INTERNAL ERROR").setCancelable(false).setMessage(assertMsg).setNegativeButton("Quit", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog,int _id) {
        throw new RuntimeException(assertMsg);
      }
    });
    AlertDialog alert = adb.create();
    alert.show();
  }


  public static void init(therunactivity activity) {
    s_activity = activity;
  }

  public static void setAssertListener(AssertListener listener) {
    s_listener = listener;
  }

  static AssertListener s_listener = null;
  static therunactivity s_activity = null;

}

// EOF
