/*
 * Turns accelerometer events into x, y, z values aligned to the current screen rotation, scaled
 * and sign-flipped, and passes them to input.handleAccelerometer. It keeps the last display
 * rotation, read in the constructor and again when y tilts past 0.3, and reports each change in
 * degrees to input.nativeOrientationChange.
 */
package com.welnevex.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

class DSensorEventListener implements SensorEventListener {
	/**
	 * Compile-time false, so the dead-zone block in onSensorChanged never runs.
	 */
	static final boolean s_enableThreshold = false;
	static final float s_threshold = 0.05f;

	Activity m_activity;
	/**
	 * Surface.ROTATION_* value from the last read; starts at 0, so the constructor reports a
	 * change only when the first reading is not ROTATION_0.
	 */
	int m_displayRotation;

	DSensorEventListener(Activity activity) {
		m_activity = activity;
		updateDisplayRotation();
	}

	/**
	 * Gives the constant's name, or "unknown rotation: " with the value for anything else.
	 */
	static final String displayRotationToString(int displayRotation) {
		String rv = "unknown rotation: " + displayRotation;
		switch (displayRotation) {
		case Surface.ROTATION_0:
			rv = "ROTATION_0";
			break;

		case Surface.ROTATION_90:
			rv = "ROTATION_90";
			break;

		case Surface.ROTATION_180:
			rv = "ROTATION_180";
			break;

		case Surface.ROTATION_270:
			rv = "ROTATION_270";
			break;
		}
		return rv;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (Sensor.TYPE_ACCELEROMETER != event.sensor.getType()) {
			// unknown event; ignore
			log.warning("onSensorChanged: sensor not known\n");
			return;
		}

		float z, y, x;
		// z needs no remapping: each rotation case only swaps and negates x and y.
		z = event.values[2];

		switch (m_displayRotation) {

		case Surface.ROTATION_0:
			x = event.values[0];
			y = event.values[1];
			break;

		// A raw reading (a, b) becomes (-b, a) at 90 degrees.
		case Surface.ROTATION_90:
			x = -event.values[1];
			y = event.values[0];
			break;

		case Surface.ROTATION_180:
			x = -event.values[0];
			y = -event.values[1];
			break;

		case Surface.ROTATION_270:
			x = event.values[1];
			y = -event.values[0];
			break;

		default:
			log.warning("onSensorChanged: don't recognise screen orientation");
			x = event.values[0];
			y = event.values[1];
			break;
		}

		// A raw reading of 9.807 becomes -1.0 and -4.9 becomes about 0.5.
		x = x / -9.807f;
		y = y / -9.807f;
		z = z / -9.807f;

		// When enabled, any axis under 0.05 in magnitude would be zeroed.
		if (s_enableThreshold) {
			float fabsX = Math.abs(x);
			float fabsY = Math.abs(y);
			float fabsZ = Math.abs(z);

			if (fabsX < s_threshold)
				x = 0.0f;
			if (fabsY < s_threshold)
				y = 0.0f;
			if (fabsZ < s_threshold)
				z = 0.0f;
		}

		input.handleAccelerometer(x, y, z);

		// If the angle of the y axis is 17 degrees or more, refresh the screen rotation.
		if (y > 0.3)
			updateDisplayRotation();
	}

	public void updateDisplayRotation() {
		WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
		Display windowManagerDisplay = wm.getDefaultDisplay();
		int oldDisplayRotation = m_displayRotation;
		// Remains ROTATION_90 if neither display call succeeds.
		m_displayRotation = Surface.ROTATION_90;
		try {
			m_displayRotation = windowManagerDisplay.getRotation();
		} catch (NoSuchMethodError e) {
			try {
				m_displayRotation = windowManagerDisplay.getOrientation();
			} catch (Throwable t) {
				// no luck
			}
		}

		if (oldDisplayRotation != m_displayRotation) {
			log.print("updateDisplayRotation: new display rotation: " + displayRotationToString(m_displayRotation));

			int degrees = 0;
			// An unrecognised rotation leaves degrees at 0.
			switch (m_displayRotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;

			case Surface.ROTATION_90:
				degrees = 90;
				break;

			case Surface.ROTATION_180:
				degrees = 180;
				break;

			case Surface.ROTATION_270:
				degrees = 270;
				break;

			default:
				break;
			}
			input.nativeOrientationChange(degrees);
		}
	}
}
