/*
 * Captures the referrer string from an install broadcast, stores it in private shared preferences,
 * and hands it out once. onReceive always stores a value, using "none" when the intent has no
 * extras or no referrer. getReferrer returns that value and deletes it, so callers see null before
 * any broadcast and after the first read.
 */
package com.welnevex.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

public class installreferrerlistener extends BroadcastReceiver {

  /**
   * A read consumes the stored value: it is removed and committed synchronously, so a second call
   * returns null until another broadcast arrives.
   */
  public static String getReferrer(Context ctx) {
    String rval = null;
    SharedPreferences sp = ctx.getSharedPreferences(prefsName, 0);
    if (sp.contains(referrerKey)) {
      rval = sp.getString(referrerKey, null);
      _print("getReferrer: found referrer: " + rval);
      SharedPreferences.Editor editor = sp.edit();
      editor.remove(referrerKey);
      editor.commit();
    }
    return rval;
  }

  @Override
  public void onReceive(Context ctx, Intent intent) {
    // The "none" default distinguishes a broadcast without a referrer from no broadcast at all,
    // which getReferrer reports as null.
    String referrer = noReferrer;
    Bundle extras = intent.getExtras();
    if (extras != null) {
      referrer = extras.getString("referrer", noReferrer);
    }
    else {
      _warning("onReceive: no extras bundle");
    }
    _print("onReceive: REFERRER: " + referrer);
    SharedPreferences sp = ctx.getSharedPreferences(prefsName, 0);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString(referrerKey, referrer);
    editor.commit();
  }

  static final String prefsName = "installreferrer";
  static final String referrerKey = "com.welnevex.installreferrer";
  static final String noReferrer = "none";

  static void _log(String msg) {
    _print(msg);
  }

  static void _print(String msg) {
    Log.i("oyk-referrerlistener", msg);
  }

  static void _warning(String msg) {
    Log.w("oyk-referrerlistener", msg);
  }

}

// EOF
