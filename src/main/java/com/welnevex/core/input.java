/*
 * Bridges Android input to native code: init probes touch, multitouch and accelerometer support,
 * reports them through nativeHWConfig, and builds the key-to-controller-button table that
 * onKeyDown and onKeyUp depend on, so init must run first. Key events from gamepad buttons, and
 * D-pad keys once a controller is known, become controller button codes; everything else goes to
 * the raw key natives. Joystick motion is forwarded as analog axes, and its hat axes are turned
 * into D-pad button down/up pairs. The shared mControllerState, set only through
 * onControllerState, decides which of these paths applies. shutdown undoes the device and sensor
 * listener registrations.
 */
package com.welnevex.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

public class input {

  /**
   * Values stored in mControllerState and passed to nativeControllerState; within this class
   * onControllerState is only ever called with CONNECTED_GENERIC.
   */
  public static final int CONTROLLER_STATE_DISCONNECTED      = 0;
  public static final int CONTROLLER_STATE_CONNECTED_GENERIC = 1;
  public static final int CONTROLLER_STATE_CONNECTED_MOGA    = 2;
  public static final int CONTROLLER_STATE_CONNECTED_MOGAPRO = 3;
  public static final int CONTROLLER_STATE_CONNECTED_IOS_STD = 4;
  public static final int CONTROLLER_STATE_CONNECTED_IOS_EXT = 5;

  /**
   * Button codes handed to nativeControllerDown and nativeControllerUp; they come from s_padMap
   * values or from the hat-axis translation in onJoystickMotion.
   */
  public static final int CONTROLLER_BUTTON_INVALID = -1;
  public static final int CONTROLLER_BUTTON_A       = 0;
  public static final int CONTROLLER_BUTTON_B       = 1;
  public static final int CONTROLLER_BUTTON_X       = 2;
  public static final int CONTROLLER_BUTTON_Y       = 3;
  public static final int CONTROLLER_BUTTON_START   = 4;
  public static final int CONTROLLER_BUTTON_SELECT  = 5;
  public static final int CONTROLLER_BUTTON_VIEW    = 6;
  public static final int CONTROLLER_BUTTON_PAUSE   = 7;
  public static final int CONTROLLER_BUTTON_L1      = 8;
  public static final int CONTROLLER_BUTTON_R1      = 9;
  public static final int CONTROLLER_DPAD_UP        = 10;
  public static final int CONTROLLER_DPAD_DOWN      = 11;
  public static final int CONTROLLER_DPAD_LEFT      = 12;
  public static final int CONTROLLER_DPAD_RIGHT     = 13;
  public static final int CONTROLLER_BUTTON_L2      = 14;
  public static final int CONTROLLER_BUTTON_R2      = 15;

  public static final int CONTROLLER_OVR_BUTTON_TOUCH               = 16;
  public static final int CONTROLLER_OVR_BUTTON_SWIPE_UP            = 17;
  public static final int CONTROLLER_OVR_BUTTON_SWIPE_DOWN          = 18;
  public static final int CONTROLLER_OVR_BUTTON_SWIPE_FORWARD       = 19;
  public static final int CONTROLLER_OVR_BUTTON_SWIPE_BACK          = 20;
  public static final int CONTROLLER_OVR_BUTTON_TOUCH_WAS_SWIPE     = 21;
  public static final int CONTROLLER_OVR_BUTTON_TOUCH_SINGLE         = 22;
  public static final int CONTROLLER_OVR_BUTTON_TOUCH_LONGPRESS     = 24;
  public static final int CONTROLLER_OVR_BUTTON_TOUCH_DOUBLE        = 23;

  /**
   * Gates controller detection, D-pad key routing and joystick handling; nothing in this class
   * sets it back to DISCONNECTED, since device removal only logs.
   */
  private static int mControllerState = CONTROLLER_STATE_DISCONNECTED;

  /**
   * Acts only while no controller is known: reports the first attached device whose sources
   * include both gamepad and joystick bits (the break stops after one), then registers a device
   * listener once. It always returns true.
   */
  public static boolean doDetectControllers() {
    log.info("doDetectControllers:");
    if (mControllerState == CONTROLLER_STATE_DISCONNECTED) {
      // check for currently attached devices ...
      int [] inputDevices = InputDevice.getDeviceIds();
      for (int i = 0; i < inputDevices.length; i++) {
        final String deviceName = inputDeviceIsController(inputDevices[i]);
        if (deviceName != null) {
          log.print("doDetectControllers:"
                    + " controller id: " + inputDevices[i]
                    + " deviceName: " + deviceName);
          // The state change runs later on the renderer, so mControllerState is still DISCONNECTED
          // when this method returns and a second call before then would scan again.
          s_activity.postToRenderer(new Runnable() {
            public void run() {
              onControllerState(CONTROLLER_STATE_CONNECTED_GENERIC, deviceName);
            }
          });
          break;
        }
      }
      // watch for changes to controllers ...
      if (s_inputDeviceListener == null) {
        s_inputManager = (InputManager)s_activity.getSystemService(Context.INPUT_SERVICE);
        if (s_inputManager != null) {
          s_inputDeviceListener = new InputManager.InputDeviceListener() {
            // Reports every newly added controller without checking the current state, so a second
            // pad triggers another onControllerState call.
            public void onInputDeviceAdded(int deviceId) {
              log.print("onInputDeviceAdded: id: " + deviceId);
              final String deviceName = inputDeviceIsController(deviceId);
              if (deviceName != null) {
                s_activity.postToRenderer(new Runnable() {
                  public void run() {
                    onControllerState(CONTROLLER_STATE_CONNECTED_GENERIC, deviceName);
                  }
                });
              }
            }
            public void onInputDeviceChanged(int deviceId) {
              log.print("onInputDeviceChaned: id: " + deviceId);
            }
            public void onInputDeviceRemoved(int deviceId) {
              log.print("onInputDeviceRemoved: id: " + deviceId);
            }
          };
          // Callbacks arrive on the activity's handler thread rather than the renderer, which is
          // why the added-device path posts to the renderer.
          s_inputManager.registerInputDeviceListener(s_inputDeviceListener, s_activity.getHandler());
        }
      }
    }
    return true;
  }

  public static void handleAccelerometer(float tiltX, float tiltY, float tiltZ) {
    log.info("handleAccelerometer: world down: " + tiltX + ", " + tiltY + ", " + tiltZ);
    nativeAccelerometer(tiltX, tiltY, tiltZ);
  }

  public static void handleDisplayConfigChange() {
    // nothing
  }

  /**
   * Must run before any key handling, because onKeyDown and onKeyUp read s_padMap, which is only
   * built here.
   */
  public static void init(therunactivity activity) {
    s_activity = activity;
    // determine available system features ...
    PackageManager pkgMgr = s_activity.getPackageManager();
    s_haveTouch = pkgMgr.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
    s_haveMultiTouch = pkgMgr.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT);
    // A keypad is always reported as present, whatever the device offers.
    s_haveKeyPad = true;
    s_haveAccelerometer = pkgMgr.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    // set up sensors if needed ...
    s_sensorManager = (SensorManager)s_activity.getSystemService(Context.SENSOR_SERVICE);
    if (s_haveAccelerometer) {
      log.info("setting up orientation sensors\n");
      s_accelSensor = s_sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
      // The feature flag can be set while no default sensor exists; clearing the flag makes
      // register and unregister log a warning instead of using a null sensor, and nativeHWConfig
      // receives the corrected value.
      if (s_accelSensor == null) {
        s_haveAccelerometer = false;
      }
    }
    // kick off accelerometer listening ...
    registerAccelerometerListener();
    // let native know ...
    nativeHWConfig(s_haveTouch, s_haveMultiTouch, s_haveKeyPad, s_haveAccelerometer);
    s_numTouchesActive = 0;
    // Maps Android key codes to controller codes; DPAD_CENTER shares CONTROLLER_BUTTON_A. Gamepad
    // keys with no entry here, such as BUTTON_C or THUMBL, fall through to the raw key natives.
    s_padMap = new HashMap<Integer,Integer>();
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_A,         CONTROLLER_BUTTON_A);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_B,         CONTROLLER_BUTTON_B);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_X,         CONTROLLER_BUTTON_X);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_Y,         CONTROLLER_BUTTON_Y);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_START,     CONTROLLER_BUTTON_START);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_SELECT,    CONTROLLER_BUTTON_SELECT);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_L1,        CONTROLLER_BUTTON_L1);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_R1,        CONTROLLER_BUTTON_R1);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_L2,        CONTROLLER_BUTTON_L2);
    s_padMap.put(KeyEvent.KEYCODE_BUTTON_R2,        CONTROLLER_BUTTON_R2);
    s_padMap.put(KeyEvent.KEYCODE_DPAD_UP,          CONTROLLER_DPAD_UP);
    s_padMap.put(KeyEvent.KEYCODE_DPAD_DOWN,        CONTROLLER_DPAD_DOWN);
    s_padMap.put(KeyEvent.KEYCODE_DPAD_LEFT,        CONTROLLER_DPAD_LEFT);
    s_padMap.put(KeyEvent.KEYCODE_DPAD_RIGHT,       CONTROLLER_DPAD_RIGHT);
    s_padMap.put(KeyEvent.KEYCODE_DPAD_CENTER,      CONTROLLER_BUTTON_A);
  }

  /**
   * Returns the device name only when both the gamepad and joystick bits are set. For example, a
   * device reporting only SOURCE_GAMEPAD gives an AND result that differs from the combined mask,
   * so it yields null.
   */
  static String inputDeviceIsController(int deviceId) {
    InputDevice dev = InputDevice.getDevice(deviceId);
    final int kInputSourceController = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
    return ((dev.getSources() & kInputSourceController) == kInputSourceController) ? dev.getName() : null;
  }

  /**
   * Uses the platform's KeyEvent.isGamepadButton from API 12 on; if that method is missing at run
   * time, the NoSuchMethodError is swallowed and the explicit key list below decides instead.
   */
  private static boolean isGamepadButton(int keyCode) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
      try {
        return KeyEvent.isGamepadButton(keyCode);
      }
      catch (NoSuchMethodError _e) {
        // FALLTHROUGH ...
      }
    }
    switch (keyCode) {
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_B:
      case KeyEvent.KEYCODE_BUTTON_C:
      case KeyEvent.KEYCODE_BUTTON_X:
      case KeyEvent.KEYCODE_BUTTON_Y:
      case KeyEvent.KEYCODE_BUTTON_Z:
      case KeyEvent.KEYCODE_BUTTON_L1:
      case KeyEvent.KEYCODE_BUTTON_L2:
      case KeyEvent.KEYCODE_BUTTON_R1:
      case KeyEvent.KEYCODE_BUTTON_R2:
      case KeyEvent.KEYCODE_BUTTON_THUMBL:
      case KeyEvent.KEYCODE_BUTTON_THUMBR:
      case KeyEvent.KEYCODE_BUTTON_START:
      case KeyEvent.KEYCODE_BUTTON_SELECT:
      case KeyEvent.KEYCODE_BUTTON_MODE:
      case KeyEvent.KEYCODE_BUTTON_1:
      case KeyEvent.KEYCODE_BUTTON_2:
      case KeyEvent.KEYCODE_BUTTON_3:
      case KeyEvent.KEYCODE_BUTTON_4:
      case KeyEvent.KEYCODE_BUTTON_5:
      case KeyEvent.KEYCODE_BUTTON_6:
      case KeyEvent.KEYCODE_BUTTON_7:
      case KeyEvent.KEYCODE_BUTTON_8:
      case KeyEvent.KEYCODE_BUTTON_9:
      case KeyEvent.KEYCODE_BUTTON_10:
      case KeyEvent.KEYCODE_BUTTON_11:
      case KeyEvent.KEYCODE_BUTTON_12:
      case KeyEvent.KEYCODE_BUTTON_13:
      case KeyEvent.KEYCODE_BUTTON_14:
      case KeyEvent.KEYCODE_BUTTON_15:
      case KeyEvent.KEYCODE_BUTTON_16:
        return true;
      default:
        return false;
    }
  }

  public static boolean isTouched() {
    // True while the begin/end counter kept by touchBegin and touchEnd is positive.
    return s_numTouchesActive > 0;
  }

  /**
   * JNI entry points whose implementations live in the native library; every handler in this class
   * ends in one of them.
   */
  static native void nativeAccelerometer(float tiltX, float tiltY, float tiltZ);
  static native boolean nativeControllerAnalog(float axisX, float axisY, float axisZ, float axisRX, float axisRY, float axisRZ, float slider, float throttle, float wheel);
  static native boolean nativeControllerDown(int buttonCode);
  static native boolean nativeControllerState(int state, String deviceName);
  static native boolean nativeControllerUp(int buttonCode);

  static native void nativeHWConfig(boolean haveTouch, boolean haveMultiTouch, boolean haveKeyPad, boolean haveAccelerometer);
  static native boolean nativeKeyDown(int keyStroke);
  static native boolean nativeKeyUp(int keyStroke);
  static native void nativeOrientationChange(int orientation);
  static native void nativeTouchBegin(int id, float x, float y);
  static native void nativeTouchEnd(int id, float x, float y);
  static native void nativeTouchMove(int id, float x, float y);
  

  public static boolean onControllerAnalog(float axisX, float axisY, float axisZ, float axisRX, float axisRY, float axisRZ, float slider, float throttle, float wheel) {
    return nativeControllerAnalog(axisX, axisY, axisZ, axisRX, axisRY, axisRZ, slider, throttle, wheel);
  }

  /**
   * If no controller is known yet, it scans for any device with the gamepad bits, which is looser
   * than inputDeviceIsController because joystick bits are not required. It reports that device
   * synchronously on the calling thread, then forwards the button whether or not a pad was found.
   */
  public static boolean onControllerButtonDown(int controllerButton) {
    if (mControllerState == CONTROLLER_STATE_DISCONNECTED) {
      log.print("onControllerButtonDown: no known controller ...");
      // sniff state ...
      String genericDevName = null;
      int[] ids = InputDevice.getDeviceIds();
      for (int i=0; i < ids.length; ++i) {
        final int id = ids[i];
        InputDevice idev = InputDevice.getDevice(id);
        final int sources = idev.getSources();
        log.print("Device idx: " + i + ", id: " + id + ", sources: " + sources + ", name: " + idev.getName());
        if (InputDevice.SOURCE_GAMEPAD == (InputDevice.SOURCE_GAMEPAD & sources)) {
          log.print("Is Gamepad");
          genericDevName = idev.getName();
          break;
        }
      }
      if (genericDevName != null) {
        onControllerState(CONTROLLER_STATE_CONNECTED_GENERIC, genericDevName);
      }
    }
    return nativeControllerDown(controllerButton);
  }

  public static boolean onControllerButtonUp(int controllerButton) {
    // Unlike button down, a release never sniffs for a device; it only logs before forwarding.
    if (mControllerState == CONTROLLER_STATE_DISCONNECTED) {
      log.info("Seen generic gamepad (key up)");
    }
    return nativeControllerUp(controllerButton);
  }

  public static boolean onControllerState(int controllerState, String controllerName) {
    log.print("onControllerState: " + controllerName);
    // The state is stored before native is told, so later calls on this thread already see it; the
    // native result is returned as-is.
    mControllerState = controllerState;
    return nativeControllerState(controllerState, controllerName);
  }

  /**
   * Last hat value on each axis as an integer from -1 to 1, kept so that only changes produce
   * button events.
   */
  private static int mDpadX = 0;
  private static int mDpadY = 0;

  public static void onJoystickMotion(MotionEvent event) {
    // While no controller is known, the whole event is dropped, including hat movement.
    if (mControllerState != CONTROLLER_STATE_DISCONNECTED) {
      onControllerAnalog(
        event.getAxisValue(MotionEvent.AXIS_X),
        event.getAxisValue(MotionEvent.AXIS_Y),
        event.getAxisValue(MotionEvent.AXIS_Z),
        event.getAxisValue(MotionEvent.AXIS_RZ),
        event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
        event.getAxisValue(MotionEvent.AXIS_RTRIGGER),
        event.getAxisValue(MotionEvent.AXIS_GAS),
        event.getAxisValue(MotionEvent.AXIS_BRAKE),
        event.getAxisValue(MotionEvent.AXIS_THROTTLE));

      // dpad arrives as hat axes, turn changes into button up/down
      int dpadX = (int)event.getAxisValue(MotionEvent.AXIS_HAT_X);
      // The cast truncates toward zero, so a partial value such as 0.7 counts as 0. A move from -1
      // to 1 first releases LEFT, then presses RIGHT, then stores 1; a move from 1 to 0 only
      // releases RIGHT.
      if (dpadX != mDpadX) {
        if (mDpadX != 0) {
          onControllerButtonUp((-1 == mDpadX) ? CONTROLLER_DPAD_LEFT : CONTROLLER_DPAD_RIGHT);
        }
        if (dpadX != 0) {
          onControllerButtonDown((-1 == dpadX) ? CONTROLLER_DPAD_LEFT : CONTROLLER_DPAD_RIGHT);
        }
        mDpadX = dpadX;
      }

      int dpadY = (int)event.getAxisValue(MotionEvent.AXIS_HAT_Y);
      // Same scheme for the vertical hat, where -1 maps to UP and 1 to DOWN.
      if (dpadY != mDpadY) {
        if (mDpadY != 0) {
          onControllerButtonUp((-1 == mDpadY) ? CONTROLLER_DPAD_UP : CONTROLLER_DPAD_DOWN);
        }
        if (dpadY != 0) {
          onControllerButtonDown((-1 == dpadY) ? CONTROLLER_DPAD_UP : CONTROLLER_DPAD_DOWN);
        }
        mDpadY = dpadY;
      }
    }
  }

  public static boolean onKeyDown(int keyStroke) {
    // The range check covers KEYCODE_DPAD_UP (19) through KEYCODE_DPAD_CENTER (23). For example,
    // DPAD_LEFT while disconnected goes to nativeKeyDown(21), while with a controller connected it
    // maps to CONTROLLER_DPAD_LEFT (12) and takes the controller path. Gamepad buttons always take
    // the controller path when they have a map entry.
    final boolean isDpadKey = (keyStroke <= KeyEvent.KEYCODE_DPAD_CENTER) && (keyStroke >= KeyEvent.KEYCODE_DPAD_UP);
    if (isGamepadButton(keyStroke) || (isDpadKey && (mControllerState != CONTROLLER_STATE_DISCONNECTED))) {
      Integer controllerButton = s_padMap.get(keyStroke);
      if (controllerButton != null) {
        return onControllerButtonDown(controllerButton);
      }
    }
    return nativeKeyDown(keyStroke);
  }

  public static boolean onKeyUp(int keyStroke) {
    // Mirrors onKeyDown, so a key pressed before a controller connected and released after would
    // reach the controller path on release only.
    final boolean isDpadKey = (keyStroke <= KeyEvent.KEYCODE_DPAD_CENTER) && (keyStroke >= KeyEvent.KEYCODE_DPAD_UP);
    if (isGamepadButton(keyStroke) || (isDpadKey && (mControllerState != CONTROLLER_STATE_DISCONNECTED))) {
      Integer controllerButton = s_padMap.get(keyStroke);
      if (controllerButton != null) {
        return onControllerButtonUp(controllerButton);
      }
    }
    return nativeKeyUp(keyStroke);
  }

  public static void onPause() {
    // Skipped until init has set s_activity, so lifecycle calls before init do nothing.
    if (s_activity != null) {
      log.print("input.onPause: unregistering sensor listener");
      unregisterAccelerometerListener();
    }
  }

  public static void onResume() {
    if (s_activity != null) {
      log.print("input.onPause: registering sensor listener");
      registerAccelerometerListener();
    }
  }

  /**
   * The listener is created lazily once and reused across pause/resume cycles, and it is
   * registered at the game sampling rate; any missing piece only logs.
   */
  static void registerAccelerometerListener() {
    if (!s_haveAccelerometer) {
      log.warning("input.registerAccelerometerListener: no accel");
    }
    else if (s_accelSensor == null) {
      log.error("input.registerAccelerometerListener: no accelSensor");
    }
    else if (s_sensorManager == null) {
      log.error("input.registerAccelerometerListener: no sensorManager");
    }
    else {
      if (s_sensorEventListener == null) {
        log.print("input.registerAccelerometerListener: creating listener");
        s_sensorEventListener = new DSensorEventListener(s_activity);
      }
      s_sensorManager.registerListener(s_sensorEventListener,
                                       s_accelSensor,
                                       SensorManager.SENSOR_DELAY_GAME);
    }
  }

  public static void reset() {
    // Clears the touch counter, so isTouched reports false until the next touchBegin.
    s_numTouchesActive = 0;
  }
  
  public static void shutdown() {
    // The device listener is released only if one was registered. After this,
    // registerAccelerometerListener logs "no accelSensor" until init runs again, because
    // s_haveAccelerometer keeps its value.
    if (s_inputDeviceListener != null) {
      s_inputManager.unregisterInputDeviceListener(s_inputDeviceListener);
      s_inputDeviceListener = null;
      s_inputManager = null;
    }
    unregisterAccelerometerListener();
    s_sensorEventListener = null;
    s_accelSensor = null;
    s_sensorManager = null;
  }

  public static void touchBegin(int action, int id, float x, float y) {
    log.info("input.touchBegin: " + action + ", id:" + id + ", " + x + ", " + y + "\n");
    ++s_numTouchesActive;
    nativeTouchBegin(id, x, y);
  }
  
  public static void touchEnd(int action, int id, float x, float y) {
    log.info("input.touchEnd: " + action + ", id:" + id + ", " + x + ", " + y + "\n");
    // Clamped at zero, so an unmatched end cannot make the count negative; for example, 0 active
    // and one end gives max(0, -1) = 0.
    s_numTouchesActive = Math.max(0, s_numTouchesActive - 1);
    nativeTouchEnd(id, x, y);
  }
  
  public static void touchMove(int action, int id, float x, float y) {
    log.info("input.touchMove: " + action + ", id:" + id + ", " + x + ", " + y + "\n");
    // Moves leave the active-touch count unchanged.
    nativeTouchMove(id, x, y);
  }
  
  static void unregisterAccelerometerListener() {
    if (!s_haveAccelerometer) {
      log.warning("input.unregisterAccelerometerListener: no accel");
    }
    else if ((s_sensorEventListener != null) && (s_accelSensor != null) && (s_sensorManager != null)) {
      // This overload detaches the listener from every sensor it was registered for.
      s_sensorManager.unregisterListener(s_sensorEventListener);
    }
    else {
      log.error("input.unregisterAccelerometerListener: not set up");
    }
  }

  /**
   * Hardware flags filled by init and sent to native once through nativeHWConfig.
   */
  static boolean s_haveTouch = false;
  static boolean s_haveMultiTouch = false;
  static boolean s_haveKeyPad = false;
  static boolean s_haveAccelerometer = false;
  static int s_numTouchesActive = 0;
  static Map<Integer, Integer> s_padMap = null;

  static Sensor s_accelSensor = null;
  static SensorManager s_sensorManager = null;
  static therunactivity s_activity = null;

  static DSensorEventListener s_sensorEventListener = null;
  static InputManager s_inputManager = null;
  static InputManager.InputDeviceListener s_inputDeviceListener = null;

}

// EOF
