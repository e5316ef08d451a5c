/*
 * Runs the login and switch-account screen, opened for a result through one of two static entry
 * points that set the title, a prefilled account and whether leaving is allowed. Text watchers on
 * the account and password fields update a shared Flags object, and the submit button is enabled
 * only while both fields pass their checks. Submitting runs a second password check, disables the
 * button and sends the login request. On success the screen stops any running VPN, requests an ad
 * and closes; on failure it shows a toast and re-enables the button.
 */
package com.ft.login.activity.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.activity.helper.ADManager;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.utils.EditTextHelper;
import com.ft.login.view.AlphaButton;
import com.github.shadowsocks.utils.ToastUtils;
import com.google.android.material.textfield.TextInputEditText;
import com.dorvanix.vpnconnection.VpnConnectedManager;

import org.jetbrains.annotations.NotNull;

public class SwitchAccountActivity extends BaseActivity {

    /**
     * Holds the per-field validity written by the two text watchers; the submit button's enabled
     * state is always read from here right after a field changes.
     */
    private final Flags flags = new Flags();
    private AlphaButton change_submit;
    private EditText emailET;
    private TextInputEditText newPassword;

    /**
     * Used as the request code in startActivityForResult, so a caller matches it in
     * onActivityResult; it is public and not final.
     */
    public static int RESULT_LOGIN = 100001;

    /**
     * Static, so the debounce is shared by both entry points and every calling activity, and it is
     * updated only when a launch is accepted.
     */
    private static long lastOpen = 0;

    /**
     * Drops a launch that comes within 500 ms of the last accepted one: a launch at t=1000
     * followed by one at t=1300 (gap 300) drops the second, while one at t=1600 (gap 600) opens.
     * Since lastOpen starts at 0, the first launch always passes.
     */
    private static void launch(Activity activity, String title, String account, boolean allowBack) {
        long now = System.currentTimeMillis();
        if (now - lastOpen < 500) {
            return;
        }
        lastOpen = now;
        Intent intent = new Intent(activity, SwitchAccountActivity.class);
        intent.putExtra("navigation_title", title);
        intent.putExtra("login_account", account);
        intent.putExtra("allow_back", allowBack);
        activity.startActivityForResult(intent, RESULT_LOGIN);
    }

    public static void launchLogin(Activity activity) {
        // Before the login screen is shown, pending requests tied to the caller are cancelled and
        // a running VPN is stopped; the stored account name is prefilled and leaving is
        // disallowed.
        ApiProxy.INSTANCE.cancelAll(activity);
        if (VpnConnectedManager.getInstance().isRunning()) {
            VpnConnectedManager.getInstance().stop();
        }
        launch(activity, activity.getString(R.string.login), ApiProxy.INSTANCE.getAccountName(), false);
    }

    public static void launchSwitch(Activity activity) {
        // The switch path passes an empty account and allows leaving, and it leaves pending
        // requests and the VPN untouched.
        launch(activity, activity.getString(R.string.switch_account), "", true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_switch_account;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Falls back to the switch title when the activity is started without the title extra.
        String name = getIntent().getStringExtra("navigation_title");
        if (name == null) {
            name = getString(R.string.switch_account);
        }
        String account = getIntent().getStringExtra("login_account");

        setTitleText(name);
        // The default is true, so an intent without the extra keeps the back button and normal
        // back handling.
        if (!getIntent().getBooleanExtra("allow_back", true)) {
            hideBackButton();
        }

        change_submit = findViewById(R.id.btn_submit);
        emailET = findViewById(R.id.et_email);
        newPassword = findViewById(R.id.enter_password);
        // The click goes through BaseActivity.onClick, which forwards every view except title_back
        // to mOnClick.
        change_submit.setOnClickListener(this);

        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkEmail(s.toString());
                change_submit.setEnabled(flags.isEnabled());
            }
        });

        newPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                checkPassword(s.toString());
                change_submit.setEnabled(flags.isEnabled());
            }
        });

        findViewById(R.id.btn_forget).setOnClickListener(v -> startActivity(new Intent(this, ForgetPasswordActivity.class)));
        // The watchers are already attached at this point, so setting the prefilled account runs
        // checkEmail and the button starts with the right enabled state.
        if (account != null) {
            emailET.setText(account);
        }
    }

    //隐藏键盘
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // When leaving is disallowed, back moves the whole task to the background instead of
        // finishing, so this screen is still on top when the task returns. The title back button
        // sends a simulated BACK key and lands here too.
        if (getIntent().getBooleanExtra("allow_back", true)) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void mOnClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            final String email = emailET.getText().toString();
            final String password = newPassword.getText().toString();
            hideKeyboardFrom(this, change_submit);
            // The submit path calls checkPassword with true, while the watcher calls it with
            // false; if this check fails, nothing is sent and the button stays enabled.
            if (!EditTextHelper.INSTANCE.checkPassword(password, true)) {
                return;
            }
            // Disabled until a callback runs, so repeated taps cannot send parallel logins; every
            // failure callback re-enables it, and success finishes the screen.
            change_submit.setEnabled(false);
            doLogin(email, password);
        }
    }

    private void doLogin(String email, String password) {
        ApiProxy.INSTANCE.login(this, email, password, new ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>>() {
            @Override
            public void onSuccess(@NotNull BaseDataResponse<UserInfoBean> baseDataResponse) {
                // Any running VPN is stopped once the login succeeds. The activity then finishes
                // without calling setResult.
                if (VpnConnectedManager.getInstance().isRunning()) {
                    VpnConnectedManager.getInstance().stop();
                }
                ADManager.INSTANCE.getAd(SwitchAccountActivity.this, 2);
                finish();
            }

            @Override
            public void onLoginRequired() {
                ToastUtils.showShort(R.string.login_account_error);
                change_submit.setEnabled(true);
            }

            @Override
            public void onFailed(int code, @NotNull String msg) {
                // Shows the server-supplied message as is; the code is not used.
                ToastUtils.showShort(msg);
                change_submit.setEnabled(true);
            }
        });
    }

    private void checkEmail(String email) {
        flags.hasEmail = EditTextHelper.INSTANCE.checkAccount(email);
    }

    private void checkPassword(String password) {
        flags.hasPassword = EditTextHelper.INSTANCE.checkPassword(password, false);
    }

    private final static class Flags {
        boolean hasEmail;
        boolean hasPassword;

        /**
         * Both fields must be valid; with only one valid, the button stays disabled.
         */
        boolean isEnabled() {
            return hasEmail && hasPassword;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
