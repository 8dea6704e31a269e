/*
 * A Robolectric test of the start: after the launcher activity comes up, it checks the engine's
 * calls for initialization order, file setup, the view's size and one frame per eye. Host.waitFor
 * waits for a matching engine call and returns it, and the view's size sets the expected
 * viewports.
 */
package com.welnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C1: the start, from the launcher activity and its settings to frames drawn per eye. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    @Test
    public void startInitializesTheEngineAndDrawsBothEyes()
    {
        Host host = new Host();
        try
        {
            assertEquals( "gamewindow.nativeInit -game main", Host.waitFor( "engine", "gamewindow.nativeInit" ) );
            // the start initializes the online parts from the manifest's settings before the engine
            List<String> calls = Host.logs( "engine" );
            // The online services and the licence gate must each be initialized, and before the
            // engine's own init.
            for ( String call : Arrays.asList( "analytics.nativeInitialize", "social.nativeInitialize",
                "online.nativeInitialize GoogleGameServices true true true", "gate.nativeInit" ) )
            {
                assertTrue( call, calls.indexOf( call ) >= 0 && calls.indexOf( call ) < calls.indexOf( "gamewindow.nativeInit -game main" ) );
            }
            // File loading gets a path ending in the app's files directory, followed by the data
            // argument.
            assertTrue( Host.waitFor( "engine", "fileloading.nativeInit" ).endsWith( "/files data" ) );
            Host.waitFor( "engine", "input.nativeHWConfig" );
            Host.waitFor( "engine", "vrmanager.nativeInitialize" );
            Host.waitFor( "engine", "gamewindow.nativeLibInit" );
            String resize = Host.waitFor( "engine", "gamewindow.nativeResize" );
            int width = host.activity.getGvrView().getWidth();
            // The first resize carries the view's width and height.
            assertEquals( "gamewindow.nativeResize " + width + " " + host.activity.getGvrView().getHeight(), resize );

            // The left eye (1) draws into the left half: x 0, width width/2.
            assertTrue( Host.waitFor( "engine", "gamewindow.nativeRenderEye \\S+ 1 " ).endsWith( "[0,0," + width / 2 + "," + host.activity.getGvrView().getHeight() + "]" ) );
            String right = Host.waitFor( "engine", "gamewindow.nativeRenderEye \\S+ 2 " );
            // The right eye (2) starts at width/2 and gets width - width/2. With an odd width such
            // as 1081 that is x 540, width 541, so the two halves still cover the view.
            assertTrue( right, right.endsWith( "[40,40,40,40] [" + width / 2 + ",0," + (width - width / 2) + "," + host.activity.getGvrView().getHeight() + "]" ) );
        }
        finally
        {
            host.destroy();
        }
    }
}
