/*
 * Drives the coupon and order screens of a launched app as a user would, tapping views and
 * comparing what they show with the backend's own collections. Each test gets a new AppHost. After
 * each test, pay screens are torn down and the gift template is removed, so no polling or campaign
 * carries over. Static helpers walk the view tree and let the app run between checks. find locates
 * a visible TextView by text, texts gathers visible texts by id, and rowOf climbs to a list row.
 * awaitDialog and host.await poll until a dialog or activity shows.
 */
package com.ft.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.ft.login.activity.CashierPayActivity;
import com.ft.login.activity.CodeActivity;
import com.ft.login.activity.SetMealActivity;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.adapter.AllCouponTabAdapter;
import com.ft.login.activity.adapter.MyOrderTabAdapter;
import com.ft.login.activity.usercenter.MyCouponActivity;
import com.ft.login.activity.usercenter.MyOrderActivity;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.ft.login.bean.CouponListData;
import com.ft.login.dialog.coupon.AllCouponDialog;
import com.ft.login.dialog.coupon.CouponRecyclerView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;

/** My coupons (with the home screen's coupon pop-up) and my orders, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class CouponOrderTest {
    /**
     * Set once for the class; tests read and change its templates, users, coupons and orders
     * directly, under its lock where they modify it.
     */
    private static BackendServer backend;
    /**
     * Replaced before each test; its stack and activity list belong to that test alone.
     */
    private AppHost host;

    @BeforeClass
    public static void server() {
        backend = AppHost.backend();
    }

    /**
     * The constructor resets the app's static state only when Robolectric hands it a new
     * Application.
     */
    @Before
    public void host() {
        host = new AppHost();
    }

    /**
     * Runs after failed tests as well, so pay-screen polling and the gift template never reach the
     * next test.
     */
    @After
    public void closePayScreens() {
        destroyPayScreens(host);
        synchronized (backend) {
            // Removing an absent key does nothing, so this is harmless for tests that never added
            // the gift.
            backend.couponTemplates().remove(GIFT);
        }
    }

    /**
     * Template id for the gift campaign added in the first test and removed in closePayScreens.
     */
    private static final int GIFT = 901;

    @Test
    public void couponReceivedFromHomePopUpShowsUnderNotUsedTab() throws Exception {
        // A new gift campaign on the stand-in: whoever the app starts as has not received it yet.
        synchronized (backend) {
            // Amount 700 is expected on screen as "7", the same division by 100 used on the
            // backend coupons below.
            backend.couponTemplates().put(GIFT, JsonParser.parseString("{\"id\": " + GIFT + ", \"amount\": 700,"
                    + " \"floor_pay_amount\": 1000, \"valid_days\": 7, \"gift\": true, \"source\": 1,"
                    + " \"reduce_desc\": \"7 off orders of 10 or more\", \"rule\": \"Week gift.\", \"setmeal_ids\": []}").getAsJsonObject());
        }
        // Launches from the manifest's launcher and waits up to 15 s for the home screen.
        Shadowsocks home = startHome();
        // The pop-up is recognised by the text of its use-now button, waiting up to 5 s while the
        // app runs.
        Dialog popUp = awaitDialog(host, "立即使用", 5000);
        List<String> received = new ArrayList<>();
        // Collects the amount text of each coupon row the pop-up shows.
        ViewGroup shown = popUp.findViewById(R.id.layout_coupons);
        for (int i = 0; i < shown.getChildCount(); i++) {
            received.add(((TextView) shown.getChildAt(i).findViewById(R.id.tv_amount)).getText().toString());
        }
        assertTrue(received.toString(), received.contains("7"));
        // "Use now" takes the user to the plans.
        find(popUp.getWindow().getDecorView(), "立即使用").performClick();
        // Use now must open the plans screen; finishing it lets the run loop destroy it and resume
        // home.
        host.await(SetMealActivity.class, 2000).finish();
        // Leaving through use now also closes the pop-up.
        assertFalse(popUp.isShowing());

        home.findViewById(R.id.btn_user_center).performClick();
        UserCenterActivity center = host.await(UserCenterActivity.class, 3000);
        host.run(300);
        // Keeps only the digits of the shown account name; e.g. "ID: 12345" gives 12345.
        long digitalId = Long.parseLong(((TextView) center.findViewById(R.id.tv_account_name)).getText().toString().replaceAll("\\D", ""));
        BackendServer.User user = null;
        // Matches on digital id; user stays null if the shown id belongs to no backend user.
        for (BackendServer.User u : backend.users().values()) if (u.digitalId == digitalId) user = u;
        assertNotNull(user);
        // The coupons the pop-up showed are now the user's, usable, on the stand-in.
        List<String> usable = new ArrayList<>();
        int gifts = 0;
        // Counts this user's copies of the gift, and collects amounts of coupons with state 1
        // whose end time is still ahead.
        for (BackendServer.UserCoupon c : backend.coupons().values()) {
            if (c.userId != user.id) continue;
            if (c.templateId == GIFT) gifts++;
            if (c.state == 1 && c.endAt > System.currentTimeMillis()) usable.add(String.valueOf(c.amount / 100));
        }
        // Exactly one copy of the gift reached the user.
        assertEquals(1, gifts);
        assertTrue(usable + " should hold " + received, usable.containsAll(received));

        // tap climbs to the nearest ancestor with a click listener, since the label itself may not
        // hold one.
        tap(find(center.getWindow().getDecorView(), "我的优惠券"));
        MyCouponActivity coupons = host.await(MyCouponActivity.class, 3000);
        // Gives the list request time to come back before the tab title is read.
        host.run(1500);
        View tab = find(coupons.findViewById(R.id.tab_bar), "未使用");
        // The unused tab's title carries the usable count; e.g. two usable coupons give "未使用(2)".
        assertEquals("未使用(" + usable.size() + ")", ((TextView) tab).getText().toString());
        // Page 0 is the unused tab, read from the adapter rather than the pager's current child.
        View page = couponPage(coupons, 0);
        List<String> listed = texts(page, R.id.tv_amount);
        assertEquals(usable.size(), listed.size());
        assertTrue(listed.containsAll(received));
    }

    @Test
    public void tabsWithNothingShowTheEmptyState() throws Exception {
        startHome();
        // The test relies on this account having no used or expired coupons and no orders on the
        // backend.
        UserCenterActivity center = login(host, "friend@example.com", "friend1234");

        tap(find(center.getWindow().getDecorView(), "我的优惠券"));
        MyCouponActivity coupons = host.await(MyCouponActivity.class, 3000);
        host.run(1500);
        // Pages 1 and 2 are the used and expired tabs; each must hide its list and show the empty
        // text.
        for (int i = 1; i <= 2; i++) {
            selectTab(coupons, i == 1 ? "已使用" : "已过期");
            host.run(500);
            CouponRecyclerView page = couponPage(coupons, i);
            assertEquals(View.GONE, page.getRecyclerView().getVisibility());
            assertEquals("暂无优惠券", visibleText(page, R.id.tv_description));
        }
        // Finishing it lets the run loop return to the user center for the next tap.
        coupons.finish();

        tap(find(center.getWindow().getDecorView(), "我的订单"));
        MyOrderActivity orders = host.await(MyOrderActivity.class, 3000);
        host.run(1500);
        MyOrderTabAdapter adapter = (MyOrderTabAdapter) ((ViewPager) orders.findViewById(R.id.view_pager)).getAdapter();
        // All four order tabs are checked through the adapter, whether or not the pager showed
        // them.
        for (int i = 0; i < 4; i++) {
            assertEquals(View.GONE, adapter.getListView(i).getRecyclerView().getVisibility());
            assertEquals("暂无订单", visibleText(adapter.getListView(i), R.id.tv_description));
        }
    }

    @Test
    public void allCouponDialogReportsTheTappedCouponAndCountsItsList() throws Exception {
        // The dialog is built straight on the home activity, outside the app's own flow.
        AllCouponDialog dialog = new AllCouponDialog(startHome());
        List<CouponListData> tapped = new ArrayList<>();
        dialog.setListener((data, position, count) -> tapped.add(data));
        List<CouponListData> coupons = new ArrayList<>();
        // Amounts 500 and 7700; the row showing "77" can only be the second coupon, so the dialog
        // shows amounts divided by 100.
        for (String amount : new String[]{"500", "7700"}) {
            CouponListData c = new CouponListData();
            c.setAmount(amount);
            coupons.add(c);
        }
        dialog.setData(coupons);
        dialog.show();
        host.run(300);
        // Position 0 counts both coupons.
        assertEquals(Integer.valueOf(2), dialog.getAvailableCount(0));
        rowOf(dialog.getWindow().getDecorView(), "77").findViewById(R.id.bg_coupon).performClick();
        assertEquals(1, tapped.size());
        // Identity check: the listener gets the very object passed to setData.
        assertTrue(tapped.get(0) == coupons.get(1));
        dialog.dismiss();
    }

    @Test
    public void unpaidOrderOpensThePayFlowAndCanBeCancelled() throws Exception {
        startHome();
        UserCenterActivity center = login(host, "demo@example.com", "demo1234");
        // The backend's record of the demo user, used to pick out its orders.
        BackendServer.User demo = backend.userByEmail("demo@example.com");

        tap(find(center.getWindow().getDecorView(), "我的订单"));
        MyOrderActivity orders = host.await(MyOrderActivity.class, 3000);
        host.run(1500);
        ViewPager pager = orders.findViewById(R.id.view_pager);
        MyOrderTabAdapter adapter = (MyOrderTabAdapter) pager.getAdapter();
        // The unpaid tab is pager position 1, checked just below.
        selectTab(orders, "待支付");
        host.run(500);
        assertEquals(1, pager.getCurrentItem());
        // The unpaid tab lists the user's unpaid orders on the stand-in, newest first.
        BackendServer.Order first = null;
        int unpaid = 0;
        for (BackendServer.Order o : backend.orders().values()) {
            if (o.userId != demo.id || o.state != 2) continue;
            unpaid++;
            if (first == null || o.id > first.id) first = o;
        }
        View unpaidPage = adapter.getListView(1);
        List<String> times = texts(unpaidPage, R.id.tv_create_time);
        // The list may show fewer unpaid orders than the backend holds but never more, and its
        // first row must be the newest.
        assertTrue(times.size() > 0 && times.size() <= unpaid);
        assertEquals(fmt(first.createdAt), times.get(0));
        View row = rowOf(unpaidPage, times.get(0));

        // Pay: the pay screen or SDK of the order's own pay way takes over with this order.
        int started = host.activities.size();
        row.findViewById(R.id.btn_pay).performClick();
        host.run(1000);
        assertEquals(started + 1, host.activities.size());
        Activity pay = host.activities.get(started);
        // The new activity carries either the order's listid or its pay URL, depending on the
        // order's pay way.
        assertTrue(String.valueOf(pay), first.listid.equals(pay.getIntent().getStringExtra("listid"))
                || first.payUrl.equals(pay.getIntent().getStringExtra("pay_url")));
        pay.finish();
        // Back from the pay screen, the row's pay button is still enabled.
        assertTrue(row.findViewById(R.id.btn_pay).isEnabled());

        // Cancel: confirm in the app's dialog; the order moves tab on screen and on the stand-in.
        row.findViewById(R.id.btn_cancel).performClick();
        Dialog confirm = awaitDialog(host, "确定要取消该订单吗？", 1000);
        // button_2 is the dialog's confirm button here.
        confirm.findViewById(R.id.button_2).performClick();
        host.run(1000);
        assertEquals("订单已取消", ShadowToast.getTextOfLatestToast());
        // The backend's own order object is read: state 5 after the cancel.
        assertEquals(5, first.state);
        // The cancelled order's creation time has left the unpaid tab.
        assertFalse(texts(adapter.getListView(1), R.id.tv_create_time).contains(times.get(0)));
        selectTab(orders, "已取消");
        host.run(500);
        // The same creation time now shows on the cancelled tab, pager position 2.
        assertTrue(texts(adapter.getListView(2), R.id.tv_create_time).contains(times.get(0)));
    }

    // ---- host helpers: driving the screens as a user does ----

    private Shadowsocks startHome() throws Exception {
        host.launch();
        return host.await(Shadowsocks.class, 15000);
    }

    /** As the system would once they are finished: destroys the pay screens, which stops their order polling. */
    static void destroyPayScreens(AppHost host) {
        // Lifecycle calls go through Instrumentation, not the host's stack, so these activities
        // are destroyed at once.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity a : host.activities) {
            // Only pay screens not yet destroyed; finish first, so isFinishing is already true
            // during the lifecycle calls.
            if ((a instanceof CodeActivity || a instanceof CashierPayActivity) && !a.isDestroyed()) {
                a.finish();
                instrumentation.callActivityOnPause(a);
                instrumentation.callActivityOnStop(a);
                instrumentation.callActivityOnDestroy(a);
            }
        }
    }

    /** Logs in through home -> user center -> switch account; returns the user center. */
    static UserCenterActivity login(AppHost host, String email, String password) throws Exception {
        // Home must already be on top; it waits only 1 s.
        Shadowsocks home = host.await(Shadowsocks.class, 1000);
        home.findViewById(R.id.btn_user_center).performClick();
        UserCenterActivity center = host.await(UserCenterActivity.class, 3000);
        center.findViewById(R.id.btn_switch_account).performClick();
        Activity login = host.await(SwitchAccountActivity.class, 3000);
        ((TextView) login.findViewById(R.id.et_email)).setText(email);
        ((TextView) login.findViewById(R.id.enter_password)).setText(password);
        login.findViewById(R.id.btn_submit).performClick();
        // Login counts as done when the user center is on top again within 5 s.
        host.await(UserCenterActivity.class, 5000);
        host.run(300);
        // Returns the instance found before login, whose views the tests then search.
        return center;
    }

    /** The newest showing dialog whose window shows the text, waiting up to the given time. */
    static Dialog awaitDialog(AppHost host, String text, long millis) throws Exception {
        // Checks every 100 ms up to and including millis; shown dialogs are scanned newest first,
        // so a later dialog with the same text wins.
        for (long t = 0; t <= millis; t += 100) {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            for (int i = shown.size() - 1; i >= 0; i--) {
                Dialog d = shown.get(i);
                // isShowing skips dialogs that were shown and have since been dismissed.
                if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
            }
            host.run(100);
        }
        throw new AssertionError("no dialog showing " + text);
    }

    static void assertNoDialog(String text) {
        // Fails on any shown dialog whose window still displays the text.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("dialog showing " + text, d.isShowing() && find(d.getWindow().getDecorView(), text) != null);
        }
    }

    /**
     * Clicks the title's parent, the view of the tab item that is expected to hold the listener.
     */
    static void selectTab(Activity activity, String title) {
        ((View) find(activity.findViewById(R.id.tab_bar), title).getParent()).performClick();
    }

    static CouponRecyclerView couponPage(MyCouponActivity activity, int position) {
        AllCouponTabAdapter adapter = (AllCouponTabAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter();
        // The adapter is asked with a null position view and container, and must return the page
        // it keeps for that position.
        return (CouponRecyclerView) adapter.getView(null, null, position);
    }

    /** Clicks the view or its nearest ancestor that has a click listener. */
    static void tap(View v) {
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // If no ancestor has a listener, the climb passes the root and the cast to View fails.
        assertTrue(v.performClick());
    }

    /** The first visible TextView whose text contains the given text. */
    static View find(View v, String text) {
        // A view that is GONE or INVISIBLE is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // Depth-first, parent before children; contains, not equals, so searching "77" also
        // matches "770".
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Texts of the visible TextViews with the given id, in screen order. */
    static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        // A hidden view adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v.getId() == id && v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            // Children are visited in index order, so results follow layout order within each
            // parent.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
        }
        return out;
    }

    static String visibleText(View root, int id) {
        // Null when no visible view with that id has text.
        List<String> t = texts(root, id);
        return t.isEmpty() ? null : t.get(0);
    }

    /** The list row (a RecyclerView child) showing the given text. */
    static View rowOf(View root, String text) {
        // Climbs from the matched text to the view whose parent is the RecyclerView; the text must
        // lie inside a list row.
        View r = find(root, text);
        while (!(r.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) r = (View) r.getParent();
        return r;
    }

    static String fmt(long millis) {
        // Uses the default time zone and locale; it equals the screen's creation time only if the
        // app formats with this pattern.
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(millis));
    }
}
