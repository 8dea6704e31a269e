/*
 * Robolectric tests for platform services: the assert handler, the licence gate, onlinescore's
 * guards, the stored install referrer and log formatting. Most tests run inside Engine.with, which
 * hands them a started host, and reach non-public methods through Engine.call by method name.
 * These classes keep static state, so each test resets what it changed (the assert listener,
 * onlinescore, gate.sContext, the log mode and module name). That keeps later tests from seeing
 * it.
 */
package com.welnevex.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.util.Log;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

/** C19 Assert, C20 Licence gate, C22 onlinescore, C23 Install referrer and C24 log. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest
{
    @Test
    public void assertPausesTellsShowsInternalErrorAndQuitThrows() throws Exception
    {
        final List<String> heard = new ArrayList<String>();
        // Collects each assert message, so the test can check what the listener was told.
        platformassert.setAssertListener( msg -> heard.add( msg ) );
        try
        {
            Engine.with( host -> {
                Engine.call( platformassert.class, "doAssert", "bad index 7" );
                // An assert pauses animation and rendering straight away but not the game itself;
                // nativePauseGame is absent from the list.
                assertEquals( asList( "gamewindow.nativePauseAnimation true", "gamewindow.nativePauseRendering true" ), Host.logged( "engine", "gamewindow.nativePause" ) );
                // The listener call and the dialog are posted to the main looper, so nothing is
                // seen before this idle.
                Host.idle();
                assertEquals( asList( "bad index 7" ), heard );
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals( "INTERNAL ERROR", shadowOf( dialog ).getTitle() );
                assertEquals( "bad index 7", shadowOf( dialog ).getMessage() );
                // Not cancelable, so the user can only leave through a button.
                assertFalse( shadowOf( dialog ).isCancelable() );
                // The negative (Quit) button ends in a RuntimeException carrying the assert
                // message. fail() only runs if the click returns normally.
                try { dialog.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick(); Host.idle(); fail( "Quit returned" ); }
                catch ( RuntimeException e ) { assertEquals( "bad index 7", e.getMessage() ); }
            });
        }
        finally
        {
            // Cleared so that later asserts do not add to this test's list.
            platformassert.setAssertListener( null );
        }
    }

    @Test
    public void gateRefusesUntilLicensedAndProblemShowsDialog4() throws Exception
    {
        Engine.with( host -> {
            // the start's gate.init: its fresh policy refuses, so no problem is shown
            Host.waitFor( "engine", "gate.nativeInit" );
            Host.idle();
            // With the refusal at the start, no dialog of any kind has been shown yet.
            assertNull( ShadowDialog.getLatestDialog() );
            assertFalse( gate.isLicensed() );

            // problemDetected shows dialog id 4, the one the activity's dialogs map checks below.
            gate.problemDetected();
            Host.idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertSame( shadowOf( host.activity ).getDialogById( 4 ), dialog );
            assertEquals( "Licence problem", shadowOf( dialog ).getTitle() );
            // The positive button closes the app rather than only the dialog.
            dialog.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
            Host.idle();
            assertTrue( host.activity.isFinishing() );
            // Cleared so the static field does not keep this activity into the next test.
            gate.sContext = null;
        });
    }

    @Test
    public void onlinescoreRefusesBeforeInitializeAndAfterShutdown() throws Exception
    {
        try
        {
            Engine.with( host -> {
                // the start's initialize, with the app's label and the manifest's settings
                assertEquals( "welnevex SCOREID0000 SCOREKEY0000 SCORESECRET0000", onlinescore.s_gameName + " "
                    + onlinescore.s_gameID + " " + onlinescore.s_gameKey + " " + onlinescore.s_gameSecret );
                // Once initialized, every call the engine can make returns true.
                assertTrue( onlinescore.doInitialize() && onlinescore.doLogin() && onlinescore.doPostScore( "lb1", 10, "10" ) && onlinescore.doOpenLeaderboards()
                    && onlinescore.doPostScoreToNamedLeaderboard( "Best", 10, "10" ) && onlinescore.doOpenAchievements() );
                // Nothing has logged in, so this is the one call that reports false.
                assertFalse( onlinescore.doIsLoggedIn() );
                assertTrue( onlinescore.doUnlockAchievement( "a1" ) && onlinescore.doUpdateAchievement( "a1", 50f ) );
                // No guard message has been printed while initialized.
                assertFalse( Host.logs( "nonamemod" ).toString().contains( "called before initialize()" ) );

                onlinescore.shutdown();
                // After shutdown, each of these refuses and returns false.
                assertFalse( onlinescore.doLogin() || onlinescore.doPostScore( "lb1", 10, "10" ) || onlinescore.doOpenLeaderboards()
                    || onlinescore.doPostScoreToNamedLeaderboard( "Best", 10, "10" ) || onlinescore.doOpenAchievements() );
                // doInitialize still returns true but prints its guard error, as the log check
                // below shows.
                assertTrue( onlinescore.doInitialize() );
                String printed = Host.logs( "nonamemod" ).toString();
                assertTrue( printed, printed.contains( "ERROR  : !! doLogin() called before initialize()" ) );
                assertTrue( printed, printed.contains( "ERROR  : !! doInitialize() called before initialize()" ) );
            });
        }
        finally
        {
            // Also shut down here, so a failed assert inside does not leave onlinescore
            // initialized for later tests.
            onlinescore.shutdown();
        }
    }

    @Test
    public void installReferrerIsStoredAndHandedOutOnce()
    {
        Context app = RuntimeEnvironment.getApplication();
        // The Play Store's install broadcast with a referrer extra; the receiver stores it.
        app.sendBroadcast( new Intent( "com.android.vending.INSTALL_REFERRER" ).putExtra( "referrer", "utm_source=core2" ) );
        Host.idle();
        assertEquals( "utm_source=core2", installreferrerlistener.getReferrer( app ) );
        // The referrer is handed out once; a second read gives null.
        assertNull( installreferrerlistener.getReferrer( app ) );
        app.sendBroadcast( new Intent( "com.android.vending.INSTALL_REFERRER" ) );
        Host.idle();
        // A broadcast with no referrer extra is stored as "none".
        assertEquals( "none", installreferrerlistener.getReferrer( app ) );
    }

    @Test
    public void logLevelsAndModuleName()
    {
        ShadowLog.reset();
        // Each line is prefixed with the calling thread's id in parentheses.
        String id = "(" + Thread.currentThread().getId() + ")";
        try
        {
            log.print( "p" );
            log.error( "e" );
            log.warning( "w" );
            log.info( "i" );
            log.setMode( 6 );
            log.setModuleName( "core2mod" );
            log.info( "i" );
            log.messageAtLevel( 3, "3" );
            log.messageAtLevel( 6, "6" );
            // In the default mode only print and error are written; warning and info are dropped.
            assertEquals( asList( id + "PRINT  : p", id + "ERROR  : e" ), Host.logs( "nonamemod" ) );
            // After setMode(6), info passes, level 3 prints as "--", and a level with no name
            // prints as "UNKNOWN" followed by its number. The lines go under the new module name.
            assertEquals( asList( id + "INFO   : i", id + "--3", id + "UNKNOWN6" ), Host.logs( "core2mod" ) );
            // Every line goes to Android's log at INFO priority, whatever its own level.
            for ( ShadowLog.LogItem item : ShadowLog.getLogs() ) assertEquals( Log.INFO, item.type );
        }
        finally
        {
            // Puts back the defaults that the first asserts rely on, for any later test.
            log.setMode( log.MODE_ERROR );
            log.setModuleName( "nonamemod" );
        }
    }
}
