package com.ft.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.ft.login.dialog.ShareDialog;
import com.github.shadowsocks.aidl.IShadowsocksService;
import com.github.shadowsocks.aidl.IShadowsocksServiceCallback;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

/**
 * Home start-up, connect / disconnect with the connection test and its reports, the VIP node
 * refresh, and Tasker intents, each from the app's start against the backend and VPN stand-ins.
 * Robolectric keeps the app's static state (login, nodes, VPN manager) between the tests of one
 * JVM, so the first-start test runs first and every other test logs in as the VIP demo account.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VpnTest {
    static final String SMART = "智能线路", CONNECTED = "已连接", STOPPED = "未连接";

    private AppHost host;
    /** What the VPN stand-in reported through its callback: "state:profile name". */
    final List<String> tunnel = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void server() {
        AppHost.backend();
    }

    @Before
    public void start() {
        freshProcess();
    }

    @After
    public void end() throws Exception {
        end(host);
    }

    /**
     * A new VIP account (so its gift coupons are new whatever ran before in this JVM) logs in, and
     * the app starts again: auto login, user info and nodes from the stand-in on home, and the
     * notice when the user comes back from the user center.
     */
    @Test
    public void a_startUpShowsUserInfoNodesCouponsAndNotice() throws Exception {
        BackendServer backend = AppHost.backend();
        host = new AppHost();
        BackendServer.User user = newVipAccount(backend, "startup@example.com", "start1234");
        Shadowsocks home = startAs(host, tunnel, "startup@example.com", "start1234");
        waitFor(host, 15000, () -> shownDialog(R.id.btn_use_now) != null);
        View coupons = shownDialog(R.id.btn_use_now).getWindow().getDecorView();
        for (BackendServer.UserCoupon c : backend.coupons().values()) {
            if (c.userId == user.id) assertNotNull(find(coupons, String.valueOf(c.amount / 100)));
        }
        close(host);

        host.launch();
        Shadowsocks again = host.await(Shadowsocks.class, 10000);
        waitFor(host, 24000, () -> !startDialogShowing() && !SMART.equals(text(again, R.id.tv_route_server)));
        host.run(1000);
        // the node the VIP connects to, with its jam state, as the stand-in serves it
        JsonObject node = null;
        for (JsonObject n : backend.nodes()) {
            if (n.get("server_region").getAsString().equals(text(again, R.id.tv_route_server))) node = n;
        }
        assertNotNull(text(again, R.id.tv_route_server), node);
        assertEquals(1, node.get("server_type").getAsInt());
        assertEquals(new String[]{"空闲", "畅通"}[node.get("jam_flag").getAsInt()], text(again, R.id.tv_delay_state));
        assertEquals(View.VISIBLE, again.findViewById(R.id.banner_layout).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.free_time_layout).getVisibility());

        again.findViewById(R.id.btn_user_center).performClick();
        UserCenterActivity center = host.await(UserCenterActivity.class, 2000);
        host.run(300);
        assertEquals("账号：" + user.digitalId, text(center, R.id.tv_account_name));
        assertNotNull(find(center.getWindow().getDecorView(), "邮箱：startup@example.com"));
        backTo(host, again);
        waitFor(host, 15000, () -> "Welcome".equals(dialogText(R.id.tips_title)));
    }

    /** An account as the backend's seed would hold it: a password and 30 VIP days. */
    static BackendServer.User newVipAccount(BackendServer backend, String email, String password) throws Exception {
        BackendServer.User u = new BackendServer.User();
        u.id = 10100 + backend.users().size();
        u.digitalId = 60000000L + u.id;
        u.email = email;
        u.passwordMd5 = com.github.shadowsocks.utils.MD5Utils.md5(password);
        u.inviteCode = "NEW" + u.id;
        u.createdAt = System.currentTimeMillis();
        u.vipExpiresAt = u.createdAt + 30 * 24 * 3600 * 1000L;
        u.setmealType = 2;
        synchronized (backend) {
            backend.users().put(u.id, u);
        }
        return u;
    }

    @Test
    public void b_connectIsTestedAndReportedThenDisconnectStops() throws Exception {
        Shadowsocks home = startAsVip();
        int reports = AppHost.backend().connectReports().size();
        int connects = AppHost.backend().connects().size();

        home.findViewById(R.id.custom_float_button).performClick();
        grantVpnConsent(home);
        waitFor(host, 15000, () -> CONNECTED.equals(text(home, R.id.tv_connect_state)));
        Map<String, String> connect = AppHost.backend().connects().get(connects);
        assertEquals("10001", connect.get("user_id"));
        String node = connect.get("node");
        assertEquals(node, connect.get("server_id"));
        // the stand-in connected to the node connect_node handed out, the test passed and was reported
        assertEquals("2:" + nodeName(node), last(tunnel));
        Map<String, String> report = AppHost.backend().connectReports().get(reports);
        assertEquals(node, report.get("server_id"));
        assertEquals("1", report.get("status"));

        home.findViewById(R.id.custom_float_button).performClick();
        waitFor(host, 9000, () -> STOPPED.equals(text(home, R.id.tv_connect_state)));
        assertEquals("4:null", last(tunnel));
    }

    @Test
    public void c_vipRefreshReplacesADownNodeAndReconnects() throws Exception {
        Shadowsocks home = startAsVip();
        pickNode(host, home, "VIP - Singapore");
        home.findViewById(R.id.custom_float_button).performClick();
        grantVpnConsent(home);
        waitFor(host, 15000, () -> CONNECTED.equals(text(home, R.id.tv_connect_state)));
        assertEquals("2:VIP - Singapore", last(tunnel));

        JsonObject singapore = node("202");
        singapore.addProperty("state", 0);
        try {
            // coming back to the home screen reloads the nodes and starts the refresh timer
            home.findViewById(R.id.btn_user_center).performClick();
            host.await(UserCenterActivity.class, 2000);
            backTo(host, home);
            waitFor(host, 24000, () -> "2:VIP - Tokyo 1".equals(last(tunnel)));
        } finally {
            singapore.addProperty("state", 1);
        }
        waitFor(host, 9000, () -> CONNECTED.equals(text(home, R.id.tv_connect_state)));
        assertEquals("Japan", text(home, R.id.tv_route_server));
        assertTrue(tunnel.contains("4:null"));
    }

    @Test
    public void d_taskerIntentSwitchesNodeAndTurnsVpnOnAndOff() throws Exception {
        Shadowsocks home = startAsVip();
        home.sendBroadcast(tasker(203, true));
        waitFor(host, 15000, () -> CONNECTED.equals(text(home, R.id.tv_connect_state)));
        assertEquals("2:VIP - Los Angeles (spare)", last(tunnel));

        home.sendBroadcast(tasker(203, false));
        waitFor(host, 9000, () -> STOPPED.equals(text(home, R.id.tv_connect_state)));
        assertEquals("4:null", last(tunnel));
    }

    /** A VIP's picked node is read again when the node list reloads: home shows its new data. */
    @Test
    public void e_pickedNodeIsReadAgainWhenTheListReloads() throws Exception {
        Shadowsocks home = startAsVip();
        pickNode(host, home, "VIP - Singapore");
        assertEquals("Singapore", text(home, R.id.tv_route_server));
        JsonObject singapore = node("202");
        singapore.addProperty("server_region", "Singapore North");
        try {
            home.findViewById(R.id.btn_user_center).performClick();
            host.await(UserCenterActivity.class, 2000);
            backTo(host, home);
            waitFor(host, 15000, () -> "Singapore North".equals(text(home, R.id.tv_route_server)));
        } finally {
            singapore.addProperty("server_region", "Singapore");
        }
    }

    /** The V2ray protocol: the listener set after init hears that it is ready, and destroy ends it. */
    @Test
    public void f_v2rayManagerSignalsReadinessAndDestroys() throws Exception {
        host = new AppHost();
        List<String> heard = new ArrayList<>();
        VpnConnectedManager manager = VpnConnectedManager.getInstance();
        manager.setProtocolType(VpnConnectedManager.ProtocolType.V2RAY);
        manager.init(host.app);
        manager.updateListener(new com.dorvanix.vpnconnection.ConnectListener() {
            @Override public void initSuccess() { heard.add("ready"); }
            @Override public void onConnectStopped(String msg) { }
            @Override public void onConnectStateChanged(int state) { }
        });
        host.run(100);
        assertEquals(List.of("ready"), heard);
        assertTrue(manager.hasInit());
        manager.destroy();
        assertTrue(VpnConnectedManager.getInstance() != manager);
    }

    /** A share dialog built with no confirm callback: its confirm button just closes it. */
    @Test
    public void g_shareDialogWithoutCallbackClosesOnConfirm() throws Exception {
        host = new AppHost();
        host.launch();
        ShareDialog dialog = new ShareDialog.Builder(host.await(Shadowsocks.class, 10000)).build();
        dialog.show();
        dialog.findViewById(R.id.dialog_share_confirm_tv).performClick();
        assertFalse(dialog.isShowing());
    }

    private Intent tasker(int serverId, boolean on) {
        Bundle bundle = new Bundle();
        bundle.putInt("server_id", serverId);
        bundle.putBoolean("switch_on", on);
        return new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .setPackage(host.app.getPackageName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
    }

    private Shadowsocks startAsVip() throws Exception {
        host = new AppHost();
        return startAsVip(host, tunnel);
    }

    /**
     * Records the VPN stand-in's reports, starts the app, logs in as the VIP demo account from the
     * user center and waits for the VIP node list on home.
     */
    static Shadowsocks startAsVip(AppHost host, List<String> tunnel) throws Exception {
        Shadowsocks home = startAs(host, tunnel, "demo@example.com", "demo1234");
        waitFor(host, 15000, () -> !SMART.equals(text(home, R.id.tv_route_server)));
        return home;
    }

    /** Records the VPN stand-in's reports, starts the app and logs in from the user center. */
    static Shadowsocks startAs(AppHost host, List<String> tunnel, String email, String password) throws Exception {
        IShadowsocksService.Stub.asInterface(host.vpn.onBind(new Intent())).registerCallback(new IShadowsocksServiceCallback.Stub() {
            @Override
            public void stateChanged(int state, String profileName, String msg) {
                tunnel.add(state + ":" + profileName);
            }

            @Override
            public void trafficUpdated(long txRate, long rxRate, long txTotal, long rxTotal) {
            }
        });
        host.launch();
        Shadowsocks home = host.await(Shadowsocks.class, 10000);
        waitFor(host, 24000, () -> STOPPED.equals(text(home, R.id.tv_connect_state)) && !startDialogShowing());
        home.findViewById(R.id.btn_user_center).performClick();
        UserCenterActivity center = host.await(UserCenterActivity.class, 2000);
        host.run(300);
        center.findViewById(R.id.btn_switch_account).performClick();
        SwitchAccountActivity login = host.await(SwitchAccountActivity.class, 2000);
        ((EditText) login.findViewById(R.id.et_email)).setText(email);
        ((EditText) login.findViewById(R.id.enter_password)).setText(password);
        login.findViewById(R.id.btn_submit).performClick();
        waitFor(host, 15000, login::isFinishing);
        backTo(host, home);
        host.run(3000);
        return home;
    }

    /** The texts of the top screen and of the dialogs on it, for a failure message. */
    static String screen(AppHost host) {
        StringBuilder sb = new StringBuilder(String.valueOf(host.top()));
        texts(host.top().getWindow().getDecorView(), sb);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) texts(d.getWindow().getDecorView(), sb.append(" | dialog:"));
        }
        return sb.toString();
    }

    private static void texts(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) sb.append(" '").append(((TextView) view).getText()).append('\'');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), sb);
        }
    }

    /** Lets the app run until the condition holds, failing after the given time. */
    static void waitFor(AppHost host, long millis, java.util.function.BooleanSupplier condition) throws Exception {
        for (long t = 0; !condition.getAsBoolean(); t += 100) {
            if (t >= millis) throw new AssertionError("not reached in " + millis + " ms; on screen: " + screen(host));
            host.run(100);
        }
    }

    private static boolean startDialogShowing() {
        return shownDialog(R.id.load_tv) != null;
    }

    /** The newest dialog on screen that has a view with the given id. */
    static Dialog shownDialog(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d.isShowing() && d.findViewById(id) != null) return d;
        }
        return null;
    }

    /** The text of the view with the given id in the newest dialog that has one, or null. */
    static String dialogText(int id) {
        Dialog d = shownDialog(id);
        return d == null ? null : ((TextView) d.findViewById(id)).getText().toString();
    }

    static String last(List<String> list) {
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    /** Opens the node picker from home and taps the named node. */
    static void pickNode(AppHost host, Shadowsocks home, String name) throws Exception {
        home.findViewById(R.id.route_switch_layout).performClick();
        Activity picker = host.await(com.ft.login.activity.RouteSwitchActivity.class, 2000);
        android.widget.ExpandableListView list = picker.findViewById(R.id.route_switch_lv);
        waitFor(host, 9000, () -> find(list, name) != null);
        View row = find(list, name);
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        assertTrue(picker.isFinishing());
        backTo(host, home);
        host.run(2000);
    }

    /** The system VPN consent screen, answered OK; Android then remembers the consent. */
    static void grantVpnConsent(Activity activity) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        if (asked != null) {
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
            ShadowVpnService.setPrepareResult(null);
        }
    }

    /** The user leaves the screens above the given one; it comes back to the foreground. */
    static void backTo(AppHost host, Activity activity) {
        for (int i = host.activities.indexOf(activity) + 1; i < host.activities.size(); i++) {
            host.activities.get(i).finish();
        }
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
    }

    /**
     * Robolectric keeps the app's singletons from test to test, while AppHost gives each test a new
     * VPN service; a VPN manager still bound to an earlier test's service (a test that left its
     * home screen alive) is let go, as a new process would not have it.
     */
    static void freshProcess() {
        VpnConnectedManager manager = VpnConnectedManager.getInstance();
        if (manager.hasInit()) manager.destroy();
    }

    /** The app ends: the OS takes the tunnel down, then the task's screens go. */
    static void end(AppHost host) throws Exception {
        if (host != null) {
            IShadowsocksService.Stub.asInterface(host.vpn.onBind(new Intent())).use(-1);
            close(host);
        }
    }

    /** The task ends: every screen is finished and destroyed, its windows go. */
    static void close(AppHost host) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity a : host.activities) {
            if (!a.isDestroyed()) {
                a.finish();
                instrumentation.callActivityOnDestroy(a);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static JsonObject node(String serverId) {
        for (JsonObject n : AppHost.backend().nodes()) {
            if (n.get("server_id").getAsString().equals(serverId)) return n;
        }
        throw new AssertionError("no node " + serverId);
    }

    static String nodeName(String serverId) {
        return node(serverId).get("server_name").getAsString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view showing the text, or the nearest parent that takes clicks. */
    static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
