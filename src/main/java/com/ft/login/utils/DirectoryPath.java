package com.ft.login.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the device id file lives. It is kept in shared external storage, outside the app's own
 * folders, so it survives a reinstall; reading it needs the storage permission.
 */
public class DirectoryPath {

    private static final String UUID_DIR = ".ft_login";
    private static final String UUID_FILE_NAME = ".udid";

    /**
     * Falls back to the app's files folder when external storage is not mounted, so the id can
     * still be kept for the life of the install.
     */
    public static String getUUIDFileDir(Context context) {
        File root;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            root = Environment.getExternalStorageDirectory();
        } else {
            root = context.getFilesDir();
        }
        return root.getAbsolutePath() + File.separator + UUID_DIR;
    }

    public static String getUUIDFileName() {
        return UUID_FILE_NAME;
    }
}
