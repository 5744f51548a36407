package com.welbelia.common;

import android.view.MotionEvent;

/**
 * Captures TouchEvents from exactly one finger and dispatches it
 */
final class SingleTouchHandler {
	/**
	 * Assumes a single finger, so it always sends finger 1. Actions this switch does not list,
	 * such as pointer down or up, are ignored.
	 */
	static void HandleEvent( final GSPlayerView view, MotionEvent event ) {
		final float gameX, gameY;

		float x = event.getX();
		float y = event.getY();

		gameX = GameState.getGameX(x);
		gameY = GameState.getGameY(y);
		// The runnables run later on another thread, so they need effectively final copies of the
		// coordinates.
		final float finalX = gameX;
		final float finalY = gameY;

		switch ( event.getAction() ) {
			case MotionEvent.ACTION_MOVE:
				view.queueEvent( new Runnable() { public void run() {
					try {
						com.welbelia.common.GameState.TouchMoved( view._S, finalX, finalY, 1 );
					} catch ( java.lang.Exception e ) {
					}
				} } );
				return;
			case MotionEvent.ACTION_DOWN:
				view.queueEvent( new Runnable() { public void run() {
					try {
						// Touch down reports one finger; the matching up reports zero, because
						// after it no finger is down.
						com.welbelia.common.GameState.TouchDown( view._S, finalX, finalY, 1, 1 );
					} catch ( java.lang.Exception e ) {
					}
				} } );
				return;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.queueEvent( new Runnable() { public void run() {
					try {
						com.welbelia.common.GameState.TouchUp( view._S, finalX, finalY, 1, 0 );
					} catch ( java.lang.Exception e ) {
					}
				} } );
				return;
		}
	}
}
