/*
 * Names a "zalbemex" folder at the root of external storage and creates it when asked.
 */
package com.zalbemex;

import android.os.Environment;

import java.io.File;

public class FilesManager {

    private static final String appDirectoryName = "zalbemex";
    /**
     * Built once when the class loads, so it keeps the external storage path from that moment.
     */
    private static final File APP_DIRECTORY = new File(Environment.getExternalStorageDirectory(), appDirectoryName);

    public static void ensureApplicationFolder() {
        if (!APP_DIRECTORY.exists()) {
            APP_DIRECTORY.mkdirs();
        }
    }

    public static File getApplicationDirectory() {
        return APP_DIRECTORY;
    }

}
