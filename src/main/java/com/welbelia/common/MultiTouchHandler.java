package com.welbelia.common;

import android.os.Build;
import android.view.MotionEvent;

/**
 * Captures TouchEvents from multiple fingers and dispatches them.
 *
 * Move events are dispatched once per finger that is down
 * Down/Up events are dispatched separately, using the finger that triggered that event
 */
final class MultiTouchHandler {

	/**
	 * Down and up events are sent only for the pointer named in the action's index bits. A move
	 * event is sent once for every pointer in the event.
	 */
	static void HandleEvent( final GSPlayerView view, final MotionEvent event ) {
		final int action = event.getAction();
		int index;
		// Before API 8 the pointer-index mask constants did not exist, so the index is taken from
		// the same bits using literal values.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO )
			index = ( action & 0xFF00 ) >> 8;
		else
			index = ( action & MotionEvent.ACTION_POINTER_INDEX_MASK ) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		float gameX, gameY;
		int fingerIndex;
		int numberOfDownFingers;
		
		switch ( action & MotionEvent.ACTION_MASK ) {
			case MotionEvent.ACTION_MOVE:
				for (int i = 0; i < event.getPointerCount(); i++) {
					try{
						gameX = GameState.getGameX(event.getX(i));
						gameY = GameState.getGameY(event.getY(i));
						// Pointer ids start at 0 and the native side gets 1-based finger numbers,
						// so the first finger is 1.
						fingerIndex = 1 + event.getPointerId(i);
						doTouchMove( view, gameX, gameY, fingerIndex );
					}catch(IllegalArgumentException e) {
						// An invalid pointer stops the loop, so pointers after it get no move
						// event this time.
						break;
					}
				}
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				try{
					gameX = GameState.getGameX(event.getX(index));
					gameY = GameState.getGameY(event.getY(index));
					fingerIndex = 1 + event.getPointerId(index);
					// The count includes the finger that just went down.
					numberOfDownFingers = event.getPointerCount(); 
					doTouchDown(view, gameX, gameY, fingerIndex, numberOfDownFingers);
				}catch(IllegalArgumentException e) {
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			// A cancel is reported as every finger lifting, so the native side is not left with a
			// finger still held.
			case MotionEvent.ACTION_CANCEL:
				try{
					final int lastIndex = ( action & MotionEvent.ACTION_MASK ) == MotionEvent.ACTION_CANCEL ? event.getPointerCount() - 1 : index;
					for (int i = index; i <= lastIndex; i++) {
						gameX = GameState.getGameX(event.getX(i));
						gameY = GameState.getGameY(event.getY(i));
						fingerIndex = 1 + event.getPointerId(i);
						// the finger going up is still counted by the event
						numberOfDownFingers = event.getPointerCount() - 1 - (i - index);
						doTouchUp(view, gameX, gameY, fingerIndex, numberOfDownFingers);
					}
				}catch(IllegalArgumentException e) {
					break;
				}
				break;
		}
	}
	
	/**
	 * The parameters are final because the runnable runs later on the view's queue thread.
	 * Exceptions from the native call are dropped there.
	 */
	static void doTouchDown(final GSPlayerView view, final float gameX, final float gameY, final int fingerIndex, final int numberOfDownFingers) {
		view.queueEvent( new Runnable() { public void run() {
			try {
				com.welbelia.common.GameState.TouchDown( view._S, gameX, gameY, fingerIndex, numberOfDownFingers );
			} catch ( java.lang.Exception e ) {
			}
		} } );
	}

	static void doTouchUp(final GSPlayerView view, final float gameX, final float gameY, final int fingerIndex, final int numberOfDownFingers) {
		view.queueEvent( new Runnable() { public void run() {
			try {
				com.welbelia.common.GameState.TouchUp( view._S, gameX, gameY, fingerIndex, numberOfDownFingers );
			} catch ( java.lang.Exception e ) {
			}
		} } );
	}

	static void doTouchMove(final GSPlayerView view, final float gameX, final float gameY, final int fingerIndex) {
		view.queueEvent( new Runnable() { public void run() {
			try {
				com.welbelia.common.GameState.TouchMoved( view._S, gameX, gameY, fingerIndex );
			} catch ( java.lang.Exception e ) {
			}
		} } );
	}
}
