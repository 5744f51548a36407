package com.welbelia.common;

/**
 * Measures the time between two updates, in milliseconds.
 */
public class DeltaTime {
	/**
	 * Starts at construction, so the first update() measures from when this object was made.
	 */
	private long _last = now();
	private float _dt = 0.0f;

	/**
	 * @return a monotonic time in milliseconds.
	 */
	public static long now() {
		// Integer division truncates, so update() only ever returns whole milliseconds.
		return System.nanoTime() / 1000000L;
	}

	/**
	 * @return the milliseconds since the last update.
	 */
	public float update() {
		long time = now();
		_dt = time - _last;
		_last = time;
		return _dt;
	}

	/**
	 * @return the milliseconds between the last two updates.
	 */
	public float dt() {
		return _dt;
	}
}
