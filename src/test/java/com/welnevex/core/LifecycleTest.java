/*
 * Robolectric tests for the activity lifecycle: pause and resume, destroy, a recreated GL surface,
 * the back key and low memory. Each test builds a Host, drives it through its activity controller
 * or activity, and then compares the "engine" call log, filtered by a regex, against the exact
 * calls and order expected. A finally block destroys the host, so a failed assert does not leave a
 * running engine for the next test. The pause/resume test also swaps ShadowLog.stream to stall the
 * UI thread at one log line, which lets a rendered frame race ahead of the resume.
 */
package com.welnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

/** C2 pause/resume, C3 destroy, C4 new GL context, C5 back, C6 low memory. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
    /**
     * A prefix pattern, so one filter picks up nativePauseGame, nativePauseAnimation and
     * nativePauseRendering together, in the order they were logged.
     */
    static final String PAUSES = "gamewindow.nativePause";

    @Test
    public void pauseAndResumePairUpAndTurnTheSensorOffAndOn()
    {
        // Set up before the Host is built, so the start registers exactly one sensor listener, as
        // the next assert checks.
        InputTest.accelerometer();
        Host host = new Host();
        try
        {
            assertEquals( 1, InputTest.sensors().getListeners().size() );
            // The expected log lists each pause call once; that is how the following second pause
            // is shown to have been dropped.
            host.controller.pause();
            host.activity.m_renderer.uiPause();  // a second pause is ignored
            // An empty task on the renderer, used so that work queued there before it has happened
            // by the time the log is read.
            host.onRenderer( () -> {} );
            assertEquals( Arrays.asList( "gamewindow.nativePauseGame", "gamewindow.nativePauseAnimation true",
                "gamewindow.nativePauseRendering true" ), Host.logged( "engine", PAUSES ) );
            // Pausing unregisters the accelerometer listener.
            assertEquals( 0, InputTest.sensors().getListeners().size() );

            // the UI thread is held at the view's resume until a frame has come, so a frame may
            // come first; the engine must hear the resume before it all the same
            int resumed = Host.logs( "engine" ).size();
            // Robolectric writes each log line through this stream. println holds the UI thread on
            // "I/gvr: onResume" until a nativeRenderEye shows in the calls logged since `resumed`,
            // or until 1000 ms pass so the test cannot hang.
            ShadowLog.stream = new PrintStream( OutputStream.nullOutputStream() )
            {
                @Override
                public void println( String line )
                {
                    for ( long end = System.currentTimeMillis() + 1000; line.equals( "I/gvr: onResume" )
                        && ! frames( resumed ).contains( "gamewindow.nativeRenderEye" ) && System.currentTimeMillis() < end; ) Host.sleep( 1 );
                }
            };
            host.controller.resume();
            // Restores normal logging, so no later log line is stalled.
            ShadowLog.stream = null;
            host.activity.m_renderer.uiResume();  // not paused any more: ignored
            host.onRenderer( () -> {} );
            while ( ! frames( resumed ).contains( "gamewindow.nativeRenderEye" ) ) Host.run( 5 );
            // Only the calls made after the pause, so the order check below ignores the frames
            // drawn before it.
            String since = frames( resumed );
            // Even when a frame raced ahead of the view's resume, rendering must be unpaused
            // before the first eye is drawn after it.
            assertTrue( since, since.contains( "gamewindow.nativePauseRendering false" )
                && since.indexOf( "gamewindow.nativePauseRendering false" ) < since.indexOf( "gamewindow.nativeRenderEye" ) );
            // Resume undoes the pause in reverse: rendering first, then animation. No call resumes
            // the game.
            assertEquals( Arrays.asList( "gamewindow.nativePauseGame", "gamewindow.nativePauseAnimation true",
                "gamewindow.nativePauseRendering true", "gamewindow.nativePauseRendering false",
                "gamewindow.nativePauseAnimation false" ), Host.logged( "engine", PAUSES ) );
            // The listener is registered again on resume.
            assertEquals( 1, InputTest.sensors().getListeners().size() );
        }
        finally
        {
            host.destroy();
        }
    }

    /** The engine's calls after the first n, one a line. */
    static String frames( int n )
    {
        List<String> calls = Host.logs( "engine" );
        // n must not exceed the log size. When n equals the size, the result is an empty string.
        return String.join( "\n", calls.subList( n, calls.size() ) );
    }

    @Test
    public void destroyShutsEverythingDownBeforeItReturns()
    {
        InputTest.accelerometer();
        Host host = new Host();
        // Destroyed straight after the start, with no frames awaited.
        host.destroy();
        // Shutdown order: the window is done first, then the library, then file loading, and each
        // happens only once.
        assertEquals( Arrays.asList( "gamewindow.nativeDone", "gamewindow.nativeLibShutdown", "fileloading.nativeShutdown" ),
            Host.logged( "engine", "(gamewindow.nativeDone|gamewindow.nativeLibShutdown|fileloading.nativeShutdown)" ) );
        // The sensor listener is gone once destroy has returned.
        assertEquals( 0, InputTest.sensors().getListeners().size() );
    }

    @Test
    public void aRecreatedSurfaceGetsANewContextOnlyAfterAResize()
    {
        Host host = new Host();
        try
        {
            host.controller.pause();  // the view drops its surface
            host.controller.resume();
            while ( Host.logged( "engine", "gamewindow.nativeResize" ).size() < 2 ) Host.run( 5 );
            String resize = Host.logged( "engine", "gamewindow.nativeResize" ).get( 0 );
            // The first resize string is reused, so the second resize must carry the same size,
            // and the new context must come between the two resizes, never before the first.
            assertEquals( Arrays.asList( resize, "gamewindow.nativeNewContext", resize ),
                Host.logged( "engine", "gamewindow.native(Resize|NewContext)" ) );
        }
        finally
        {
            host.destroy();
        }
        gamewindow.newContext();  // no window after shutdown
        // Still the one nativeNewContext from the recreate; the call after destroy added none.
        assertEquals( 1, Host.logged( "engine", "gamewindow.nativeNewContext" ).size() );
    }

    @Test
    public void backAsksTheEngineThenFinishes()
    {
        Host host = new Host();
        try
        {
            // A back key press sent through the activity's key path.
            InputTest.key( host, KeyEvent.KEYCODE_BACK );
            // The engine hears exactly one back press before the activity finishes.
            assertEquals( Arrays.asList( "gamewindow.nativeBackButton" ), Host.logged( "engine", "gamewindow.nativeBackButton" ) );
            assertTrue( host.activity.isFinishing() );
        }
        finally
        {
            host.destroy();
        }
    }

    @Test
    public void lowMemoryReachesTheEngine()
    {
        Host host = new Host();
        try
        {
            // Called directly on the activity; the host only forwards it.
            host.activity.onLowMemory();
            // Forwarded exactly once.
            assertEquals( 1, Host.logged( "engine", "gamewindow.nativeOnLowMemory" ).size() );
        }
        finally
        {
            host.destroy();
        }
    }
}
