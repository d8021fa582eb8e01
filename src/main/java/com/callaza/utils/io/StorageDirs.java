package com.callaza.utils.io;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageDirs {
    /**
     * Returns the path to the storage directory for the given 'storageType', creating it if missing.
     *
     * @param context     Context used to resolve the cache directory
     * @param storageType Name of the subdirectory
     * @param isPublic    Should the media be stored in a public storage by creating a directory under
     *                    the external storage directory or a private storage by using a subdirectory under the
     *                    application's cache directory
     * @return The path to the directory, ending with a separator
     */
    public static String  getStorageDirPath(Context context, String storageType, boolean isPublic) {
        String storageDir = null;
        if(isPublic) {
             // Both branches build <root>/ztoretail/<storageType>/ with a trailing separator. For
             // example, storageType "images" with isPublic false gives
             // "<cacheDir>/ztoretail/images/".
             storageDir = Environment.getExternalStorageDirectory()+ File.separator+"ztoretail"+File.separator+storageType+File.separator;
        } else{
            storageDir = context.getCacheDir()+ File.separator+"ztoretail"+File.separator+storageType+File.separator;

        }

        File file = new File(storageDir);
        // The mkdirs result is not checked, so the path is returned whether or not the directory
        // now exists.
        if(!file.exists()) {
            file.mkdirs();
        }

        return storageDir;
    }

}
