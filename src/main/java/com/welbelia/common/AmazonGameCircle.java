package com.welbelia.common;

/**
 * Stand-in for the Amazon GameCircle game service (a sign-in service, not rebuilt here). The viewer
 * does not use it: GSPlayerActivity.GameCircleSupported() is false, so there is no session to
 * resume or pause.
 */
public class AmazonGameCircle {

	/**
	 * Does nothing, so the activity can call it on every resume and pause.
	 */
	public static void onResume() {
	}

	public static void onPause() {
	}
}
