/*
 * Wraps a native Lua-driven game runtime behind static Java methods and holds shared static
 * settings for view and game geometry. Each public wrapper takes msLuaLock, calls its private
 * native counterpart with the state handle S, and releases the lock in finally, so calls from any
 * thread into any state run one at a time. A handle comes from NewState, and PgfVersion shows the
 * full sequence of NewState, Init, a query and then DestroyState. getGameX and getGameY map view
 * pixels into game coordinates using the static view rectangle and game size. PgfVersion looks up
 * a version string once and caches it, creating a throwaway state when no handle is given.
 */
package com.welbelia.common;

import android.app.Activity;
import android.content.res.AssetManager;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the state information and all native interface methods for a WelbeLia scene.
 * All calls into the native Lua state are serialized through a single lock.
 */
public class GameState {
    // Allows us to stay sync'd between playing and not playing
    public static AtomicBoolean isPlaying = new AtomicBoolean(false); // shared between threads
    public static boolean playedFirstFrame = false;
    public static boolean hasInitialized = false;

    // Game
    public static boolean isNativeOrientationPortrait = true;

    // Screen Size attributes
    public static boolean shouldCropGameView = true;
    /**
     * These flags and the geometry fields below are plain statics with no locking, unlike
     * isPlaying. viewX, viewY, viewWidth and viewHeight give the view rectangle, and gameWidth and
     * gameHeight give the game size; getGameX and getGameY map one into the other.
     */
    public static boolean shouldMaintainAspect = true;
    /**
     * PgfVersion passes this flag to Init when it builds its temporary state.
     */
    public static boolean shouldUseGlEs2 = false;
    public static boolean shouldUseCustomLoadingWheel = false;
    public static boolean shouldHandleBackButton = false;
    public static int viewX = 0;
    public static int viewY = 0;
    public static int viewWidth = 0;
    public static int viewHeight = 0;
    public static int gameWidth = 0;
    public static int gameHeight = 0;
    public static int gameOrientation = 0;

	public static boolean maintainAspect() {
		return shouldMaintainAspect;
	}
	
    /**
     * Shifts x to the view origin and then scales it by gameWidth/viewWidth. For example, with
     * viewX 0, viewWidth 1080 and gameWidth 320, x 540 maps to 540*320/1080 = 160. The arithmetic
     * is float, so a viewWidth of 0 gives infinity or NaN instead of throwing.
     */
    public static float getGameX(float x) {
        return (x - viewX) * gameWidth / viewWidth;
    }
    
    /**
     * Does the same mapping for y using viewY, viewHeight and gameHeight, so a touch exactly at
     * viewY maps to 0.
     */
    public static float getGameY(float y) {
        return (y - viewY) * gameHeight / viewHeight;
    }

    // ------------------------------------------------

    public static Object activity;
    
    /**
     * Holds the cached result of PgfVersion; null means no lookup has produced a value yet.
     */
    private static String viewerPgfVersion = null;

    /**
     * One lock covers every state handle, not one lock per S, so calls on different states also
     * wait on each other. It is reentrant, and PgfVersion relies on that when it calls NewState,
     * Init and DestroyState while already holding it.
     */
    private static ReentrantLock msLuaLock = new ReentrantLock();

    /**
     * Returns the native handle that every other wrapper takes as S; PgfVersion treats 0 as
     * meaning no state.
     */
    public static long NewState() throws Exception {
    	// Any exception is rethrown unchanged, and the finally releases the lock on both success
    	// and failure; every wrapper below has this same shape.
    	try {
            msLuaLock.lock();
            return LuaNewState();
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    /**
     * PgfVersion calls this only for a handle it created itself, and only when that handle is
     * nonzero.
     */
    public static void DestroyState(long S) throws Exception {
    	try {
            msLuaLock.lock();
            LuaDestroyState(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    /**
     * The three network strings are forwarded as given; PgfVersion passes empty strings for all
     * three and the app files directory with a trailing slash as saveFilePath.
     */
    public static void Init(long S, String saveFilePath, boolean useGLES2, AssetManager assets,
                            String networkPublicKey, String networkPrivateKey, String networkGameKey) throws Exception {
    	try {
            msLuaLock.lock();
            LuaInit(S, saveFilePath, useGLES2, assets, networkPublicKey, networkPrivateKey, networkGameKey);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void LoadGame(long S, String fromPath) throws Exception {
    	try {
            msLuaLock.lock();
            LuaLoadGame(S, fromPath);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void SetScreenSize(long S, float x, float y) throws Exception {
    	try {
            msLuaLock.lock();
            LuaSetScreenSize(S, x, y);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void Play(long S) throws Exception {
    	try {
            msLuaLock.lock();
            LuaPlay(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void Pause(long S) throws Exception {
    	try {
            msLuaLock.lock();
            LuaPause(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void Stop(long S) throws Exception {
    	try {
            msLuaLock.lock();
            LuaStop(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void Reset(long S) throws Exception {
    	try {
            msLuaLock.lock();
            LuaReset(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    /**
     * dt is forwarded unchanged, with no clamping or check on the Java side.
     */
    public static void Update(long S, float dt) throws Exception {
    	try {
            msLuaLock.lock();
            LuaUpdate(S, dt);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void Render(long S) throws Exception {
    	try {
            msLuaLock.lock();
            LuaRender(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void KeyDown(long S, String keyCode) throws Exception {
    	try {
            msLuaLock.lock();
            LuaKeyDown(S, keyCode);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void KeyUp(long S, String keyCode) throws Exception {
    	try {
            msLuaLock.lock();
            LuaKeyUp(S, keyCode);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    /**
     * The touch handlers in this package pass coordinates already mapped by getGameX and getGameY,
     * and finger indexes that start at 1.
     */
    public static void TouchDown(long S, float x, float y, int fingerIndex, int fingerCount)
    		throws Exception {
    	try {
            msLuaLock.lock();
            LuaTouchDown(S, x, y, fingerIndex, fingerCount);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void TouchUp(long S, float x, float y, int fingerIndex, int fingerCount)
    		throws Exception {
    	try {
            msLuaLock.lock();
            LuaTouchUp(S, x, y, fingerIndex, fingerCount);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void TouchMoved(long S, float x, float y, int fingerIndex) throws Exception {
    	try {
            msLuaLock.lock();
            LuaTouchMoved(S, x, y, fingerIndex);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void Accelerated(long S, float x, float y, float z) throws Exception {
    	try {
            msLuaLock.lock();
            LuaAccelerated(S, x, y, z);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static int SetDeviceOrientation(long S, int orientation, int animate)
    		throws Exception {
    	try {
            msLuaLock.lock();
            return LuaSetDeviceOrientation(S, orientation, animate);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    /**
     * The array comes straight from native code; its length and order are not checked here.
     */
    public static int[] GetIntendedDisplaySize(long S) throws Exception {
    	try {
            msLuaLock.lock();
            return LuaGetIntendedDisplaySize(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void SetShouldChangeToScene(long S, String scene) throws Exception {
    	try {
            msLuaLock.lock();
            LuaSetShouldChangeToScene(S, scene);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static long TotalBytesUsed(long S) throws Exception {
    	try {
            msLuaLock.lock();
            return LuaTotalBytesUsed(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    /**
     * kvpCount is passed separately from the array, and the Java side never compares it with
     * kvps.length.
     */
    public static void RaiseExternalEvent(long S, String eventName, String[] kvps, int kvpCount)
    		throws Exception {
    	try {
            msLuaLock.lock();
            LuaRaiseExternalEvent(S, eventName, kvps, kvpCount);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }

    public static void SetUpGL(long S) throws Exception {
    	try {
            msLuaLock.lock();
            LuaSetUpGL(S);
    	} catch (java.lang.Exception err) { throw err; } finally { msLuaLock.unlock(); }
    }
    
    /**
     * After one lookup returns a non-null value, later calls return the cache without taking the
     * lock; a null result leaves the cache empty, so the next call tries again.
     */
    public static String PgfVersion(long S, Activity activity) {
    	if (viewerPgfVersion == null) {
        	try {
                msLuaLock.lock();

                // Without a state, create a temporary one just to query the version
                boolean tempLua = false;
                // A handle of 0 means no state was given, so a temporary state is created and
                // initialized; failures here are swallowed so the version query still runs.
                if (S == 0) {
                	tempLua = true;
                	try {
                		S = NewState();
                		// getFilesDir is the app's private files directory, and a slash is
                		// appended before it is used as the save path.
                		String dir = activity.getFilesDir().getPath()+"/";
                		Init(S, dir, shouldUseGlEs2, activity.getResources().getAssets(), "", "", "");
                    } catch (java.lang.Exception err) { /* continue safely */ }
                }

                viewerPgfVersion = LuaGetPgfVersion(S);

                // Only a state created above is destroyed, and a caller's own S is left open; if
                // NewState threw, S is still 0 and DestroyState is skipped.
                if (tempLua && S != 0) {
                	try {
                		DestroyState(S);
                    } catch (java.lang.Exception err) { /* continue safely */ }
                }
        	} catch (java.lang.Exception err) { /* continue safely */ }
        	finally { msLuaLock.unlock(); }
    	}
    	
    	// Returns null when every lookup so far has failed or returned null.
    	return viewerPgfVersion;
    }

    // ------------------------------------------------

    public static native void SetupBackButtonSupport();
    /**
     * These public natives are called directly, without taking msLuaLock.
     */
    public static native long GetTableNamed(String name);
    public static native String CellValue(long table, int row, int col);
    public static native void SetCellValue(long table, int row, int col, String value);
    public static native int NumberOfRows(long table);
    public static native void ImageAllocated(int byteCount, int memoryCount);
    public static native long ImageBytesUsed();
    public static native long SoundBytesUsed();
    public static native String VerifyDevice();

    // ------------------------------------------------

    private static native long LuaNewState();
    /**
     * These are private, so code outside GameState reaches them only through the locked wrappers
     * above.
     */
    private static native void LuaInit(long S, String saveFilePath, boolean useGLES2,
                                       AssetManager assets, String networkPublicKey, String networkPrivateKey, String networkGameKey);
    private static native void LuaDestroyState(long S);
    private static native void LuaLoadGame(long S, String fromPath);
    private static native void LuaSetScreenSize(long S, float x, float y);
    private static native void LuaPlay(long S);
    private static native void LuaPause(long S);
    private static native void LuaStop(long S);
    private static native void LuaReset(long S);
    private static native void LuaUpdate(long S, float dt);
    private static native void LuaRender(long S);
    private static native void LuaKeyDown(long S, String keyCode);
    private static native void LuaKeyUp(long S, String keyCode);
    private static native void LuaTouchDown(long S, float x, float y, int fingerIndex, int count);
    private static native void LuaTouchUp(long S, float x, float y, int fingerIndex, int count);
    private static native void LuaTouchMoved(long S, float x, float y, int fingerIndex);
    private static native void LuaAccelerated(long S, float x, float y, float z);
    private static native int LuaSetDeviceOrientation(long S, int orientation, int animate);
    private static native int[] LuaGetIntendedDisplaySize(long S);
    private static native void LuaSetShouldChangeToScene(long S, String scene);
    private static native long LuaTotalBytesUsed(long S);
    private static native void LuaRaiseExternalEvent(long S, String eventName, String[] kvps, int kvpCount);
    private static native void LuaSetUpGL(long S);
    private static native String LuaGetPgfVersion(long S);
}
