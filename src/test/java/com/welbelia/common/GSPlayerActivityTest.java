/*
 * Drives GSViewerPlayerActivity under Robolectric as the viewer starts it, with a small game
 * folder written fresh for each test. It checks what reaches the engine by searching the text log
 * ViewerHost.ENGINE from an offset taken before each action. The test thread stands in for the GL
 * thread, calling onDrawFrame itself where frames matter. Covered are display modes, pause and
 * resume, the error screen, touch and accelerometer input, assets, textures, saved values, HTTP
 * results, the keyboard screen, music and device services.
 */
package com.welbelia.common;

import static com.welbelia.viewer.ViewerHost.ENGINE;
import static com.welbelia.viewer.ViewerHost.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welbelia.viewer.GSViewerPlayerActivity;
import com.welbelia.viewer.ViewerHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

/**
 * GSViewerPlayerActivity started as the viewer starts it, with the test
 * playing the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class GSPlayerActivityTest {
	/**
	 * The game.gameproj folder of the current test, under a parent folder of its own.
	 */
	private File game;
	/**
	 * Kept so a test can step the same activity through pause, stop, restart and destroy.
	 */
	private ActivityController<GSViewerPlayerActivity> controller;

	@Before
	public void makeGame() throws Exception {
		ViewerHost.prepareDevice();
		ViewerHost.recordEngine();
		// The nanoTime suffix gives each test its own folder, so no test finds files written by
		// another.
		game = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Play" + System.nanoTime() + "/game.gameproj");
		new File(game, "tables").mkdirs();
		// Twelve characters, the length that assetsTexturesAndSavedValues expects.
		Files.write(new File(game, "data.txt").toPath(), "twelve bytes".getBytes());
		Files.write(new File(game, "tables/items.xml").toPath(), "<table/>".getBytes());
		// 64 zero bytes, enough for the file to exist; the duration comes from ShadowMediaPlayer's
		// media info, not from these contents.
		Files.write(new File(game, "music.ogg").toPath(), new byte[64]);
		try (OutputStream out = new FileOutputStream(new File(game, "image.png"))) {
			// A 300x200 image, so its sides round up to two different powers of two, 512 and 256.
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@After
	public void clearHandler() {
		// Starting the player leaves a default uncaught exception handler in place; clearing it
		// keeps that handler from outliving this test's activity.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/** Starts the player with the extras that GSViewerActivity.viewGame gives it. */
	private GSViewerPlayerActivity startPlayer(boolean overscanOn, boolean stretchOff) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSViewerPlayerActivity.class)
				.putExtra("game", game.getPath())
				.putExtra("useAssetManager", false)
				.putExtra("overscanOn", overscanOn)
				.putExtra("stretchOff", stretchOff);
		// setup() runs create, start and resume; showSurface then gives the view an 800x480
		// surface, which every view rectangle below is measured against.
		controller = Robolectric.buildActivity(GSViewerPlayerActivity.class, intent).setup();
		ViewerHost.showSurface(controller.get(), 800, 480);
		return controller.get();
	}

	private static void awaitEngine(String line, int from) throws InterruptedException {
		// Searching from an offset ignores matching lines left by earlier steps or tests, and
		// idleUntil keeps the loopers running while it waits.
		idleUntil("engine: " + line, () -> ENGINE.indexOf(line, from) >= 0);
	}

	/**
	 * Ordered x, y, width, height so one array comparison checks the whole rectangle.
	 */
	private static int[] viewRectangle() {
		return new int[] {GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight};
	}

	@Test
	public void playsTheGameInTheDisplayModesView() throws Exception {
		int from = ENGINE.length();
		startPlayer(true, true);
		assertTrue(ENGINE.indexOf("gsengine: LoadGame " + game.getPath(), from) >= 0);
		assertTrue(GameState.isPlaying.get());
		// These numbers fit a 480x320 game area on the 800x480 surface. Overscan scales by
		// 800/480, giving a height of 533 centred at (480-533)/2, about -26. Letterbox scales by
		// 480/320 to 720 wide, centred at x 40. Stretch fills the surface.
		assertArrayEquals("overscan", new int[] {0, -26, 800, 533}, viewRectangle());
		// The mode comes from the intent's extras, so each mode needs a new activity.
		controller.pause().stop().destroy();
		startPlayer(false, true);
		assertArrayEquals("letterbox", new int[] {40, 0, 720, 480}, viewRectangle());
		controller.pause().stop().destroy();
		startPlayer(false, false);
		assertArrayEquals("stretch", new int[] {0, 0, 800, 480}, viewRectangle());

		from = ENGINE.length();
		controller.pause();
		// Play stops as soon as pause returns, while the hibernate event reaches the engine later,
		// hence the wait.
		assertFalse(GameState.isPlaying.get());
		awaitEngine("gsengine: RaiseExternalEvent AppHibernateStart", from);
		controller.resume();
		assertTrue(GameState.isPlaying.get());
		// (?s) lets .* cross line breaks; the order checked is Pause, then AppHibernateStart, then
		// on resume AppHibernateResume and Play.
		assertTrue(ENGINE.substring(from).matches("(?s).*Pause.*AppHibernateStart.*AppHibernateResume.*Play.*"));
	}

	@Test
	public void anUncaughtErrorShowsItsMessage() throws Exception {
		startPlayer(false, true);
		// When the handler calls System.exit, this security manager turns the exit into a
		// SecurityException carrying the status. It allows every other permission so the test can
		// go on.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(java.security.Permission permission) {
			}
		});
		try {
			// Calls the installed handler directly instead of throwing, so nothing else in the
			// test runner sees the error.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// Before exiting, the handler must have started DisplayErrorActivity, with the message
		// prefixed by "Unexpected error:" and no space.
		Activity error = ViewerHost.startNextActivity().get();
		assertTrue(error instanceof DisplayErrorActivity);
		View content = ((ViewGroup) error.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Unexpected error:boom", ((TextView) content).getText().toString());
	}

	@Test
	public void touchesAndTheAccelerometerReachTheEngine() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Registered before startPlayer, so the sensor is present from the player's creation.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		startPlayer(false, true); // letterbox: 720x480 at x 40
		int from = ENGINE.length();
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[0].id = 0;
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = 400;
		at[0].y = 240;
		at[1].x = 760;
		at[1].y = 480;
		// Pointer 0 at (400,240) should reach the engine as (240,160): x is 400-40 = 360, scaled
		// by 480/720, and y is 240, scaled by 320/480.
		GSPlayerView.Instance.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// The pointer index 1 goes in the action's index bits; pointer 1 at (760,480) maps to
		// (480,320), the bottom-right corner of the game area.
		GSPlayerView.Instance.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		GSPlayerView.Instance.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		awaitEngine("TouchUp", from);
		// The count after "of" is the number of fingers down once the event is handled: 1 and 2
		// for the downs, then 1 after the second finger lifts.
		assertTrue(ENGINE.substring(from), ENGINE.substring(from).matches("(?s).*TouchDown 240.0 160.0 finger 1 of 1\n"
				+ ".*TouchDown 480.0 320.0 finger 2 of 2\n.*TouchUp 480.0 320.0 finger 2 of 1\n.*"));
		// a cancel lifts every finger that is down
		GSPlayerView.Instance.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		// Finger 2 is expected last, with no fingers left, so waiting for its line means both
		// lifts have arrived.
		GSPlayerView.Instance.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
		awaitEngine("TouchUp 480.0 320.0 finger 2 of 0", from);
		assertTrue(ENGINE.substring(from).contains("TouchUp 240.0 160.0 finger 1 of 1\n"));

		float g = SensorManager.GRAVITY_EARTH;
		// In the expected line each axis is divided by gravity and negated: g, -g/2 and g become
		// -1.00, 0.50 and -1.00.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {g, -g / 2, g}).build());
		awaitEngine("gsengine: Accelerated -1.00 0.50 -1.00", from);
	}

	@Test
	public void assetsTexturesAndSavedValues() throws Exception {
		GSViewerPlayerActivity player = startPlayer(false, true);
		assertEquals("twelve bytes", new String(player.getAssetBytes(game + "/data.txt")));
		assertEquals(12, player.getAssetLength(game + "/data.txt"));
		// A missing asset gives null bytes and a length of -1 rather than an exception.
		assertNull(player.getAssetBytes(game + "/missing.txt"));
		assertEquals(-1, player.getAssetLength(game + "/missing.txt"));
		assertEquals("<table/>", new String(player.getTableBytes(game + "/tables/items.xml")));
		// A file of the same name in the app's files folder is served instead of the game's table.
		Files.write(new File(player.getFilesDir(), "items.xml").toPath(), "<saved/>".getBytes());
		assertEquals("a saved copy comes first", "<saved/>", new String(player.getTableBytes(game + "/tables/items.xml")));

		int from = ENGINE.length();
		int[] image = player.loadAssetBitmapAsTexture(game + "/image.png");
		// Elements 1 to 4 are the image size and the texture size, each side rounded up to a power
		// of two: 300 to 512, 200 to 256.
		assertArrayEquals(new int[] {300, 200, 512, 256}, Arrays.copyOfRange(image, 1, 5));
		// Element 0 names the image in the engine's allocation line, which counts 4 bytes a pixel:
		// 4*512*256 = 524288.
		assertTrue(ENGINE.indexOf("ImageAllocated " + image[0] + " " + 4 * 512 * 256, from) >= 0);
		// A missing file yields five zeros rather than null.
		assertArrayEquals(new int[5], player.loadAssetBitmapAsTexture(game + "/missing.png"));
		int[] text = player.loadStringAsTexture("Hello", "Georgia", 20, 1, true, 100, 40);
		// The text texture keeps the requested 100x40 box and rounds it up to 128x64.
		assertArrayEquals(new int[] {100, 40, 128, 64}, Arrays.copyOfRange(text, 1, 5));
		assertArrayEquals("empty text", new int[5], player.loadStringAsTexture("", "Georgia", 20, 0, false, 0, 0));

		assertNull(player.dbLoadValueForKey("score"));
		player.dbStoreValueForKey("10", "score");
		// A value holding a quote must come back unchanged.
		player.dbStoreValueForKey("it's", "name");
		assertEquals("10", player.dbLoadValueForKey("score"));
		// Storing under an existing key replaces its value.
		player.dbStoreValueForKey("20", "score");
		assertEquals("20", player.dbLoadValueForKey("score"));
		assertEquals("it's", player.dbLoadValueForKey("name"));
		// After this, every key reads as null.
		player.dbDeleteAllValues();
		assertNull(player.dbLoadValueForKey("score"));
	}

	/** Plays frames until one hands an HTTP result to the engine's side. */
	private static GSHttpResult nextHttpResult(GSPlayerActivity player) throws InterruptedException {
		GSHttpResult[] result = new GSHttpResult[1];
		idleUntil("an HTTP result", () -> {
			player.getRenderer().onDrawFrame(null);
			// The request runs on a pool thread, so several frames can pass before its result is
			// handed over; the assignment inside the condition keeps the result that ended the
			// wait.
			return (result[0] = player.getHttpResult()) != null;
		});
		return result[0];
	}

	@Test
	public void httpResultsAreHandedToTheEngineOnceEach() throws Exception {
		// Port 0 lets the system pick a free port. The echo handler answers with the method and
		// the body, and with 404 whenever the URL has a query.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/echo", exchange -> {
			byte[] answer = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes())).getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		http.start();
		try {
			GSViewerPlayerActivity player = startPlayer(false, true);
			String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo";
			// The method is given in lowercase to check that it reaches the server as POST.
			player.sendHttpRequest(url, "post", "hello", 7);
			GSHttpResult result = nextHttpResult(player);
			assertEquals(7, result.callbackId);
			assertEquals(200, result.status);
			assertEquals("POST hello", result.body);
			player.getRenderer().onDrawFrame(null);
			// A result is handed over for one frame only; the next frame finds the queue empty.
			assertNull("handed once", player.getHttpResult());

			player.sendHttpRequest(url + "?missing", "GET", null, 8);
			result = nextHttpResult(player);
			assertEquals(8, result.callbackId);
			assertEquals(404, result.status);
			// A null body sends nothing, so the echo is the method and a space, and the 404's body
			// still arrives.
			assertEquals("GET ", result.body);
		} finally {
			// stop(0) closes the server at once, even after a failed assert.
			http.stop(0);
		}
	}

	@Test
	public void theKeyboardScreenAnswersTheGame() throws Exception {
		GSViewerPlayerActivity player = startPlayer(false, true);
		// The third argument asks for numeric input, which the expected input type shows as signed
		// decimal numbers.
		player.showKeyboard("Your age?", "42", true);
		Activity keyboard = ViewerHost.startNextActivity().get();
		assertEquals("Your age?", ((TextView) keyboard.findViewById(R.id.textView1)).getText().toString());
		EditText edit = keyboard.findViewById(R.id.editText1);
		assertEquals("42", edit.getText().toString());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL, edit.getInputType());
		edit.setText("-3.5");
		keyboard.findViewById(R.id.button1).performClick();
		assertTrue(keyboard.isFinishing());
		int from = ENGINE.length();
		// Robolectric does not deliver results by itself; receiveResult passes the keyboard's
		// result back to the player, which raises the event with the typed text.
		shadowOf(player).receiveResult(keyboard.getIntent(), shadowOf(keyboard).getResultCode(), shadowOf(keyboard).getResultIntent());
		assertTrue(ENGINE.indexOf("RaiseExternalEvent keyboardInputEntered -3.5", from) >= 0);

		player.showKeyboard("Name?", "", false);
		Intent second = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// A cancelled result with no data raises the cancel event instead.
		shadowOf(player).receiveResult(second, Activity.RESULT_CANCELED, null);
		assertTrue(ENGINE.indexOf("RaiseExternalEvent keyboardInputCancelled", from) >= 0);
	}

	@Test
	public void musicResumesWhereItStopped() throws Exception {
		// Every source reports a 60-second duration, so three seconds of play stays within the
		// track.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		GSViewerPlayerActivity player = startPlayer(false, true);
		player.playMusic(game + "/music.ogg", true);
		assertTrue(player.isMusicPlaying());
		// Advancing the main looper three seconds sets where playback stands when the activity
		// stops.
		shadowOf(player.getMainLooper()).idleFor(Duration.ofSeconds(3));
		controller.pause().stop();
		assertFalse(player.isMusicPlaying());
		controller.restart().resume();
		// A null path with no loop flag asks to resume the music that the stop interrupted.
		player.playMusic(null, false);
		shadowOf(player.getMainLooper()).idle();
		assertTrue(player.isMusicPlaying());
		Field mediaPlayer = GSPlayerActivity.class.getDeclaredField("_mp");
		mediaPlayer.setAccessible(true);
		android.media.MediaPlayer mp = (android.media.MediaPlayer) mediaPlayer.get(player);
		// Playback resumes at the 3000 ms where it stopped and keeps the looping of the first
		// call, not the false passed now.
		assertEquals(3000, mp.getCurrentPosition());
		assertTrue(mp.isLooping());

		player.stopMusic();
		player.playMusic(null, false);
		// After stopMusic the same resume call plays nothing.
		assertFalse("nothing to resume after stopMusic", player.isMusicPlaying());
	}

	@Test
	public void deviceServices() throws Exception {
		GSViewerPlayerActivity player = startPlayer(false, true);
		player.buzzPhone();
		// buzzPhone vibrates for 500 ms.
		assertEquals(500, shadowOf((android.os.Vibrator) player.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		player.openUrl("http://example.com/help", true);
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/help"), view.getData());

		Locale locale = Locale.getDefault();
		// Canada French should give region CA and language fr; the default is restored even if an
		// assert fails.
		Locale.setDefault(Locale.CANADA_FRENCH);
		try {
			assertEquals("CA", player.getRegion());
			assertEquals("fr", player.getLanguage());
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("android", player.getOsName());
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Acme X1");
		// A model that already starts with the manufacturer is kept; otherwise the manufacturer
		// and a space go in front, so X1 becomes Acme X1.
		assertEquals("Acme X1", player.getDeviceModel());
		ShadowBuild.setModel("X1");
		assertEquals("Acme X1", player.getDeviceModel());

		player.SetSupportedOrientations(true, false, false, false);
		// The first flag alone gives a fixed landscape, the second and third together follow the
		// sensor, and the fourth alone gives portrait.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		player.SetSupportedOrientations(false, true, true, false);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, player.getRequestedOrientation());
		player.SetSupportedOrientations(false, false, false, true);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());

		ProgressBar indicator = player._loadingIndicator;
		player.showLoadingIndicator();
		// The visibility change is only seen once the main looper has run.
		shadowOf(player.getMainLooper()).idle();
		assertEquals(View.VISIBLE, indicator.getVisibility());
		player.hideLoadingIndicator();
		shadowOf(player.getMainLooper()).idle();
		assertEquals(View.GONE, indicator.getVisibility());
	}
}
