/*
 * Renderer for the viewer that reports stats to CreatorListener. The constructor turns on
 * framerate logging, and each logFramerate call gathers process and game memory figures and sends
 * them along with the fps. newTexture records the byte size of every texture it creates with
 * GameState, which feeds the image figure.
 */
package com.welbelia.viewer;

import android.graphics.Bitmap;
import android.os.Debug;

import com.welbelia.common.GameRenderer;
import com.welbelia.common.GameState;

public class ViewerGameRenderer extends GameRenderer {
	
	public ViewerGameRenderer(long s) {
		super(s);
		_logFramerate = true;
	}
    
	@Override
    protected void logFramerate(float fps) {
    	try {
	    	Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
	    	Debug.getMemoryInfo(memInfo);
	    	// The three PSS values are in kilobytes; their sum times 1024 gives bytes, for example
	    	// 50,000 KB gives 51,200,000 bytes.
	    	long memKBytes = (memInfo.dalvikPss + memInfo.nativePss + memInfo.otherPss);
	    	long totalMemory = memKBytes * 1024;
	    	long imageMemory = GameState.ImageBytesUsed();
	    	long soundMemory = GameState.SoundBytesUsed();
	    	long luaMemory = GameState.TotalBytesUsed(_S);
	    	CreatorListener.sendStats(fps, totalMemory, imageMemory, soundMemory, luaMemory);
    	} catch (Exception e) {
    		//Don't send stats if exception
    	}
    }

    @Override
    public int newTexture(Bitmap b, int width, int height) {
        //call super, then track the texture's memory
        int texture = super.newTexture(b, width, height);
        // If the texture size differs from the bitmap, it is counted as 4 bytes per texel: a
        // 100×60 bitmap in a 128×64 texture counts 4×64×128 = 32,768 bytes. Otherwise the bitmap's
        // own row stride times its height is used.
        if (b.getHeight() != height || b.getWidth() != width) {
            int gpuSize = 4 * height * width;//RGBA of 4 bytes
            GameState.ImageAllocated(texture, gpuSize);
        } else {
            GameState.ImageAllocated(texture, b.getRowBytes() * b.getHeight());
        }
        return texture;
    }

}
