package com.welnevex.core;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import twitterapi.LocalTwitterApi;

/**
 * Test helper: starts therunactivity as Android does under Robolectric and reads what the engine
 * stand-in and the other stand-ins logged.
 */
public class Host
{
    /**
     * The local Twitter API for the whole run, and twitter4j's settings for it. twitter4j reads
     * some of its settings once, at its first use, and every start builds a Twitter provider.
     */
    public static final LocalTwitterApi TWITTER = new LocalTwitterApi();
    public static final Properties TWITTER_SETTINGS;
    static
    {
        try { TWITTER_SETTINGS = LocalTwitterApi.clientProperties( TWITTER.start( 0 ) ); }
        catch ( IOException e ) { throw new UncheckedIOException( e ); }
        System.getProperties().putAll( TWITTER_SETTINGS );
    }

    public final ActivityController<therunactivity> controller;
    public final therunactivity activity;
    final List<String> m_restore = new ArrayList<String>();

    /**
     * Starts the activity, with the meta-data settings given as name, value pairs in place of the
     * manifest's until destroy, and waits until the engine has been resized.
     */
    public Host( String... i_settings )
    {
        this( null, i_settings );
    }

    /** Starts the activity again from its saved state. */
    public Host( Bundle i_saved, String... i_settings )
    {
        ShadowLog.reset();
        for ( int i = 0; i < i_settings.length; i += 2 )
        {
            m_restore.add( i_settings[i] );
            m_restore.add( setting( i_settings[i], i_settings[i + 1] ) );
        }
        ActivityController<therunactivity> built = Robolectric.buildActivity( therunactivity.class );
        controller = i_saved == null ? built.setup() : built.setup( i_saved );
        activity = controller.get();
        waitFor( "engine", "gamewindow.nativeResize" );
    }

    public void destroy()
    {
        controller.pause().stop().destroy();
        for ( int i = 0; i < m_restore.size(); i += 2 )
        {
            setting( m_restore.get( i ), m_restore.get( i + 1 ) );
        }
    }

    /** Sets the launcher activity's meta-data as a build's manifest would; returns the old value. */
    static String setting( String i_name, String i_value )
    {
        Context app = RuntimeEnvironment.getApplication();
        String old = null;
        for ( ActivityInfo info : shadowOf( app.getPackageManager() ).getInternalMutablePackageInfo( app.getPackageName() ).activities )
        {
            if ( info.metaData != null )
            {
                old = info.metaData.getString( i_name );
                info.metaData.putString( i_name, i_value );
            }
        }
        return old;
    }

    /** The messages logged under the tag so far. */
    public static List<String> logs( String tag )
    {
        List<String> msgs = new ArrayList<String>();
        for ( ShadowLog.LogItem item : ShadowLog.getLogsForTag( tag ) )
        {
            msgs.add( item.msg );
        }
        return msgs;
    }

    /** The messages logged under the tag so far that start with the pattern. */
    public static List<String> logged( String tag, String pattern )
    {
        Pattern start = Pattern.compile( pattern );
        List<String> msgs = new ArrayList<String>();
        for ( String msg : logs( tag ) )
        {
            if ( start.matcher( msg ).lookingAt() )
            {
                msgs.add( msg );
            }
        }
        return msgs;
    }

    /** Runs the main looper until a message that starts with this pattern is logged under the tag. */
    public static String waitFor( String tag, String pattern )
    {
        long deadline = System.currentTimeMillis() + 10000;
        while ( System.currentTimeMillis() < deadline )
        {
            idle();
            List<String> found = logged( tag, pattern );
            if ( ! found.isEmpty() )
            {
                return found.get( 0 );
            }
            sleep( 5 );
        }
        List<String> msgs = logs( tag );
        fail( "never logged: " + tag + ": " + pattern + " in " + msgs.subList( Math.max( 0, msgs.size() - 20 ), msgs.size() ) );
        return null;
    }

    /** Runs the main looper for a while, so the GL thread and posted work go on. */
    public static void run( long i_ms )
    {
        long deadline = System.currentTimeMillis() + i_ms;
        do
        {
            idle();
            sleep( 5 );
        }
        while ( System.currentTimeMillis() < deadline );
    }

    public static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }

    /** Runs the work on the renderer thread, as the engine's calls arrive, and waits for it. */
    public void onRenderer( final Runnable i_work )
    {
        final CountDownLatch done = new CountDownLatch( 1 );
        activity.postToRenderer( new Runnable()
        {
            public void run() { i_work.run(); done.countDown(); }
        });
        while ( done.getCount() > 0 )
        {
            run( 5 );
        }
        idle();
    }

    /** Makes the engine's call on the renderer thread and hands back its answer. */
    public boolean ask( final BooleanSupplier i_call )
    {
        final boolean[] answer = { false };
        onRenderer( () -> answer[0] = i_call.getAsBoolean() );
        return answer[0];
    }

    static void sleep( long i_ms )
    {
        try { Thread.sleep( i_ms ); } catch ( InterruptedException e ) { throw new RuntimeException( e ); }
    }
}
