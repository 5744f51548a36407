package com.welbelia.common;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Shows the banner of the GSBannerAdProvider named by the string resource "GSBannerAdProvider" in
 * the player's rootViewGroup: horizontal banners (kinds 0 and 1) 320x50 dp, blocks (2 and 3)
 * 300x250 dp, centred, at the top for even kinds and at the bottom for odd ones. Created by name
 * by GSAdFactory.
 */
public class GSBannerAdManager implements GSIBannerAdManager {
	private GSBannerAdProvider _provider;
	private View _bannerFrame;

	public GSBannerAdManager() {
	}

	/**
	 * Made on first use and then kept. The named class needs a public no-argument constructor; if
	 * the resource is missing this throws, and showBanner logs it.
	 */
	private GSBannerAdProvider provider() throws Exception {
		if (_provider == null) {
			GSPlayerActivity activity = GSPlayerActivity.Instance;
			int nameId = activity.getResources().getIdentifier("GSBannerAdProvider", "string", activity.getPackageName());
			_provider = (GSBannerAdProvider) Class.forName(activity.getString(nameId)).getConstructor().newInstance();
		}
		return _provider;
	}

	@Override
	public void showBanner(final int position) {
		final GSPlayerActivity activity = GSPlayerActivity.Instance;
		// Views may only be changed on the UI thread, and the caller may be on another.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Any banner already shown is removed first, so at most one frame is in the
				// layout.
				removeBanner();
				try {
					float density = activity.getResources().getDisplayMetrics().density;
					boolean block = position == 2 || position == 3;
					// dp times density gives pixels: at density 2.0 a block is 600x500 px and a
					// banner 640x100 px.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							(int) ((block ? 300 : 320) * density), (int) ((block ? 250 : 50) * density));
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);
					// Kinds 0 and 2 go at the top, kinds 1 and 3 at the bottom.
					params.addRule(position % 2 == 0 ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
					RelativeLayout frame = new RelativeLayout(activity);
					frame.addView(provider().getBanner(position));
					RelativeLayout root = (RelativeLayout) activity.findViewById(R.id.rootViewGroup);
					root.addView(frame, params);
					// Kept only once the frame is in the layout, so a failed show leaves nothing
					// to remove.
					_bannerFrame = frame;
				} catch (Exception e) {
					Log.e("GSAds", "Unable to show banner: " + e);
				}
			}
		});
	}

	@Override
	public void hideBanner() {
		GSPlayerActivity.Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeBanner();
			}
		});
	}

	private void removeBanner() {
		if (_bannerFrame != null) {
			((RelativeLayout) _bannerFrame.getParent()).removeView(_bannerFrame);
			_bannerFrame = null;
			// _provider can't be null here: a frame is kept only after provider() succeeded.
			_provider.cleanupBanner();
		}
	}

	// The banner holds no ad session, so the activity's lifecycle changes nothing.
	@Override
	public void onResume() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onDestroy() {
	}
}
