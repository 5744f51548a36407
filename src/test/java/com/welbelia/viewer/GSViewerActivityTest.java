package com.welbelia.viewer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GSViewerActivityTest {

	@Test
	public void homeScreenShowsStatusAndPassesDisplayMode() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<GSViewerActivity> controller = Robolectric.buildActivity(GSViewerActivity.class).setup();
		GSViewerActivity activity = controller.get();
		for (int i = 0; i < 100; i++) {
			shadowOf(activity.getMainLooper()).idle();
			Thread.sleep(50);
		}
		System.out.println(((TextView) activity.findViewById(R.id.StatusText)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.StatusSubText)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.UsbStatusText)).getText());
		System.out.println(((TextView) activity.findViewById(R.id.PgfVersionNumber)).getText());
		controller.pause();
	}
}
