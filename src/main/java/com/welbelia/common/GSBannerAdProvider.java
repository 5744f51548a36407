package com.welbelia.common;

import android.view.View;

/**
 * Makes the banner view that GSBannerAdManager shows; kinds 0 and 1 are horizontal banners,
 * 2 and 3 blocks.
 */
public abstract class GSBannerAdProvider {
	public abstract View getBanner(int kind);
	/**
	 * Called after the banner's frame has left the layout.
	 */
	public abstract void cleanupBanner();
}
