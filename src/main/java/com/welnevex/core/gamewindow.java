package com.welnevex.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.FieldOfView;

import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * Static facade over the native game library. s_activity is set only in init and cleared in
 * shutdown. Methods that use it without a null check throw outside that span.
 */
public class gamewindow
{
    static final double frameRate = 60.0; // frames per second
    static final double showFPSEvery = 10.0; // in seconds
    static boolean s_windowSet = false;    
    static Activity s_activity = null;
    static int s_adConfigTest = 0;

    /**
     * These arrays are reused for every eye, and each drawEye call overwrites them.
     */
    static float[] _fov = new float[4];
    static int[] _viewport = new int[4];
    static long nextRenderNS = 0;

    static int frameCount = 0;
    static long timeAtLastFrameCount = 0;

    static long lastTickTimeNS = 0;
    static float lastFrameTimeMS = 0;

    public static final int OPTION_SLOWDOWNMODE = 1;
    public static void setOption( int i_option, boolean i_on )
    {
        nativeSetOption( i_option, i_on );
    }
    public static boolean getOption( int i_option )
    {
        return nativeGetOption( i_option );
    }

    public static void onLowMemory()
    {
        nativeOnLowMemory();
    }

    public static boolean optionsReady()
    {
        return nativeOptionsReady();
    }

    public static void pauseGame()
    {
        nativePauseGame();
    }
    
    /**
     * Animation stops before rendering. resume undoes this in reverse order.
     */
    public static void pause()
    {
        nativePauseAnimation(true);
        nativePauseRendering(true);
    }

    public static void resume()
    {
        nativePauseRendering(false);
        nativePauseAnimation(false);
    }

    /**
     * The UnsatisfiedLinkError catch lets a native library without this symbol answer false
     * instead of crashing.
     */
    public static boolean backButton()
    {
        boolean handled = false;
        try
        {
            handled = nativeBackButton();
        }
        catch(java.lang.UnsatisfiedLinkError  e)
        {
            log.info("gamewindow: native doesn't implement 'nativeBackButton'");
        }
        return handled;
    }

    static native void nativeDone();

    // FIXME: can we make this native?
    public static void newContext()
    {
        log.print("gamewindow.newContext: new context");
        // s_windowSet becomes true only in resize. A context created before the first resize is
        // therefore not forwarded.
        if ( s_windowSet )
        {
            nativeNewContext();
        }
        else
        {
            log.warning("!! newContext called before window set");
        }
    }

    static native boolean nativeBackButton();
    static native boolean nativeMainMenuActive();
    static native void nativeResize(int width, int height);
    static native void nativeNewContext();
    static native void nativeLibInit();
    static native void nativeInit( String i_params );
    static native void nativePauseAnimation(boolean i_pause);
    static native void nativePauseRendering(boolean i_pause);
    static native void nativePauseGame();
    static native void nativeRenderEye( float i_deltaTimeMS, int i_eye, float[] i_eye_mat, float[] i_fov, int[] i_viewport );
    static native void nativeLibShutdown();
    static native void nativeOnLowMemory();
    static native boolean nativeOptionsReady();
    static native boolean nativeGetOption( int i_option );
    static native void nativeSetOption( int i_option, boolean i_on );
    
    public static boolean mainMenuActive()
    {
        return nativeMainMenuActive();
    }

    public static void doToast(final String i_string)
    {
        log.print("doToast: " + i_string);

        if ( s_activity != null )
        {
            s_activity.runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText( s_activity, i_string, Toast.LENGTH_SHORT ).show();
                }
            });
        }
    }

    /**
     * Returns null for unknown names and whenever a value is unavailable: no browser, empty
     * language or failed package lookup. hasbrowser yields "yes" or null. locale returns the
     * language code such as "en", not a country.
     */
    public static String doGetConfigString( final String i_name )
    {
        String ret = null;

        if ( i_name.equals("welnevex.device.manufacturer") )
        {
            ret = Build.MANUFACTURER;
        }
        else if ( i_name.equals("welnevex.device.model") )
        {
            ret = Build.MODEL;
        }
        else if ( i_name.equals("welnevex.device.hasbrowser") )
        {
            Uri webpage = Uri.parse("http://www.google.com/");
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            boolean browserFound = intent.resolveActivity(s_activity.getPackageManager()) != null;
            if ( browserFound )
            {
                ret = "yes";
            }
        }
        else if ( i_name.equals("welnevex.user.locale") )
        {
            Locale loc = Locale.getDefault();
            String language = loc.getLanguage();
            if ( language.length() != 0 )
            {
                ret = language;
            }
        }
        else if ( i_name.equals("welnevex.app.version") )
        {
            try
            {
                PackageInfo info = s_activity.getPackageManager().getPackageInfo(s_activity.getPackageName(),0);
                ret = info.versionName;
            }
            catch ( android.content.pm.PackageManager.NameNotFoundException e )
            {
                log.error("package name not found");
            }
        }
        else if ( i_name.equals("welnevex.app.packagename") )
        {
            ret = s_activity.getPackageName();
        }
        else if ( i_name.equals("welnevex.app.storeurl") )
        {
            // The therunactivity casts require init to have been given that activity type.
            ret = ((therunactivity)s_activity).getAppStoreURL();
        }
        else if ( i_name.equals("welnevex.app.manifestcmdline") )
        {
            ret = ((therunactivity)s_activity).getManifestCmdLine();
        }
        else if ( i_name.equals("welnevex.app.packagepath") )
        {
            try
            {
                PackageInfo pkginfo = s_activity.getPackageManager().getPackageInfo( s_activity.getPackageName(), 0 );
                ret = pkginfo.applicationInfo.sourceDir;
            }
            catch ( PackageManager.NameNotFoundException e )
            {
                log.error("package name not found");
            }
        }

        return ret;
    }

    public static int doGetScreenProfile()
    {
        int sizeval = 0;
        if ( s_activity != null )
        {
            // Only the SCREENLAYOUT_SIZE bits are kept. Before init this returns 0.
            sizeval = s_activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        return sizeval;
    }
    
    public static int doGetUIModeType()
    {
        // Dereferences s_activity without a check, so it requires init.
        UiModeManager manager = (UiModeManager)s_activity.getApplicationContext().getSystemService(Activity.UI_MODE_SERVICE);
        return manager.getCurrentModeType();    
    }
    
    public static void doNotifyUser( final String i_title, final String i_message )
    {
        if ( s_activity != null )
        {
            Handler theHandler = ((therunactivity)s_activity).getHandler();
            theHandler.post( new Runnable()
            {
                public void run() 
                {
                    new AlertDialog.Builder( s_activity )
                        .setTitle(i_title)
                        .setMessage(i_message)
                        .setCancelable(false)
                        .setPositiveButton("OK",null)
                        .create()
                        .show();
                }
            });
        }
        else
        {
            log.error("doNotifyUser: !! s_activity is null");
        }
    }
    
    public static void doQuit()
    {
        log.print("doQuit(): native code asked to quit");
        ((therunactivity)s_activity).finish();
    }
    
    public static void doOpenURL( final String i_urlToOpen )
    {
        if ( s_activity != null )
        {
            ((therunactivity)s_activity).openURL(i_urlToOpen);
        }
        else
        {
            log.error("doOpenURL(): !! s_activity is null");
        }
    }

    /**
     * The delta is the time since the previous drawEye call, which is per eye, not per frame. The
     * first call assumes 60 fps, 1000/60 = 16.67 ms.
     */
    public static void drawEye(Eye i_eye)
    {
        long nowNS = System.nanoTime();
        float deltaTime;
        if ( lastTickTimeNS != 0 )
            deltaTime = (float)(nowNS-lastTickTimeNS) / 1000000.f;
        else
            deltaTime = 1000.f / (float)frameRate;
        lastTickTimeNS = nowNS;
        lastFrameTimeMS = deltaTime;

        int eye = i_eye.getType();

        // Type 0 is the GVR monocular eye. It gets no view matrix, field of view or viewport.
        if ( eye != 0 )
        {
            float[] eyeView = i_eye.getEyeView(); // returns transform matrix from head space to camera space for this eye
            FieldOfView fov = i_eye.getFov();
            _fov[0] = fov.getLeft();
            _fov[1] = fov.getTop();
            _fov[2] = fov.getRight();
            _fov[3] = fov.getBottom();
            i_eye.getViewport().getAsArray(_viewport,0);
            nativeRenderEye( lastFrameTimeMS, eye, eyeView, _fov, _viewport );
        }
        else
        {
            nativeRenderEye( lastFrameTimeMS, eye, null, null, null );
        }
    }
    
    public static float frameTimeMS()
    {
        return lastFrameTimeMS;
    }
    
    public static void init( Activity i_activity )
    {
        init( i_activity, "" );
    }

    public static void init( Activity i_activity, String i_params )
    {
        // Cleared so newContext waits for the next resize.
        s_windowSet = false;
        lastTickTimeNS = 0; // so the first frame of a new start assumes 60 fps too
        s_activity = i_activity;
        GLES20.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GLES20.GL_FASTEST);
        nativeLibInit();
        nativeInit(i_params);
    }

    public static void resize(int i_width, int i_height)
    {
        nativeResize(i_width, i_height);
        s_windowSet = true;
    }

    public static void shutdown()
    {
        // Native is paused before teardown, so nothing animates or renders during nativeDone.
        gamewindow.pause();
        nativeDone();
        nativeLibShutdown();
        s_activity = null;
        s_windowSet = false;
    }    
}
