/*
 * Runs the README's start under Robolectric with the log printed to stdout: it sets up the
 * launcher activity and runs the host for a while. Then it sends a tap and a key press, pauses and
 * resumes, and tears down. Nothing is asserted; the printed log is the output.
 */
package com.welnevex.core;

import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's start example: the host's part under Robolectric, printing the log as it goes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample
{
    @Test
    public void start()
    {
        // Sends every log line to stdout until the stream is reset at the end.
        ShadowLog.stream = System.out;
        ActivityController<therunactivity> controller = Robolectric.buildActivity( therunactivity.class ).setup();
        therunactivity activity = controller.get();
        // Gives the start time to initialize the engine and draw frames.
        Host.run( 300 );

        activity.dispatchTouchEvent( MotionEvent.obtain( 0, 0, MotionEvent.ACTION_DOWN, 160, 300, 0 ) );
        activity.dispatchTouchEvent( MotionEvent.obtain( 0, 10, MotionEvent.ACTION_UP, 160, 300, 0 ) );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A ) );
        activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A ) );

        controller.pause();
        Host.run( 100 );
        controller.resume();
        Host.run( 300 );
        // Full teardown in activity order, so the engine shuts down.
        controller.pause().stop().destroy();
        ShadowLog.stream = null;
    }
}
