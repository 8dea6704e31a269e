/*
 * Drives therunactivity with made-up key, touch, joystick, input-device and accelerometer events
 * and checks, in order, the lines the engine logged for each. Each test builds its own Host and
 * destroys it in finally. Tests that make a controller known also call disconnect, because input
 * keeps that state in static fields. A controller becomes known either through connect, which
 * calls input on the renderer thread as the engine would, or through devices registered with the
 * shadow input manager.
 */
package com.welnevex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** C7 keys, C8 touch, C9 gamepad sticks, C10 controllers, C11 tilt. */
@RunWith(RobolectricTestRunner.class)
public class InputTest
{
    /** Gives the device an accelerometer; call before starting the Host. */
    static Sensor accelerometer()
    {
        // Sets both the feature flag and a registered sensor, and returns the sensor so events can
        // be built for it.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf( app.getPackageManager() ).setSystemFeature( PackageManager.FEATURE_SENSOR_ACCELEROMETER, true );
        Sensor accel = ShadowSensor.newInstance( Sensor.TYPE_ACCELEROMETER );
        sensors().addSensor( accel );
        return accel;
    }

    static ShadowSensorManager sensors()
    {
        return shadowOf( (SensorManager) RuntimeEnvironment.getApplication().getSystemService( Context.SENSOR_SERVICE ) );
    }

    static void key( Host host, int code )
    {
        // Goes through dispatchKeyEvent, so the activity's onKeyDown and onKeyUp, including their
        // back-key rule, see a down and then an up.
        host.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, code ) );
        host.activity.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, code ) );
    }

    static void connect( Host host )
    {
        // Marks a generic controller as connected by calling input on the renderer thread, as the
        // engine does.
        host.onRenderer( () -> input.onControllerState( input.CONTROLLER_STATE_CONNECTED_GENERIC, "Test pad" ) );
    }

    static void disconnect()
    {
        // input's controller and d-pad state is static and outlives the Host, so it is zeroed by
        // reflection so that the next test does not start with a controller known.
        ReflectionHelpers.setStaticField( input.class, "mControllerState", 0 );
        ReflectionHelpers.setStaticField( input.class, "mDpadX", 0 );
        ReflectionHelpers.setStaticField( input.class, "mDpadY", 0 );
    }

    @Test
    public void keysRouteGamepadButtonsAndDpadOnceAControllerIsKnown()
    {
        Host host = new Host();
        try
        {
            key( host, KeyEvent.KEYCODE_A );
            key( host, KeyEvent.KEYCODE_BUTTON_B );
            key( host, KeyEvent.KEYCODE_DPAD_UP );   // no controller yet: a plain key
            key( host, KeyEvent.KEYCODE_BUTTON_C );  // a gamepad button with no controller code
            key( host, KeyEvent.KEYCODE_BACK );      // the activity keeps back for itself
            connect( host );
            key( host, KeyEvent.KEYCODE_DPAD_UP );
            // Traced order: A gives key 29; BUTTON_B gives controller code 1 even before a
            // controller is known; d-pad up is key 19 and BUTTON_C is key 98; back logs nothing;
            // after connect, d-pad up becomes controller code 10.
            assertEquals( Arrays.asList( "input.nativeKeyDown 29", "input.nativeKeyUp 29",
                "input.nativeControllerDown 1", "input.nativeControllerUp 1",
                "input.nativeKeyDown 19", "input.nativeKeyUp 19", "input.nativeKeyDown 98", "input.nativeKeyUp 98",
                "input.nativeControllerDown 10", "input.nativeControllerUp 10" ),
                Host.logged( "engine", "input.native(Key|Controller)(Down|Up)" ) );
        }
        finally
        {
            disconnect();
            host.destroy();
        }
    }

    static MotionEvent touch( int action, float... xy )
    {
        // xy holds one x, y pair per pointer. Pointer i gets id i, so ids match indices.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for ( int i = 0; i < n; i++ )
        {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain( 0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0 );
    }

    @Test
    public void touchesReachTheEngineAndAreCounted()
    {
        Host host = new Host();
        try
        {
            therunactivity a = host.activity;
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_DOWN, 100, 200 ) );
            // Pointer index 1 is packed into the action's index bits, so only the second pointer,
            // at 150 250, begins.
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 100, 200, 150, 250 ) );
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_MOVE, 110, 210, 160, 260 ) );
            // Only pointer 1 ends here. Pointer 0 is still down, so isTouched stays true.
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_UP | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 110, 210, 160, 260 ) );
            assertTrue( input.isTouched() );
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_UP, 110, 210 ) );
            assertFalse( input.isTouched() );
            assertEquals( Arrays.asList( "input.nativeTouchBegin 0 100 200", "input.nativeTouchBegin 1 150 250",
                "input.nativeTouchMove 0 110 210", "input.nativeTouchMove 1 160 260",
                "input.nativeTouchEnd 1 160 260", "input.nativeTouchEnd 0 110 210" ), Host.logged( "engine", "input.nativeTouch" ) );

            // reset forgets the finger that is down until the next touch begins
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_DOWN, 100, 200 ) );
            input.reset();
            assertFalse( input.isTouched() );
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_DOWN, 100, 200 ) );
            assertTrue( input.isTouched() );
            // a cancel ends every finger still down
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 100, 200, 150, 250 ) );
            a.dispatchTouchEvent( touch( MotionEvent.ACTION_CANCEL, 100, 200, 150, 250 ) );
            assertFalse( input.isTouched() );
            List<String> ends = Host.logged( "engine", "input.nativeTouchEnd" );
            // Only the last two end lines are checked: the cancel ends pointer 0 and then pointer
            // 1, at their positions in the cancel event.
            assertEquals( Arrays.asList( "input.nativeTouchEnd 0 100 200", "input.nativeTouchEnd 1 150 250" ), ends.subList( ends.size() - 2, ends.size() ) );
        }
        finally
        {
            host.destroy();
        }
    }

    static MotionEvent stick( float hatX, float hatY )
    {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        // The nine axes get distinct values (i + 1) / 8, that is 0.125 up to 1.125, so the logged
        // analog line shows each axis in this order.
        int[] axes = { MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z, MotionEvent.AXIS_RZ, MotionEvent.AXIS_LTRIGGER,
            MotionEvent.AXIS_RTRIGGER, MotionEvent.AXIS_GAS, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_THROTTLE };
        for ( int i = 0; i < axes.length; i++ ) c.setAxisValue( axes[i], ( i + 1 ) * 0.125f );
        c.setAxisValue( MotionEvent.AXIS_HAT_X, hatX );
        c.setAxisValue( MotionEvent.AXIS_HAT_Y, hatY );
        return MotionEvent.obtain( 0, 0, MotionEvent.ACTION_MOVE, 1, props, new MotionEvent.PointerCoords[] { c },
            0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0 );
    }

    @Test
    public void sticksReachTheEngineAndHatChangesBecomeDpadPresses()
    {
        Host host = new Host();
        try
        {
            host.activity.dispatchGenericMotionEvent( stick( -1, 0 ) );  // no controller yet: ignored
            assertEquals( 0, Host.logged( "engine", "input.nativeController" ).size() );
            connect( host );
            host.activity.dispatchGenericMotionEvent( stick( -1, 0 ) );
            assertEquals( "input.nativeControllerAnalog 0.125 0.25 0.375 0.5 0.625 0.75 0.875 1 1.125",
                Host.logged( "engine", "input.nativeControllerAnalog" ).get( 0 ) );
            host.activity.dispatchGenericMotionEvent( stick( 1, 0 ) );
            host.activity.dispatchGenericMotionEvent( stick( 0.7f, -1 ) );
            host.activity.dispatchGenericMotionEvent( stick( 0, 1 ) );
            host.activity.dispatchGenericMotionEvent( stick( 0, 0 ) );
            // Traced: hat x -1 presses 12; x 1 releases 12 and presses 13; y -1 releases 13 and
            // presses 10, while x 0.7 presses nothing; y 1 releases 10 and presses 11; centring
            // releases 11.
            assertEquals( Arrays.asList( "input.nativeControllerDown 12", "input.nativeControllerUp 12",
                "input.nativeControllerDown 13", "input.nativeControllerUp 13", "input.nativeControllerDown 10",
                "input.nativeControllerUp 10", "input.nativeControllerDown 11", "input.nativeControllerUp 11" ),
                Host.logged( "engine", "input.nativeController(Down|Up)" ) );
            // Five analog lines, one for each event after connect and none for the ignored first
            // event.
            assertEquals( 5, Host.logged( "engine", "input.nativeControllerAnalog" ).size() );
        }
        finally
        {
            disconnect();
            host.destroy();
        }
    }

    static InputDevice device( int id, String name, int sources )
    {
        // Registered with the shadow input manager, so input can enumerate the device.
        InputDevice dev = InputDeviceBuilder.newBuilder().setId( id ).setName( name ).setSources( sources ).build();
        shadowOf( (InputManager) RuntimeEnvironment.getApplication().getSystemService( Context.INPUT_SERVICE ) ).addInputDevice( dev );
        return dev;
    }

    @Test
    public void controllersAreDetectedOnTheRendererAndSniffedFromButtons()
    {
        // Device 3 is a gamepad without a joystick source; devices 5 and 7 have both sources.
        int pad = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
        device( 3, "Keys only", InputDevice.SOURCE_GAMEPAD );
        device( 5, "Pad A", pad );
        device( 7, "Pad B", pad );
        Host host = new Host();
        try
        {
            // Detection runs on the renderer thread and answers true. The report arrives later, so
            // the test waits for its log line.
            host.onRenderer( () -> assertTrue( input.doDetectControllers() ) );
            Host.waitFor( "engine", "input.nativeControllerState" );
            host.onRenderer( () -> input.doDetectControllers() );  // known already: not reported again
            // One more pass through the renderer queue before the log is read, so a second report
            // would have had its turn.
            host.onRenderer( () -> {} );
            // Pad A is the one reported, not the keys-only device 3 and not Pad B.
            assertEquals( Arrays.asList( "input.nativeControllerState 1 Pad A" ), Host.logged( "engine", "input.nativeControllerState" ) );

            device( 9, "Pad C", pad );  // plugged in later
            // The listener is called by hand, as the input manager would call it when a pad is
            // plugged in, and the new pad is then reported.
            input.s_inputDeviceListener.onInputDeviceAdded( 9 );
            Host.waitFor( "engine", "input.nativeControllerState 1 Pad C" );

            disconnect();  // a button with no known controller looks for any gamepad
            key( host, KeyEvent.KEYCODE_BUTTON_A );
            // With no controller known, the button finds the keys-only gamepad, reports it, and is
            // then passed on as controller code 0.
            assertEquals( Arrays.asList( "input.nativeControllerState 1 Keys only", "input.nativeControllerDown 0",
                "input.nativeControllerUp 0" ), Host.logged( "engine", "input.nativeController(State 1 K|Down|Up)" ) );
        }
        finally
        {
            disconnect();
            host.destroy();
        }
    }

    @Test
    public void tiltIsRemappedForTheDisplayRotationWhichIsReported()
    {
        Sensor accel = accelerometer();
        Host host = new Host();
        try
        {
            ShadowDisplay display = shadowOf( host.activity.getWindowManager().getDefaultDisplay() );
            // g is standard gravity, h is half of it on y, and z is twice it, so the logged values
            // come out as multiples of g. At rotation 0 the reading g, -h, 2g logs -1 0.5 -2.
            float g = 9.807f, h = g / 2, z = 2 * g;
            // Readings and display rotations go in pairs, one event per step, with timestamps 0 to
            // 6.
            float[][] steps = { { g, -h }, { g, -h }, { g, -h }, { -g, -h }, { g, -h }, { g, h }, { g, -h } };
            int[] rotations = { 0, Surface.ROTATION_90, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_180,
                Surface.ROTATION_270, Surface.ROTATION_270 };
            // Traced: at 90 the second step still logs -1 0.5 -2 under the old mapping and then
            // reports 90, while the third step, with the same raw values, logs -0.5 -1 -2. At 180
            // the raw -g, -h logs -0.5 1 -2 under the 90 mapping before 180 is reported. At 270
            // the raw g, h logs 1 0.5 -2 before 270 is reported, and the last step logs 0.5 1 -2.
            for ( int i = 0; i < steps.length; i++ )
            {
                // Rotation is set before each reading, so the reading arrives with the display
                // already turned.
                display.setRotation( rotations[i] );
                sensors().sendSensorEventToListeners( SensorEventBuilder.newBuilder().setSensor( accel )
                    .setValues( new float[] { steps[i][0], steps[i][1], z } ).setTimestamp( i ).build() );
            }
            // the remap takes the new rotation once a reading tilted up (y > 0.3 g) has reported it
            assertEquals( Arrays.asList( "input.nativeAccelerometer -1 0.5 -2", "input.nativeAccelerometer -1 0.5 -2",
                "input.nativeOrientationChange 90", "input.nativeAccelerometer -0.5 -1 -2",
                "input.nativeAccelerometer -0.5 1 -2", "input.nativeOrientationChange 180",
                "input.nativeAccelerometer 1 -0.5 -2", "input.nativeAccelerometer 1 0.5 -2",
                "input.nativeOrientationChange 270", "input.nativeAccelerometer 0.5 1 -2" ),
                Host.logged( "engine", "input.native(Accelerometer|OrientationChange)" ) );
        }
        finally
        {
            host.destroy();
        }
    }
}
