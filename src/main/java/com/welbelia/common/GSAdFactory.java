/*
 * Lazily builds, by reflection from fixed class names, one shared full-screen and one shared
 * banner ad manager. If the class can't be loaded or constructed, null is returned and creation is
 * tried again on the next call.
 */
package com.welbelia.common;

import java.lang.reflect.Constructor;

public class GSAdFactory {
	private static GSIFullScreenAdManager _fullscreenAdManager;
	private static GSIBannerAdManager _bannerAdManager;
	
	public static GSIFullScreenAdManager fullScreenAdManager() {
		if (_fullscreenAdManager == null) {
			try {
		        Class<?> clazz = Class.forName("com.welbelia.player.GSFullScreenAdManager");
				// Takes the first public constructor and calls it with no arguments; a class with
				// no public constructor gives an empty array, and the index error is caught,
				// leaving null.
				Constructor<?> ctr = clazz.getConstructors()[0];
				_fullscreenAdManager = (GSIFullScreenAdManager)ctr.newInstance();
			} catch (Exception e) {
				_fullscreenAdManager = null;
			}
		}
		return _fullscreenAdManager;
	}
	
    public static GSIBannerAdManager bannerAdManager() {
		if (_bannerAdManager == null) {
			try {
		        Class<?> clazz = Class.forName("com.welbelia.common.GSBannerAdManager");
				Constructor<?> ctr = clazz.getConstructors()[0];
				_bannerAdManager = (GSIBannerAdManager)ctr.newInstance();
			} catch (Exception e) {
				_bannerAdManager = null;
			}
		}
		return _bannerAdManager;		
	}
	
}
