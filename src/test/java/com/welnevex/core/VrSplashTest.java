/*
 * Drives the VR manager through reflective engine calls, and the splash screen through a GL10
 * proxy that records each call. Each test runs inside Engine.with, which hands it a host activity.
 * The VR tests compare the host's gvr log and the activity's requested orientation. The splash
 * test's proxy tracks enabled state and the latest arguments per method, and on each glDrawArrays
 * checks with fillsScreen for a white, full-screen textured quad. The engine.refuse property holds
 * back nativeOptionsReady, so the splash keeps drawing until the property is cleared.
 */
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
    /**
     * Reaches vrmanager members by name, the way the engine does; arguments pass through as given,
     * boxed primitives included.
     */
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
            // The first entry is logged before any call the test makes, so the log holds one more
            // setter than the test issued; the pattern keeps only lines starting with set, rec or
            // res.
            assertEquals( asList( "setAsyncReprojectionEnabled true", "setDistortionCorrectionEnabled false", "setAsyncReprojectionEnabled false",
                "setNeckModelEnabled false", "setNeckModelFactor 0.5", "recenterHeadTracker", "resetHeadTracker" ), Host.logged( "gvr", "(set|rec|res)" ) );

            float[] head = new float[7];
            // Filled with 9 so the assert proves all seven slots were written: identity quaternion
            // (0, 0, 0, 1) then a zero position.
            Arrays.fill( head, 9f );
            vr( "getHeadViewQuatPos", head );
            assertArrayEquals( new float[] { 0, 0, 0, 1, 0, 0, 0 }, head, 0f );
            float[] m = new float[16];
            // Values 0..15 in order make the layout visible: the string prints the array
            // column-major, so row 0 shows m[0], m[4], m[8], m[12], each with four decimals.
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
            // The start must not already be landscape, or the later checks that the orientation
            // was restored would prove nothing.
            assertNotEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, initial );
            vr( "setStereoModeEnabled", true );
            Host.idle();
            assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation() );
            vr( "setStereoModeEnabled", false );
            Host.idle();
            assertEquals( initial, host.activity.getRequestedOrientation() );
            // Waits for an engine nativeRenderEye line whose arguments after the first are 0 and
            // three nulls.
            Host.waitFor( "engine", "gamewindow.nativeRenderEye \\S+ 0 null null null" );

            vr( "setStereoModeEnabled", true );
            Host.idle();
            // With stereo on, the gvr view's first child is the close button; clicking it restores
            // the orientation and logs the fourth setStereoModeEnabled, with false.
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
        // calls is a synchronized list; draws gets one line per glDrawArrays: whether texturing
        // and both client arrays are on, the last glColor4f, and whether the quad fills the
        // screen.
        final List<String> calls = Collections.synchronizedList( new ArrayList<String>() ), draws = new ArrayList<String>();
        final Set<Object> enabled = new HashSet<Object>(); // capabilities and client arrays
        final Map<String, Object[]> last = new HashMap<String, Object[]>();
        GL10 gl = (GL10) Proxy.newProxyInstance( GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, ( proxy, method, args ) -> {
            String name = method.getName();
            // Binds record their texture name so that binds of the generated texture can be
            // counted.
            calls.add( name + ( name.equals( "glBindTexture" ) ? " " + args[1] : "" ) );
            // Every generated texture gets name 7, so each "glBindTexture 7" is a bind of the
            // splash texture.
            if ( name.equals( "glGenTextures" ) ) ((int[]) args[1])[0] = 7;
            // glEnable and glEnableClientState share the prefix, so capabilities and client arrays
            // go into one set keyed by their int constant; the glDisable pair removes them the
            // same way.
            if ( name.startsWith( "glEnable" ) ) enabled.add( args[0] );
            if ( name.startsWith( "glDisable" ) ) enabled.remove( args[0] );
            // Keeps each method's latest arguments, so a draw can read the color and pointers set
            // before it.
            last.put( name, args );
            if ( name.equals( "glDrawArrays" ) )
                draws.add( enabled.containsAll( asList( GL10.GL_TEXTURE_2D, GL10.GL_VERTEX_ARRAY, GL10.GL_TEXTURE_COORD_ARRAY ) )
                    + " " + Arrays.toString( last.get( "glColor4f" ) ) + " " + fillsScreen( last.get( "glVertexPointer" ), last.get( "glTexCoordPointer" ), (Integer) args[0] ) );
            // Methods returning int get 0; all others get null, which a void method ignores.
            return method.getReturnType() == int.class ? 0 : null; // glGetError: no error
        });
        // With options never ready, the splash keeps returning true until the property is cleared.
        System.setProperty( "engine.refuse", "gamewindow.nativeOptionsReady" );
        try
        {
            Engine.with( host -> {
                splashscreen missing = new splashscreen( host.activity, "missing.png" );
                missing.setSize( gl, 320, 470 );
                // An image that cannot be loaded still leaves update returning true.
                assertTrue( missing.update( gl ) );
                splashscreen splash = new splashscreen( host.activity, "splash.png" );
                // Without a size, update only clears the screen and makes no texture.
                assertTrue( splash.update( gl ) ); // no size yet
                assertFalse( calls.contains( "glGenTextures" ) );
                assertTrue( calls.contains( "glClear" ) );

                splash.setSize( gl, 320, 470 );
                assertTrue( splash.update( gl ) );
                assertTrue( splash.update( gl ) );
                System.clearProperty( "engine.refuse" );
                // Options ready: update returns false yet still draws this frame, the third draw.
                assertFalse( splash.update( gl ) ); // still drawn
                assertEquals( 1, Collections.frequency( calls, "glGenTextures" ) );
                assertEquals( 4, Collections.frequency( calls, "glBindTexture 7" ) ); // made once, drawn thrice
                assertEquals( Collections.nCopies( 3, "true [1.0, 1.0, 1.0, 1.0] true" ), draws ); // the image as it is, over the whole screen
                calls.clear();
                // Once update has returned false, a further update makes no GL call at all.
                assertFalse( splash.update( gl ) );
                assertEquals( Collections.emptyList(), calls );
            });
        }
        finally
        {
            // Cleared again so a failed assertion cannot leave the property set for later tests.
            System.clearProperty( "engine.refuse" );
        }
    }

    /**
     * Whether the four drawn vertices (pointer calls' size, type, stride, buffer) cover the screen,
     * each with the image's matching corner.
     */
    static boolean fillsScreen( Object[] i_pos, Object[] i_tex, int i_mode )
    {
        // Each texture coordinate must be its vertex mapped from -1..1 to 0..1, e.g. vertex (-1,
        // 1) needs tex (0, 1), which also rules out a flipped image.
        float[][] v = vertices( i_pos ), t = vertices( i_tex );
        if ( v == null || t == null ) return false;
        for ( int i = 0; i < 4; i++ )
            if ( t[i][0] != ( v[i][0] + 1 ) / 2 || t[i][1] != ( v[i][1] + 1 ) / 2 ) return false;
        // Four probe points near the middle of each screen edge; each must lie strictly inside one
        // of the quad's two triangles, whose second triangle depends on fan or strip order.
        for ( float[] p : new float[][] { { -.9f, -.5f }, { .5f, -.9f }, { .9f, .5f }, { -.5f, .9f } } )
        {
            // the second triangle of a fan starts at vertex 0, of a strip at vertex 1
            if ( ! inside( v[0], v[1], v[2], p ) && ! inside( v[i_mode == GL10.GL_TRIANGLE_FAN ? 0 : 1], v[2], v[3], p ) ) return false;
        }
        return true;
    }

    /** Packed float pairs (stride 0 or 8 bytes); null for another stride. */
    static float[][] vertices( Object[] i_pointer )
    {
        int stride = (Integer) i_pointer[2];
        // Stride 8 is two packed floats, the same layout as 0; any other stride returns null,
        // which makes fillsScreen false.
        if ( stride != 0 && stride != 8 ) return null;
        float[][] v = new float[4][2];
        // Absolute get leaves the buffer's position unchanged; a buffer holding fewer than eight
        // floats throws IndexOutOfBoundsException.
        for ( int i = 0; i < 8; i++ ) v[i / 2][i % 2] = ((java.nio.FloatBuffer) i_pointer[3]).get( i );
        return v;
    }

    /**
     * Strictly inside when p lies on the same side of all three edges, whatever the winding; a
     * point on an edge gives a zero and counts as outside.
     */
    static boolean inside( float[] a, float[] b, float[] c, float[] p )
    {
        float d1 = side( a, b, p ), d2 = side( b, c, p ), d3 = side( c, a, p );
        return ( d1 > 0 && d2 > 0 && d3 > 0 ) || ( d1 < 0 && d2 < 0 && d3 < 0 );
    }

    /**
     * The z of the cross product of a→b and a→p: positive left of the line, negative right, zero
     * on it; e.g. a (0,0), b (1,0), p (0,1) gives 1.
     */
    static float side( float[] a, float[] b, float[] p ) { return ( b[0] - a[0] ) * ( p[1] - a[1] ) - ( b[1] - a[1] ) * ( p[0] - a[0] ); }
}
