package com.ft.login;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvanix.AppUpgrade;
import com.ft.login.activity.AdPageActivity;
import com.ft.login.activity.H5Activity;
import com.ft.login.activity.PrepareActivity;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.api.ApiProxy;
import com.ft.login.http.HttpSend;
import com.google.gson.JsonObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/** Jobs 16-18 and the start ad: app upgrade, crash log upload, statistics and logs, local start ad and banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class UpgradeCrashStatTest {
    /**
     * One backend is shared by every test in the class; its records keep growing across tests,
     * which is why the checks count from a starting index.
     */
    private static BackendServer backend;
    /** The handler that was in place before the app installed its own; a crash must reach it. */
    private static final List<Throwable> handedOn = Collections.synchronizedList(new ArrayList<>());
    /**
     * Kept so restore can hand the JVM's original handler back once the class is done.
     */
    private static Thread.UncaughtExceptionHandler before;

    @BeforeClass
    public static void server() {
        backend = AppHost.backend();
        before = Thread.getDefaultUncaughtExceptionHandler();
        // This must be in place before the first launch, so the app's own handler sees it as the
        // previous one and forwards crashes into handedOn.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
    }

    /** The hosts of the running test; their screens are closed after it, so the next test starts alone. */
    private final List<AppHost> hosts = new ArrayList<>();

    private AppHost host() {
        AppHost host = new AppHost();
        hosts.add(host);
        return host;
    }

    /** Starts the app and lets its home screen run for the given time. */
    private static Shadowsocks home(AppHost host, long millis) throws Exception {
        host.launch();
        Shadowsocks home = host.await(Shadowsocks.class, 10000);
        // Launch only waits until home exists; the extra run gives its start-up requests and
        // timers time to complete.
        host.run(millis);
        return home;
    }

    @org.junit.After
    public void close() {
        for (AppHost host : hosts) {
            finishAll(host);
            host.vpn.onDestroy();   // the tunnel ends with the app's process
        }
    }

    @AfterClass
    public static void restore() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    @Test
    public void olderAppIsOfferedTheNewerVersionDownloadsItAndHandsOnToInstall() throws Exception {
        // This is the live object the backend serves, so a change here shows up in the app's next
        // version request.
        JsonObject version = backend.version();
        version.addProperty("top_version", "040301");
        try {
            AppHost host = host();
            Shadowsocks home = home(host, 1000);
            AppUpgrade.BaseDialog offer = upgradeDialog();
            assertEquals("Blue Rabbit update", text(offer, R.id.msg_title_tv));
            assertEquals(home.getString(R.string.cancel), text(offer, R.id.versionchecklib_version_dialog_cancel));
            // Not mandatory: the home start went on (account, then its banner).
            assertEquals(View.VISIBLE, home.findViewById(R.id.banner_layout).getVisibility());

            // Before the commit, the OS is made to report the app's task on top and its process in
            // the foreground.
            inForeground(home);
            offer.findViewById(R.id.versionchecklib_version_dialog_commit).performClick();
            host.run(1000);
            File apk = new File(home.getCacheDir(), "bluerabbit");
            // The apk lands in the cache dir under the name "bluerabbit" and must match the served
            // file byte for byte.
            assertArrayEquals(backend.files().get("bluerabbit-latest.apk"), Files.readAllBytes(apk.toPath()));
            // Handed on to install: the install event makes the home screen check again, which offers the version anew.
            waitFor(host, () -> upgradeDialog() != offer, 5000);
            assertTrue(upgradeDialog().isShowing());
        } finally {
            // "040202" is the version the other tests run against;
            // aboutSaysTheSameVersionIsTheLatest expects the server to report it as the latest.
            version.addProperty("top_version", "040202");
        }
    }

    @Test
    public void mandatoryUpgradeHoldsTheStartAndItsCancelLeavesTheApp() throws Exception {
        JsonObject version = backend.version();
        version.addProperty("top_version", "040301");
        version.addProperty("mandatory_upgrade", 1);
        try {
            AppHost host = host();
            Shadowsocks home = home(host, 1000);
            AppUpgrade.BaseDialog offer = upgradeDialog();
            // With a mandatory upgrade, the cancel button reads R.string.out instead of
            // R.string.cancel, and pressing it finishes home.
            assertEquals(home.getString(R.string.out), text(offer, R.id.versionchecklib_version_dialog_cancel));
            assertEquals(View.GONE, home.findViewById(R.id.banner_layout).getVisibility());   // the start waits
            offer.findViewById(R.id.versionchecklib_version_dialog_cancel).performClick();
            host.run(200);
            assertTrue(home.isFinishing());
        } finally {
            version.addProperty("top_version", "040202");
            version.addProperty("mandatory_upgrade", 0);
        }
    }

    @Test
    public void aboutSaysTheSameVersionIsTheLatest() throws Exception {
        AppHost host = host();
        Shadowsocks home = home(host, 500);
        home.findViewById(R.id.btn_user_center).performClick();
        host.run(500);
        // The About and check-version rows are reached by their visible text; clickText scrolls
        // lists if a row is below the fold.
        clickText(host.top().getWindow().getDecorView(), home.getString(R.string.about));
        host.run(500);
        clickText(host.top().getWindow().getDecorView(), home.getString(R.string.check_version));
        host.run(1000);
        assertEquals(home.getString(R.string.latest_version), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVersionAnswerWithoutTopVersionLetsTheStartGoOn() throws Exception {
        AppHost host = host();
        // The server answers success with "top_version": null.
        okhttp3.Interceptor noTop = chain -> {
            okhttp3.Response r = chain.proceed(chain.request());
            // string() consumes the body, so a new ResponseBody is built from the edited text.
            // Only the exact compact pair "top_version":"040202" is rewritten.
            String body = r.body().string().replace("\"top_version\":\"040202\"", "\"top_version\":null");
            return r.newBuilder().body(okhttp3.ResponseBody.create(r.body().contentType(), body)).build();
        };
        // The client is a private field of the HttpSend singleton, so it is swapped through
        // reflection; the finally block puts the original back for later tests.
        Field client = HttpSend.class.getDeclaredField("mOkHttpClient");
        client.setAccessible(true);
        okhttp3.OkHttpClient original = HttpSend.getInstance().getOkHttpClient();
        try {
            // newBuilder keeps the original client's settings and only adds the rewriting
            // interceptor.
            client.set(HttpSend.getInstance(), original.newBuilder().addInterceptor(noTop).build());
            Shadowsocks home = home(host, 1000);
            assertEquals(View.VISIBLE, home.findViewById(R.id.banner_layout).getVisibility());
        } finally {
            client.set(HttpSend.getInstance(), original);
        }
    }

    @Test
    public void crashLeavesALogThatTheNextStartUploads() throws Exception {
        AppHost host = host();
        home(host, 500);
        // An exception thrown on a plain thread reaches the default handler, which is the app's
        // handler from launch. join makes sure the log is written before the checks run.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("crash for the log");
        }, "worker");
        worker.start();
        worker.join();
        File dir = new File(host.app.getExternalCacheDir(), "crashLog");
        File[] logs = dir.listFiles();
        assertTrue(logs != null && logs.length > 0);
        String log = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("IllegalStateException: crash for the log"));
        // The crash goes on to the handler that was there before (on a device: the system's, which ends the process).
        assertTrue(handedOn.stream().anyMatch(e -> "crash for the log".equals(e.getMessage())));

        // Counting first lets the check pick out the one upload made by the next start.
        int uploads = backend.uploads().size();
        finishAll(host);
        AppHost next = host();
        next.launch();
        next.await(Shadowsocks.class, 10000);
        next.run(2000);
        assertEquals(uploads + 1, backend.uploads().size());
        Map<String, String> upload = backend.uploads().get(uploads);
        assertEquals("2", upload.get("oper_type"));
        assertEquals(String.valueOf(ApiProxy.INSTANCE.getUserId()), upload.get("user_id"));
        // The stored file's name is the last path segment of the "files" value, and the backend's
        // file map is keyed by that name.
        String stored = upload.get("files").substring(upload.get("files").lastIndexOf('/') + 1);
        assertEquals(log, new String(backend.files().get(stored), StandardCharsets.UTF_8));
        // After a successful upload the local log is deleted, so the same crash is not sent twice.
        assertEquals(0, dir.listFiles().length);
    }

    @Test
    public void startAndConnectReachTheStatAndExtendLogEndpoints() throws Exception {
        int logs = backend.extendLogs().size();
        int stats = backend.statEvents().size();
        AppHost host = host();
        Shadowsocks home = home(host, 3000);
        String userId = String.valueOf(ApiProxy.INSTANCE.getUserId());
        Map<String, String> open = find(backend.extendLogs(), logs, "scene", "3");
        assertEquals("打开APP", open.get("url_name"));
        assertEquals(userId, open.get("user_id"));
        assertEquals("bluerabbit", open.get("app_name"));
        Map<String, String> launch = find(backend.statEvents(), stats, "biz", "1003");
        assertEquals("event", launch.get("name"));
        // The stat sign is computed over the sorted pairs without "sign": biz=1003 comes before
        // name=event.
        assertEquals(md5("biz=1003&name=event" + BuildConfig.MD5_KEY), launch.get("sign"));

        // A null prepare result means VpnService.prepare reports consent already given, so no
        // consent screen comes up.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);   // the user allowed the VPN before
        home.findViewById(R.id.custom_float_button).performClick();
        host.run(300);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.continue_connecting));
        host.run(3000);
        assertEquals("连接vpn", find(backend.extendLogs(), logs, "scene", "7").get("url_name"));
        assertEquals("vpn连接成功", find(backend.extendLogs(), logs, "scene", "18").get("url_name"));
        Map<String, String> connect = find(backend.statEvents(), stats, "biz", "1006");
        assertEquals("0", connect.get("p1"));   // a guest has not picked a node
        assertEquals("0", connect.get("p2"));   // connected
        assertTrue(Long.parseLong(connect.get("p3")) >= 0);
        // The free node's address as the backend sent it (encrypted), decrypted: 203.0.113.10.
        assertEquals(String.valueOf((203L << 24) | (113 << 8) | 10), connect.get("p4"));
    }

    @Test
    public void purchasePageViewAndPayReachTheStatEndpoint() throws Exception {
        AppHost host = host();
        Shadowsocks home = home(host, 1000);
        // Counted after home has started, so launch events are not mistaken for the ones this page
        // produces.
        int stats = backend.statEvents().size();
        home.findViewById(R.id.btn_setmeal).performClick();
        Activity plans = host.await(com.ft.login.activity.SetMealActivity.class, 3000);
        host.run(1000);
        Map<String, String> view = find(backend.statEvents(), stats, "biz", "1002");
        assertEquals("102", view.get("p1"));   // the plans page
        assertEquals("10", view.get("p2"));    // from the home page's entrance
        assertTrue(Long.parseLong(view.get("p3")) >= 0);
        plans.findViewById(R.id.paySubmit).performClick();
        host.run(1000);
        Map<String, String> pay = find(backend.statEvents(), stats, "biz", "1007");
        assertEquals("90", pay.get("p1"));     // the default plan: 3 months
        assertEquals("5490", pay.get("p2"));   // its sale price
        // The amount to pay and the coupon's discount on it (the guest's gift coupon, when it still has it).
        assertEquals(5490, Integer.parseInt(pay.get("p3")) + Integer.parseInt(pay.get("p4")));
        assertEquals(String.valueOf(com.ft.login.stat.StatConstant.PayWay.ALIPAY), pay.get("p5"));
    }

    @Test
    public void downloadedStartAdShowsOnTheNextStartAndItsLinkOpens() throws Exception {
        AppHost host = host();
        Shadowsocks home = home(host, 2000);
        finishAll(host);

        AppHost next = host();
        // The ad was downloaded on the first start, so this launch comes up through
        // PrepareActivity and then the ad page.
        assertTrue(next.launch() instanceof PrepareActivity);
        AdPageActivity ad = next.await(AdPageActivity.class, 3000);
        assertEquals("3", ((TextView) ad.findViewById(R.id.count_down_tv)).getText().toString());
        next.run(1000);
        // The countdown starts at 3 and drops by one after a second of run time.
        assertEquals("2", ((TextView) ad.findViewById(R.id.count_down_tv)).getText().toString());
        ad.findViewById(R.id.ad_layout).performClick();
        next.run(500);
        assertTrue(ad.isFinishing());
        // The ad's page over the home screen (both started together).
        H5Activity page = (H5Activity) next.activities.stream().filter(a -> a instanceof H5Activity).findFirst().orElse(null);
        assertNotNull(page);
        assertEquals(backend.url() + "/pages/share", page.getIntent().getStringExtra("page"));
        assertTrue(next.activities.stream().anyMatch(a -> a instanceof Shadowsocks && !a.isFinishing()));

        // The start after that: skipping the ad goes home.
        finishAll(next);
        AppHost third = host();
        third.launch();
        third.await(AdPageActivity.class, 3000).findViewById(R.id.go_to_main).performClick();
        third.await(Shadowsocks.class, 1000);
    }

    @Test
    public void homeBannerShowsAndItsClickOpensItsPage() throws Exception {
        AppHost host = host();
        Shadowsocks home = home(host, 2000);
        assertEquals(View.VISIBLE, home.findViewById(R.id.banner_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.default_img).getVisibility());
        com.youth.banner.Banner<?, ?> banner = home.findViewById(R.id.banner);
        // The ViewPager2's first child is its internal RecyclerView, whose children are the banner
        // pages.
        ViewGroup pages = (ViewGroup) banner.getViewPager2().getChildAt(0);
        assertTrue(pages.getChildCount() > 0);
        pages.getChildAt(0).performClick();
        H5Activity page = host.await(H5Activity.class, 2000);
        assertEquals(backend.url() + "/pages/faq", page.getIntent().getStringExtra("page"));
        assertEquals("FAQ", page.getIntent().getStringExtra("title"));
    }

    // ---- host helpers ----

    /** Runs the app until the condition holds (some of its timers run on the wall clock). */
    private static void waitFor(AppHost host, java.util.function.BooleanSupplier condition, long millis) throws Exception {
        // The app is run in 200 ms steps until the condition holds or millis has passed. For
        // example, 5000 gives at most 25 steps, then the assert checks a final time.
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 200) host.run(200);
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The newest upgrade dialog shown. */
    private static AppUpgrade.BaseDialog upgradeDialog() {
        AppUpgrade.BaseDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Shown dialogs are listed in order, so the last match is the newest upgrade dialog.
            if (d instanceof AppUpgrade.BaseDialog) found = (AppUpgrade.BaseDialog) d;
        }
        assertNotNull("no upgrade dialog", found);
        return found;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Clicks the first view showing the given text (or its nearest clickable parent). */
    private static void clickText(View root, String text) {
        View v = findText(root, text);
        // The view search covers only views that are already laid out; a RecyclerView row off
        // screen has no view until the list scrolls.
        if (v == null) {   // a list row below the fold: scroll the lists down, as a user would
            scrollLists(root);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            v = findText(root, text);
        }
        assertNotNull("no view showing " + text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
    }

    private static void scrollLists(View v) {
        if (v instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView list = (androidx.recyclerview.widget.RecyclerView) v;
            // Jumps to the last item, then measures and lays out the list at its current size
            // right away, so the rows exist before the search runs again.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) scrollLists(((ViewGroup) v).getChildAt(i));
        }
    }

    private static View findText(View v, String text) {
        // contentEquals compares against the CharSequence, so styled or spanned text matches as
        // well as plain strings.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** What the OS reports while the app is in front: its task on top and its process at the top state. */
    private static void inForeground(Activity top) throws Exception {
        ActivityManager am = (ActivityManager) top.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(top, top.getClass());
        shadowOf(am).setTasks(Collections.singletonList(task));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                top.getPackageName(), android.os.Process.myPid(), new String[]{top.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The process state is set through reflection and then handed to the shadow
        // ActivityManager with the process list.
        Field state = ActivityManager.RunningAppProcessInfo.class.getDeclaredField("processState");
        state.setInt(process, 2);
        shadowOf(am).setProcesses(Collections.singletonList(process));
    }

    /** Ends the app's screens as leaving the app would, so that a new launch is the next start. */
    private static void finishAll(AppHost host) {
        for (Activity a : host.activities) {
            if (!a.isDestroyed()) {
                a.finish();
                // Destroy is driven through instrumentation, because finish alone does not move
                // the activity to destroyed here.
                InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(a);
            }
        }
    }

    private static Map<String, String> find(List<Map<String, String>> records, int from, String key, String value) {
        // Holds the backend's lock while scanning, so the scan does not interleave with writers
        // that append under that lock.
        synchronized (backend) {
            for (int i = from; i < records.size(); i++) {
                if (value.equals(records.get(i).get(key))) return records.get(i);
            }
        }
        // The failure message lists only the records added since from, which are the ones this
        // test produced.
        throw new AssertionError("no record with " + key + "=" + value + " in " + records.subList(from, records.size()));
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }
}
