package com.welbelia.common;

/**
 * Analytics of a player: purchases and restores.
 */
public interface IGSMetrics {
	public void trackPurchase(String provider, String productID, String localizedTitle, String localizedPrice);
	public void trackRestore(String provider, String productID, String localizedTitle, String localizedPrice);
}
