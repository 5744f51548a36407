package com.welbelia.common;

import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.List;
import java.util.Vector;

/**
 * GSIAPManager manages the binding to a specific type of
 * in app purchase (IAP) service.
 **/
public class GSIAPManager {
	
	/**
	 * Set once by initialize and cleared by onDestroy.
	 */
	private static IGSIAPProvider _provider = null;
	
	/** 
	 * Determines the appropriate implementer of an in app provider for a
	 * specific purchase service (i.e. Amazon, GooglePlay, etc).
	 */
	public static void initialize() {
		
		// return early if already initialized
		if (_provider != null) return;
		
		// A missing or empty provider name leaves IAP disabled and every request a no-op.
		String iapProvider = GSPlayerActivity.Instance.GetIAPProviderName();
		if (iapProvider == null || iapProvider.isEmpty()) return;
		
		Class<?> providerClass = null;
		
		// Dynamically load and construct the requested IAP provider.
		try {
			// Only "amazon" and "google" are recognised, ignoring case; other names leave
			// providerClass null.
			if ("amazon".equalsIgnoreCase(iapProvider)) {
		        providerClass = Class.forName("com.welbelia.player.AmazonInAppPurchase");			
			} else if ("google".equalsIgnoreCase(iapProvider)) {
		        providerClass = Class.forName("com.welbelia.player.GoogleInAppPurchase");
			}
		} catch (Exception err) {
			// A ClassNotFoundException lands here and is logged again below, since providerClass
			// stays null.
			Log.e("GSIAP", "Unknown IAP provider requested: " + iapProvider);
			Log.e("GSIAP", err.toString());
		}
		
		if (providerClass != null) {
			Constructor<?> ctr;
			try {
				ctr = providerClass.getConstructor();
				_provider = (IGSIAPProvider)ctr.newInstance();
			} catch (Exception e) {
				Log.e("GSIAP", "Unable to create IAP provider: " + iapProvider);
			}
		} else {
			Log.e("GSIAP", "Unknown IAP provider requested: " + iapProvider);
		}
	}
		
	/**
	 * To be called by onresume to notify iap service.
	 */
	public static void onResume() {
		if (_provider != null)
			_provider.onResume();
	}
	
	/**
	 * To be called by onpause to notify iap service.
	 */
	public static void onPause() {
		if (_provider != null)
			_provider.onPause();
	}
	
	/**
	 * To be called by onstop to notify iap service.
	 */
	public static void onStop() {
		if (_provider != null)
			_provider.onStop();
	}
	
	/**
	 * To be called by ondestroy to notify iap service.
	 */
	public static void onDestroy() {
		if (_provider != null) {
			_provider.onDestroy();
			// Cleared so a later initialize can create a new provider.
			_provider = null;
		}
	}
	
	/**
	 * To be called by onactivityresult to notify iap service.
	 */
	public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when no provider exists, so the caller handles the result itself.
		if (_provider != null)
			return _provider.onActivityResult(requestCode, resultCode, data);
		return false;
	}
	
	/**
	 * @return if the iap service is initialized. 
	 */
	public static boolean getIsInitialized() {
		if (_provider != null)
			return _provider.getIsInitialized();
		return false;
	}
	
	/**
	 * @return the iap provider name. 
	 */
	public static String getIapProviderName() {
		return GSPlayerActivity.Instance.GetIAPProviderName();
	}
	
	/**
	 * @return the iap provider implementer.
	 */
	public static IGSIAPProvider getIapProvider() {
		return _provider;
	}

	/** 
	 * Request to purchase a product.
	 * @param productId Product identifier.
	 */
	public static void buyItem(String productId) {
		if (_provider != null && _provider.getIsInitialized()) {
			_provider.buyItem(productId);
		}
	}
	
	/** 
	 * Request to consume a purchased product.
	 * @param productId Product identifier.
	 */
	public static void consumeItem(String productId) {
		if (_provider != null && _provider.getIsInitialized()) {
			_provider.consumeItem(productId);
		}
	}
	
	/**
	 * Request for information about purchase products by index.
	 * @param startIndex The start data range index.
	 * @param endIndex The end data range index.
	 */
	public static void requestPurchaseData(int startIndex, int endIndex) {
		// Without an initialized provider the game is sent the InAppPurchaseDataNotAvailable event
		// instead.
		if (_provider != null && _provider.getIsInitialized()) {
			// convert to/from 1-based gs index and 0-based index
			startIndex -= 1;
			endIndex -= 1;
			
			final int numItems = GSPurchaseTable.NumberOfRows();
			if (startIndex < 0) startIndex = 0;
			if (startIndex >= numItems) return;
			// An end index of 0 or below, or past the table, means through the last row; the end
			// row is requested too.
			if (endIndex < 0 || endIndex >= numItems) endIndex = numItems - 1;
				
			List<String> productIds = new Vector<String>();
			for (int i = startIndex; i <= endIndex; i++) {
				final String id = GSPurchaseTable.ItemId(i);
				// Rows without a product id are skipped, so the array may be shorter than the
				// range.
				if (id != null && !id.isEmpty()) {
					productIds.add(id);
				}
			}
			
			_provider.requestPurchaseData(productIds.toArray(new String[0]));
		} else {
			GSPlayerActivity.Instance.getRenderer().threadSafeRaiseEvent("InAppPurchaseDataNotAvailable", null, 0);			
		}
	}
	
	/**
	 * Request to restore previous purchases.
	 */
	public static void restorePurchases()
	{
		if (_provider != null && _provider.getIsInitialized()) {
			_provider.restorePurchases();
		}
	}
}
