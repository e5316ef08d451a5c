/*
 * Tests buying a plan. Each test starts logged in as the demo account on the plan screen, opened
 * from the user center, and ends by destroying any pay screens. Tests tap plans, coupons and pay
 * ways, then check the screen text against the orders and coupons the shared backend records, read
 * through its accessors and, once, by reflection on its plans field. Backend changes made here are
 * done under its monitor and undone in finally blocks. submit ties the screen's total to the
 * newest order, decodeQr reads the drawn QR code back with ZXing, and the last test uses a named
 * pipe to hold the code drawing mid-write.
 */
package com.ft.login;

import static com.ft.login.CouponOrderTest.assertNoDialog;
import static com.ft.login.CouponOrderTest.awaitDialog;
import static com.ft.login.CouponOrderTest.destroyPayScreens;
import static com.ft.login.CouponOrderTest.find;
import static com.ft.login.CouponOrderTest.login;
import static com.ft.login.CouponOrderTest.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.allpayx.sdk.AllPayActivity;
import com.ft.login.activity.CashierPayActivity;
import com.ft.login.activity.CodeActivity;
import com.ft.login.activity.H5PayActivity;
import com.ft.login.activity.SetMealActivity;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import backend.BackendServer;

/** Purchase from the plan screen: plan, coupon, order on the stand-in, and each pay way it offers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
@Config(qualifiers = "w360dp-h760dp")
public class PurchaseTest {
    /**
     * Shared by all tests in the class and set once in server.
     */
    private static BackendServer backend;
    private AppHost host;
    private SetMealActivity plans;
    private BackendServer.User demo;
    /**
     * VIP expiry taken before each test; the tests assert it is unchanged, since no purchase here
     * may extend VIP.
     */
    private long vipUntil;

    @BeforeClass
    public static void server() {
        backend = AppHost.backend();
    }

    /** From the start: log in as the demo account and open the plan screen from the user center. */
    @Before
    public void openPlans() throws Exception {
        host = new AppHost();
        host.launch();
        // Waits up to 15 s for home before logging in.
        host.await(Shadowsocks.class, 15000);
        UserCenterActivity center = login(host, "demo@example.com", "demo1234");
        demo = backend.userByEmail("demo@example.com");
        vipUntil = demo.vipExpiresAt;
        center.findViewById(R.id.btn_recharge).performClick();
        plans = host.await(SetMealActivity.class, 3000);
        // Gives the plan screen 1.5 s before any test touches it.
        host.run(1500);
    }

    @After
    public void closePayScreens() {
        destroyPayScreens(host);
    }

    @Test
    public void planWithCouponPlacesOrderPaidByQrCode() throws Exception {
        // The plan marked by the stand-in (promote_type 2) comes chosen; tap the 12 month plan.
        assertTrue(rowOf(plans.findViewById(R.id.recycler_view), "3 Months").isSelected());
        View row = rowOf(plans.findViewById(R.id.recycler_view), "12 Months");
        row.findViewById(R.id.btn_item).performClick();
        host.run(1000);
        assertTrue(rowOf(plans.findViewById(R.id.recycler_view), "12 Months").isSelected());
        // The stand-in picks the user's best usable coupon for it (20 off orders of 150 or more).
        BackendServer.UserCoupon coupon = null;
        for (BackendServer.UserCoupon c : backend.coupons().values()) {
            // Keeps the last of the demo user's coupons with template 3 in state 1, the one the
            // order must take.
            if (c.userId == demo.id && c.templateId == 3 && c.state == 1) coupon = c;
        }
        assertNotNull(coupon);
        assertEquals("- ¥ 20.00", text(plans, R.id.tv_coupon_state));
        // Without the coupon the total is 168 (see below); 168 is at least 150, so 20 comes off,
        // giving 148.
        assertEquals("148", text(plans, R.id.total_tv));

        // The pay coupon dialog lists it as usable and chosen; unchoosing and choosing it moves the total.
        plans.findViewById(R.id.btn_coupon).performClick();
        Dialog dialog = awaitDialog(host, "可用优惠券(", 1000);
        host.run(500);
        String rule = "20 off orders of 150 or more";
        assertTrue(rowOf(dialog.getWindow().getDecorView(), rule).findViewById(R.id.checkbox).isSelected());
        rowOf(dialog.getWindow().getDecorView(), rule).findViewById(R.id.bg_coupon).performClick();
        host.run(300);
        // Unchoosing the coupon puts the total back to the full 168.
        assertEquals("168", text(plans, R.id.total_tv));
        assertFalse(rowOf(dialog.getWindow().getDecorView(), rule).findViewById(R.id.checkbox).isSelected());
        rowOf(dialog.getWindow().getDecorView(), rule).findViewById(R.id.bg_coupon).performClick();
        host.run(300);
        assertEquals("148", text(plans, R.id.total_tv));
        dialog.findViewById(R.id.btn_close).performClick();

        // Pay by WeChat QR code: an unpaid order for the plan, less the coupon, which it now holds.
        BackendServer.Order order = submit("微信支付");
        assertEquals(3, order.setmealId);
        // payAmt is in fen: 14800 is 148.00, the total shown.
        assertEquals(14800, order.payAmt);
        assertEquals(Integer.valueOf(coupon.id), order.couponId);
        // The coupon moves from state 1 to 2 once the order takes it.
        assertEquals(2, coupon.state);
        CodeActivity code = (CodeActivity) host.top();
        assertNoDialog("支付成功");
        assertNoDialog("支付失败");
        assertEquals(order.listid, code.getIntent().getStringExtra("listid"));
        assertEquals("148", text(code, R.id.tv_money));
        // The drawn code must decode to the order's pay URL.
        assertEquals(order.payUrl, decodeQr((ImageView) code.findViewById(R.id.twoDimenCode)));

        // "I have paid": the stand-in says not yet, and the page says so.
        code.findViewById(R.id.button_zf).performClick();
        Dialog notPaid = awaitDialog(host, "订单尚未支付完成", 2000);
        notPaid.findViewById(R.id.button_1).performClick();
        // Saving the QR code writes a picture to the (mounted) external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Directory listing before the save, diffed afterwards to find the single new file.
        Set<String> before = listing(Environment.getExternalStorageDirectory());
        code.findViewById(R.id.button_save).performClick();
        host.run(500);
        assertEquals("二维码已保存到相册", ShadowToast.getTextOfLatestToast());
        Set<String> after = listing(Environment.getExternalStorageDirectory());
        after.removeAll(before);
        assertEquals(1, after.size());
        assertTrue(after.iterator().next().startsWith("weixin"));
        // After both the check and the save, the order is still in state 2 and VIP expiry is
        // unchanged.
        assertEquals(2, order.state);
        assertEquals(vipUntil, demo.vipExpiresAt);
    }

    @Test
    public void couponAnswerForAnEarlierPlanLeavesTheNextPlanAtFullPrice() throws Exception {
        // A 20 off coupon the stand-in picks for the 12 month plan; the user has none for 1 Month.
        BackendServer.UserCoupon own = new BackendServer.UserCoupon();
        own.id = 7001;
        own.userId = demo.id;
        own.templateId = 3;
        own.amount = 2000;
        own.floorPayAmount = 15000;
        own.state = 1;
        own.endAt = System.currentTimeMillis() + 86400000L;
        // Written under the backend's monitor, as every backend write in this file is.
        synchronized (backend) {
            backend.coupons().put(own.id, own);
        }
        try {
            // 12 Months, then 1 Month before the coupon answer for 12 Months has come.
            rowOf(plans.findViewById(R.id.recycler_view), "12 Months").findViewById(R.id.btn_item).performClick();
            // Both taps come before the looper runs, so the 12-month coupon answer arrives after 1
            // Month is already chosen.
            rowOf(plans.findViewById(R.id.recycler_view), "1 Month").findViewById(R.id.btn_item).performClick();
            host.run(1000);
            // The full 1 Month price, 1990 fen as formatted by fenToYuan: the late answer must not
            // discount it.
            assertEquals(com.github.shadowsocks.utils.StringUtils.fenToYuan("1990"), text(plans, R.id.total_tv));
        } finally {
            synchronized (backend) {
                // Removing the coupon in finally keeps it from the other tests.
                backend.coupons().remove(own.id);
            }
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void submitWithNoPlanChosenLeavesSubmitUsable() throws Exception {
        // The stand-in's plans with none marked as the default: the screen opens with none chosen.
        Field field = BackendServer.class.getDeclaredField("plans");
        field.setAccessible(true);
        JsonObject popular = ((List<JsonObject>) field.get(backend)).get(1);
        synchronized (backend) {
            popular.addProperty("promote_type", 1);
        }
        try {
            // The change only shows on a newly opened plan screen, so this one is closed and
            // reopened from the screen below it.
            plans.finish();
            host.run(300);
            host.top().findViewById(R.id.btn_recharge).performClick();
            plans = host.await(SetMealActivity.class, 3000);
            host.run(1500);
        } finally {
            synchronized (backend) {
                popular.addProperty("promote_type", 2);
            }
        }
        assertFalse(rowOf(plans.findViewById(R.id.recycler_view), "3 Months").isSelected());
        plans.findViewById(R.id.paySubmit).performClick();
        host.run(300);
        // Submitting with nothing chosen must leave the button enabled for a later try.
        assertTrue(plans.findViewById(R.id.paySubmit).isEnabled());
    }

    @Test
    public void eachPayWayOpensItsScreenOrSdkAndLeavesTheOrderUnpaid() throws Exception {
        // Alipay: the H5 pay page loads the order's pay URL.
        BackendServer.Order alipay = submit("支付宝支付");
        // Each pay way records its own payType code on the order.
        assertEquals("800209", alipay.payType);
        H5PayActivity h5 = (H5PayActivity) host.top();
        assertEquals(alipay.payUrl, shadowOf((WebView) h5.findViewById(R.id.webView)).getLastLoadedUrl());
        // Closing the pay page returns to the plan screen for the next submit.
        h5.finish();

        // UnionPay: the cashier page loads the order's pay URL and polls the order.
        BackendServer.Order ylpay = submit("银联支付");
        assertEquals("800220", ylpay.payType);
        CashierPayActivity cashier = (CashierPayActivity) host.top();
        assertEquals(ylpay.payUrl, shadowOf((WebView) cashier.findViewById(R.id.webView)).getLastLoadedUrl());
        assertNoDialog("支付成功");
        cashier.finish();

        // Google Play: with no Play Store on this host the app shows its failure prompt; no order.
        int ordersBefore = backend.orders().size();
        select("Google Play 支付");
        plans.findViewById(R.id.paySubmit).performClick();
        Dialog noPlay = awaitDialog(host, "请先安装 Google Play 商店", 2000);
        assertEquals(ordersBefore, backend.orders().size());
        noPlay.findViewById(R.id.button_2).performClick();
        assertTrue(plans.findViewById(R.id.paySubmit).isEnabled());

        // JD Pay goes through the payment SDK, which answers cancelled; its result comes back here.
        BackendServer.Order jdpay = submit("京东支付");
        assertEquals("800205", jdpay.payType);
        // The SDK screen is the newest activity the host tracks, already finishing with its result
        // set.
        AllPayActivity sdk = (AllPayActivity) host.activities.get(host.activities.size() - 1);
        assertEquals(jdpay.payUrl, sdk.getIntent().getStringExtra("pay_url"));
        assertTrue(sdk.isFinishing());
        // Passes the SDK's result code and intent back to the plan screen as its activity result.
        shadowOf(plans).receiveResult(sdk.getIntent(), shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
        Dialog cancelled = awaitDialog(host, "您已取消支付", 1000);
        cancelled.findViewById(R.id.button_2).performClick();
        host.run(500);
        // Dismissing the cancelled prompt closes the plan screen and leaves home on top.
        assertTrue(plans.isFinishing());
        assertTrue(host.top() instanceof Shadowsocks);

        // Every order made here stays in state 2 and VIP expiry is unchanged.
        for (BackendServer.Order o : new BackendServer.Order[]{alipay, ylpay, jdpay}) assertEquals(2, o.state);
        assertEquals(vipUntil, demo.vipExpiresAt);
    }

    /** The QR code page left while its code is still being drawn: the drawing ends without a crash. */
    @Test
    public void qrPageLeftWhileItsCodeIsDrawnDoesNotCrash() throws Exception {
        // The code file is a pipe, so the drawing waits at it until the test reads it.
        File code = new File(host.app.getFilesDir(), "code.jpg");
        Path pipe = new File(host.app.getFilesDir(), "code.pipe").toPath();
        // mkfifo must exist on the machine running the test and exit with 0.
        assertEquals(0, new ProcessBuilder("mkfifo", code.getPath()).start().waitFor());
        // code.pipe is a hard link to the same fifo, giving the test its own path to read from.
        Files.createLink(pipe, code.toPath());
        submit("微信支付");
        Thread drawing = null;
        // Polls up to 100 times 50 ms, about 5 s, for a thread whose stack is in
        // ZGenerateTwoDimenCode and FileOutputStream.open, that is, waiting at the pipe.
        for (int i = 0; i < 100 && drawing == null; i++) {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String stack = Arrays.toString(t.getStackTrace());
                if (stack.contains("ZGenerateTwoDimenCode") && stack.contains("FileOutputStream.open")) drawing = t;
            }
            Thread.sleep(50);
        }
        assertNotNull("the code is being drawn", drawing);
        CodeActivity page = (CodeActivity) host.top();
        // Leaves the page while the drawing thread is still blocked, then checks it is destroyed.
        page.finish();
        host.run(300);
        assertTrue(page.isDestroyed());
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Collects uncaught exceptions from any thread while the blocked drawing is let go.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try (InputStream in = Files.newInputStream(pipe)) {
            while (in.read() != -1) ;
            drawing.join(5000);
        } finally {
            // Restores the earlier handler even if reading fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // Comparing with an empty list puts any crashes in the failure message.
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertFalse(drawing.isAlive());
    }

    /** Chooses the pay way, submits, and returns the order the stand-in made for it. */
    private BackendServer.Order submit(String payWay) throws Exception {
        select(payWay);
        // Order count and shown total are read before the tap, to be matched against the new
        // order.
        int before = backend.orders().size();
        String total = text(plans, R.id.total_tv);
        plans.findViewById(R.id.paySubmit).performClick();
        host.run(1500);
        assertEquals(before + 1, backend.orders().size());
        BackendServer.Order order = null;
        // Takes the last value in the map's iteration order as the new order.
        for (BackendServer.Order o : backend.orders().values()) order = o;
        assertEquals(demo.id, order.userId);
        assertEquals(2, order.state);
        // payAmt is in fen, so 14800 formats to 148, which must equal the total the screen showed.
        assertEquals(total, com.github.shadowsocks.utils.StringUtils.fenToYuan(String.valueOf(order.payAmt)));
        return order;
    }

    private void select(String payWay) throws Exception {
        // Finds the pay way by its label inside the radio group and gives it 200 ms to apply.
        find(plans.findViewById(R.id.radio_group), payWay).performClick();
        host.run(200);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Set<String> listing(File dir) {
        String[] names = dir.list();
        // File.list returns null when the directory is missing or cannot be read; that counts as
        // empty.
        return names == null ? new HashSet<>() : new HashSet<>(java.util.Arrays.asList(names));
    }

    private static String decodeQr(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // One int per pixel, row by row with a stride of the width; a 300 by 300 bitmap would need
        // 90000 entries.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // decode throws if no QR code is found, which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }
}
