package com.welbelia.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Resolves game files against the app's files folder on external storage, for Android 2.1 and
 * older, which have no getExternalFilesDir(); also deletes them.
 * @see FroyoExternalFileHelper
 */
public class ExternalFileHelper {

    /**
     * Get the desired asset file or resolve against the app's folder under the external storage
     * directory
     */
    static File getFile(Context c, String assetName)
    {
    	File baseStorageDir = new File(Environment.getExternalStorageDirectory(),
    			"Android/data/" + c.getPackageName() + "/files");
        // A path already under the base folder is kept as given, so resolving a resolved path
        // doesn't nest it twice.
        if (assetName.startsWith(baseStorageDir.getAbsolutePath()))
        	return new File(assetName);
        return new File(baseStorageDir, assetName);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static void deleteFile(File file)
    {
    	// listFiles() gives null for a plain file or an unreadable folder, which ends the
    	// recursion.
    	File[] children = file.listFiles();
    	if (children != null) {
    		for (File child : children) {
    			deleteFile(child);
    		}
    	}
    	// Children go first, since a folder that still holds files can't be deleted. A failed
    	// delete is ignored.
    	file.delete();
    }
}
