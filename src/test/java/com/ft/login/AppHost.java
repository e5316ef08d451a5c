package com.ft.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.github.shadowsocks.ShadowsocksVpnService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.activity.helper.ADManager;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.http.HttpSend;
import com.github.shadowsocks.utils.SharedPreferencesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.List;

import backend.BackendServer;
import okhttp3.OkHttpClient;

/**
 * The host's part, as Android would do it for the app: the backend stand-in on 127.0.0.1 with the
 * app's server setting pointed at it, the wall clock, granted permissions, the bound VPN service,
 * and the activities the app starts (each built from the intent the app sent).
 */
public final class AppHost {
    private static BackendServer backend;
    private static Application lastApp;
    private static ShadowsocksVpnService lastVpn;

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<Activity> activities = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    public ShadowsocksVpnService vpn;

    /** Must run before the Application is created (a @BeforeClass), as the app reads the setting once. */
    public static synchronized BackendServer backend() {
        if (backend == null) {
            backend = BackendServer.start(0);
            System.setProperty("app.server", backend.url());
        }
        return backend;
    }

    public AppHost() {
        // A new Application means a new test: the app's static state starts as in a new process.
        if (app != lastApp) {
            lastApp = app;
            freshProcess();
        }
        SystemClock.setCurrentTimeMillis(java.time.Instant.now().toEpochMilli());
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions("android.permission.READ_PHONE_STATE",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        // The tunnel of an earlier host goes with its process, and frees the local SOCKS port.
        if (lastVpn != null) lastVpn.onDestroy();
        vpn = lastVpn = Robolectric.setupService(ShadowsocksVpnService.class);
        shadowApp.setComponentNameAndServiceForBindService(
                new ComponentName(app, ShadowsocksVpnService.class), vpn.onBind(new Intent()));
    }

    /** Starts the activity that the manifest names as the launcher. */
    public Activity launch() throws ClassNotFoundException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        return start(main);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        stack.removeIf(c -> c.get().isDestroyed());
        if (!stack.isEmpty() && stopped.add(stack.get(stack.size() - 1).get())) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller.get());
        stack.add(controller);
        return controller.get();
    }

    /** Destroys the activities that finished, and resumes the one that is then on top. */
    private void settle() {
        stack.removeIf(c -> c.get().isDestroyed());
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            if (!stopped.remove(c.get())) c.pause().stop();
            c.destroy();
            stack.remove(c);
        }
        if (!stack.isEmpty() && stopped.remove(stack.get(stack.size() - 1).get())) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** The newest activity that has not finished. */
    public Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) return activities.get(i);
        }
        return null;
    }

    /**
     * Lets the app run for about the given time: the main looper and its delayed tasks, the
     * network answers, the activities and services it starts.
     */
    public void run(long millis) throws Exception {
        for (long t = 0; t < millis; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(15);
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null) start(next);
            }
            for (Activity a : new ArrayList<>(activities)) {
                while ((next = shadowOf(a).getNextStartedActivity()) != null) {
                    if (next.getComponent() != null) start(next);
                }
            }
            settle();
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(ShadowsocksVpnService.class.getName())) {
                    vpn.onStartCommand(next, 0, 1);
                }
            }
        }
    }

    /** Waits (up to the given time) until the top activity is of the given type. */
    public <T extends Activity> T await(Class<T> type, long millis) throws Exception {
        for (long t = 0; t < millis; t += 200) {
            Activity top = top();
            if (type.isInstance(top)) return type.cast(top);
            run(200);
        }
        throw new AssertionError("no " + type.getSimpleName() + " on top, but " + top());
    }

    /** Saves what the top activity's window shows as a PNG under target/screens. */
    public File screenshot(String name) throws Exception {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsoluteFile();
    }

    /** What a new process has: the app's static state as at its first start. */
    public static void freshProcess() {
        // no answer to an earlier test's request reaches this one
        quiet(HttpSend.getInstance().getOkHttpClient(), HttpSend.getInstance().getHandler());
        quiet((OkHttpClient) getStatic(ApiProxy.class, "client"), (Handler) getStatic(ApiProxy.class, "handler"));
        setStatic(ApiProxy.class, "userInfo", new UserInfoBean());
        setStatic(ApiProxy.class, "accessToken", new AtomicReference<>(""));
        setStatic(SwitchAccountActivity.class, "lastOpen", 0L);
        setStatic(SharedPreferencesUtils.class, "instance", null);
        setStatic(VpnConnectedManager.class, "instance", null);
        ((List<?>) getStatic(ADManager.class, "bannerListeners")).clear();
    }

    private static void quiet(OkHttpClient client, Handler handler) {
        client.dispatcher().cancelAll();
        for (int i = 0; i < 100 && client.dispatcher().runningCallsCount() > 0; i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(50_000_000L);
        }
        handler.removeCallbacksAndMessages(null);
    }

    private static Object getStatic(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
