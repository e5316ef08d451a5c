/*
 * Exercises the node picker and the VPN settings screen end to end through AppHost, with the
 * shared backend started once per class and a fresh process before each test. Each test logs in
 * through the VpnTest helpers and drives views by clicks. Results are read back from three places:
 * screen text, the connect requests the backend records, and the tunnel list of strings that the
 * VPN helpers fill. assertReconnects, openSettings and the small view helpers are shared by the
 * tests. install adds apps to Robolectric's package manager, which the third test does before it
 * creates the host.
 */
package com.ft.login;

import static com.ft.login.VpnTest.CONNECTED;
import static com.ft.login.VpnTest.STOPPED;
import static com.ft.login.VpnTest.backTo;
import static com.ft.login.VpnTest.click;
import static com.ft.login.VpnTest.find;
import static com.ft.login.VpnTest.grantVpnConsent;
import static com.ft.login.VpnTest.text;
import static com.ft.login.VpnTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ft.login.activity.AppManagerActivity;
import com.ft.login.activity.ProxySetActivity;
import com.ft.login.activity.RouteSwitchActivity;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.usercenter.UserCenterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The node picker and the VPN settings (routing mode, per-app proxy, auto-connect), each from the
 * app's start as the VIP demo account, against the backend and VPN stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NodeSettingsTest {
    private AppHost host;
    /**
     * Tunnel events as strings, filled through VpnTest.startAs and startAsVip and read here by
     * size and last entry; the synchronized wrapper serializes each single call on the list.
     */
    private final List<String> tunnel = Collections.synchronizedList(new ArrayList<>());

    @BeforeClass
    public static void server() {
        AppHost.backend();
    }

    @Before
    public void start() {
        VpnTest.freshProcess();
    }

    @After
    public void end() throws Exception {
        // Runs after every test, including a failed one, to tear down what VpnTest set up for this
        // host.
        VpnTest.end(host);
    }

    @Test
    public void pickedNodeIsTheOneTheVpnConnectsTo() throws Exception {
        host = new AppHost();
        Shadowsocks home = VpnTest.startAsVip(host, tunnel);
        // VIP nodes from get_node_server in their groups; no down node
        home.findViewById(R.id.route_switch_layout).performClick();
        RouteSwitchActivity picker = host.await(RouteSwitchActivity.class, 2000);
        ExpandableListView list = picker.findViewById(R.id.route_switch_lv);
        // Polls up to 9000 ms for the list to become visible before its groups are counted.
        waitFor(host, 9000, () -> list.getVisibility() == View.VISIBLE);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
        for (String shown : new String[]{"会员线路", "备用线路", "VIP - Tokyo 1", "VIP - Singapore", "VIP - Los Angeles (spare)"}) {
            assertNotNull(shown, find(list, shown));
        }
        // The node under maintenance must not be listed at all.
        assertNull(find(list, "VIP - Tokyo 2 (maintenance)"));
        // the screen draws with its groups expanded (child dividers included)
        host.screenshot("RouteSwitchActivity");
        backTo(host, home);

        VpnTest.pickNode(host, home, "VIP - Singapore");
        assertEquals("Singapore", text(home, R.id.tv_route_server));
        // Count of connect requests before the tap, so index connects below is the first request
        // this connection makes; with 3 earlier requests it reads element 3.
        int connects = AppHost.backend().connects().size();
        home.findViewById(R.id.custom_float_button).performClick();
        grantVpnConsent(home);
        waitFor(host, 15000, () -> CONNECTED.equals(text(home, R.id.tv_connect_state)));
        // The picked node's server_id is what reaches the backend.
        assertEquals("202", AppHost.backend().connects().get(connects).get("server_id"));
        // The last tunnel entry names the picked node.
        assertEquals("2:VIP - Singapore", VpnTest.last(tunnel));
    }

    @Test
    public void nonVipSeesVipNodesWithoutTheFreeOneAndCannotPick() throws Exception {
        host = new AppHost();
        Shadowsocks home = VpnTest.startAs(host, tunnel, "friend@example.com", "friend1234");
        home.findViewById(R.id.route_switch_layout).performClick();
        RouteSwitchActivity picker = host.await(RouteSwitchActivity.class, 2000);
        ExpandableListView list = picker.findViewById(R.id.route_switch_lv);
        waitFor(host, 9000, () -> list.getVisibility() == View.VISIBLE);
        assertNull(find(list, "Free - Hong Kong"));
        View row = find(list, "VIP - Singapore");
        while (row.getParent() != list) row = (View) row.getParent();
        int position = list.getPositionForView(row);
        // Clicking with that row's position and id mirrors a user tap on it.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        host.run(300);
        // For a non-VIP user the tap keeps the picker open and shows the prompt dialog instead.
        assertFalse(picker.isFinishing());
        assertNotNull(VpnTest.shownDialog(R.id.prompt_content));
        assertEquals("选择线路为会员专享功能，升级会员即可自由切换线路",
                ((TextView) VpnTest.shownDialog(R.id.prompt_content).findViewById(R.id.prompt_content)).getText().toString());
    }

    @Test
    public void settingsAreSavedAppliedAndReadBackOnNextStart() throws Exception {
        install("org.example.chat", "Chat");
        install("org.example.browser", "Example Browser");
        // apps that share a label: 32 apps under three labels
        for (int i = 0; i < 32; i++) install(String.format("org.example.app%02d", i), "App " + i % 3);
        host = new AppHost();
        Shadowsocks home = VpnTest.startAsVip(host, tunnel);
        home.findViewById(R.id.custom_float_button).performClick();
        grantVpnConsent(home);
        waitFor(host, 15000, () -> CONNECTED.equals(text(home, R.id.tv_connect_state)));

        ProxySetActivity settings = openSettings(home);
        setChecked(settings, R.id.is_auto, true);
        setChecked(settings, R.id.intelligent_proxy, true);
        // Lets the two setting changes run for 2.5 s before the tunnel baseline below is taken.
        host.run(2500);
        // per-app proxy: the prompt, the installed apps, one chosen, reconnect on return
        int from = tunnel.size();
        // Receiver count before the chooser opens, compared again once it is closed.
        int receivers = packageReceivers();
        settings.findViewById(R.id.choose_app).performClick();
        // The tap shows this prompt before the app list screen appears.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertNotNull(find(prompt.getWindow().getDecorView(), "正在获取应用列表…"));
        AppManagerActivity apps = host.await(AppManagerActivity.class, 2000);
        RecyclerView list = apps.findViewById(R.id.app_list);
        waitFor(host, 5000, () -> list.getAdapter() != null);
        host.run(500);
        // All 34 installed apps are listed, and the app under test is not among them.
        assertEquals(34, list.getAdapter().getItemCount());
        assertNotNull(find(apps.getWindow().getDecorView(), "Example Browser"));
        assertNull("the app does not list itself", find(apps.getWindow().getDecorView(), apps.getString(R.string.app_name)));
        click(apps.getWindow().getDecorView(), "Chat");
        // Back on settings, the prompt must be gone and the summary must show the partial choice.
        backTo(host, settings);
        assertFalse(prompt.isShowing());
        assertEquals("部分应用", text(settings, R.id.choose_app_summary));
        assertReconnects(from);
        assertEquals("the closed chooser leaves no package receiver", receivers, packageReceivers());
        // a later return to the settings does not reconnect again
        from = tunnel.size();
        AccountTest.resume(host, settings);
        host.run(3000);
        // The message lists any new entries; equal sizes mean none were added.
        assertEquals(tunnel.subList(from, tunnel.size()).toString(), from, tunnel.size());
        // global routing: the chooser goes away and the tunnel reconnects
        from = tunnel.size();
        settings.findViewById(R.id.global_proxy).performClick();
        // Choosing global routing turns the intelligent switch off.
        assertFalse(checked(settings, R.id.intelligent_proxy));
        assertEquals(View.GONE, settings.findViewById(R.id.choose_app).getVisibility());
        assertReconnects(from);

        // next start: auto-connect connects without a tap, the settings read back
        backTo(host, home);
        home.findViewById(R.id.custom_float_button).performClick();
        // Stops the tunnel and waits for the stopped text, so the next start begins disconnected.
        waitFor(host, 9000, () -> STOPPED.equals(text(home, R.id.tv_connect_state)));
        VpnTest.close(host);
        // Relaunches through the host with no tap, so reaching the connected text within 30 s
        // proves auto-connect.
        host.launch();
        Shadowsocks again = host.await(Shadowsocks.class, 10000);
        waitFor(host, 30000, () -> CONNECTED.equals(text(again, R.id.tv_connect_state)));
        settings = openSettings(again);
        assertTrue(checked(settings, R.id.is_auto));
        assertTrue(checked(settings, R.id.global_proxy));
        assertFalse(checked(settings, R.id.intelligent_proxy));
        // Switching back to intelligent routing shows the saved per-app choice.
        settings.findViewById(R.id.intelligent_proxy).performClick();
        assertEquals("部分应用", text(settings, R.id.choose_app_summary));
        // Only the chat package is kept in the per-app proxy set.
        assertEquals(java.util.Collections.singleton("org.example.chat"), com.github.shadowsocks.utils.VpnPreference.INSTANCE.getAppProxySet());
        // leave auto-connect off for whatever starts next
        setChecked(settings, R.id.is_auto, false);
    }

    /** The tunnel goes down and comes up again (reconnect waits 2 s between the two). */
    private void assertReconnects(int from) throws Exception {
        // Waits up to 12000 ms for a new entry that starts with 2:, then requires a 4:null entry
        // among the new ones, so the tunnel must have gone down as well as up; entries before from
        // are ignored.
        waitFor(host, 12000, () -> tunnel.size() > from && VpnTest.last(tunnel).startsWith("2:"));
        assertTrue(tunnel.subList(from, tunnel.size()).toString(), tunnel.subList(from, tunnel.size()).contains("4:null"));
    }

    /**
     * Goes from home to the user center to the settings row by its label, waiting at each hop; the
     * center gets 300 ms before its row is clicked.
     */
    private ProxySetActivity openSettings(Shadowsocks home) throws Exception {
        home.findViewById(R.id.btn_user_center).performClick();
        Activity center = host.await(UserCenterActivity.class, 2000);
        host.run(300);
        click(center.getWindow().getDecorView(), "VPN设置");
        return host.await(ProxySetActivity.class, 2000);
    }

    private static boolean checked(Activity activity, int id) {
        // The cast throws ClassCastException if the id is not a compound button.
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static void setChecked(Activity activity, int id, boolean on) {
        // Clicks only when the state differs, so passing the current value changes nothing and
        // only asserts it.
        if (checked(activity, id) != on) activity.findViewById(id).performClick();
        assertEquals(on, checked(activity, id));
    }

    private int packageReceivers() {
        // Counts the receivers registered in the host app that match a PACKAGE_ADDED intent for
        // the chat package.
        return shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_PACKAGE_ADDED, android.net.Uri.parse("package:org.example.chat"))).size();
    }

    /** An app on the device that uses the network (the package manager is the host's part). */
    private static void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel is the exact text the chooser rows are searched by, such as Chat.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
