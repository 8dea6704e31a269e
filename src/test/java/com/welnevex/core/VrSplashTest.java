package com.welnevex.core;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.widget.Button;
import java.lang.reflect.Proxy;
import java.util.*;
import javax.microedition.khronos.opengles.GL10;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** C21 VR (vrmanager's calls from the engine) and C25 Splash (splashscreen on a GL10). */
@RunWith(RobolectricTestRunner.class)
public class VrSplashTest
{
    static Object vr( String method, Object... args ) { return Engine.call( vrmanager.class, method, args ); }

    @Test
    public void viewerSettingsHeadAndMatrix() throws Exception
    {
        Engine.with( host -> {
            assertEquals( "Welnevex Test Optics Stand-in Cardboard v1 true", vr( "getVendor" ) + " " + vr( "getModel" ) + " " + vr( "getHasMagnet" ) );
            vr( "setDistortionCorrectionEnabled", false );
            vr( "setAsyncReprojectionEnabled", false );
            vr( "setNeckModelEnabled", false );
            vr( "setNeckModelFactor", 0.5f );
            vr( "recenterHeadTracker" );
            vr( "resetHeadTracker" );
            Host.idle();
            assertEquals( asList( "setAsyncReprojectionEnabled true", "setDistortionCorrectionEnabled false", "setAsyncReprojectionEnabled false",
                "setNeckModelEnabled false", "setNeckModelFactor 0.5", "recenterHeadTracker", "resetHeadTracker" ), Host.logged( "gvr", "(set|rec|res)" ) );

            float[] head = new float[7];
            Arrays.fill( head, 9f );
            vr( "getHeadViewQuatPos", head );
            assertArrayEquals( new float[] { 0, 0, 0, 1, 0, 0, 0 }, head, 0f );
            float[] m = new float[16];
            for ( int i = 0; i < 16; i++ ) m[i] = i;
            assertEquals( "[ 0.0000, 4.0000, 8.0000, 12.0000,\n  1.0000, 5.0000, 9.0000, 13.0000,\n"
                + "  2.0000, 6.0000, 10.0000, 14.0000,\n  3.0000, 7.0000, 11.0000, 15.0000 ]", vrmanager.matrixToString( m ) );
        });
    }

    @Test
    public void stereoForcesLandscapeAndTheCloseButtonLeavesIt() throws Exception
    {
        Engine.with( host -> {
            int initial = host.activity.getRequestedOrientation();
            assertNotEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, initial );
            vr( "setStereoModeEnabled", true );
            Host.idle();
            assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation() );
            vr( "setStereoModeEnabled", false );
            Host.idle();
            assertEquals( initial, host.activity.getRequestedOrientation() );
            Host.waitFor( "engine", "gamewindow.nativeRenderEye \\S+ 0 null null null" );

            vr( "setStereoModeEnabled", true );
            Host.idle();
            Button close = (Button) host.activity.getGvrView().getChildAt( 0 );
            assertEquals( "Close", close.getText() );
            close.performClick();
            assertEquals( initial, host.activity.getRequestedOrientation() );
            assertEquals( asList( "setStereoModeEnabled true", "setStereoModeEnabled false", "setStereoModeEnabled true", "setStereoModeEnabled false" ),
                Host.logged( "gvr", "setStereo" ) );
        });
    }

    @Test
    public void splashDrawsUntilOptionsReady() throws Exception
    {
        final List<String> calls = Collections.synchronizedList( new ArrayList<String>() );
        GL10 gl = (GL10) Proxy.newProxyInstance( GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, ( proxy, method, args ) -> {
            calls.add( method.getName() + ( method.getName().equals( "glBindTexture" ) ? " " + args[1] : "" ) );
            if ( method.getName().equals( "glGenTextures" ) ) ((int[]) args[1])[0] = 7;
            return method.getReturnType() == int.class ? 0 : null; // glGetError: no error
        });
        System.setProperty( "engine.refuse", "gamewindow.nativeOptionsReady" );
        try
        {
            Engine.with( host -> {
                splashscreen missing = new splashscreen( host.activity, "missing.png" );
                missing.setSize( gl, 320, 470 );
                assertTrue( missing.update( gl ) );
                splashscreen splash = new splashscreen( host.activity, "splash.png" );
                assertTrue( splash.update( gl ) ); // no size yet
                assertFalse( calls.contains( "glGenTextures" ) );
                assertTrue( calls.contains( "glClear" ) );

                splash.setSize( gl, 320, 470 );
                assertTrue( splash.update( gl ) );
                assertTrue( splash.update( gl ) );
                System.clearProperty( "engine.refuse" );
                assertFalse( splash.update( gl ) ); // still drawn
                assertEquals( 1, Collections.frequency( calls, "glGenTextures" ) );
                assertEquals( 4, Collections.frequency( calls, "glBindTexture 7" ) ); // made once, drawn thrice
                assertEquals( 3, Collections.frequency( calls, "glDrawArrays" ) );
                calls.clear();
                assertFalse( splash.update( gl ) );
                assertEquals( Collections.emptyList(), calls );
            });
        }
        finally
        {
            System.clearProperty( "engine.refuse" );
        }
    }
}
