/*
 * Checks that analytics opens a Flurry session while the host activity is started, ends it on stop
 * and on shutdown, and logs events only inside a session. Events go through host.ask, and each
 * test compares the flurry log; tearDown shuts analytics down before destroying the host.
 */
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
        // The finally destroys the host even if shutdown throws.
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
        // the start's key opens the first session, so its events reach Flurry
        assertTrue( event( "level", "{\"n\":3,\"f\":2.5,\"o\":{\"a\":1},\"s\":\"x\"}" ) );
        // The event is logged flat with sorted keys; the nested object o stays a JSON string.
        stopAndStart();
        assertEquals( Arrays.asList( "setCaptureUncaughtExceptions true", "onStartSession FLURRYKEY0000",
            "logEvent level {f=2.5, n=3, o={\"a\":1}, s=x}", "onEndSession",
            "setCaptureUncaughtExceptions true", "onStartSession FLURRYKEY0000" ), Host.logs( "flurry" ) );
    }

    @Test
    public void eventsNeedASessionAndShutdownEndsIt()
    {
        host.controller.pause().stop();
        // Accepted, yet with the activity stopped there is no session, so no logEvent line
        // appears.
        assertTrue( event( "background", "{}" ) );
        host.controller.restart().resume();
        // Malformed JSON still logs the event, with no parameters.
        assertTrue( event( "bad", "{oops" ) );
        analytics.shutdown();
        assertFalse( event( "late", null ) );
        assertEquals( Arrays.asList( "setCaptureUncaughtExceptions true", "onStartSession FLURRYKEY0000", "onEndSession",
            "setCaptureUncaughtExceptions true", "onStartSession FLURRYKEY0000", "logEvent bad {}", "onEndSession" ), Host.logs( "flurry" ) );
        // Shutdown also reaches the engine as nativeShutdown.
        Host.waitFor( "engine", "analytics.nativeShutdown" );
    }
}
