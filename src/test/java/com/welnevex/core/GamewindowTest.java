/*
 * Checks gamewindow's calls from the engine: config strings, screen and UI mode, toasts and
 * dialogs, opening URLs, quitting, options and frame time. Each call runs on the renderer thread
 * through Engine.call, and work the call posts to the main thread is run with Host.idle before the
 * check. The tests change global state (the default locale and the engine.refuse property) and put
 * it back in finally blocks.
 */
package com.welnevex.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

/** C16 Config, C17 UI from the engine and C18 Options: gamewindow's calls from the engine. */
@RunWith(RobolectricTestRunner.class)
public class GamewindowTest
{
    static Object g( String method, Object... args ) { return Engine.call( gamewindow.class, method, args ); }

    /**
     * Config names get the welnevex. prefix, so config("app.version") asks for
     * welnevex.app.version.
     */
    static Object config( String name ) { return g( "doGetConfigString", "welnevex." + name ); }

    @Test
    public void configStringsScreenProfileAndUiMode() throws Exception
    {
        // The default locale is JVM-wide, so it is saved here and restored in finally whatever the
        // test does.
        Locale locale = Locale.getDefault();
        try
        {
            Engine.with( host -> {
                assertEquals( Build.MANUFACTURER, config( "device.manufacturer" ) );
                assertEquals( Build.MODEL, config( "device.model" ) );
                // No activity resolves a web view intent yet, so the answer is null. Registering
                // one resolve info for an http view turns it into yes.
                assertNull( config( "device.hasbrowser" ) );
                ResolveInfo browser = new ResolveInfo();
                browser.activityInfo = new ActivityInfo();
                browser.activityInfo.packageName = browser.activityInfo.name = "browser";
                shadowOf( host.activity.getPackageManager() ).addResolveInfoForIntent( new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.google.com/" ) ), browser );
                assertEquals( "yes", config( "device.hasbrowser" ) );
                Locale.setDefault( Locale.FRANCE );
                assertEquals( "fr", config( "user.locale" ) );
                // The root locale gives null rather than a language code.
                Locale.setDefault( Locale.ROOT );
                assertNull( config( "user.locale" ) );
                assertEquals( "1.0", config( "app.version" ) );
                assertEquals( "com.welnevex.core", config( "app.packagename" ) );
                assertEquals( "market://details?id=com.welnevex.core", config( "app.storeurl" ) );
                // This comes from the launcher activity's meta-data, the same value
                // getManifestCmdLine reads.
                assertEquals( "-game main", config( "app.manifestcmdline" ) );
                assertNotNull( config( "app.packagepath" ) );
                assertEquals( host.activity.getApplicationInfo().sourceDir, config( "app.packagepath" ) );
                assertNull( config( "app.nosuchname" ) );

                assertEquals( Configuration.SCREENLAYOUT_SIZE_NORMAL, g( "doGetScreenProfile" ) );
                // The UI mode type is read at each ask, so the shadow's new mode shows in the next
                // call.
                shadowOf( (UiModeManager) host.activity.getSystemService( Context.UI_MODE_SERVICE ) ).setCurrentModeType( Configuration.UI_MODE_TYPE_TELEVISION );
                assertEquals( Configuration.UI_MODE_TYPE_TELEVISION, g( "doGetUIModeType" ) );
            });
        }
        finally
        {
            Locale.setDefault( locale );
        }
    }

    @Test
    public void toastNotifyOpenUrlAndQuit() throws Exception
    {
        Engine.with( host -> {
            g( "doToast", "Saved" );
            // The toast shows only after the main looper has run.
            Host.idle();
            assertEquals( "Saved", ShadowToast.getTextOfLatestToast() );

            g( "doNotifyUser", "New level", "Level 2 is open" );
            Host.idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals( "New level", shadowOf( dialog ).getTitle() );
            assertEquals( "Level 2 is open", shadowOf( dialog ).getMessage() );
            // The dialog cannot be cancelled and has a single positive OK button.
            assertFalse( shadowOf( dialog ).isCancelable() );
            assertEquals( "OK", dialog.getButton( DialogInterface.BUTTON_POSITIVE ).getText() );

            g( "doOpenURL", "http://example.com/news" );
            // The view intent is recorded at once, so no idle is needed before reading it.
            Intent view = shadowOf( host.activity ).getNextStartedActivity();
            assertEquals( Intent.ACTION_VIEW, view.getAction() );
            assertEquals( Uri.parse( "http://example.com/news" ), view.getData() );

            assertFalse( host.activity.isFinishing() );
            g( "doQuit" );
            // Finishing happens on the main looper, hence the idle before the check.
            Host.idle();
            assertTrue( host.activity.isFinishing() );
        });
    }

    @Test
    public void optionsKeepTheirValuesAndFrameTimeIsTheLastDelta() throws Exception
    {
        // The second start expects its first frame's delta to be 16.6667 ms (1000 / 60), whatever
        // the first start ran.
        try
        {
            Engine.with( host -> {
                g( "setOption", gamewindow.OPTION_SLOWDOWNMODE, true );
                assertEquals( true, g( "getOption", gamewindow.OPTION_SLOWDOWNMODE ) );
                g( "setOption", gamewindow.OPTION_SLOWDOWNMODE, false );
                assertEquals( false, g( "getOption", gamewindow.OPTION_SLOWDOWNMODE ) );
                assertEquals( asList( "gamewindow.nativeSetOption 1 true", "gamewindow.nativeSetOption 1 false" ), Host.logged( "engine", "gamewindow.nativeSetOption" ) );
                assertEquals( true, g( "optionsReady" ) );
                // Naming gamewindow.nativeOptionsReady in engine.refuse makes the engine refuse
                // that call, so optionsReady answers false.
                System.setProperty( "engine.refuse", "gamewindow.nativeOptionsReady" );
                assertEquals( false, g( "optionsReady" ) );

                host.controller.pause(); // no more frames once the renderer has taken the pause
                // frameTimeMS must equal the delta from the last eye-render line, its second word,
                // within a relative 1e-4.
                float frameTime = (Float) g( "frameTimeMS" );
                List<String> eyes = Host.logged( "engine", "gamewindow.nativeRenderEye" );
                float lastDelta = Float.parseFloat( eyes.get( eyes.size() - 1 ).split( " " )[1] );
                assertEquals( lastDelta, frameTime, lastDelta * 1e-4 );
                host.controller.resume();
            });
            // a new start's first frame assumes 60 fps again, whatever ran before
            Engine.with( host -> assertEquals( "16.6667", Host.waitFor( "engine", "gamewindow.nativeRenderEye" ).split( " " )[1] ) );
        }
        finally
        {
            // Cleared even when an assertion fails, so later tests get optionsReady true again.
            System.clearProperty( "engine.refuse" );
        }
    }
}
