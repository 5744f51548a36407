/*
 * Drives the native game from the GL thread. onSurfaceCreated chooses an ES1 or ES2 helper, loads
 * and resets the game on the first creation, and starts play; onSurfaceChanged fits the game's
 * intended size into the surface. Each initialized frame applies a pending orientation, drains the
 * event queues filled by other threads, processes HTTP results, settles pause or resume requests
 * and advances the game. Queues, atomic flags and a volatile flag carry cross-thread state, and
 * the renderer's monitor keeps pausing and resuming from interleaving with Update.
 */
package com.welbelia.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLES10;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Process;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GameRenderer implements GLSurfaceView.Renderer {
	/**
	 * Named events offered from any thread and raised into the game, in order, at the start of the
	 * next initialized frame.
	 */
	private final Queue<EventItem> _luaEventList = new ConcurrentLinkedQueue<EventItem>();
	/**
	 * Runnables queued from other threads; run after the named events each frame.
	 */
	private final Queue<Runnable> _javaEventList = new ConcurrentLinkedQueue<Runnable>();
	private RenderHelper _renderHelper = null;
	/**
	 * Recorded on the first onDrawFrame; until then every runnable passed to threadSafeRaiseEvent
	 * is queued.
	 */
	private Thread _renderThread;
	/**
	 * When true, onSurfaceCreated skips loading and resetting and only restarts play.
	 */
	public boolean isResuming = false;
	private final DeltaTime _frameDeltaTime = new DeltaTime();
	private final DeltaTime _presentDeltaTime = new DeltaTime();
	protected boolean _logFramerate = false;
	/**
	 * Frames per framerate log line; 300 frames over 5 seconds logs 60 fps.
	 */
	private final int _logFrameratePeriod = 300;
	private int _logFramerate_NumFrames = 0;
	private float _logFramerate_Time = 0.0f;
	/**
	 * Set once the project has loaded; pause and resume only take effect after this.
	 */
	private final AtomicBoolean _isLoaded = new AtomicBoolean(false);
	private class EventItem {
		EventItem(String event, String[] userInfo, int argCount) {
			event_ = event;
			userInfo_ = userInfo;
			argCount_ = argCount;
		}

		public String event_;
		public String[] userInfo_;
		public int argCount_;
	}

	private String _project;
	public Runnable trackPlayGame = null;
	private final AtomicBoolean _requestPause = new AtomicBoolean(false);
	private final AtomicBoolean _requestResume = new AtomicBoolean(false);
	/**
	 * Volatile so that _newOrientation, written just before it, is visible to the render thread
	 * once it sees the flag.
	 */
	private volatile boolean _requestChangeOrientation = false;
	private int _newOrientation = 0;

	private Intent _adIntent = null;
	public GameRenderer(long state) {
		_S = state;
		_executor = Executors.newSingleThreadExecutor();

	}

	private long _gameUpdateTime = 0;
	private long _eventTime = 0;
	private long _orientationTime = 0;
	private long _httpTime = 0;
	private long _updatePlayingStateTime = 0;
	private long _adTime = 0;
	private long getCurrentTime() {
		return DeltaTime.now();
	}

	private void updatePlayingState() {


		boolean pause = false;
		boolean resume = false;

		// Only one request is settled per call, in this order; with both flags set while playing,
		// resume is dropped now and pause is applied on the next call.
		if (_requestPause.get() && !GameState.isPlaying.get()) {
			Log.w("Renderer", "Renderer request pause while game is not playing, ignoring");
			_requestPause.set(false);
		} else if (_requestResume.get() && GameState.isPlaying.get()) {
			Log.w("Renderer", "Renderer request resume while game is playing, ignoring");
			_requestResume.set(false);
		} else if (_requestPause.get()) {
			pause = true;
			_requestPause.set(false);
		} else if (_requestResume.get()) {
			resume = true;
			_requestResume.set(false);
		}

		if (_isLoaded.get()) {
			// This can run on any caller's thread, so the lock keeps Pause and Play from
			// overlapping the Update call in onDrawFrame.
			synchronized (GameRenderer.this) {
				if (pause) {
					try {
						GameState.isPlaying.set(false);
						GameState.Pause(_S);
						GameState.RaiseExternalEvent(_S, "AppHibernateStart", null, 0);
					} catch (Exception err) {
						Log.e("Renderer", "Error pausing/hibernating game: " + err.toString());
					}
				} else if (resume) {
					try {
						GameState.isPlaying.set(true);
						GameState.RaiseExternalEvent(_S, "AppHibernateResume", null, 0);
						GameState.Play(_S);
					} catch (Exception err) {
						Log.e("Renderer", "Error pausing/hibernating game: " + err.toString());
					}
				}
			}
		}


	}

	private static String glErrorToString(int error) {
		String msg;
		switch (error) {
			case GLES10.GL_NO_ERROR:
				msg = "no error";
				break;
			case GLES10.GL_INVALID_ENUM:
				msg = "invalid enum";
				break;
			case GLES10.GL_INVALID_VALUE:
				msg = "invalid value";
				break;
			case GLES10.GL_INVALID_OPERATION:
				msg = "invalid operation";
				break;
			case GLES10.GL_STACK_OVERFLOW:
				msg = "stack overflow";
				break;
			case GLES10.GL_STACK_UNDERFLOW:
				msg = "stack underflow";
				break;
			case GLES10.GL_OUT_OF_MEMORY:
				msg = "out of memory";
				break;
			default:
				msg = "unknown error (" + error + ")";
				break;
		}
		return msg;
	}

	static void checkError(String func) {
		// glGetError returns and clears one pending error, so calling this before a step keeps an
		// older error from being blamed on that step.
		int error = GLES10.glGetError();
		if (error != GLES10.GL_NO_ERROR) {
			Log.e("Renderer", "OpenGL error: " + GameRenderer.glErrorToString(error) + " in function: " + func);
		}
	}

	protected void logFramerate(float fps) {
		Log.v("Renderer", "onDrawFrame: " + fps + "fps");
	}

	@Override
	public void onDrawFrame(GL10 ignore) {
		if(_renderThread == null)
		{
			// The first frame records the render thread so threadSafeRaiseEvent can run work
			// inline, and raises its priority to display level.
			_renderThread = Thread.currentThread();
			Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
		}
		float dt = _frameDeltaTime.update();
		_presentDeltaTime.dt();
		dt /= 1000f;

		if (_logFramerate) {
			_logFramerate_NumFrames++;
			_logFramerate_Time += dt;
			if (_logFramerate_NumFrames == _logFrameratePeriod) {
				float fps = (float) _logFramerate_NumFrames / _logFramerate_Time;
				logFramerate(fps);
				_logFramerate_NumFrames = 0;
				_logFramerate_Time = 0;
			}
		}

		if (GameState.hasInitialized) {
			try {
				// Orientation changes wait until the game has initialized; the value the game
				// returns becomes the current game orientation.
				if (_requestChangeOrientation) {
					_requestChangeOrientation = false;
					GameState.gameOrientation = GameState.SetDeviceOrientation(_S, _newOrientation, 1);
				}
				// Each loop runs until its queue is empty, so items offered during the drain are
				// handled in the same frame.
				while (!_luaEventList.isEmpty()) {
					EventItem eventItem = _luaEventList.poll();
					GameState.RaiseExternalEvent(_S, eventItem.event_, eventItem.userInfo_, eventItem.argCount_);
				}
				while (!_javaEventList.isEmpty()) {
					Runnable javaEvent = _javaEventList.poll();
					javaEvent.run();
				}
				GSHttpRequest.processHttpResult();
				// Settles any request still pending from requestPause or requestResume before
				// deciding whether to update.
				updatePlayingState();
				synchronized (GameRenderer.this) {
					if (GameState.isPlaying.get()) {
						GameState.playedFirstFrame = true;
						GameState.Update(_S, dt);
					}
				}
				// An intent stored by setAdIntent is started after the update and cleared so it
				// starts only once.
				if (_adIntent != null)
				{
					GSPlayerActivity.Instance.startActivity(_adIntent);
					_adIntent = null;
				}


			} catch (Exception err) {

			}
		}
		_presentDeltaTime.update();

	}

	@Override
	public void onSurfaceChanged(GL10 ignore, int width, int height) {

		try {

			GameState.viewY = 0;
			GameState.viewX = 0;
			GameState.SetScreenSize(_S, width, height);

			GameState.viewWidth = width;
			GameState.viewHeight = height;

			float sar = (float) width / (float) height;// Surface aspect ratio;

			// The intended size may come in either order; its longer side is matched to the
			// surface's longer side.
			int[] r = GameState.GetIntendedDisplaySize(_S);
			if (r != null) {
				if (width > height) {
					GameState.gameWidth = Math.max(r[0], r[1]);
					GameState.gameHeight = Math.min(r[0], r[1]);
				} else {
					GameState.gameWidth = Math.min(r[0], r[1]);
					GameState.gameHeight = Math.max(r[0], r[1]);
				}

				if (GameState.maintainAspect()) {
					float gsar = (float) GameState.gameWidth / GameState.gameHeight;

					// The XOR flips the choice when cropping: fitting letterboxes, cropping fills.
					// A 1920x1080 surface and 1024x768 game give sar 1.78 and gsar 1.33; without
					// cropping the else branch makes the view 1440 wide at x 240, with cropping
					// this branch makes it 1440 tall at y -180.
					if (sar < gsar ^ GameState.shouldCropGameView) {
						int wantedHeight = (int) (width / gsar);
						GameState.viewX = 0;
						GameState.viewY = (height - wantedHeight) / 2;
						GameState.viewWidth = width;
						GameState.viewHeight = wantedHeight;

					} else {
						int wantedWidth = (int) (height * gsar);
						GameState.viewX = (width - wantedWidth) / 2;
						GameState.viewY = 0;
						GameState.viewWidth = wantedWidth;
						GameState.viewHeight = height;
					}
				}
			}

			// Needs the helper created in onSurfaceCreated, which GLSurfaceView calls before this.
			_renderHelper.onSurfaceChanged(width, height);
		} catch (Exception err) {
			Log.e("Renderer", "Error setting the screen size: " + err.toString());

		}
	}

	@Override
	public void onSurfaceCreated(GL10 ignore, EGLConfig config) {
		try {
			// The helper is created once and kept across surface recreations, but its
			// onSurfaceCreated runs for each new surface.
			if (_renderHelper == null) {
				if (GameState.shouldUseGlEs2) {
					_renderHelper = new ES2RenderHelper(_S);
				} else {
					_renderHelper = new ES1RenderHelper(_S);
				}
			}
			_renderHelper.onSurfaceCreated();

			if (!this.isResuming) {
				// Loads the project named by setGame, which must be called first; dimensions are
				// set portrait-style here and reordered in onSurfaceChanged.
				GameState.LoadGame(_S, _project);
				GameState.Reset(_S);

				int[] r = GameState.GetIntendedDisplaySize(_S);
				if (r != null) {
					GameState.gameWidth = Math.min(r[0], r[1]);
					GameState.gameHeight = Math.max(r[0], r[1]);
				}
				_isLoaded.set(true);

			}

			GameState.isPlaying.set(true);
			GameState.hasInitialized = true;
			// Restarts the frame timer so the first frame's step excludes loading time.
			_frameDeltaTime.update();

			GameState.Play(_S);

			if(trackPlayGame != null)
			{
				trackPlayGame.run();
			}
		} catch (Exception err) {
			Log.e("Renderer", "Error loading/starting game: " + err.toString());

		}
	}


	public void setGame(String filename) {
		_project = filename;
	}

	public int newTexture(Bitmap bitmap, int dimension_w, int dimension_h) {

		checkError("Renderer.newTexture(Bitmap)");
		int[] handles = new int[1];
		GLES10.glGenTextures(1, handles, 0);
		int textureHandle = handles[0];
		GLES10.glBindTexture(GL10.GL_TEXTURE_2D, textureHandle);


		checkError("Renderer.newTexture(Bitmap) [glBindTexture]");
		_renderHelper.onNewTexture();
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();

		// When sizes differ, for example a 100x60 bitmap for a 128x64 texture, full-size storage
		// is allocated with no data and the bitmap is copied into its corner at (0, 0); otherwise
		// GLUtils uploads the bitmap directly.
		if (bmpHeight != dimension_h || bmpWidth != dimension_w) {
			// we need to copy the texture manually

			GLES10.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GLUtils.getInternalFormat(bitmap), dimension_w, dimension_h, 0, GLUtils.getInternalFormat(bitmap), GLUtils.getType(bitmap), null);
			checkError("Renderer.newTexture(Bitmap) [glTexImage2D]");
			bmpWidth = bitmap.getWidth();
			bmpHeight = bitmap.getHeight();

			ByteBuffer finalBuffer = ByteBuffer.allocate(bmpWidth * bmpHeight * 4);
			bitmap.copyPixelsToBuffer(finalBuffer);
			finalBuffer.rewind();

			Bitmap.Config bitmapConfig = bitmap.getConfig();
			int pixelStoreAlignment = 1;
			if (bitmapConfig == Bitmap.Config.ARGB_8888) {
				// Note that the alignment of 4 is being set even when bitmapWidth is 1.
				// Since the alignment is being used to copy into a texture this should be safe
				pixelStoreAlignment = 4;
			} else if (bitmapConfig == Bitmap.Config.ARGB_4444 || bitmapConfig == Bitmap.Config.RGB_565) {
				// two bytes per pixel: rows of an even width are 4-byte aligned
				pixelStoreAlignment = bmpWidth % 2 == 0 ? 4 : 2;
			} else {
				// Other configs use the widest alignment dividing the width: 8 gives 4, 6 gives 2,
				// 7 gives 1.
				if (bmpWidth % 4 == 0) {
					pixelStoreAlignment = 4;
				} else if (bmpWidth % 2 == 0) {
					pixelStoreAlignment = 2;
				} else {
					pixelStoreAlignment = 1;
				}
			}

			GLES10.glPixelStorei(GLES10.GL_UNPACK_ALIGNMENT, pixelStoreAlignment);

			GLES10.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, bmpWidth, bmpHeight, GLUtils.getInternalFormat(bitmap), GLUtils.getType(bitmap), finalBuffer);
			checkError("Renderer.newTexture(Bitmap) [glTexSubImage2D]");
		} else {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		}

		return textureHandle;
	}

	/**
	 * Applied at once on the calling thread by updatePlayingState, under the renderer's lock.
	 */
	public void requestPause() {
		_requestPause.set(true);
		updatePlayingState();
	}

	public void requestResume() {
		_requestResume.set(true);
		updatePlayingState();
	}

	/**
	 * Only recorded; the render thread applies it at the start of the next frame after
	 * initialization.
	 */
	public void onOrientationChanged(int newOrientation) {
		_newOrientation = newOrientation;
		_requestChangeOrientation = true;
	}

	/**
	 * Native state handle passed to every GameState call.
	 */
	protected long _S = 0;

	public void threadSafeRaiseEvent(final String event, final String[] userInfo, final int argCount) {
		EventItem eventItem = new EventItem(event, userInfo, argCount);
		_luaEventList.offer(eventItem);

	}

	public void threadSafeRaiseEvent(final Runnable event)
	{
		if(Thread.currentThread() == _renderThread)
		{
			// already on the render thread, run right away
			event.run();
		}
		else
		{
			_javaEventList.offer(event);
		}

	}

	private final Executor _executor;

	public void setAdIntent(Intent intent) {
		_adIntent = intent;
	}
}
