package com.welbelia.common;

import android.opengl.GLSurfaceView;

/**
 * Keeps the GL ES 2 request of GSPlayerView in a class of its own (API 8 and above).
 */
public class GLES2Wrapper {

	public static void setEGLContextClientVersion(GLSurfaceView view) {
		// Must be called before the view's renderer is set.
		view.setEGLContextClientVersion(2);
	}
}
