package com.github.shadowsocks.utils;

import android.app.Activity;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the screens that registered themselves so exitApp can close them all.
 */
public class ExitAppUtils {

    private static final ExitAppUtils instance = new ExitAppUtils();

    private final List<Activity> activityList = new ArrayList<>();

    private ExitAppUtils() {
    }

    public static ExitAppUtils getInstance() {
        return instance;
    }

    public synchronized void addActivity(Activity activity) {
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    /**
     * Finishes every registered screen, then ends the process.
     */
    public synchronized void exitApp() {
        for (Activity activity : activityList) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activityList.clear();
        Process.killProcess(Process.myPid());
    }
}
