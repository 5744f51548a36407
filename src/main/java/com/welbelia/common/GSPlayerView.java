/*
 * Hosts the game's GL surface and feeds it device input. The constructor uses OpenGL ES 2 when an
 * ES2-capable EGL config exists, requests an 8-bit RGB surface, works out whether the display's
 * natural orientation is portrait, and starts the accelerometer. Sensor readings are scaled and
 * queued onto the GL thread for the native state handle _S, and touches go to a single- or
 * multi-touch handler. onPause and onResume pair sensor registration with the surface's own pause
 * and resume.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;

import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

public class GSPlayerView extends GLSurfaceView {


	private final SensorManager _sensorManager;
	private Sensor _accelerometer;
	/**
	 * Native state handle passed to each GameState.Accelerated call.
	 */
	long _S = 0;
	/**
	 * Makes repeated onPause or onResume calls in a row do nothing, so the listener is not
	 * registered or unregistered twice by them.
	 */
	private boolean _paused = false;

	public static GSPlayerView Instance;

	public GSPlayerView(Context context, long state) {
		super(context);
		_S = state;
		Instance = this;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			if (supportsGl2(context)) {
				GameState.shouldUseGlEs2 = true;
				GLES2Wrapper.setEGLContextClientVersion(this);
			}
		}

		// Eight bits each for red, green and blue, with no alpha, depth or stencil buffer.
		setEGLConfigChooser(8, 8, 8, 0, 0, 0);
		Configuration config = context.getResources().getConfiguration();

		int orientation = config.orientation;
		Activity activity = (Activity) context;
		Display display = activity.getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();
		// A portrait configuration at 90 or 270 degrees of rotation, or a landscape one at 0 or
		// 180, means the natural orientation is landscape; every other combination counts as
		// portrait.
		if ((orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270))
				|| (orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180))) {
			GameState.isNativeOrientationPortrait = false;
		} else {
			GameState.isNativeOrientationPortrait = true;
		}
		_sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		startListening();
	}

	@SuppressWarnings("deprecation")
	private boolean supportsGl2(Context context) {
		EGL10 egl = (EGL10) EGLContext.getEGL();
		EGLDisplay display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		egl.eglInitialize(display, version);

		// EGL10 declares no constant for the ES2 renderable bit, so it is defined here; any
		// matching config with at least 4 bits per colour channel counts as ES2 support.
		int EGL_OPENGL_ES2_BIT = 0x04;
		int[] configAttribs =
				{EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};

		EGLConfig[] configs = new EGLConfig[10];
		int[] num_config = new int[1];
		egl.eglChooseConfig(display, configAttribs, configs, 10, num_config);
		egl.eglTerminate(display);
		return num_config[0] > 0;
	}

	private void startListening() {
		// The first accelerometer found is cached; with none, nothing is registered.
		if (_accelerometer == null) {
			List<Sensor> sensorList = _sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if (sensorList.size() > 0) {
				_accelerometer = sensorList.get(0);
			}
		}

		if (_accelerometer != null) {
			_sensorManager.registerListener(_accelerometerListener, _accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}

	}

	private void stopListening() {
		if (_accelerometer != null) {
			_sensorManager.unregisterListener(_accelerometerListener, _accelerometer);
		}
	}

	@Override
	public void onPause() {
		if (!_paused) {
			_paused = true;
			// The listener is removed before the surface pauses and added back only after it
			// resumes.
			stopListening();
			super.onPause();
		}
	}

	@Override
	public void onResume() {
		if (_paused) {
			_paused = false;
			super.onResume();
			startListening();
		}
	}

	private final SensorEventListener _accelerometerListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			if (GameState.isPlaying.get()) {
				float g = SensorManager.GRAVITY_EARTH;

				// Readings are divided by standard gravity and negated, so a device at rest face
				// up gives roughly (0, 0, -1).
				final float x = -event.values[0] / g;
				final float y = -event.values[1] / g;
				final float z = -event.values[2] / g;

				// The values are captured as finals and handed to the GL thread, where the native
				// state is updated.
				queueEvent(new Runnable() {
					@Override
					public void run() {
						try {
							// A landscape-native device gets its axes turned a quarter turn, as
							// (y, -x), giving the game portrait-style axes.
							if (GameState.isNativeOrientationPortrait) {
								GameState.Accelerated(_S, x, y, z);
							} else {
								GameState.Accelerated(_S, y, -x, z);
							}
						} catch (Exception e) {

						}
					}
				});
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Below API level 5 only single touch is handled; every event is reported as consumed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			SingleTouchHandler.HandleEvent(this, event);
		} else {
			MultiTouchHandler.HandleEvent(this, event);
		}
		return true;
	}


	@Override
	public void setRenderer(Renderer renderer) {
		super.setRenderer(renderer);
		Configuration config = this.getContext().getResources().getConfiguration();
		// The renderer must be a GameRenderer; it is given 2 for a portrait configuration and 0
		// otherwise, applied on a later frame.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			((GameRenderer) renderer).onOrientationChanged(2);
		} else {
			((GameRenderer) renderer).onOrientationChanged(0);
		}
	}

}
