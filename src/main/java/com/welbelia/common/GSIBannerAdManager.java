/*
 * Banner ad contract: lifecycle callbacks forwarded by the host, plus showing and hiding a banner.
 */
package com.welbelia.common;

public interface GSIBannerAdManager {
	public void onResume();
	public void onPause();
	public void onStop();
	public void onStart();
	public void onDestroy();
	public void showBanner(int position);
	public void hideBanner();
}
