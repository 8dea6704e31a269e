package com.welnevex.online;

import static org.junit.Assert.*;

import com.welnevex.core.Host;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A1 analytics on Flurry: sessions that follow the activity, events, shutdown. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
    Host host = new Host();

    @After
    public void tearDown()
    {
        try { analytics.shutdown(); }
        finally { host.destroy(); }
    }

    /** The activity goes to the background and comes back: onStop, then onStart. */
    void stopAndStart()
    {
        host.controller.pause().stop().restart().resume();
    }

    boolean event( String name, String json )
    {
        return host.ask( () -> analytics.doEvent( name, json ) );
    }

    @Test
    public void flurrySessionFollowsTheActivityAndGetsFlatEvents()
    {
        Host.waitFor( "engine", "analytics.nativeInitialize" );
        assertTrue( host.ask( () -> analytics.initializeFlurry( "KEY" ) ) );
        stopAndStart();
        assertTrue( event( "level", "{\"n\":3,\"f\":2.5,\"o\":{\"a\":1},\"s\":\"x\"}" ) );
        stopAndStart();
        assertEquals( Arrays.asList( "setCaptureUncaughtExceptions true", "onStartSession KEY",
            "logEvent level {f=2.5, n=3, o={\"a\":1}, s=x}", "onEndSession",
            "setCaptureUncaughtExceptions true", "onStartSession KEY" ), Host.logs( "flurry" ) );
    }

    @Test
    public void eventsNeedASessionAndShutdownEndsIt()
    {
        assertTrue( analytics.initializeFlurry( "K2", false ) );
        assertTrue( event( "early", "{}" ) );
        stopAndStart();
        assertTrue( event( "bad", "{oops" ) );
        analytics.shutdown();
        assertFalse( event( "late", null ) );
        assertEquals( Arrays.asList( "setCaptureUncaughtExceptions false", "onStartSession K2",
            "logEvent bad {}", "onEndSession" ), Host.logs( "flurry" ) );
        Host.waitFor( "engine", "analytics.nativeShutdown" );
    }
}
