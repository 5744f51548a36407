/*
 * Drives GSViewerActivity the way the creator does: through an Unzip intent, through a socket on
 * port 52140, and through a socket found by looking up the viewer's service with JmDNS. Each test
 * sends text commands and matches the viewer's unseparated answers. Loads come as zip files, given
 * by path or downloaded from a local HTTP server, and must unpack into name/game.gameproj under
 * the external files folder, then start the player with that path. Other tests check that sessions
 * end with or without bye, that back-to-back sessions are each answered, and that remote commands
 * reach the engine.
 */
package com.welbelia.viewer;

import static com.welbelia.viewer.ViewerHost.ENGINE;
import static com.welbelia.viewer.ViewerHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.welbelia.common.GSPlayerActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The creator drives the viewer through CreatorListener as GSViewerActivity creates it.
 */
@RunWith(RobolectricTestRunner.class)
public class CreatorListenerTest {
	/**
	 * The home screen activity, kept for pause, restart and stopHome.
	 */
	private ActivityController<GSViewerActivity> home;
	private Creator creator;

	/** The creator's end of a connection: the viewer's answers have no separators. */
	private static class Creator {
		final Socket socket;
		/**
		 * A StringBuffer because the reader thread appends while the test thread searches;
		 * "<closed>" is appended once the stream ends or fails.
		 */
		final StringBuffer answers = new StringBuffer();

		Creator(int port) throws Exception {
			socket = new Socket("127.0.0.1", port);
			Thread reader = new Thread(() -> {
				try {
					InputStream in = socket.getInputStream();
					byte[] buffer = new byte[1024];
					// read returns -1 at the end of the stream, which ends the loop; with a
					// non-empty buffer it never returns 0.
					for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
						answers.append(new String(buffer, 0, n));
					}
					answers.append("<closed>");
				} catch (Exception e) {
					answers.append("<closed>");
				}
			});
			// A daemon, so a reader blocked on an open socket cannot keep the JVM alive.
			reader.setDaemon(true);
			reader.start();
		}

		void send(String line) throws Exception {
			socket.getOutputStream().write((line + "\n").getBytes());
			socket.getOutputStream().flush();
		}

		/** Sends a command and returns the answer that follows it. */
		String command(String line, String expected) throws Exception {
			int from = answers.length();
			send(line);
			// Answers have no separators, so the offset taken before sending marks where this
			// command's answer starts; returning the whole rest lets callers compare it exactly.
			idleUntil("'" + expected + "' after " + line, () -> answers.indexOf(expected, from) >= 0);
			return answers.substring(from);
		}
	}

	@Before
	public void startHome() throws Exception {
		ViewerHost.prepareDevice();
		ViewerHost.recordEngine();
	}

	private void startHome(Intent intent) throws Exception {
		home = Robolectric.buildActivity(GSViewerActivity.class, intent).setup();
		// The home screen counts as ready once its USB status shows the listening message.
		idleUntil("USB listening", () -> getString(R.id.UsbStatusText).equals(home.get().getString(R.string.msg_usbConnection)));
	}

	private String getString(int id) {
		TextView view = home.get().findViewById(id);
		// A missing view reads as empty, so waits across changing layouts do not throw.
		return view == null ? "" : view.getText().toString();
	}

	@After
	public void stopHome() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		if (creator != null) {
			// Closing the socket ends the reader thread and releases the viewer's side of the
			// connection.
			creator.socket.close();
		}
		ViewerHost.stopHome(home);
	}

	private static File zipGame(String folder, String... entries) throws Exception {
		File zip = File.createTempFile("game", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A null folder leaves out directory entries, so only the file names carry the folder.
			if (folder != null) {
				out.putNextEntry(new ZipEntry(folder + "/"));
			}
			for (String entry : entries) {
				out.putNextEntry(new ZipEntry(entry));
				// Each entry's contents name the entry, so no file is empty.
				out.write(("contents of " + entry).getBytes());
			}
		}
		return zip;
	}

	private static File externalFile(String name) {
		return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
	}

	/**
	 * Takes the next activity the viewer started and checks that its game extra is the expected
	 * folder.
	 */
	private static GSPlayerActivity startPlayer(String game) throws Exception {
		ActivityController<? extends Activity> player = ViewerHost.startNextActivity();
		assertEquals(game, player.getIntent().getStringExtra("game"));
		return (GSPlayerActivity) player.get();
	}

	@Test
	public void adbUnzipStartOpensTheGame() throws Exception {
		// "../outside.txt" would resolve above the folder that the zip unpacks into.
		File zip = zipGame("Adb.gameproj", "Adb.gameproj/main.lua", "../outside.txt");
		Intent intent = new Intent("welbelia.intent.viewer/.Unzip", Uri.fromFile(zip));
		startHome(intent.setClass(RuntimeEnvironment.getApplication(), GSViewerActivity.class));
		// The target folder is named after the zip file without ".zip", and the game folder inside
		// becomes game.gameproj whatever its name in the zip.
		String game = externalFile(zip.getName().replace(".zip", "") + "/game.gameproj").getPath();
		idleUntil("player started", ViewerHost::hasStartedActivity);
		home.pause().stop();
		startPlayer(game).finish();
		assertTrue(new File(game, "main.lua").isFile());
		// Following the parent step would put outside.txt directly in the external files folder.
		assertFalse("an entry outside the game folder is skipped", externalFile("outside.txt").exists());

		// back from the game, the home screen is set up as after a normal start
		home.restart().resume();
		// Back on the home screen, the Wi-Fi listener must be advertised again; the lookup waits
		// up to 10 seconds for it.
		idleUntil("Wi-Fi status", () -> getString(R.id.StatusText).equals(home.get().getString(R.string.msg_wifi)));
		JmDNS creatorDns = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		try {
			creator = new Creator(creatorDns.list("_AndroidGSViewer._tcp.local.", 10000)[0].getPort());
			assertEquals("version 1.0 pgfversion 1.0", creator.command("version", "pgfversion 1.0"));
		} finally {
			creatorDns.close();
		}
	}

	@Test
	public void usbVersionLoadAndBye() throws Exception {
		startHome(new Intent());
		// The viewer listens on this fixed port once its USB status shows listening.
		creator = new Creator(52140);
		assertEquals("version 1.0 pgfversion 1.0", creator.command("version", "pgfversion 1.0"));

		// With only the file entry, the folder must be created from the entry's path.
		File zip = zipGame(null, "Usb.gameproj/main.lua"); // no directory entries
		assertEquals("loaded", creator.command("loadusb " + zip.getPath() + " UsbGame", "loaded"));
		startPlayer(externalFile("UsbGame/game.gameproj").getPath());
		assertTrue(externalFile("UsbGame/game.gameproj/main.lua").isFile());

		// bye closes the connection, after which a new connection on the same port must be
		// answered.
		creator.send("bye");
		idleUntil("connection closed", () -> creator.answers.indexOf("<closed>") >= 0);
		creator = new Creator(52140);
		assertEquals("version 1.0 pgfversion 1.0", creator.command("version", "pgfversion 1.0"));

		// Closing from this side without bye must also leave the port ready for the next
		// connection.
		creator.socket.close(); // without bye
		creator = new Creator(52140);
		assertEquals("version 1.0 pgfversion 1.0", creator.command("version", "pgfversion 1.0"));
	}

	@Test
	public void backToBackSessionsAreEachAnsweredInFull() throws Exception {
		startHome(new Intent());
		// Three rounds on one home activity, each answering version during play and ending the
		// game on bye, so anything one session leaves behind would break the next.
		for (int session = 1; session <= 3; session++) {
			creator = new Creator(52140);
			File zip = zipGame("Dig.gameproj", "Dig.gameproj/main.lua");
			assertEquals("loaded", creator.command("loadusb " + zip.getPath() + " Session" + session, "loaded"));
			home.pause().stop();
			ActivityController<? extends Activity> player = ViewerHost.startNextActivity();
			assertEquals("version 1.0 pgfversion 1.0", creator.command("version", "pgfversion 1.0"));
			creator.send("bye");
			// bye both finishes the player and closes the socket.
			idleUntil("game ended", () -> player.get().isFinishing() && creator.answers.indexOf("<closed>") >= 0);
			// The player is fully torn down and home resumed before the next round, as when
			// returning from a game.
			player.pause().stop().destroy();
			home.restart().resume();
		}
	}

	@Test
	public void wifiLoadDownloadsFromTheCreator() throws Exception {
		startHome(new Intent());
		JmDNS creatorDns = JmDNS.create(InetAddress.getByName("127.0.0.1"));
		try {
			ServiceInfo[] viewers = creatorDns.list("_AndroidGSViewer._tcp.local.", 10000);
			// Exactly one viewer service is found before the creator registers its own.
			assertEquals(1, viewers.length);
			// Advertising a creator service switches the status sub text to the creator message.
			creatorDns.registerService(ServiceInfo.create("_WelbeLiaCreator._tcp.local.", "Creator", 1234, "test"));
			idleUntil("creator found", () -> getString(R.id.StatusSubText).equals(home.get().getString(R.string.msg_creator)));

			byte[] game = java.nio.file.Files.readAllBytes(zipGame("game.gameproj", "game.gameproj/main.lua").toPath());
			CountDownLatch halfSent = new CountDownLatch(1);
			CountDownLatch sendRest = new CountDownLatch(1);
			AtomicInteger requests = new AtomicInteger();
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/screenshot.png", exchange -> {
				requests.incrementAndGet();
				exchange.sendResponseHeaders(200, 3);
				exchange.getResponseBody().write(new byte[] {1, 2, 3});
				exchange.close();
			});
			// Sends half the zip, signals halfSent, then holds the rest until sendRest, so the
			// progress bar can be checked mid-download.
			http.createContext("/game.zip", exchange -> {
				requests.incrementAndGet();
				exchange.sendResponseHeaders(200, game.length);
				OutputStream body = exchange.getResponseBody();
				body.write(game, 0, game.length / 2);
				body.flush();
				halfSent.countDown();
				try {
					sendRest.await();
				} catch (InterruptedException e) {
				}
				body.write(game, game.length / 2, game.length - game.length / 2);
				exchange.close();
			});
			http.start();
			int httpPort = http.getAddress().getPort();
			creator = new Creator(viewers[0].getPort());

			// This load is answered with the version line, and requests stays 0, so no download
			// starts.
			assertEquals("version 1.0 pgfversion 1.0", creator.command("load s 2.0 " + httpPort + " game.zip Old", "pgfversion"));
			assertEquals(0, requests.get());

			// a failed download drops the connection and shows the listener's status again
			creator.send("load s 1.0 " + httpPort + " missing.zip Missing");
			// The server has no context for missing.zip, so the download fails with 404.
			idleUntil("connection closed", () -> creator.answers.indexOf("<closed>") >= 0
					&& getString(R.id.StatusSubText).equals(home.get().getString(R.string.msg_creator)));
			// The viewer has dropped the connection, so a new socket is needed.
			creator.socket.close();
			creator = new Creator(viewers[0].getPort());

			// "My%20Game" is decoded to "My Game" for the folder name.
			creator.send("load s 1.0 " + httpPort + " game.zip My%20Game -s");
			halfSent.await();
			idleUntil("download progress", () -> {
				ProgressBar bar = home.get().findViewById(R.id.LoadingProgress);
				// Progress counts bytes against the full length, so mid-download it lies strictly
				// between 0 and the zip's size.
				return bar != null && bar.getMax() == game.length && bar.getProgress() > 0 && bar.getProgress() < game.length
						&& getString(R.id.LoadingText).equals(home.get().getString(R.string.msg_downloadingGame));
			});
			sendRest.countDown();
			idleUntil("loaded", () -> creator.answers.indexOf("loaded") >= 0);
			// The server is not needed once "loaded" has been answered.
			http.stop(0);
			startPlayer(externalFile("My Game/game.gameproj").getPath());
			assertTrue(externalFile("My Game/game.gameproj/main.lua").isFile());
			// The screenshot from the server is saved into the game folder with its 3 bytes.
			assertEquals(3, externalFile("My Game/game.gameproj/screenshot.png").length());
		} finally {
			creatorDns.close();
		}
	}

	@Test
	public void remoteControlReachesThePlayingGame() throws Exception {
		startHome(new Intent());
		creator = new Creator(52140);
		File zip = zipGame("Remote.gameproj", "Remote.gameproj/main.lua");
		creator.command("loadusb " + zip.getPath() + " Remote", "loaded");
		GSPlayerActivity player = startPlayer(externalFile("Remote/game.gameproj").getPath());
		ViewerHost.showSurface(player, 800, 480);

		int from = ENGINE.length();
		assertEquals("paused", creator.command("pause", "paused"));
		assertEquals("playing", creator.command("play", "playing"));
		// Each command is answered with one word: paused, playing, didChangeScene and didReset.
		assertEquals("didChangeScene", creator.command("changeScene Level2", "didChangeScene"));
		assertEquals("didReset", creator.command("reset", "didReset"));
		idleUntil("engine calls", () -> ENGINE.indexOf("gsengine: Reset", from) >= 0);
		String calls = ENGINE.substring(from);
		// reset shows in the engine as Stop, then LoadGame of the same folder, then Reset.
		assertTrue(calls, calls.matches("(?s).*Pause.*Play.*ChangeScene Level2.*Stop.*LoadGame .*Remote/game.gameproj.*Reset.*"));

		int answered = creator.answers.length();
		// The test plays the GL thread, so frames are drawn here; after 300 of them a stats answer
		// is expected.
		for (int i = 0; i < 300; i++) {
			player.getRenderer().onDrawFrame(null);
		}
		idleUntil("stats", () -> creator.answers.indexOf("stats ", answered) >= 0);
	}
}
