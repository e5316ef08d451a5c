package com.dorvanix;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Static helpers that ask ActivityManager whether a named process is running and return
 * directories taken from ApplicationInfo.
 */
public class VpnUtils {
    /**
     * Checks whether a process with the given name is running.
     */

    public static boolean isRunningTaskExist(Context context, String processName) {
        // Needs an exact name match, returns at the first match and returns false when no process
        // matches.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo info : processes) {
            if (info.processName.equals(processName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the app's native library directory.
     */
    public static String getFileDir(Context context) {
        return context.getApplicationInfo().nativeLibraryDir;
    }

    /**
     * Returns the app's data directory.
     */
    public static String getFileCache(Context context) {
        return context.getApplicationInfo().dataDir;
    }

}
