/*
 * Loads named resources either from the app's packaged assets through an AssetManager or from
 * files on external storage, chosen by a flag fixed at construction. It returns them as streams,
 * byte arrays, file descriptors, bitmaps, drawables or image sizes. getAssetStream is the shared
 * source behind the length, byte, table, bitmap and drawable readers. Failures are logged and
 * reported as a null result, or -1 for the length, rather than thrown.
 */
package com.welbelia.common;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetHelper {
	protected Context _context = null;
	protected AssetManager _assetManager = null;
	/**
	 * When true, reads go through the packaged assets; when false, they go to files resolved on
	 * external storage.
	 */
	protected boolean _useAssetManagerForGames = false;
	
	public AssetHelper(Context context, AssetManager assetManager, boolean useAssetManagerForGames)
	{ 
		_context = context;
		_assetManager = assetManager;
		_useAssetManagerForGames = useAssetManagerForGames;
	}
	
	/**
	 * Defaults to reading through the asset manager.
	 */
	public AssetHelper(Context context, AssetManager assetManager)
	{ 
		this(context, assetManager, true);		
	}
	

    protected InputStream getAssetStream(String assetName) {
    	
    	// With the flag false, names are read as files, except the exact name "engine32.luo",
    	// which always comes from the asset manager. A name starting with "/" is used as an
    	// absolute path; any other name is resolved by getExternalFile.
    	if (!_useAssetManagerForGames && !"engine32.luo".equals(assetName)) {
    		File f;
    		if (assetName.startsWith("/")) {
    			f = new File(assetName);
    		} else {
    			f = getExternalFile(assetName);
    		}
    		// A null file (storage not mounted) or a missing file falls through to the null return
    		// instead of throwing.
    		if (f != null && f.exists()) {
    			try {
					return new FileInputStream(f);
				} catch (FileNotFoundException e) {
					Log.e("AssetHelper","FileNotFoundException for "+assetName);
					e.printStackTrace();
				}
    		}
    	} else {
    		try {
    			return _assetManager.open(assetName);
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
    	}
    	return null;
    	
    }
    
    /**
     * Writes always target external storage, whatever the flag says, and missing parent
     * directories are created first; the result is null when storage is unavailable or the file
     * can't be opened.
     */
    public FileOutputStream getFileOutputStream(String assetName) {
		File f = getExternalFile(assetName);
		if (f != null) {
			if (!f.getParentFile().exists()) {
				f.getParentFile().mkdirs();
			}
			try {
				return new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
    	return null;
    }
    
    public File getExternalFile(String assetName) {
    	File f = null;
    	String state = Environment.getExternalStorageState();
        // Read-only media still yields a File, so reads work there while opening it for writing
        // would fail.
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // Yes, external storage is available
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) // 2.1 or older
        		f = ExternalFileHelper.getFile(_context, assetName);
        	else // 2.2 or newer
        		f = FroyoExternalFileHelper.getFile(_context, assetName);
        }
        return f;
    }

    /**
     * Unlike getAssetStream, this picks its source from the flag alone: there is no "engine32.luo"
     * exception and no absolute-path case.
     */
    public FileDescriptor getAssetFd(String assetName) {
    	if (_useAssetManagerForGames) {
	    	try {
	            AssetFileDescriptor fd = _assetManager.openFd(assetName);
	            if (fd != null)
	                return fd.getFileDescriptor();
	        } catch (IOException ioe) {
	        	ioe.printStackTrace();
	        }
    	} else {
    		File f = getExternalFile(assetName);
    		if (f != null && f.exists()) {
    			try {
    				FileInputStream stream = new FileInputStream(f);
    				return stream.getFD();
    			} catch (FileNotFoundException e) {
    				e.printStackTrace();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    	}
        return null;
    }

    public long getAssetLength(String assetName)
    {
        // Stays -1 when no stream can be opened or reading its size fails.
        long len = -1;
        try {
            InputStream is = getAssetStream(assetName);
            if (is != null) {
            	// The length is whatever available() reports for the freshly opened stream.
            	len = is.available();
            	is.close();
            }
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }
        return len;
    }

    public byte[] getAssetBytes(String assetName)
    {
        byte buffer[] = null;
        try {
            InputStream is = getAssetStream(assetName);
            if (is != null) {
                ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                // Copies in 16384-byte chunks until read returns -1, so the full content is read
                // whatever the stream's size.
                byte[] scratch = new byte[16384];
                int count;
                while ((count = is.read(scratch, 0, scratch.length)) != -1) {
                    bytestream.write(scratch, 0, count);
                }
                is.close();
                bytestream.flush();
                buffer = bytestream.toByteArray();
            }
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }
        return buffer;
    }
    
    /**
     * Prefers a copy in the app's private files directory, matched by the last path segment only:
     * for "tables/items.dat" it first opens private file "items.dat", and only if that is absent
     * falls back to getAssetStream with the full name. An empty name returns null.
     */
    public byte[] getTableBytes(String assetName)
    {
        byte buffer[] = null;
        try {
        	if (assetName.length() != 0) {
        		InputStream is;
        		try {
                	is = _context.openFileInput(assetName.substring(assetName.lastIndexOf("/") + 1));
        		} catch (FileNotFoundException e) {
        			is = getAssetStream(assetName);
        		}
                if (is != null) {
                    ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
                    byte[] scratch = new byte[16384];
                    int count;
                    while ((count = is.read(scratch, 0, scratch.length)) != -1) {
                        bytestream.write(scratch, 0, count);
                    }
                    is.close();
                    bytestream.flush();
                    buffer = bytestream.toByteArray();
                }
            }
        } catch (IOException ioe) {
        	ioe.printStackTrace();
        }
        return buffer;
    }

    public Bitmap getAssetBitmap(String assetName) {
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// Turning off inScaled keeps the decoded bitmap at the image's own pixel size instead of
    	// scaling it for screen density.
    	opts.inScaled = false;
        InputStream is = getAssetStream(assetName);
        Bitmap b = is != null ? BitmapFactory.decodeStream(is, null, opts) : null;
        close(is);
        return b;
    }

    public Rect getAssetBitmapSize(String assetName) {
    	Rect r = null;
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	// Only the bounds are decoded, so no pixel memory is allocated and the size is read from
    	// outWidth and outHeight.
    	opts.inJustDecodeBounds = true;
        InputStream is = getAssetStream(assetName);
        if (is != null) {
        	BitmapFactory.decodeStream(is, null, opts);
        	r = new Rect(0, 0, opts.outWidth, opts.outHeight);
        	close(is);
        }
        return r;
    }

    public BitmapDrawable getAssetDrawable(String assetName) {
        InputStream is = getAssetStream(assetName);
        BitmapDrawable d = is == null ? null : new BitmapDrawable(is);
        close(is);
        return d;
    }

    /**
     * Accepts null so callers can close whatever getAssetStream returned without checking; close
     * errors are logged, not thrown.
     */
    private static void close(InputStream is) {
        try {
            if (is != null)
                is.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }
}
