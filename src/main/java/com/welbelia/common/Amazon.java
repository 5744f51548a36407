package com.welbelia.common;

import android.os.Build;

/**
 * Amazon device facts. _isFireTVRemoteSupported is set by reflection from the player's
 * GSFireTvRemoteSupported resource.
 */
public class Amazon {
	public static boolean _isFireTVRemoteSupported = false;

	/**
	 * Fire TV models are named AFT...
	 */
	public static boolean isFireTV() {
		// The manufacturer check ignores case; the AFT model prefix must match exactly.
		return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("AFT");
	}
}
