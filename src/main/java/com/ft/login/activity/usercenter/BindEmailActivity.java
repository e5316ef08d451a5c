/*
 * Lets a signed-in user attach an email address to the account, optionally setting a password in
 * the same request. onCreate shows the password fields only when ApiProxy reports that no password
 * is set. A text watcher on the email field keeps the submit button enabled only while the address
 * passes a live check. A click re-validates the input, disables the button and calls
 * ApiProxy.bindEmail. The listener then closes the screen on success, or re-enables the button on
 * failure or when a login is required.
 */
package com.ft.login.activity.usercenter;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.ft.login.R;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.utils.EditTextHelper;
import com.ft.login.view.AlphaButton;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.ToastUtils;
import com.google.android.material.textfield.TextInputEditText;

import org.jetbrains.annotations.NotNull;

/**
 * 绑定邮箱
 */
public class BindEmailActivity extends BaseActivity {
    private EditText emailET;
    private TextInputEditText newPassword;
    private TextInputEditText confirmPassword;
    private View passwordLayout;
    private AlphaButton change_submit;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bind_email;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.bind_email));
        passwordLayout = findViewById(R.id.layout_password);
        // The password section is shown only when the account has no password yet, but its fields
        // are read on submit either way.
        if (!ApiProxy.INSTANCE.isPasswordSet()) { //显示密码输入框
            passwordLayout.setVisibility(View.VISIBLE);
        } else {
            passwordLayout.setVisibility(View.GONE);
        }
        change_submit = findViewById(R.id.btn_submit);
        emailET = findViewById(R.id.et_email);
        newPassword = findViewById(R.id.new_password);
        confirmPassword = findViewById(R.id.confirm_new_password);
        change_submit.setOnClickListener(this);
        // Runs after every edit, so the submit button's enabled state always follows the current
        // email text.
        emailET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                BindEmailActivity.this.checkEmail(editable.toString());
            }
        });
    }

    /**
     * Closes the soft keyboard using the window token of the given view; mOnClick calls it before
     * any validation.
     */
    public static void hideKeyboardFrom(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void mOnClick(View view) {
        if (view.getId() == R.id.btn_submit) {
            String email = emailET.getText().toString();
            String newPwd = newPassword.getText().toString();
            String confirmPwd = confirmPassword.getText().toString();
            hideKeyboardFrom(this, change_submit);
            // The email is checked again at submit time, passing true where the watcher passes
            // false. A failing check returns here with the button still enabled.
            if (!EditTextHelper.INSTANCE.checkEmail(email, true)) {
                return;
            }
            // Leaving both password fields blank means no password is sent: null goes to the
            // server. If only one field is filled, both checks run, so "abc123" with an empty
            // confirmation fails verifyTwoPassword and nothing is sent.
            if (newPwd.isEmpty() && confirmPwd.isEmpty()) {
                newPwd = null;
            } else {
                if (!EditTextHelper.INSTANCE.checkPassword(newPwd, true)) {
                    return;
                } else if (!EditTextHelper.INSTANCE.verifyTwoPassword(newPwd, confirmPwd)) {
                    return;
                }
            }
            // Disabled before the request so repeated taps cannot send it again. Only the failure
            // and login-required branches turn it back on, because success finishes the activity.
            change_submit.setEnabled(false);
            bindEmail(email, newPwd);
        }
    }

    private void bindEmail(String email, String newPwd) {
        LogUtil.e("cc_test",
                "email:" + email);
        // The fourth argument is always null from this screen.
        ApiProxy.INSTANCE.bindEmail(this, email, newPwd, null,
                new ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>>() {
                    @Override
                    public void onSuccess(@NotNull BaseDataResponse<UserInfoBean> response) {
                        finish();
                    }

                    @Override
                    public void onFailed(int code, @NotNull String message) {
                        ToastUtils.showShort(message);
                        change_submit.setEnabled(true);
                    }

                    @Override
                    public void onLoginRequired() {
                        change_submit.setEnabled(true);
                        SwitchAccountActivity.launchLogin(BindEmailActivity.this);
                    }
                });
    }

    /**
     * Only toggles the submit button from the live, non-strict email check; it records no other
     * state.
     */
    private void checkEmail(String email) {
        boolean hasEmail = EditTextHelper.INSTANCE.checkEmail(email, false);
        change_submit.setEnabled(hasEmail);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
