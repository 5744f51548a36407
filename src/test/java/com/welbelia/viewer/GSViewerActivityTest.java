/*
 * Drives GSViewerActivity under Robolectric in two cases. With a prepared device, it waits for the
 * status lines to settle and checks them. It then picks each display mode in the spinner and
 * checks the extras of the intent that viewGame starts. With external storage removed, it checks
 * that the error dialog's neutral button finishes the activity. The home field holds each test's
 * controller, so the @After step can stop its listener before the next test starts its own.
 */
package com.welbelia.viewer;

import static com.welbelia.viewer.ViewerHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The home screen, and the device without external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class GSViewerActivityTest {
	private ActivityController<GSViewerActivity> home;

	@After
	public void stopHome() throws Exception {
		ViewerHost.stopHome(home);
	}

	private String text(int id) {
		return ((TextView) home.get().findViewById(id)).getText().toString();
	}

	/**
	 * Selects the spinner entry whose text equals displayMode and waits until the selection takes
	 * effect. It then views a fixed game path and returns the intent the app asked to start. If no
	 * entry matches, idleUntil fails after about ten seconds.
	 */
	private Intent viewGameWith(String displayMode) throws InterruptedException {
		Spinner spinner = home.get().findViewById(R.id.spinner);
		// The loop does not break, so if entries repeat, the last match is selected.
		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).equals(displayMode)) {
				spinner.setSelection(i);
			}
		}
		idleUntil(displayMode + " selected", () -> spinner.getSelectedItem().equals(displayMode));
		home.get().viewGame("/games/Game/game.gameproj");
		// getNextStartedActivity removes the intent from Robolectric's queue, so each call returns
		// the intent started by this viewGame and not an earlier one.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void homeScreenShowsStatusAndPassesTheDisplayMode() throws Exception {
		ViewerHost.prepareDevice();
		home = Robolectric.buildActivity(GSViewerActivity.class).setup();
		GSViewerActivity activity = home.get();
		// The status text is set asynchronously, so the test idles until the Wi-Fi message appears
		// before reading the other lines.
		idleUntil("Wi-Fi status", () -> text(R.id.StatusText).equals(activity.getString(R.string.msg_wifi)));
		assertEquals(activity.getString(R.string.msg_noCreator), text(R.id.StatusSubText));
		assertEquals(activity.getString(R.string.msg_usbConnection), text(R.id.UsbStatusText));
		assertEquals("1.0", text(R.id.PgfVersionNumber));

		// Letterbox gives overscan off and stretch off, Overscan gives both on, and Stretch gives
		// both off. Each getBooleanExtra default is the opposite of the expected value, so a
		// missing extra fails the assertion.
		Intent letterbox = viewGameWith("Letterbox");
		assertEquals("/games/Game/game.gameproj", letterbox.getStringExtra("game"));
		assertFalse(letterbox.getBooleanExtra("useAssetManager", true));
		assertFalse(letterbox.getBooleanExtra("overscanOn", true));
		assertTrue(letterbox.getBooleanExtra("stretchOff", false));
		Intent overscan = viewGameWith("Overscan");
		assertTrue(overscan.getBooleanExtra("overscanOn", false));
		assertTrue(overscan.getBooleanExtra("stretchOff", false));
		Intent stretch = viewGameWith("Stretch");
		assertFalse(stretch.getBooleanExtra("overscanOn", true));
		assertFalse(stretch.getBooleanExtra("stretchOff", true));
	}

	@Test
	public void withoutExternalStorageAnErrorDialogExits() throws Exception {
		// Set before setup so that onCreate already sees the storage as removed; prepareDevice is
		// deliberately not called here.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		home = Robolectric.buildActivity(GSViewerActivity.class).setup();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.get().getString(R.string.msg_noExternalStorage), shadowOf(dialog).getMessage().toString());
		// The activity must still be running until the button is clicked; idling the main looper
		// runs anything the click posted before isFinishing is checked.
		assertFalse(home.get().isFinishing());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(home.get().getMainLooper()).idle();
		assertTrue(home.get().isFinishing());
	}
}
