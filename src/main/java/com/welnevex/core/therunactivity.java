/*
 * Starts the game on Android. onCreate loads the native library, builds a GvrView driven by a
 * gamerenderer that is given the manifest command line, and then sets up analytics, social,
 * online, billing, scores and the licence check from the activity's meta-data. After that the
 * activity relays: lifecycle calls go to the renderer, the view and the static parts in a fixed
 * order, while keys, touches, joystick moves and activity results go to input, online and social.
 * Work from other threads reaches the renderer thread through postToRenderer. Each setting is read
 * again from meta-data by getMetaData, which yields null when the key is absent.
 */
package com.welnevex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.vr.sdk.base.GvrView;
import com.welnevex.online.analytics;
import com.welnevex.online.billing;
import com.welnevex.online.online;
import com.welnevex.online.social;

/**
 * The launcher activity. It loads the engine library, shows the GvrView that drives gamerenderer,
 * and hands Android's events on to the static parts. Its settings are meta-data of this activity
 * in the manifest.
 */
public class therunactivity extends Activity
{
    /**
     * Request codes of the online agent's sign-in and saved-game screens, whose results come back
     * to onActivityResult.
     */
    public static final int SIGNIN_REQUEST_CODE = 5001;
    public static final int CLOUD_SELECT_REQUEST_CODE = 5002;
    /** Keys the licence policy's obfuscator. */
    static final byte[] SALT = new byte[] { 46, 65, 30, -128, -103, -57, 74, -64, 51, 88, -95, -45, 77, -117, -36, -113, -11, 32, -64, 89 };

    /**
     * Assigned in onCreate and used by every later lifecycle and event method, so those methods
     * rely on onCreate having run.
     */
    GvrView m_view = null;
    gamerenderer m_renderer = null;
    /**
     * Created with no looper argument on the main thread, so whatever is posted to it runs on the
     * main looper; it is handed out by getHandler.
     */
    Handler m_handler = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        log.print("therunactivity.onCreate:");
        // Loaded before anything else here, including gate.nativeLicenseEnabled, can call into the
        // library.
        System.loadLibrary("game");
        m_handler = new Handler();

        platformassert.init( this );
        analytics.initialize( this );
        // Social's callbacks go through postToRenderer, which queues them on the view's rendering
        // thread; that needs m_view, which is assigned just below.
        social.initialize( this, new social.CallbackHandler()
        {
            public void post( Runnable action ) { postToRenderer( action ); }
        });

        m_view = new GvrView( this );
        // The renderer gets the view and the com.welnevex.cmdline meta-data, which is null when
        // unset. It is attached before the view becomes the content.
        m_renderer = new gamerenderer( this, m_view, getManifestCmdLine() );
        m_view.setRenderer( m_renderer );
        setContentView( m_view );

        // These keys are optional: an absent entry reads as null and that service is skipped, and
        // Twitter needs both the key and the secret.
        String flurryKey = getMetaData("com.welnevex.flurrykey");
        if ( flurryKey != null )
        {
            analytics.initializeFlurry( flurryKey );
        }
        // Takes the saved state as given, which is null on a first start.
        social.initializeFacebook( savedInstanceState );
        String twitterKey = getMetaData("com.welnevex.twitterkey");
        String twitterSecret = getMetaData("com.welnevex.twittersecret");
        if ( twitterKey != null && twitterSecret != null )
        {
            social.initializeTwitter( twitterKey, twitterSecret );
        }
        initializeOnline( getMetaData("com.welnevex.online") );
        // getVersionCode supplies the version code, or 0 when the package info cannot be found.
        billing.initialize( this, getVersionCode() );
        // The score service is named with the application's label; score meta-data that is not set
        // is passed on as null.
        onlinescore.initialize( this, getPackageManager().getApplicationLabel( getApplicationInfo() ).toString(),
            getMetaData("com.welnevex.scoreid"), getMetaData("com.welnevex.scorekey"), getMetaData("com.welnevex.scoresecret"), false, false );
        // The licence check starts only when the native side reports it enabled.
        if ( gate.nativeLicenseEnabled() )
        {
            gate.init( this, SALT );
        }
    }

    /**
     * The agent named by com.welnevex.online, with every feature on; none when it is unset.
     */
    void initializeOnline( String i_agent )
    {
        // The constant comes first in each equals, so a null agent (unset meta-data) or an unknown
        // name matches no branch and nothing starts.
        if ( "googleservices".equals( i_agent ) )
        {
            online.initializeGoogleServices( this, SIGNIN_REQUEST_CODE, CLOUD_SELECT_REQUEST_CODE, true, true, true );
        }
        else if ( "googlegameservices".equals( i_agent ) )
        {
            // Only this agent also takes the com.welnevex.savedgame meta-data.
            online.initializeGoogleGameServices( this, SIGNIN_REQUEST_CODE, CLOUD_SELECT_REQUEST_CODE, true, true, true,
                getMetaData("com.welnevex.savedgame") );
        }
        else if ( "gamecircle".equals( i_agent ) )
        {
            // The gamecircle name leads to initializeGameCenter, which takes no request codes.
            online.initializeGameCenter( this, true, true, true );
        }
    }

    int getVersionCode()
    {
        try
        {
            // Flags 0 are enough here because only versionCode is read.
            return getPackageManager().getPackageInfo( getPackageName(), 0 ).versionCode;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            log.error("therunactivity: no package info");
            // The 0 returned here is what billing.initialize receives when the package info is
            // missing.
            return 0;
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        analytics.onStart();
    }

    @Override
    protected void onResume()
    {
        // Super runs first. The renderer's UI side resumes before the view restarts its rendering
        // thread.
        super.onResume();
        m_renderer.uiResume();
        m_view.onResume();
        input.onResume();
        online.onResume();
        social.onResume();
        analytics.onResume();
    }

    @Override
    protected void onPause()
    {
        // The reverse of onResume. The game is paused and the renderer's UI side told while the
        // view is still running, and super.onPause comes last.
        m_renderer.pauseGame();
        m_renderer.uiPause();
        m_view.onPause();
        input.onPause();
        online.onPause();
        social.onPause();
        analytics.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        // Analytics stops before super, the mirror of onStart, where it starts after super.
        analytics.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        // The renderer hears of the end before the view shuts down.
        m_renderer.uiDestroy();
        m_view.shutdown();
        social.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        gamewindow.onLowMemory();
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        // Online and social both see every result, and each picks out its own request codes, such
        // as SIGNIN_REQUEST_CODE.
        online.handleActivityResult( requestCode, resultCode, data );
        social.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    protected void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Social writes into the same bundle that a later onCreate hands to initializeFacebook.
        social.onSaveInstanceState( outState );
    }

    @Override
    public void onBackPressed()
    {
        // A true answer from gamewindow.backButton means the game used the press. Otherwise the
        // default back action runs, which finishes the activity.
        if ( ! gamewindow.backButton() )
        {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back is never offered to input, so it always reaches super, which leads to
        // onBackPressed. Keys that input does not take also go to super.
        if ( keyCode != KeyEvent.KEYCODE_BACK && input.onKeyDown( keyCode ) )
        {
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    public boolean onKeyUp( int keyCode, KeyEvent event )
    {
        // Same rule as onKeyDown, so back's up event also reaches super.
        if ( keyCode != KeyEvent.KEYCODE_BACK && input.onKeyUp( keyCode ) )
        {
            return true;
        }
        return super.onKeyUp( keyCode, event );
    }

    /**
     * Down and up reach input for the pointer they name, a move for every pointer, and a cancel
     * ends every pointer.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event )
    {
        // The masked action drops the pointer-index bits, which getActionIndex supplies. For
        // example, a POINTER_DOWN for the second finger gives index 1, and only that pointer's id
        // and position are passed on.
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        switch ( action )
        {
        case MotionEvent.ACTION_DOWN:
        case MotionEvent.ACTION_POINTER_DOWN:
            input.touchBegin( action, event.getPointerId(index), event.getX(index), event.getY(index) );
            break;
        case MotionEvent.ACTION_MOVE:
            // A move carries every pointer still down, so each one is sent.
            for ( int i = 0; i < event.getPointerCount(); i++ )
            {
                input.touchMove( action, event.getPointerId(i), event.getX(i), event.getY(i) );
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            input.touchEnd( action, event.getPointerId(index), event.getX(index), event.getY(index) );
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancel names no single pointer, so every pointer in the event is ended.
            for ( int i = 0; i < event.getPointerCount(); i++ )
            {
                input.touchEnd( action, event.getPointerId(i), event.getX(i), event.getY(i) );
            }
            break;
        }
        // Every touch event counts as handled, whatever its action.
        return true;
    }

    @Override
    public boolean onGenericMotionEvent( MotionEvent event )
    {
        // Both tests must pass: the source must include all of SOURCE_JOYSTICK's bits and the
        // action must be a move. Anything else goes to super.
        if ( (event.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
             && event.getAction() == MotionEvent.ACTION_MOVE )
        {
            input.onJoystickMotion( event );
            return true;
        }
        return super.onGenericMotionEvent( event );
    }

    /**
     * Dialog 4 is the licence problem that gate.problemDetected reports.
     */
    @Override
    protected Dialog onCreateDialog( int id )
    {
        // Any id other than 4 gets the default handling.
        if ( id != 4 )
        {
            return super.onCreateDialog( id );
        }
        return new AlertDialog.Builder( this )
            .setTitle("Licence problem")
            .setMessage("This copy of the game could not be verified.")
            .setCancelable(false)
            .setPositiveButton("Quit", new DialogInterface.OnClickListener()
            {
                // The dialog cannot be cancelled, so Quit, which finishes the activity, is the
                // only way out.
                public void onClick( DialogInterface dialog, int which ) { finish(); }
            })
            .create();
    }

    public Handler getHandler()
    {
        return m_handler;
    }

    public void postToRenderer( Runnable i_runnable )
    {
        // queueEvent runs the runnable later on the view's rendering thread, so this returns
        // before it has run.
        m_view.queueEvent( i_runnable );
    }

    public GvrView getGvrView()
    {
        return m_view;
    }

    public String getAppStore()
    {
        return getMetaData("com.welnevex.appstore");
    }

    public String getAppStoreURL()
    {
        return getMetaData("com.welnevex.appstoreurl");
    }

    public String getManifestCmdLine()
    {
        return getMetaData("com.welnevex.cmdline");
    }

    public void openURL( String i_url )
    {
        startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( i_url ) ) );
    }

    String getMetaData( String i_name )
    {
        try
        {
            // The activity info is fetched with GET_META_DATA on every call; nothing is cached.
            ActivityInfo info = getPackageManager().getActivityInfo( getComponentName(), PackageManager.GET_META_DATA );
            // Returns null when the activity has no meta-data bundle or lacks the key, so callers
            // must handle null.
            return ( info.metaData != null ) ? info.metaData.getString( i_name ) : null;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
            log.error("therunactivity: no activity info");
            return null;
        }
    }
}
