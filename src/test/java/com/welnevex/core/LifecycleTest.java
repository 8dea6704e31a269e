package com.welnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** C2 pause/resume, C3 destroy, C4 new GL context, C5 back, C6 low memory. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest
{
    static final String PAUSES = "gamewindow.nativePause";

    @Test
    public void pauseAndResumePairUpAndTurnTheSensorOffAndOn()
    {
        InputTest.accelerometer();
        Host host = new Host();
        try
        {
            assertEquals( 1, InputTest.sensors().getListeners().size() );
            host.controller.pause();
            host.activity.m_renderer.uiPause();  // a second pause is ignored
            host.onRenderer( () -> {} );
            assertEquals( Arrays.asList( "gamewindow.nativePauseGame", "gamewindow.nativePauseAnimation true",
                "gamewindow.nativePauseRendering true" ), Host.logged( "engine", PAUSES ) );
            assertEquals( 0, InputTest.sensors().getListeners().size() );

            int resumed = Host.logs( "engine" ).size();
            host.controller.resume();
            host.activity.m_renderer.uiResume();  // not paused any more: ignored
            host.onRenderer( () -> {} );
            // the engine hears the resume before the first frame after it
            String since;
            do { Host.run( 5 ); since = String.join( "\n", Host.logs( "engine" ).subList( resumed, Host.logs( "engine" ).size() ) ); }
            while ( ! since.contains( "gamewindow.nativeRenderEye" ) );
            assertTrue( since, since.indexOf( "gamewindow.nativeRenderEye" ) > since.indexOf( "gamewindow.nativePauseRendering false" )
                && since.contains( "gamewindow.nativePauseRendering false" ) );
            assertEquals( Arrays.asList( "gamewindow.nativePauseGame", "gamewindow.nativePauseAnimation true",
                "gamewindow.nativePauseRendering true", "gamewindow.nativePauseRendering false",
                "gamewindow.nativePauseAnimation false" ), Host.logged( "engine", PAUSES ) );
            assertEquals( 1, InputTest.sensors().getListeners().size() );
        }
        finally
        {
            host.destroy();
        }
    }

    @Test
    public void destroyShutsEverythingDownBeforeItReturns()
    {
        InputTest.accelerometer();
        Host host = new Host();
        host.destroy();
        assertEquals( Arrays.asList( "gamewindow.nativeDone", "gamewindow.nativeLibShutdown", "fileloading.nativeShutdown" ),
            Host.logged( "engine", "(gamewindow.nativeDone|gamewindow.nativeLibShutdown|fileloading.nativeShutdown)" ) );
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
            assertEquals( Arrays.asList( resize, "gamewindow.nativeNewContext", resize ),
                Host.logged( "engine", "gamewindow.native(Resize|NewContext)" ) );
        }
        finally
        {
            host.destroy();
        }
        gamewindow.newContext();  // no window after shutdown
        assertEquals( 1, Host.logged( "engine", "gamewindow.nativeNewContext" ).size() );
    }

    @Test
    public void backAsksTheEngineThenFinishes()
    {
        Host host = new Host();
        try
        {
            InputTest.key( host, KeyEvent.KEYCODE_BACK );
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
            host.activity.onLowMemory();
            assertEquals( 1, Host.logged( "engine", "gamewindow.nativeOnLowMemory" ).size() );
        }
        finally
        {
            host.destroy();
        }
    }
}
