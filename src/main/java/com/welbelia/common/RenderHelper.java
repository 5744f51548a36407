package com.welbelia.common;

/**
 * The GL calls of GameRenderer that depend on the GL ES version; all run on the render thread.
 */
public interface RenderHelper {

	/**
	 * Sets up the GL state of a new surface, then lets the engine set up its own.
	 */
	void onSurfaceCreated() throws Exception;

	/**
	 * Fits the GL viewport to the game's view rectangle in GameState.
	 */
	void onSurfaceChanged(int width, int height);

	/**
	 * Sets the parameters of the texture just bound.
	 */
	void onNewTexture();
}
