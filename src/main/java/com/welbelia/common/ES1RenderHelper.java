/*
 * Sets up the fixed-function GL ES 1 state for the engine. onSurfaceCreated fixes dithering,
 * depth, texturing, blending and clear colour, then passes the state handle to GameState.SetUpGL.
 * onSurfaceChanged maps game coordinates onto the view rectangle held in GameState. onNewTexture
 * sets the filtering and wrapping of whatever texture is bound.
 */
package com.welbelia.common;

import android.opengl.GLES10;

/**
 * RenderHelper for GL ES 1: fixed pipeline with an orthographic projection in game coordinates.
 */
public class ES1RenderHelper implements RenderHelper {
	/**
	 * Handle to the engine's state, passed unchanged to GameState.SetUpGL.
	 */
	private final long _S;

	public ES1RenderHelper(long state) {
		_S = state;
	}

	@Override
	public void onSurfaceCreated() throws Exception {
		GLES10.glDisable(GLES10.GL_DITHER);
		GLES10.glDisable(GLES10.GL_DEPTH_TEST);
		GLES10.glEnable(GLES10.GL_TEXTURE_2D);
		GLES10.glEnable(GLES10.GL_BLEND);
		// The source colour is taken whole and the destination is scaled by one minus source
		// alpha, which blends correctly only for colours already multiplied by their alpha.
		GLES10.glBlendFunc(GLES10.GL_ONE, GLES10.GL_ONE_MINUS_SRC_ALPHA);
		GLES10.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GameRenderer.checkError("ES1RenderHelper.onSurfaceCreated");
		GameState.SetUpGL(_S);
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		GLES10.glViewport(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
		GLES10.glMatrixMode(GLES10.GL_PROJECTION);
		GLES10.glLoadIdentity();
		// Top is 0 and bottom is gameHeight, so y grows downward and one unit is one game pixel
		// whatever the viewport's size.
		GLES10.glOrthof(0, GameState.gameWidth, GameState.gameHeight, 0, -1, 1);
		GLES10.glMatrixMode(GLES10.GL_MODELVIEW);
		GLES10.glLoadIdentity();
		GameRenderer.checkError("ES1RenderHelper.onSurfaceChanged");
	}

	@Override
	public void onNewTexture() {
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MIN_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_MAG_FILTER, GLES10.GL_LINEAR);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_S, GLES10.GL_CLAMP_TO_EDGE);
		GLES10.glTexParameterf(GLES10.GL_TEXTURE_2D, GLES10.GL_TEXTURE_WRAP_T, GLES10.GL_CLAMP_TO_EDGE);
	}
}
