package com.welbelia.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.welbelia.common.GSPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The host's part of the viewer, with Robolectric standing for Android: it mounts external
 * storage, turns Wi-Fi on, starts GSViewerActivity (with the ADB unzip intent when host.zip names a
 * zip) and, for host.seconds, idles the main looper, starts each activity that the app starts,
 * plays the GL thread for the player and prints the home screen's status lines and the foreground
 * activity as they change. A creator connects to 127.0.0.1:52140. Run by `mvn -q test -Dtest=ViewerHost`
 * (see README.md); tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerHost {
	static final int SCREEN_WIDTH = 800;
	static final int SCREEN_HEIGHT = 480;

	/** External storage keeps its files while the JVM runs, as a device's does across app starts. */
	private static File sdcard;

	/** The device's part: external storage mounted and Wi-Fi on. */
	public static void prepareDevice() throws IOException {
		// Created once per JVM and reused afterwards, so games written by one test are still there
		// for later tests.
		if (sdcard == null) {
			sdcard = Files.createTempDirectory("sdcard").toFile();
		}
		ShadowEnvironment.setExternalStoragePublicDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
	}

	/** Idles the main looper until the condition holds, for ten seconds at most. */
	public static void idleUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// 200 checks with 50 ms sleeps make ten seconds of sleeping, plus the time spent idling.
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Sleeping, not just idling, lets background threads such as the listener make
			// progress between checks.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	public static boolean hasStartedActivity() {
		// Peeking leaves the intent queued for startNextActivity.
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	/** Starts the activity that the app asked for first, or returns null. */
	@SuppressWarnings("unchecked")
	public static ActivityController<? extends Activity> startNextActivity() throws ClassNotFoundException {
		// This removes the intent, so each started activity is launched here only once.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null) {
			return null;
		}
		// The intent must name its component; that class name picks the activity class to build.
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/**
	 * Pauses the home screen and waits until its listener has stopped, so that the next test's
	 * listener does not race the old one for the static channels.
	 */
	public static void stopHome(ActivityController<GSViewerActivity> home) throws Exception {
		home.pause();
		// Read by reflection, so renaming the _executor field breaks every test that calls this.
		Field executor = GSViewerActivity.class.getDeclaredField("_executor");
		executor.setAccessible(true);
		ExecutorService pool = (ExecutorService) executor.get(home.get());
		// shutdown does not interrupt the running task. If it is still running after 3 s,
		// stopListening ends it, and then up to 30 s more are allowed; the result of that second
		// wait is ignored.
		pool.shutdown();
		if (!pool.awaitTermination(3, TimeUnit.SECONDS)) {
			GSViewerActivity._listener.stopListening(); // it goes on listening while a game is viewed
			pool.awaitTermination(30, TimeUnit.SECONDS);
		}
	}

	/** Every line that the engine stand-in printed since the first call. */
	public static final StringBuffer ENGINE = new StringBuffer();

	public static void recordEngine() {
		// The instanceof check keeps the recorder from wrapping itself, which would record every
		// line twice.
		if (!(System.err instanceof EngineRecorder)) {
			System.setErr(new EngineRecorder(System.err));
		}
	}

	private static class EngineRecorder extends PrintStream {
		EngineRecorder(PrintStream err) {
			super(err, true);
		}

		@Override
		public void println(String line) {
			// Only println(String) is recorded; print and println of other types are passed
			// through unrecorded. ENGINE is a StringBuffer, so appends from several threads are
			// synchronized.
			ENGINE.append(line).append('\n');
			super.println(line);
		}
	}

	/** What the GL thread does when the player's surface appears. */
	public static void showSurface(GSPlayerActivity player, int width, int height) {
		// The GL10 and EGLConfig arguments are null, so the renderer must not use them.
		player.getRenderer().onSurfaceCreated(null, null);
		player.getRenderer().onSurfaceChanged(null, width, height);
	}

	@Test
	public void run() throws Exception {
		// The default of 600 gives a 600 000 ms run.
		long deadline = System.currentTimeMillis() + 1000L * Long.getLong("host.seconds", 600);
		String zip = System.getProperty("host.zip", "");
		prepareDevice();
		Intent start = new Intent(RuntimeEnvironment.getApplication(), GSViewerActivity.class);
		// An empty host.zip starts the home screen without the unzip action.
		if (!zip.isEmpty()) {
			// The path is made absolute so the file URI does not depend on the working directory.
			start.setAction("welbelia.intent.viewer/.Unzip").setData(Uri.fromFile(new File(zip).getAbsoluteFile()));
		}
		Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
		stack.push(Robolectric.buildActivity(GSViewerActivity.class, start).setup());
		String shown = "";
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			ActivityController<? extends Activity> next = startNextActivity();
			if (next != null) {
				// The covered activity is paused and stopped before the new one goes on top, as on
				// a device.
				stack.peek().pause().stop();
				stack.push(next);
				if (next.get() instanceof GSPlayerActivity) {
					showSurface((GSPlayerActivity) next.get(), SCREEN_WIDTH, SCREEN_HEIGHT);
				}
			}
			Activity top = stack.peek().get();
			if (top.isFinishing()) {
				// When the bottom activity finishes, the run ends.
				if (stack.size() == 1) {
					break;
				}
				stack.pop().pause().stop().destroy();
				try {
					// Robolectric's receiveResult throws when the intent was not started for a
					// result. Such a finish just returns to the activity below.
					shadowOf(stack.peek().get()).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), shadowOf(top).getResultIntent());
				} catch (RuntimeException startedWithoutResult) {
				}
				// The uncovered activity goes back through restart and resume.
				stack.peek().restart().resume();
				top = stack.peek().get();
			}
			// One frame per pass: with the 16 ms sleep, that is at most about 60 frames a second.
			if (top instanceof GSPlayerActivity) {
				((GSPlayerActivity) top).getRenderer().onDrawFrame(null);
			}
			String now = top.getClass().getSimpleName() + screenText(top);
			// A line is printed only on a change, so a steady screen prints once.
			if (!now.equals(shown)) {
				System.out.println("[viewer] " + now);
				shown = now;
			}
			Thread.sleep(16);
		}
	}

	private static String screenText(Activity activity) {
		StringBuilder text = new StringBuilder();
		for (int id : new int[] {R.id.StatusText, R.id.StatusSubText, R.id.UsbStatusText, R.id.PgfVersionNumber, R.id.LoadingText}) {
			TextView view = activity.findViewById(id);
			// Absent or empty views are skipped, so a screen without these ids prints its class
			// name only.
			if (view != null && view.getText().length() > 0) {
				text.append(" | ").append(view.getText());
			}
		}
		return text.toString();
	}
}
