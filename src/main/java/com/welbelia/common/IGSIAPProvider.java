package com.welbelia.common;

import android.content.Intent;

/**
 * An in-app purchase service, loaded by name by GSIAPManager; the implementations live in the
 * published players, not in the viewer.
 */
public interface IGSIAPProvider {
	public void onResume();
	public void onPause();
	public void onStop();
	public void onDestroy();
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	public boolean getIsInitialized();
	public void buyItem(String productId);
	public void consumeItem(String productId);
	public void requestPurchaseData(String[] productIds);
	public void restorePurchases();
}
