/*
 * Forwards single-finger touches to the native game as finger 1. Each move, down, up or cancel is
 * mapped into game coordinates and queued through view.queueEvent as a TouchMoved, TouchDown or
 * TouchUp call, and a cancel is sent as an up with no fingers left.
 */
package com.welbelia.common;

import android.view.MotionEvent;

/**
 * Captures TouchEvents from exactly one finger and dispatches it
 */
final class SingleTouchHandler {
	static void HandleEvent( final GSPlayerView view, MotionEvent event ) {
		// The runnables run later on another thread, so the coordinates are final.
		final float gameX, gameY;

		float x = event.getX();
		float y = event.getY();

		gameX = GameState.getGameX(x);
		gameY = GameState.getGameY(y);

		// getAction is compared whole, so an action with pointer bits set matches no case and is
		// dropped.
		switch ( event.getAction() ) {
			case MotionEvent.ACTION_MOVE:
				view.queueEvent( new Runnable() { public void run() {
					try {
						com.welbelia.common.GameState.TouchMoved( view._S, gameX, gameY, 1 );
					} catch ( java.lang.Exception e ) {
					}
				} } );
				return;
			case MotionEvent.ACTION_DOWN:
				view.queueEvent( new Runnable() { public void run() {
					try {
						com.welbelia.common.GameState.TouchDown( view._S, gameX, gameY, 1, 1 );
					} catch ( java.lang.Exception e ) {
					}
				} } );
				return;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				view.queueEvent( new Runnable() { public void run() {
					try {
						com.welbelia.common.GameState.TouchUp( view._S, gameX, gameY, 1, 0 );
					} catch ( java.lang.Exception e ) {
					}
				} } );
				return;
		}
	}
}
