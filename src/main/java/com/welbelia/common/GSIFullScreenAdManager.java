package com.welbelia.common;

/**
 * Shows full screen (interstitial) ads.
 */
public interface GSIFullScreenAdManager {
	public void showAd(int placementId, boolean blockGame);
}
