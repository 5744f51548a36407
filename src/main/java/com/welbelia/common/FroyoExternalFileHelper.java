package com.welbelia.common;

import android.content.Context;

import java.io.File;

/**
 * Froyo uses getExternalFilesDir()
 * @see ExternalFileHelper
 */
public class FroyoExternalFileHelper extends ExternalFileHelper {
    
    /**
     * Get the desired asset file or resolve against the external directory, using new android 2.2 api methods
     */
    static File getFile(Context c, String assetName)
    {
    	// Can return null when external storage is unavailable, which would throw on the next
    	// line.
    	File baseStorageDir = c.getExternalFilesDir(null);
        // Paths already under the external files directory are used unchanged to avoid nesting the
        // base twice.
        if (assetName.startsWith(baseStorageDir.getAbsolutePath()))
        	return new File(assetName);
        return new File(baseStorageDir, assetName);
    }
    

}
