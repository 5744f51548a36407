/*
 * Sets only the GL ES 2 state that the engine's shaders build on. There is no texture enable and
 * no projection, because in GL ES 2 both belong to the shaders. The viewport follows the view
 * rectangle in GameState, which can start off-screen or be narrower than the surface.
 */
package com.welbelia.common;

import android.opengl.GLES20;

/**
 * RenderHelper for GL ES 2: the engine brings its own shaders and projection, so only the state
 * that they share is set here.
 */
public class ES2RenderHelper implements RenderHelper {
	private final long _S;

	public ES2RenderHelper(long state) {
		_S = state;
	}

	@Override
	public void onSurfaceCreated() throws Exception {
		GLES20.glDisable(GLES20.GL_DITHER);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		GameState.SetUpGL(_S);
	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		// The viewport comes from GameState, not from width and height, so letterbox and overscan
		// offsets apply.
		GLES20.glViewport(GameState.viewX, GameState.viewY, GameState.viewWidth, GameState.viewHeight);
	}

	@Override
	public void onNewTexture() {
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		// Clamping keeps linear filtering at a border from mixing in texels from the opposite
		// side.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
	}
}
