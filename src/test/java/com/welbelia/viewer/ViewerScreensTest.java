package com.welbelia.viewer;

import static com.welbelia.viewer.ViewerHost.ENGINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.welbelia.common.GSIAPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Instructions, recent games, ads, purchases and metrics.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerScreensTest {

	/**
	 * Runs before each test, because static fields keep their values between tests in the same
	 * JVM.
	 */
	@Before
	public void freshStart() throws Exception {
		ViewerHost.prepareDevice();
		ViewerHost.recordEngine();
		// statics of earlier tests in this JVM, gone when the app starts anew
		setStatic(CreatorListener.class, "_gameRootDir", null);
		setStatic(GSViewerMetricsWrapper.class, "activityCount", 0);
		GSViewerMetrics.onDestroy(null);
	}

	/**
	 * Removes any default uncaught-exception handler installed during the test, so it does not
	 * carry over into later tests.
	 */
	@After
	public void clearHandler() {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	/**
	 * Writes a static field through reflection, whatever its access. The name must be a field
	 * declared by that exact class, or NoSuchFieldException is thrown.
	 */
	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Builds the player for a fixed game path read from the file system, not assets. It then
	 * delivers the surface callbacks at 800 by 480, so the renderer can take onDrawFrame calls.
	 */
	private static ActivityController<GSViewerPlayerActivity> startPlayer() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GSViewerPlayerActivity.class)
				.putExtra("game", "/games/Ads/game.gameproj").putExtra("useAssetManager", false);
		ActivityController<GSViewerPlayerActivity> player = Robolectric.buildActivity(GSViewerPlayerActivity.class, intent).setup();
		ViewerHost.showSurface(player.get(), 800, 480);
		return player;
	}

	@Test
	public void instructionsPageThroughSixPages() {
		GSViewerInstructionsActivity activity = Robolectric.buildActivity(GSViewerInstructionsActivity.class).setup().get();
		ViewAnimator pages = activity.findViewById(R.id.InstructionsViewAnimator);
		int[] bullets = {R.id.Instructions0Button, R.id.Instructions1Button, R.id.Instructions2Button,
				R.id.Instructions3Button, R.id.Instructions4Button, R.id.Instructions5Button};
		View previous = activity.findViewById(R.id.InstructionsPrevButton);
		View next = activity.findViewById(R.id.InstructionsNextButton);

		previous.performClick();
		assertEquals("stops at the first page", 0, pages.getDisplayedChild());
		next.performClick();
		assertEquals(1, pages.getDisplayedChild());
		// From page 1, six clicks would reach page 7, so expecting 5 shows that next clamps at the
		// last page.
		for (int i = 0; i < 6; i++) {
			next.performClick();
		}
		assertEquals("stops at the last page", 5, pages.getDisplayedChild());
		previous.performClick();
		assertEquals(4, pages.getDisplayedChild());
		activity.findViewById(R.id.Instructions2Button).performClick();
		assertEquals(2, pages.getDisplayedChild());
		// After jumping to page 2, only bullet 2 may use bullet_on; getCreatedFromResId reports
		// the drawable resource each image was made from.
		for (int i = 0; i < 6; i++) {
			ImageView bullet = activity.findViewById(bullets[i]);
			int drawable = shadowOf(bullet.getDrawable()).getCreatedFromResId();
			assertEquals("bullet " + i, i == 2 ? R.drawable.bullet_on : R.drawable.bullet_off, drawable);
		}

		activity.findViewById(R.id.toolbarRecent).performClick();
		assertEquals(GSViewerRecentGamesActivity.class.getName(), nextStarted().getComponent().getClassName());
		activity.findViewById(R.id.toolbarViewer).performClick();
		assertEquals(GSViewerActivity.class.getName(), nextStarted().getComponent().getClassName());
		activity.instructionsDone(null);
		assertTrue(activity.isFinishing());
	}

	/**
	 * Returns the text of the row's second child when the view is a TableRow holding a TextView
	 * there. Any other child gives an empty title.
	 */
	private static String rowTitle(View row) {
		return row instanceof TableRow && ((TableRow) row).getChildAt(1) instanceof TextView
				? ((TextView) ((TableRow) row).getChildAt(1)).getText().toString() : "";
	}

	@Test
	public void recentGamesListOpenAndClear() throws Exception {
		File games = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		// Only directories holding a game.gameproj entry should be listed, so NotAGame must be
		// skipped. Shot gets a 40-pixel-wide screenshot, while Plain must fall back to a
		// 96-pixel-wide default picture.
		new File(games, "Plain/game.gameproj").mkdirs();
		new File(games, "NotAGame").mkdirs();
		new File(games, "Shot/game.gameproj").mkdirs();
		try (OutputStream out = new FileOutputStream(new File(games, "Shot/game.gameproj/screenshot.png"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ActivityController<GSViewerRecentGamesActivity> screen = Robolectric.buildActivity(GSViewerRecentGamesActivity.class).setup();
		GSViewerRecentGamesActivity activity = screen.get();
		TableLayout table = activity.findViewById(R.id.RecentGamesTable);
		List<String> titles = new ArrayList<>();
		TableRow shot = null;
		// Every child adds an entry, empty for other rows, so titles.indexOf gives the child index
		// of a game's row.
		for (int i = 0; i < table.getChildCount(); i++) {
			titles.add(rowTitle(table.getChildAt(i)));
			if (rowTitle(table.getChildAt(i)).equals("Shot")) {
				shot = (TableRow) table.getChildAt(i);
			}
		}
		assertTrue(titles.toString(), titles.contains("Plain") && titles.contains("Shot") && !titles.contains("NotAGame"));
		Bitmap picture = ((BitmapDrawable) ((ImageView) shot.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(40, picture.getWidth());
		TableRow plain = (TableRow) table.getChildAt(titles.indexOf("Plain"));
		Bitmap defaultPicture = ((BitmapDrawable) ((ImageView) plain.getChildAt(0)).getDrawable()).getBitmap();
		assertEquals(96, defaultPicture.getWidth());

		// Clicking a row starts the player with the game's full path in the game extra.
		shot.performClick();
		Intent play = nextStarted();
		assertEquals(GSViewerPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(new File(games, "Shot/game.gameproj").getPath(), play.getStringExtra("game"));

		// Clearing deletes everything under the external files directory, NotAGame included, and
		// the RecentGamesEmpty view must then exist.
		activity.findViewById(R.id.RecentGamesClearButton).performClick();
		assertEquals(0, games.listFiles().length);
		assertNotNull(activity.findViewById(R.id.RecentGamesEmpty));
		activity.findViewById(R.id.toolbarViewer).performClick();
		assertEquals(GSViewerActivity.class.getName(), nextStarted().getComponent().getClassName());

		// a game received while away shows on return
		new File(games, "Later/game.gameproj").mkdirs();
		// Going through stop and restart must refresh the list, so the game created while away
		// appears as the first row.
		screen.pause().stop().restart().start().resume();
		assertEquals("Later", rowTitle(((TableLayout) activity.findViewById(R.id.RecentGamesTable)).getChildAt(0)));
	}

	@Test
	public void adsShowAsPlaceholdersAndStubDialogs() throws Exception {
		GSViewerPlayerActivity player = startPlayer().get();
		ViewGroup root = player.findViewById(R.id.rootViewGroup);
		int views = root.getChildCount();
		// The banner must add exactly one child at the end of the root view group, and hiding it
		// must remove that child. Both happen through posted work, so the looper is idled after
		// each call.
		player.ShowBanner(1);
		shadowOf(player.getMainLooper()).idle();
		assertEquals(views + 1, root.getChildCount());
		ViewGroup frame = (ViewGroup) root.getChildAt(views);
		assertEquals(R.drawable.horizontalbannerad, shadowOf(frame.getChildAt(0).getBackground()).getCreatedFromResId());
		player.HideBanner();
		shadowOf(player.getMainLooper()).idle();
		assertEquals(views, root.getChildCount());

		// A second interstitial requested while one is showing waits. Only one dialog shows until
		// the first is dismissed with its center button, and then the second appears.
		player.InterstitialAdDisplay(1, true);
		player.InterstitialAdDisplay(2, true);
		assertEquals("one stub at a time", 1, ShadowDialog.getShownDialogs().size());
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("Placement 1", ((TextView) first.findViewById(R.id.stubContentText)).getText().toString());
		// ENGINE holds output from every earlier test, so the search starts from its length just
		// before the click. A frame is drawn before searching.
		int from = ENGINE.length();
		first.findViewById(R.id.stubCenterButton).performClick();
		assertFalse(first.isShowing());
		Dialog second = ShadowDialog.getLatestDialog();
		assertTrue(second.isShowing());
		assertEquals("Placement 2", ((TextView) second.findViewById(R.id.stubContentText)).getText().toString());
		player.getRenderer().onDrawFrame(null);
		assertTrue(ENGINE.indexOf("RaiseExternalEvent interstitialAdDismiss", from) >= 0);
	}

	@Test
	public void purchaseDataIsNotAvailableWithoutAProvider() throws Exception {
		GSViewerPlayerActivity player = startPlayer().get();
		// With no purchase provider, initialize leaves the manager uninitialized and buyItem must
		// not throw. A data request is answered to the engine with InAppPurchaseDataNotAvailable,
		// found after the next frame.
		GSIAPManager.initialize();
		assertFalse(GSIAPManager.getIsInitialized());
		GSIAPManager.buyItem("coins");
		int from = ENGINE.length();
		GSIAPManager.requestPurchaseData(1, 3);
		player.getRenderer().onDrawFrame(null);
		assertTrue(ENGINE.indexOf("RaiseExternalEvent InAppPurchaseDataNotAvailable", from) >= 0);
	}

	@Test
	public void metricsKeepOneSessionForAllViewerScreens() throws Exception {
		// The log is cleared first, so only this test's session calls are counted.
		ShadowLog.clear();
		ActivityController<GSViewerActivity> home = Robolectric.buildActivity(GSViewerActivity.class).setup();
		home.pause();
		ActivityController<GSViewerPlayerActivity> player = startPlayer();
		home.stop();
		player.get().trackSceneChange("Menu", "Level 1");
		player.pause();
		home.restart().resume();
		player.stop().destroy();
		assertEquals("[new Android-Viewer, open, upload, open, tagEvent sceneChange {ns=Level 1, ps=Menu}]", sessionCalls().toString());
		ViewerHost.stopHome(home);
		home.stop().destroy();
		// After the home screen, the last viewer screen, is stopped and destroyed, the session
		// closes and uploads, as entries 5 and 6.
		assertEquals("[close, upload]", sessionCalls().subList(5, 7).toString());
	}

	private static List<String> sessionCalls() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocalyticsSession")) {
			calls.add(item.msg);
		}
		return calls;
	}
}
