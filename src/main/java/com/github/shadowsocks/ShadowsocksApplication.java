package com.github.shadowsocks;

import android.app.Application;
import android.content.Context;
import android.os.Process;

import com.dorvanix.MyCrashHandler;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.api.ApiProxy;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.IOUtils;
import com.github.shadowsocks.utils.ToastUtils;
import com.github.shadowsocks.utils.VayLog;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application class named by the manifest. onCreate sets up, before any screen starts, what the
 * rest of the code reads through static access: the instance itself, the crash handler, the toast
 * context, the screen width, the background thread pool and the API layer's saved login state.
 */
public class ShadowsocksApplication extends Application {

    private static final String TAG = "ShadowsocksApplication";

    public static ShadowsocksApplication app;

    /**
     * Background work that outlives a screen, such as the gfwlist download.
     */
    public ExecutorService mThreadPool;

    public static Context getContext() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first: Kotlin objects such as DatabaseManager and VpnPreference read getContext()
        // when first touched, and ApiProxy.init below already reaches DatabaseManager.
        app = this;
        // Uncaught throwables are written under the external cache's crashLog folder, which the
        // home screen uploads on its next start.
        Thread.setDefaultUncaughtExceptionHandler(new MyCrashHandler(this));
        ToastUtils.init(this);
        // CustomDialog sizes itself from this width.
        Constants.SCREEN_WIDTH = getResources().getDisplayMetrics().widthPixels;
        mThreadPool = Executors.newCachedThreadPool();
        // Restores the saved user id, email and token (or the stored account) before any request.
        ApiProxy.INSTANCE.init(this);
    }

    /**
     * Logs a caught throwable that the caller does not handle further.
     */
    public void track(Throwable t) {
        VayLog.e(TAG, "track", t);
    }

    /**
     * Runs after the VPN service's binder died, before binding again: a native process the dead
     * service left behind (one pid file per process in the data dir) is ended and its pid file
     * removed, so the new binding starts clean.
     */
    public void crashRecovery() {
        File dataDir = new File(getApplicationInfo().dataDir);
        File[] files = dataDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (!file.isFile() || !file.getName().endsWith(".pid")) {
                continue;
            }
            FileInputStream is = null;
            try {
                is = new FileInputStream(file);
                int pid = Integer.parseInt(IOUtils.readString(is).trim());
                // killProcess only reaches processes of this app's own uid.
                if (pid != Process.myPid()) {
                    Process.killProcess(pid);
                }
            } catch (Exception e) {
                track(e);
            } finally {
                IOUtils.close(is);
            }
            file.delete();
        }
    }

    /**
     * Fetches the server configs again in the background so the values ConfigsHelper holds (test
     * urls, gfwlist, switches) stay current while the app is in use; nobody is told when it ends.
     */
    public void refreshContainerHolder() {
        ConfigsHelper.INSTANCE.updateConfigs(this, null);
    }
}
