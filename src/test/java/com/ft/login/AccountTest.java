/*
 * Robolectric tests that drive the app's account screens through real views: each test launches
 * the app through AppHost, taps and types into activities, advances app time until the screens
 * react, and then checks both the screens and the users the backend stores. One backend serves the
 * whole class while each test gets a fresh AppHost, so tests make e-mails unique and retire the
 * device's guest account to avoid seeing each other's data. The helpers at the end wrap tapping,
 * typing, waiting with a time limit, toasts, bringing activities back to the front, and finding
 * rows in the screens' RecyclerViews.
 */
package com.ft.login;

import static com.ft.login.AppHost.freshProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.ft.login.activity.SetMealActivity;
import com.ft.login.activity.Shadowsocks;
import com.ft.login.activity.usercenter.AboutActivity;
import com.ft.login.activity.usercenter.BindEmailActivity;
import com.ft.login.activity.usercenter.BindInviteCodeActivity;
import com.ft.login.activity.usercenter.ForgetPasswordActivity;
import com.ft.login.activity.usercenter.LoginDeviceActivity;
import com.ft.login.activity.usercenter.ResetPasswordActivity;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.ft.login.api.ApiProxy;
import com.ft.login.bean.Account;
import com.ft.login.dialog.AddTimeDialog;
import com.ft.login.dialog.BindInviteCodeDialog;
import com.ft.login.utils.DateUtil;
import com.ft.login.utils.UdidHelper;
import com.github.shadowsocks.database.DatabaseManager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Account jobs, each from the app's start against the backend stand-in: login and switch account,
 * forgot and reset password, bind e-mail and invite code, user center with About and login
 * devices, daily sign.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Fetched once for the class; tests change its users and sign records, so checks compare
     * against counts taken in the same test.
     */
    private static BackendServer backend;
    /**
     * Replaced by start() for each test and by restart() when a test simulates a new process.
     */
    private AppHost host;

    @BeforeClass
    public static void server() {
        backend = AppHost.backend();
    }

    /** Each test starts as a new process (AppHost resets the app's static state). */
    @Before
    public void start() {
        host = new AppHost();
    }

    /** Job 6: log in from the user center's switch-account button; the account stays saved. */
    @Test
    public void switchAccountShowsAndKeepsTheNewAccount() throws Exception {
        UserCenterActivity center = open(host, home(host).findViewById(R.id.btn_user_center), UserCenterActivity.class);
        // Before switching, the device's current account has no e-mail, so the header shows the
        // bind prompt.
        assertEquals(s(R.string.bind_email_tip), text(header(host, center), R.id.tv_email));

        SwitchAccountActivity login = open(host, header(host, center).findViewById(R.id.btn_switch_account), SwitchAccountActivity.class);
        assertEquals(s(R.string.switch_account), text(login.getWindow().getDecorView(), R.id.title_text));
        View submit = login.findViewById(R.id.btn_submit);
        type(login, R.id.et_email, "friend@example");
        type(login, R.id.enter_password, "friend1234");
        assertFalse("a bad e-mail keeps login off", submit.isEnabled());
        type(login, R.id.et_email, "friend@example.com");
        type(login, R.id.enter_password, "wrong1234");
        // The backend rejects the password: the screen stays open and submit is enabled again so
        // the user can retry.
        tapForToast(host, submit, "Incorrect account or password");
        assertFalse(login.isFinishing());
        assertTrue(submit.isEnabled());
        type(login, R.id.enter_password, "friend1234");
        tap(submit);
        until(host, "logged in", login::isFinishing);
        // A successful login records this device's udid on the account in the backend.
        assertTrue(backend.userByEmail("friend@example.com").devices.containsKey(UdidHelper.INSTANCE.getUdid()));

        // The user center refreshes its header only when it comes back to the front, which resume
        // simulates.
        resume(host, center);
        assertEquals(s(R.string.account_number_title) + "60010002", text(header(host, center), R.id.tv_account_name));
        assertEquals(s(R.string.bind_email_title) + "friend@example.com", text(header(host, center), R.id.tv_email));

        // A new process must still show the switched account, so the login has to be saved and not
        // only kept in memory.
        restart();
        center = open(host, home(host).findViewById(R.id.btn_user_center), UserCenterActivity.class);
        assertEquals(s(R.string.bind_email_title) + "friend@example.com", text(header(host, center), R.id.tv_email));
    }

    /**
     * Job 6: the account an older version kept in the account table is restored at start; its
     * token has gone stale, so the app asks for a login, and the home then loads that account.
     */
    @Test
    public void loginAskedForAtStartLoadsTheAccountOnHome() throws Exception {
        // Seeded before restart() so the freshly created Application reads this account from the
        // table at start.
        Account old = new Account();
        old.setUser_id("friend@example.com");
        old.setAccess_token("stale-token");
        DatabaseManager.INSTANCE.getAccountManager().createAccount(old);
        restart();
        host.launch();
        SwitchAccountActivity login = host.await(SwitchAccountActivity.class, 10000);
        // The home is the activity started just before the login screen, second to last in the
        // host's list.
        Shadowsocks home = (Shadowsocks) host.activities.get(host.activities.size() - 2);
        assertEquals(s(R.string.login), text(login.getWindow().getDecorView(), R.id.title_text));
        assertEquals("friend@example.com", ((EditText) login.findViewById(R.id.et_email)).getText().toString());
        // The back button is hidden, so this login cannot be dismissed without logging in.
        assertEquals(View.GONE, login.findViewById(R.id.title_back).getVisibility());
        type(login, R.id.enter_password, "friend1234");
        tap(login.findViewById(R.id.btn_submit));
        until(host, "logged in", login::isFinishing);
        // The home gets the login's result as a caller of startActivityForResult would, then comes
        // to the front and loads the account.
        returnTo(host, home, login);
        // friend's trial is over and it never was VIP: the home asks to recharge
        until(host, "home shows the account", () -> home.findViewById(R.id.recharge_tip_layout).getVisibility() == View.VISIBLE);
        assertEquals(s(R.string.please_recharge), text(home.getWindow().getDecorView(), R.id.tv_recharge_tip));
        UserCenterActivity center = open(host, home.findViewById(R.id.btn_user_center), UserCenterActivity.class);
        assertEquals(s(R.string.account_number_title) + "60010002", text(header(host, center), R.id.tv_account_name));
    }

    /** Job 8: bind an e-mail with a password, then an invite code, from the user center. */
    @Test
    public void bindEmailAndInviteCodeFromUserCenter() throws Exception {
        // Must run before home() so the app's start logs in a guest without an e-mail, even if an
        // earlier test bound one to this device's guest.
        retireDeviceGuest();
        UserCenterActivity center = open(host, home(host).findViewById(R.id.btn_user_center), UserCenterActivity.class);
        BindEmailActivity bind = open(host, header(host, center).findViewById(R.id.btn_bind_email), BindEmailActivity.class);
        // The password fields are shown because the current guest has no password yet.
        assertEquals(View.VISIBLE, bind.findViewById(R.id.layout_password).getVisibility());
        View submit = bind.findViewById(R.id.btn_submit);
        type(bind, R.id.et_email, "bind.c@example");
        assertFalse("a bad e-mail keeps submit off", submit.isEnabled());
        // nanoTime keeps the address unique among tests sharing one backend.
        String email = "bind.c" + System.nanoTime() + "@example.com";
        type(bind, R.id.et_email, email);
        type(bind, R.id.new_password, "abc123");
        type(bind, R.id.confirm_new_password, "abc124");
        // The mismatch is caught in the app: assertNull shows nothing was bound in the backend.
        tapForToast(host, submit, s(R.string.password_error));
        assertNull(backend.userByEmail(email));
        type(bind, R.id.confirm_new_password, "abc123");
        tap(submit);
        until(host, "e-mail bound", bind::isFinishing);
        BackendServer.User user = backend.userByEmail(email);
        // The backend keeps the lowercase hex MD5 of the password, which md5() reproduces.
        assertEquals(md5("abc123"), user.passwordMd5);
        resume(host, center);
        assertEquals(s(R.string.bind_email_title) + email, text(header(host, center), R.id.tv_email));
        assertEquals(View.GONE, header(host, center).findViewById(R.id.btn_bind_email).getVisibility());

        BindInviteCodeActivity invite = open(host, row(host, center, s(R.string.bind_invite_code)), BindInviteCodeActivity.class);
        assertEquals("Enter a friend's invite code to link your accounts.", text(invite.getWindow().getDecorView(), R.id.tv_invite_tip));
        submit = invite.findViewById(R.id.btn_submit);
        // Too short, so submit stays disabled.
        type(invite, R.id.et_invite_code, "FRND6");
        assertFalse("a short code keeps submit off", submit.isEnabled());
        type(invite, R.id.et_invite_code, user.inviteCode);
        // The backend refuses the account's own invite code and the screen lets the user try
        // again.
        tapForToast(host, submit, "You cannot bind your own invite code");
        assertTrue(submit.isEnabled());
        type(invite, R.id.et_invite_code, "FRND6666");
        tap(submit);
        until(host, "invite code bound", invite::isFinishing);
        assertEquals("FRND6666", user.inviter);
        resume(host, center);
        // Reopening after binding shows the bound code as text and hides the input.
        invite = open(host, row(host, center, s(R.string.bind_invite_code)), BindInviteCodeActivity.class);
        assertEquals(View.GONE, invite.findViewById(R.id.et_invite_code).getVisibility());
        assertEquals("FRND6666", text(invite.getWindow().getDecorView(), R.id.tv_invite_code));
    }

    /**
     * Job 8 and 7: the plan screen's dialog binds an e-mail and an invite code to an account
     * without them; that account then sets its first password in the user center.
     */
    @Test
    public void planScreenDialogBindsEmailAndInviteCodeThenAPasswordIsSet() throws Exception {
        retireDeviceGuest();
        Shadowsocks home = home(host);
        SetMealActivity plans = open(host, home.findViewById(R.id.btn_setmeal), SetMealActivity.class);
        // Opening the plans screen with an account lacking an e-mail and invite code shows this
        // dialog at once.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof BindInviteCodeDialog);
        assertTrue(dialog.isShowing());
        String email = "dialog.c" + System.nanoTime() + "@example.com";
        ((EditText) dialog.findViewById(R.id.et_email)).setText(email);
        ((EditText) dialog.findViewById(R.id.et_invite_code)).setText("FRND6666");
        tap(dialog.findViewById(R.id.btn_submit));
        until(host, "dialog closed", () -> !dialog.isShowing());
        BackendServer.User user = backend.userByEmail(email);
        assertEquals("FRND6666", user.inviter);
        // An empty hash means the account still has no password: the dialog binds the e-mail only.
        assertEquals("", user.passwordMd5);
        plans.onBackPressed();
        resume(host, home);
        open(host, home.findViewById(R.id.btn_setmeal), SetMealActivity.class);
        // getShownDialogs keeps every dialog shown in this test, so a count of one proves the
        // second visit did not offer it again.
        host.run(1000);
        long offered = ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof BindInviteCodeDialog).count();
        assertEquals("the dialog is offered once", 1, offered);

        UserCenterActivity center = open(host, home.findViewById(R.id.btn_user_center), UserCenterActivity.class);
        assertEquals(s(R.string.bind_email_title) + email, text(header(host, center), R.id.tv_email));
        ResetPasswordActivity reset = open(host, row(host, center, s(R.string.password_setting)), ResetPasswordActivity.class);
        // No old-password field, because the account has no password to confirm.
        assertEquals(View.GONE, reset.findViewById(R.id.layout_old_password).getVisibility());
        type(reset, R.id.new_password, "set1234");
        type(reset, R.id.confirm_new_password, "set1234");
        tapForToast(host, reset.findViewById(R.id.btn_submit), s(R.string.password_change_successfully));
        // The screen finishes as soon as the change succeeds.
        assertTrue(reset.isFinishing());
        assertEquals(md5("set1234"), user.passwordMd5);
    }

    /**
     * Job 7: an account with an e-mail and no password retrieves one with the mailed verify code,
     * logs in with it, changes it in the user center and logs in with the new one.
     */
    @Test
    public void forgotPasswordThenResetPassword() throws Exception {
        retireDeviceGuest();
        UserCenterActivity center = open(host, home(host).findViewById(R.id.btn_user_center), UserCenterActivity.class);
        BindEmailActivity bind = open(host, header(host, center).findViewById(R.id.btn_bind_email), BindEmailActivity.class);
        String email = "forgot.c" + System.nanoTime() + "@example.com";
        type(bind, R.id.et_email, email);
        // Submitted with no password typed, which leaves the account password-less.
        tap(bind.findViewById(R.id.btn_submit));
        until(host, "e-mail bound", bind::isFinishing);
        BackendServer.User user = backend.userByEmail(email);
        assertEquals("no password was sent", "", user.passwordMd5);
        resume(host, center);

        SwitchAccountActivity login = open(host, header(host, center).findViewById(R.id.btn_switch_account), SwitchAccountActivity.class);
        ForgetPasswordActivity forget = open(host, login.findViewById(R.id.btn_forget), ForgetPasswordActivity.class);
        TextView getCode = forget.findViewById(R.id.btn_get_verify_code);
        View submit = forget.findViewById(R.id.btn_submit);
        // Getting a code stays disabled until an account is typed.
        assertFalse(getCode.isEnabled());
        type(forget, R.id.et_account, email);
        tap(getCode);
        // While counting down, the label ends with the resend text and the button stays disabled.
        until(host, "counting down to a resend", () -> getCode.getText().toString().endsWith(s(R.string.resend_code)));
        assertFalse(getCode.isEnabled());
        // The backend records the code it mailed to this address.
        String code = backend.verifyCode(email);
        assertNotNull("the stand-in mailed a code", code);
        // Picks a code sure to differ from the real one: 111111 if the real code is 000000,
        // otherwise 000000.
        type(forget, R.id.et_verify_code, code.equals("000000") ? "111111" : "000000");
        type(forget, R.id.et_password, "first123");
        type(forget, R.id.confirm_password, "first124");
        // The password mismatch is reported before the code is checked, even though the code is
        // wrong too.
        tapForToast(host, submit, s(R.string.password_error));
        type(forget, R.id.confirm_password, "first123");
        tapForToast(host, submit, "The verification code is incorrect or has expired");
        // Neither failed attempt changed the stored password.
        assertEquals("", user.passwordMd5);
        type(forget, R.id.et_verify_code, code);
        tap(submit);
        until(host, "password retrieved", forget::isFinishing);
        assertEquals(md5("first123"), user.passwordMd5);

        resume(host, login);
        type(login, R.id.et_email, email);
        type(login, R.id.enter_password, "first123");
        tap(login.findViewById(R.id.btn_submit));
        until(host, "logged in", login::isFinishing);
        // The login was opened from the user center, so its result goes back there.
        returnTo(host, center, login);

        ResetPasswordActivity reset = open(host, row(host, center, s(R.string.password_setting)), ResetPasswordActivity.class);
        // The old-password field now appears because the account has a password.
        assertEquals(View.VISIBLE, reset.findViewById(R.id.layout_old_password).getVisibility());
        submit = reset.findViewById(R.id.btn_submit);
        type(reset, R.id.old_password, "wrong123");
        type(reset, R.id.new_password, "second12");
        type(reset, R.id.confirm_new_password, "second12");
        // The backend refuses the change when the current password is wrong; the stored hash stays
        // the same.
        tapForToast(host, submit, "The current password is incorrect");
        type(reset, R.id.old_password, "first123");
        tapForToast(host, submit, s(R.string.password_change_successfully));
        assertTrue(reset.isFinishing());
        assertEquals(md5("second12"), user.passwordMd5);

        // A final login proves the backend accepts the new password.
        resume(host, center);
        login = open(host, header(host, center).findViewById(R.id.btn_switch_account), SwitchAccountActivity.class);
        type(login, R.id.et_email, email);
        type(login, R.id.enter_password, "second12");
        tap(login.findViewById(R.id.btn_submit));
        until(host, "logged in with the new password", login::isFinishing);
    }

    /** Job 9: the user center shows the account; About lists the login devices, this one marked. */
    @Test
    public void userCenterAboutAndLoginDevices() throws Exception {
        retireDeviceGuest();
        UserCenterActivity center = open(host, home(host).findViewById(R.id.btn_user_center), UserCenterActivity.class);
        // Looked up after home() so the guest the app created at start exists.
        BackendServer.User guest = deviceGuest();
        View header = header(host, center);
        assertEquals(s(R.string.account_number_title) + guest.digitalId, text(header, R.id.tv_account_name));
        assertEquals(s(R.string.bind_email_tip), text(header, R.id.tv_email));
        // A guest with no VIP gets the upgrade prompt and no VIP badge.
        assertEquals(s(R.string.to_be_vip), text(header, R.id.tv_state_expired));
        assertEquals(View.GONE, header.findViewById(R.id.is_vip_logo).getVisibility());

        tap(row(host, center, "Enjoying Blue Rabbit? Rate us!"));
        // getNextStartedActivity takes the intent of the last tap, so each check reads the link
        // that row opened.
        assertEquals(backend.url() + "/pages/rate", shadowOf(host.app).getNextStartedActivity().getDataString());
        tap(row(host, center, s(R.string.join_group)));
        assertEquals(backend.url() + "/pages/telegram", shadowOf(host.app).getNextStartedActivity().getDataString());
        tap(row(host, center, s(R.string.official_site)));
        assertEquals(backend.url() + "/pages/download", shadowOf(host.app).getNextStartedActivity().getDataString());

        AboutActivity about = open(host, row(host, center, s(R.string.about)), AboutActivity.class);
        assertEquals("V4.2.2", text(row(host, about, s(R.string.check_version)), R.id.tv_subtitle));
        LoginDeviceActivity devices = open(host, row(host, about, s(R.string.login_device)), LoginDeviceActivity.class);
        RecyclerView deviceList = devices.findViewById(R.id.recycler_view);
        // Waits until the list holds more than the header row, which appears before the devices
        // load.
        until(host, "devices listed", () -> deviceList.getAdapter().getItemCount() > 1);
        // Row 0 is the header showing the device allowance of an account without VIP.
        assertEquals(s(R.string.user_devices_not_vip), text(row(host, devices, 0), R.id.tv_allow_num));
        BackendServer.Device device = guest.devices.get(UdidHelper.INSTANCE.getUdid());
        // Row 1 is this device, its name followed by the current-device marker.
        assertEquals(device.deviceName + s(R.string.current_device), text(row(host, devices, 1), R.id.tv_title));
        // The header plus one device: the fresh guest has logged in on this device only.
        assertEquals(2, deviceList.getAdapter().getItemCount());
    }

    /**
     * Job 15: daily sign from the home's sign tag. Without VIP the app refuses it; a VIP account
     * signs, the stand-in adds the sign time and the user center counts it up in AddTimeDialog.
     */
    @Test
    public void dailySignAddsTimeShownInAddTimeDialog() throws Exception {
        Shadowsocks home = home(host);
        View tag = home.findViewById(R.id.tag_sign);
        assertEquals(View.VISIBLE, tag.getVisibility());
        // Counted first because the backend's sign list also holds signs from other tests.
        int signs = backend.signs().size();
        // Without VIP the sign is refused with a toast and the tag is hidden.
        tapForToast(host, tag, s(R.string.vip_expired));
        assertEquals(View.GONE, tag.getVisibility());

        UserCenterActivity center = open(host, home.findViewById(R.id.btn_user_center), UserCenterActivity.class);
        SwitchAccountActivity login = open(host, header(host, center).findViewById(R.id.btn_switch_account), SwitchAccountActivity.class);
        // This account has VIP, so after logging in the home offers the sign again.
        type(login, R.id.et_email, "demo@example.com");
        type(login, R.id.enter_password, "demo1234");
        tap(login.findViewById(R.id.btn_submit));
        until(host, "logged in", login::isFinishing);
        returnTo(host, center, login);
        center.onBackPressed();
        resume(host, home);
        // The tag returns only after the home comes back to the front and reloads the account.
        until(host, "the sign tag is back", () -> tag.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, home.findViewById(R.id.iv_sign).getVisibility());

        BackendServer.User demo = backend.userByEmail("demo@example.com");
        // Expiry before signing, to compare against once the hour is added.
        long before = demo.vipExpiresAt;
        tap(tag);
        // Signing opens a new user center, not the earlier instance.
        UserCenterActivity signed = host.await(UserCenterActivity.class, 10000);
        assertTrue(signed != center);
        assertEquals(signs + 1, backend.signs().size());
        // One hour in milliseconds: 3600 * 1000 = 3600000.
        assertEquals(before + 3600_000L, demo.vipExpiresAt);
        // The sign marker is hidden once today's sign is done.
        assertEquals(View.GONE, home.findViewById(R.id.iv_sign).getVisibility());
        // DateUtil takes seconds, hence the division of the backend's milliseconds by 1000.
        String oldEnd = DateUtil.getDate(before / 1000), newEnd = DateUtil.getDate(demo.vipExpiresAt / 1000);
        assertEquals("before the count the header shows the time without the sign", oldEnd, text(header(host, signed), R.id.tv_expired_time));
        assertEquals(View.VISIBLE, header(host, signed).findViewById(R.id.is_vip_logo).getVisibility());

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AddTimeDialog);
        assertTrue(dialog.isShowing());
        assertEquals("Sign in every day to get 1 extra hour of VIP.", text(dialog.findViewById(R.id.float_view), R.id.tv_description));
        String counted = null;
        // Samples the dialog's clock every 200 ms for at most 100 rounds (20 s of app time) and
        // keeps the last value shown before the dialog closes itself.
        for (int i = 0; i < 100 && dialog.isShowing(); i++) {
            counted = text(dialog.getWindow().getDecorView(), R.id.tv_hour) + ":" + text(dialog.getWindow().getDecorView(), R.id.tv_min)
                    + ":" + text(dialog.getWindow().getDecorView(), R.id.tv_sec);
            host.run(200);
        }
        assertFalse("the dialog closes itself after counting", dialog.isShowing());
        // The count ends on the new expiry's time of day.
        assertEquals(DateUtil.getTimeFormat(demo.vipExpiresAt / 1000, "HH:mm:ss"), counted);
        assertEquals(newEnd, text(header(host, signed), R.id.tv_expired_time));

        signed.onBackPressed();
        resume(host, home);
        // A second tap on the same day must not add another sign.
        tap(tag);
        host.run(1000);
        assertEquals("signed once a day", signs + 1, backend.signs().size());
    }

    // ---- host helpers ----

    /** The process ends and starts again: saved data stays, the Application starts anew. */
    private void restart() throws Exception {
        // Finishing every activity and running briefly lets their teardown happen before the
        // process is reset.
        for (Activity a : host.activities) a.finish();
        host.run(200);
        // Static state is cleared first, so the Application's onCreate starts as in a new process;
        // a new AppHost then follows the new activities.
        freshProcess();
        host.app.onCreate();
        host = new AppHost();
    }

    /**
     * The stand-in forgets this device's password-less guest account, so the app's automatic
     * login at start makes a new one without an e-mail or invite code.
     */
    static void retireDeviceGuest() throws Exception {
        String device = UdidHelper.INSTANCE.getUdid();
        // Holds the backend object's lock while walking and changing its users, so this loop
        // cannot interleave with other code that locks the same object.
        synchronized (AppHost.backend()) {
            for (BackendServer.User u : AppHost.backend().users().values()) {
                // Any non-empty hash takes the account out of the password-less match, for every
                // such account on this device.
                if (u.passwordMd5.isEmpty() && u.devices.containsKey(device)) u.passwordMd5 = md5("retired guest");
            }
        }
    }

    /** The password-less account the stand-in keeps for this device. */
    static BackendServer.User deviceGuest() throws Exception {
        String device = UdidHelper.INSTANCE.getUdid();
        synchronized (AppHost.backend()) {
            for (BackendServer.User u : AppHost.backend().users().values()) {
                if (u.passwordMd5.isEmpty() && u.devices.containsKey(device)) return u;
            }
        }
        // Reached when the app did not create a guest for this device.
        throw new AssertionError("no guest account for this device");
    }

    private static String md5(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so 0x0a gives "0a" and -1 gives "ff";
        // 16 bytes make 32 characters.
        for (byte x : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) b.append(String.format("%02x", x));
        return b.toString();
    }

    static Shadowsocks home(AppHost host) throws Exception {
        host.launch();
        Shadowsocks home = host.await(Shadowsocks.class, 10000);
        // The extra three seconds let the start-up login and loading finish before the test reads
        // the home.
        host.run(3000);
        return home;
    }

    static <T extends Activity> T open(AppHost host, View v, Class<T> type) throws Exception {
        tap(v);
        // Fails if the activity does not appear within three seconds after the tap.
        return host.await(type, 3000);
    }

    /** Runs the app until the condition holds (at most ten seconds of app time). */
    static void until(AppHost host, String what, BooleanSupplier done) throws Exception {
        // Runs the app in 100 ms steps for at most 10000 ms; the final check makes a timeout fail
        // with the named condition, and a condition already true runs nothing.
        for (int t = 0; t < 10000 && !done.getAsBoolean(); t += 100) host.run(100);
        assertTrue("waited for: " + what, done.getAsBoolean());
    }

    /** Taps the view, then waits for the toast the app answers with. */
    static void tapForToast(AppHost host, View v, String toast) throws Exception {
        // Clearing old toasts keeps an earlier toast with the same text from satisfying the wait.
        ShadowToast.reset();
        tap(v);
        until(host, "toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    static void tap(View v) {
        // performClick fires the click listener even on disabled or hidden views, so these checks
        // keep the tests to what a user could tap.
        assertTrue("enabled " + v, v.isEnabled());
        assertTrue("shown " + v, v.isShown());
        v.performClick();
    }

    static void type(Activity a, int id, String s) {
        EditText et = a.findViewById(id);
        // setText runs the field's text watchers, so the form updates its submit state as if
        // typed.
        et.setText(s);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String s(int id) {
        // Strings come from the app's resources, so expected texts follow its resource values.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The child has finished: its result goes back to the caller that started it for one, which comes to the front. */
    static void returnTo(AppHost host, Activity caller, Activity child) throws Exception {
        assertTrue(child.isFinishing());
        // Calls the caller's onActivityResult with the child's result code and data, then brings
        // the caller to the front.
        shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        resume(host, caller);
    }

    /** The activity comes to the front again, as when the one above it has finished. */
    static void resume(AppHost host, Activity a) throws Exception {
        // Pausing and then resuming runs onResume, where screens refresh; the half-second run lets
        // the refresh finish.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(a);
        host.run(500);
    }

    static View header(AppHost host, UserCenterActivity center) throws Exception {
        // The user center's header is row 0 of its list.
        return row(host, center, 0);
    }

    static View row(AppHost host, Activity a, int position) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Running first lets layout happen, since findViewByPosition finds only rows laid out; the
        // assert fails when the row is not on screen.
        host.run(100);
        View v = list.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, v);
        return v;
    }

    /** The list row whose title is the given text, scrolled into view as a user would. */
    static View row(AppHost host, Activity a, String title) throws Exception {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            // Scrolls each position into view so off-screen rows get laid out, then matches the
            // row's title exactly.
            list.scrollToPosition(p);
            host.run(100);
            View c = list.getLayoutManager().findViewByPosition(p);
            TextView t = c == null ? null : c.findViewById(R.id.tv_title);
            if (t != null && t.getText().toString().equals(title)) return c;
        }
        // No row in the whole adapter had this title.
        throw new AssertionError("no row " + title);
    }
}
